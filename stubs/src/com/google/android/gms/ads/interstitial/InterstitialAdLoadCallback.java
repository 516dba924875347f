package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

/** Stand-in for the mobile-ads SDK: what an interstitial's load tells. */
public abstract class InterstitialAdLoadCallback {
  public void onAdFailedToLoad(LoadAdError loadAdError) {
  }

  public void onAdLoaded(InterstitialAd ad) {
  }
}
