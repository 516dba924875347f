package com.dorraro.saver;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.ads.appopen.AppOpenAd;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * In a sandbox of its own (the graphics mode sets it apart): ProcessLifecycleOwner is static, and
 * the app-open manager of every Application that the sandbox made before stays registered with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppOpenStartTest {

  /** The first start sets the flag; the next time the app comes to the front, the ad shows. */
  @Test
  public void showsTheOpenAdWhenTheAppComesBackToTheFront() {
    Screens.device();
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
    assertNull(AppOpenAd.shownIn);
    assertTrue(StatusSaverApplication.showInterstitial);
    app.pause().stop();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    app.start().resume();
    assertSame(app.get(), AppOpenAd.shownIn);
  }
}
