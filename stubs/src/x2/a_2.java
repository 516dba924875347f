package x2;

/** Stand-in for the mobile-ads SDK: an ad error. */
public class a_2 {
  private final String message;

  public a_2(String message) {
    this.message = message;
  }

  @Override
  public String toString() {
    return message;
  }
}
