package x2;

/** Stand-in for the mobile-ads SDK: an ad request, made by its builder. */
public class f_2 {
  public static class a_2 {
    public f_2 c() {
      return new f_2();
    }
  }
}
