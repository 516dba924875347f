package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the mobile-ads SDK: an interstitial. Showing reports shown, then dismissed, at
 * once.
 */
public class InterstitialAd {
  private FullScreenContentCallback callback;

  /**
   * Unlike the SDK, load answers at once, failing only for null or empty unit ids.
   */
  public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
    LoadAdError error = LoadAdError.check(adUnitId);
    if (error != null) {
      loadCallback.onAdFailedToLoad(error);
    } else {
      loadCallback.onAdLoaded(new InterstitialAd());
    }
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity) {
    callback.onAdShowedFullScreenContent();
    callback.onAdDismissedFullScreenContent();
  }
}
