/*
 * Robolectric tests of TextDrawableHelper's cached text width and of how it applies a text
 * appearance, driven through a delegate that counts size-change calls and records the state it is
 * handed.
 */
package com.google.android.material.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.material.resources.TextAppearance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextMeasureTest {

  /**
   * getState always returns the one state array, so the test can check by identity that the same
   * array comes back through onStateChange.
   */
  private static class Delegate implements TextDrawableHelper.TextDrawableDelegate {
    final int[] state = {android.R.attr.state_enabled};
    int changes;
    int[] changedTo;

    @Override
    public void onTextSizeChange() {
      changes++;
    }

    @Override
    public int[] getState() {
      return state;
    }

    @Override
    public boolean onStateChange(int[] state) {
      changedTo = state;
      return true;
    }
  }

  @Test
  public void measuresOnceUntilMarkedDirty() {
    TextDrawableHelper text = new TextDrawableHelper(new Delegate());
    float shortWidth = text.getTextWidth("ab");
    assertTrue(shortWidth > 0);
    // The longer string still gets the width cached for "ab" until setTextWidthDirty(true) forces
    // a new measure.
    assertEquals(shortWidth, text.getTextWidth("abcdef"), 0f);
    text.setTextWidthDirty(true);
    assertTrue(text.getTextWidth("abcdef") > shortWidth);
  }

  @Test
  public void appearanceChangesThePaintAndTellsTheDelegate() {
    Context context = RuntimeEnvironment.getApplication();
    Delegate delegate = new Delegate();
    TextDrawableHelper text = new TextDrawableHelper(delegate);
    float before = text.getTextWidth("ab");
    TextAppearance large = new TextAppearance(context, androidx.appcompat.R.style.TextAppearance_AppCompat_Display1);
    text.setTextAppearance(large, context);
    assertSame(large, text.getTextAppearance());
    assertEquals(large.textSize, text.getTextPaint().getTextSize(), 0f);
    assertTrue(delegate.changes > 0);
    // The delegate's own state array is passed back to onStateChange.
    assertSame(delegate.state, delegate.changedTo);
    assertTrue("measured again", text.getTextWidth("abcdef") > before);
    int changes = delegate.changes;
    // Setting the same appearance again must not call the delegate.
    text.setTextAppearance(large, context);
    assertEquals(changes, delegate.changes);
  }
}
