package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the mobile-ads SDK: an app-open ad. Showing reports shown, then dismissed, at once.
 */
public class AppOpenAd {
  public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;
  /** The activity that the last app-open ad was shown in. */
  public static Activity shownIn;
  private FullScreenContentCallback callback;

  public static void load(Context context, String adUnitId, AdRequest request, int orientation, AppOpenAdLoadCallback loadCallback) {
    LoadAdError error = LoadAdError.check(adUnitId);
    if (error != null) {
      loadCallback.onAdFailedToLoad(error);
    } else {
      loadCallback.onAdLoaded(new AppOpenAd());
    }
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity) {
    shownIn = activity;
    callback.onAdShowedFullScreenContent();
    callback.onAdDismissedFullScreenContent();
  }

  public abstract static class AppOpenAdLoadCallback {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded(AppOpenAd ad) {
    }
  }
}
