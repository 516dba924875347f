package x2;

import android.content.Context;

/** Stand-in for the mobile-ads SDK: a banner size in dp. */
public class g_2 {
  final int width;
  final int height;

  private g_2(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** An adaptive banner as wide as asked, in the standard banner height. */
  public static g_2 a(Context context, int width) {
    return new g_2(width, 50);
  }
}
