package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the mobile-ads SDK: a banner size in dp. */
public class AdSize {
  final int width;
  final int height;

  private AdSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** An adaptive banner as wide as asked, in the standard banner height. */
  public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
    return new AdSize(width, 50);
  }
}
