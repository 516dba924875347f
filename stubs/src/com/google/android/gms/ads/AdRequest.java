package com.google.android.gms.ads;

/** Stand-in for the mobile-ads SDK: an ad request, made by its builder. */
public class AdRequest {
  public static class Builder {
    public AdRequest build() {
      return new AdRequest();
    }
  }
}
