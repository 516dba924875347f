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
public class TextDrawableHelper {

  private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
  // Text appearance currently applied to the paint.
  private TextAppearance textAppearance;

  // Cached width of the last measured text.
  private float textWidth;
  private final TextAppearanceFontCallback fontCallback =
      new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int originalFallbackFontId) {
          TextDrawableHelper.this.textWidthDirty = true;
          TextDrawableDelegate delegate = TextDrawableHelper.this.delegate.get();
          if (delegate != null) {
            delegate.onTextSizeChange();
          }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean isFallback) {
          // Fallback typefaces change neither the cached width nor the delegate.
          if (isFallback) {
            return;
          }
          TextDrawableHelper.this.textWidthDirty = true;
          TextDrawableDelegate delegate = TextDrawableHelper.this.delegate.get();
          if (delegate != null) {
            delegate.onTextSizeChange();
          }
        }
      };
  // Whether the cached width has to be measured again.
  private boolean textWidthDirty = true;
  /**
   * Held weakly so this object never keeps the delegate alive. It starts empty, so every get()
   * result is null-checked.
   */
  private WeakReference<TextDrawableDelegate> delegate = new WeakReference<>(null);

  public TextDrawableHelper(TextDrawableDelegate delegate) {
    setDelegate(delegate);
  }

  private float calculateTextWidth(CharSequence text) {
    if (text == null) {
      return 0;
    }

    return textPaint.measureText(text, 0, text.length());
  }

  /** Returns the {@link TextAppearance} currently applied to the text paint. */
  public TextAppearance getTextAppearance() {
    return textAppearance;
  }

  public TextPaint getTextPaint() {
    return textPaint;
  }

  /**
   * Returns the cached width whenever it is not dirty, even for different text. Callers that
   * change the text call setTextWidthDirty(true) first.
   */
  public float getTextWidth(String text) {
    if (!textWidthDirty) {
      return textWidth;
    }
    textWidth = calculateTextWidth(text);
    textWidthDirty = false;
    return textWidth;
  }

  public void setDelegate(TextDrawableDelegate delegate) {
    this.delegate = new WeakReference<>(delegate);
  }

  /** Sets the {@link TextAppearance} of the text using the provided {@link Context}. */
  public void setTextAppearance(TextAppearance font, Context context) {
    // Passing the same reference does nothing. A null font clears textAppearance but leaves the
    // paint and the dirty flag as they are; the delegate is still notified.
    if (textAppearance != font) {
      textAppearance = font;
      if (font != null) {
        font.updateMeasureState(context, textPaint, fontCallback);
        TextDrawableDelegate delegate = this.delegate.get();
        if (delegate != null) {
          // Copied between the two calls so the second call sees the delegate's current state.
          textPaint.drawableState = delegate.getState();
        }
        font.updateDrawState(context, textPaint, fontCallback);
        textWidthDirty = true;
      }
      TextDrawableDelegate delegate = this.delegate.get();
      if (delegate != null) {
        delegate.onTextSizeChange();
        delegate.onStateChange(delegate.getState());
      }
    }
  }

  public void setTextWidthDirty(boolean dirty) {
    this.textWidthDirty = dirty;
  }

  /** Applies the current text appearance to the text paint again. */
  public void updateTextPaintDrawState(Context context) {
    // Throws if no appearance was set through setTextAppearance.
    textAppearance.updateDrawState(context, textPaint, fontCallback);
  }

  /** Delegate interface that allows objects to respond to text state change. */
  public interface TextDrawableDelegate {
    void onTextSizeChange();

    int[] getState();

    boolean onStateChange(int[] state);
  }
}
