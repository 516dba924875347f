package i3;

import android.app.Activity;
import android.content.Context;

import x2.f_2;
import x2.l_2;
import x2.m_2;

/**
 * Stand-in for the mobile-ads SDK: an interstitial. Showing reports shown, then dismissed, at
 * once.
 */
public class a_2 {
  private l_2 callback;

  public static void b(Context context, String adUnitId, f_2 request, a_3 loadCallback) {
    m_2 error = m_2.check(adUnitId);
    if (error != null) {
      loadCallback.a(error);
    } else {
      loadCallback.b(new a_2());
    }
  }

  public void c(l_2 callback) {
    this.callback = callback;
  }

  public void e(Activity activity) {
    callback.e();
    callback.b();
  }

  public abstract static class a_3 {
    /** Failed to load. */
    public void a(m_2 loadAdError) {
    }

    /** Loaded. */
    public void b(a_2 ad) {
    }
  }
}
