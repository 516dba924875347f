package z2;

import android.app.Activity;
import android.content.Context;

import x2.f_2;
import x2.l_2;
import x2.m_2;

/**
 * Stand-in for the mobile-ads SDK: an app-open ad. Showing reports shown, then dismissed, at once.
 */
public class a_2 {
  /** The activity that the last app-open ad was shown in. */
  public static Activity shownIn;
  private l_2 callback;

  public static void b(Context context, String adUnitId, f_2 request, int orientation, a_3 loadCallback) {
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

  public void d(Activity activity) {
    shownIn = activity;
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
