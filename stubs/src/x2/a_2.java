package x2;

/** Stand-in for the mobile-ads SDK: an ad error. */
public class a_2 {
}
