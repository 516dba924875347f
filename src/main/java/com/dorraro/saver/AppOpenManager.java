package com.dorraro.saver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.util.Date;

import x2.f_2;
import x2.m_2;

/**
 * Keeps one app-open ad loaded and shows it on the ON_START event of the lifecycle it registers
 * with in the constructor. The ad goes into the activity last started or resumed.
 */
public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {

  private z2.a_2 appOpenAd = null;
  /**
   * Static, so it is shared by every manager instance.
   */
  private static boolean isShowingAd;

  private long loadTime = 0;
  private final StatusSaverApplication application;
  private Activity currentActivity;
  private static String adUnitId;

  public AppOpenManager(StatusSaverApplication application) {
    adUnitId = StatusSaverApplication.remoteConfig.l("openAds");
    this.application = application;
    this.application.registerActivityLifecycleCallbacks(this);
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    this.loadAd();
  }

  private f_2 createAdRequest() {
    return new f_2.a_2().c();
  }

  // Whether the ad was loaded less than the given number of hours ago.
  private boolean isLoadTimeRecent(long scanTime) {
    // scanTime is in hours: 4 gives 4 * 3,600,000 = 14,400,000 ms.
    return (new Date().getTime() - loadTime) < scanTime * 3600000L;
  }

  public void loadAd() {
    if(this.isAdAvailable()) {
      Log.d("AppOpenManager", "isAdAvailable.");
      return;
    }

    z2.a_2.a_3 openOpenAdLoadCallback = new z2.a_2.a_3() {
      @Override
      public void a(m_2 loadAdError) {
      }

      @Override
      public void b(z2.a_2 appOpenAd) {
        AppOpenManager.this.appOpenAd = appOpenAd;
        AppOpenManager.this.loadTime = (new Date()).getTime();
      }
    };

    f_2 request = this.createAdRequest();
    z2.a_2.b(this.application, adUnitId, request, 1, openOpenAdLoadCallback);
  }

  public boolean isAdAvailable() {
    return this.appOpenAd != null && this.isLoadTimeRecent(4L);
  }

  public void showAdIfAvailable() {
    if(!isShowingAd && this.isAdAvailable()) {
      x2.l_2 listener = new x2.l_2() {
        @Override
        public void b() {
          // Drops the used ad, so isAdAvailable is false until the reload below completes.
          AppOpenManager.this.appOpenAd = null;
          AppOpenManager.isShowingAd = false;
          AppOpenManager.this.loadAd();
        }

        @Override
        public void c(x2.a_2 adError) {
        }

        @Override
        public void e() {
          AppOpenManager.isShowingAd = true;
        }
      };
      this.appOpenAd.c(listener);
      // When either flag is off, the ad is skipped this time. showInterstitial is then set so the
      // next start can show it.
      if(StatusSaverApplication.showAds && StatusSaverApplication.showInterstitial) {
        this.appOpenAd.d(this.currentActivity);
      } else {
        StatusSaverApplication.showInterstitial = true;
      }
    } else {
      Log.d("AppOpenManager", "Can not show ad.");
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
