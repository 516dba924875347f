package com.dorraro.saver;

import android.content.Context;

import x2.f_2;
import x2.m_2;

/**
 * Loads the interstitial that the grids show before they open a viewer. Every path ends in one
 * callback, so the viewer always opens.
 */
public class AdManager {

  /** The remote-config key of the interstitial's unit id. */
  static final String INTERSTITIAL = "Interstitial";
  private static AdManager instance;

  public static AdManager getInstance() {
    if (instance == null) {
      instance = new AdManager();
    }
    return instance;
  }

  /** A loaded ad goes to onAdLoaded; with ads off or none loaded, onAdCompleted follows. */
  public void showAd(Context context, AdCallback callback) {
    load(context, callback, callback::onAdCompleted);
  }

  /** A loaded ad goes to onAdLoaded; with ads off or none loaded, onNoAd follows. */
  public void loadInterstitial(Context context, AdCallback callback) {
    load(context, callback, callback::onNoAd);
  }

  private void load(Context context, AdCallback callback, Runnable noAd) {
    if (!StatusSaverApplication.showAds) {
      noAd.run();
      return;
    }
    String adUnitId = StatusSaverApplication.remoteConfig.l(INTERSTITIAL);
    i3.a_2.b(context, adUnitId, new f_2.a_2().c(), new i3.a_2.a_3() {
      @Override
      public void a(m_2 loadAdError) {
        noAd.run();
      }

      @Override
      public void b(i3.a_2 ad) {
        callback.onAdLoaded(ad);
      }
    });
  }

  public abstract static class AdCallback {
    public void onAdLoaded(i3.a_2 ad) {
    }

    public void onAdCompleted() {
    }

    public void onNoAd() {
    }
  }
}
