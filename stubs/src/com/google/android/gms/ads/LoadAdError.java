package com.google.android.gms.ads;

/** Stand-in for the mobile-ads SDK: the error of an ad that did not load. */
public class LoadAdError extends AdError {

  /** A load succeeds for any non-empty unit id; this stand-in has no network. */
  public static LoadAdError check(String adUnitId) {
    return adUnitId == null || adUnitId.isEmpty() ? new LoadAdError() : null;
  }
}
