package com.google.android.gms.ads;

/** Stand-in for the mobile-ads SDK: what a full-screen ad tells while it is shown. */
public abstract class FullScreenContentCallback {
  public void onAdDismissedFullScreenContent() {
  }

  public void onAdFailedToShowFullScreenContent(AdError adError) {
  }

  public void onAdShowedFullScreenContent() {
  }
}
