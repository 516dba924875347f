package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** Stand-in for the mobile-ads SDK: a banner view; a loaded banner is a plain grey bar. */
public class AdView extends View {
  private AdSize adSize;
  private String adUnitId = "";
  private int height;

  public AdView(Context context) {
    super(context);
  }

  public void setAdSize(AdSize adSize) {
    this.adSize = adSize;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  /** Loads: shows the bar in the ad size when the unit id is set. */
  public void loadAd(AdRequest request) {
    if (LoadAdError.check(adUnitId) == null) {
      height = (int) (adSize.height * getResources().getDisplayMetrics().density);
      setBackgroundColor(Color.LTGRAY);
      requestLayout();
    }
  }

  /** As wide as its place, as high as the loaded banner. */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
  }
}
