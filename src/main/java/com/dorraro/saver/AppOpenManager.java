/*
 * Loads one app-open ad and shows it each time the whole app comes back to the foreground. The
 * constructor reads the ad unit id from remote config, registers for activity callbacks so it
 * knows which activity to show on, observes the process lifecycle so ON_START calls
 * showAdIfAvailable, and starts the first load. A loaded ad counts as available for four hours
 * after it loaded. When the ad is dismissed, the reference is cleared and a fresh load begins, and
 * the static isShowingAd flag keeps a second show from starting while one is on screen.
 */
package com.dorraro.saver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Date;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

  private AppOpenAd appOpenAd = null;
  /**
   * Static, so it is shared by every instance: it is set true when the ad appears on screen and
   * false when it is dismissed.
   */
  private static boolean isShowingAd;

  /**
   * Epoch millis of the last successful load; the age check in isLoadTimeRecent measures from
   * here.
   */
  private long loadTime = 0;
  private final StatusSaverApplication application;
  private Activity currentActivity;
  /**
   * Static, so each new instance's constructor overwrites it.
   */
  private static String adUnitId;

  public AppOpenManager(StatusSaverApplication application) {
    // Must be read before the loadAd call at the end of the constructor, which passes it to
    // AppOpenAd.load.
    adUnitId = StatusSaverApplication.remoteConfig.getString("openAds");
    this.application = application;
    this.application.registerActivityLifecycleCallbacks(this);
    // Process-level observer: ON_START fires when the app as a whole becomes visible, not on every
    // activity switch.
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    this.loadAd();
  }

  private AdRequest createAdRequest() {
    return new AdRequest.Builder().build();
  }

  // Whether the ad was loaded less than the given number of hours ago.
  private boolean isLoadTimeRecent(long hours) {
    // With hours = 4 the limit is 14,400,000 ms; an ad loaded 3 h ago gives 10,800,000, which is
    // below the limit, so the result is true.
    return (new Date().getTime() - loadTime) < hours * DateUtils.HOUR_IN_MILLIS;
  }

  public void loadAd() {
    // A fresh ad is kept; one older than four hours falls through and is replaced when the new
    // load succeeds.
    if(this.isAdAvailable()) {
      Log.d("AppOpenManager", "isAdAvailable.");
      return;
    }

    AppOpenAd.AppOpenAdLoadCallback loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
      }

      @Override
      public void onAdLoaded(AppOpenAd appOpenAd) {
        // The ad is stored only on success; a failed load leaves appOpenAd as it was.
        AppOpenManager.this.appOpenAd = appOpenAd;
        AppOpenManager.this.loadTime = (new Date()).getTime();
      }
    };

    AdRequest request = this.createAdRequest();
    AppOpenAd.load(this.application, adUnitId, request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
  }

  public boolean isAdAvailable() {
    return this.appOpenAd != null && this.isLoadTimeRecent(4L);
  }

  public void showAdIfAvailable() {
    if(!isShowingAd && this.isAdAvailable()) {
      FullScreenContentCallback listener = new FullScreenContentCallback() {
        @Override
        public void onAdDismissedFullScreenContent() {
          AppOpenManager.this.appOpenAd = null;
          AppOpenManager.isShowingAd = false;
          AppOpenManager.this.loadAd();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
        }

        @Override
        public void onAdShowedFullScreenContent() {
          AppOpenManager.isShowingAd = true;
        }
      };
      this.appOpenAd.setFullScreenContentCallback(listener);
      // When either flag blocks the show, the ad is kept and showInterstitial is set true, so only
      // this one start is skipped and the next can show it.
      if(StatusSaverApplication.showAds && StatusSaverApplication.showInterstitial) {
        this.appOpenAd.show(this.currentActivity);
      } else {
        StatusSaverApplication.showInterstitial = true;
      }
    } else {
      Log.d("AppOpenManager", "Can not show ad.");
      // Covers both an ad already on screen and no fresh ad; loadAd itself returns early while a
      // fresh ad is held.
      this.loadAd();
    }
  }

  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  public void onStart() {
    Log.d("AppOpenManager", "call onStart");
    this.showAdIfAvailable();
  }

  public void onActivityCreated(Activity activity, Bundle bundle) {
  }

  public void onActivityStarted(Activity activity) {
    // currentActivity is what show() receives; it is tracked on start and resume and set to null
    // on destroy.
    this.currentActivity = activity;
  }

  public void onActivityResumed(Activity activity) {
    this.currentActivity = activity;
  }

  public void onActivityStopped(Activity activity) {
  }

  public void onActivityPaused(Activity activity) {
  }

  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
  }

  public void onActivityDestroyed(Activity activity) {
    this.currentActivity = null;
  }

}
