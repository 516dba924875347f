package x2;

/** Stand-in for the mobile-ads SDK: what a full-screen ad tells while it is shown. */
public abstract class l_2 {
  /** Dismissed. */
  public void b() {
  }

  /** Failed to show. */
  public void c(a_2 adError) {
  }

  /** Shown. */
  public void e() {
  }
}
