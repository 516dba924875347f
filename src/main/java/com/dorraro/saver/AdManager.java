package com.dorraro.saver;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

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
    String adUnitId = StatusSaverApplication.remoteConfig.getString(INTERSTITIAL);
    InterstitialAd.load(context, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        noAd.run();
      }

      @Override
      public void onAdLoaded(InterstitialAd ad) {
        callback.onAdLoaded(ad);
      }
    });
  }

  public abstract static class AdCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdCompleted() {
    }

    public void onNoAd() {
    }
  }
}
