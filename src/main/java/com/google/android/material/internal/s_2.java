package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

/**
 * Measures text with one shared anti-aliased paint and caches the width until it is marked dirty.
 * Font loads and appearance changes mark it dirty and notify the delegate.
 */
public class s_2 {

  private final TextPaint a = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  // Text appearance currently applied to the paint.
  private TextAppearance f;

  // Cached width of the last measured text.
  private float c;
  private final TextAppearanceFontCallback b =
      new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int originalFallbackFontId) {
          s_2.this.d = true;
          b_2 delegate = s_2.this.e.get();
          if (delegate != null) {
            delegate.a();
          }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean isFallback) {
          // Fallback typefaces change neither the cached width nor the delegate.
          if (isFallback) {
            return;
          }
          s_2.this.d = true;
          b_2 delegate = s_2.this.e.get();
          if (delegate != null) {
            delegate.a();
          }
        }
      };
  // Whether the cached width has to be measured again.
  private boolean d = true;
  /**
   * Held weakly so this object never keeps the delegate alive. It starts empty, so every e.get()
   * result is null-checked.
   */
  private WeakReference<b_2> e = new WeakReference<>(null);

  public s_2(b_2 delegate) {
    g(delegate);
  }

  private float c(CharSequence text) {
    if (text == null) {
      return 0;
    }

    return a.measureText(text, 0, text.length());
  }

  /** Returns the {@link TextAppearance} currently applied to the text paint. */
  public TextAppearance d() {
    return f;
  }

  public TextPaint e() {
    return a;
  }

  /**
   * Returns the cached width whenever it is not dirty, even for different text. Callers that
   * change the text call i(true) first.
   */
  public float f(String text) {
    if (!d) {
      return c;
    }
    c = c(text);
    d = false;
    return c;
  }

  public void g(b_2 delegate) {
    this.e = new WeakReference<>(delegate);
  }

  /** Sets the {@link TextAppearance} of the text using the provided {@link Context}. */
  public void h(TextAppearance font, Context context) {
    // Passing the same reference does nothing. A null font clears f but leaves the paint and the
    // dirty flag as they are; the delegate is still notified.
    if (f != font) {
      f = font;
      if (font != null) {
        font.updateMeasureState(context, a, b);
        b_2 delegate = e.get();
        if (delegate != null) {
          // Copied between the two calls so the second call sees the delegate's current state.
          a.drawableState = delegate.getState();
        }
        font.updateDrawState(context, a, b);
        d = true;
      }
      b_2 delegate = e.get();
      if (delegate != null) {
        delegate.a();
        delegate.onStateChange(delegate.getState());
      }
    }
  }

  public void i(boolean dirty) {
    this.d = dirty;
  }

  /** Applies the current text appearance to the text paint again. */
  public void j(Context context) {
    // Throws if no appearance was set through h.
    f.updateDrawState(context, a, b);
  }

  /** Delegate interface that allows objects to respond to text state change. */
  public interface b_2 {
    void a();

    int[] getState();

    boolean onStateChange(int[] state);
  }
}
