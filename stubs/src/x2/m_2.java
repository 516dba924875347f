package x2;

/** Stand-in for the mobile-ads SDK: the error of an ad that did not load. */
public class m_2 extends a_2 {

  /** A load succeeds for any non-empty unit id; this stand-in has no network. */
  public static m_2 check(String adUnitId) {
    return adUnitId == null || adUnitId.isEmpty() ? new m_2() : null;
  }
}
