package x2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/** Stand-in for the mobile-ads SDK: a banner view; a loaded banner is a plain grey bar. */
public class i_2 extends View {
  private g_2 adSize;
  private String adUnitId = "";
  private int height;

  public i_2(Context context) {
    super(context);
  }

  public void setAdSize(g_2 adSize) {
    this.adSize = adSize;
  }

  public void setAdUnitId(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  public String getAdUnitId() {
    return adUnitId;
  }

  /** Loads: shows the bar in the ad size when the unit id is set. */
  public void b(f_2 request) {
    if (m_2.check(adUnitId) == null) {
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
