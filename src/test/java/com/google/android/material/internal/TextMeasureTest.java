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

  private static class Delegate implements s_2.b_2 {
    final int[] state = {android.R.attr.state_enabled};
    int changes;
    int[] changedTo;

    @Override
    public void a() {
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
    s_2 text = new s_2(new Delegate());
    float shortWidth = text.f("ab");
    assertTrue(shortWidth > 0);
    assertEquals(shortWidth, text.f("abcdef"), 0f);
    text.i(true);
    assertTrue(text.f("abcdef") > shortWidth);
  }

  @Test
  public void appearanceChangesThePaintAndTellsTheDelegate() {
    Context context = RuntimeEnvironment.getApplication();
    Delegate delegate = new Delegate();
    s_2 text = new s_2(delegate);
    float before = text.f("ab");
    TextAppearance large = new TextAppearance(context, androidx.appcompat.R.style.TextAppearance_AppCompat_Display1);
    text.h(large, context);
    assertSame(large, text.d());
    assertEquals(large.textSize, text.e().getTextSize(), 0f);
    assertTrue(delegate.changes > 0);
    assertSame(delegate.state, delegate.changedTo);
    assertTrue("measured again", text.f("abcdef") > before);
    int changes = delegate.changes;
    text.h(large, context);
    assertEquals(changes, delegate.changes);
  }
}
