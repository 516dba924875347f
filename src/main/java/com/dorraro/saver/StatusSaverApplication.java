package com.dorraro.saver;

import android.app.Application;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import remote.RemoteConfig;

/**
 * Holds the state that the screens hand to each other, and starts the ads.
 */
public class StatusSaverApplication extends Application {

  /** The list that a viewer shows, published by the grid that opens it. */
  public static List<Uri> statuses;
  public static List<Uri> videoUris;
  public static List<Uri> imageUris;
  /** Whether the last listing of a status folder through the document tree worked. */
  public static boolean dataLoaded;
  public static boolean accessGranted;
  public static boolean showAds = true;
  /** Off on the first start, so the app-open ad shows from the next start on. */
  public static boolean showInterstitial;
  public static boolean showAdOnPageChange;
  public static RemoteConfig remoteConfig;

  @Override
  public void onCreate() {
    super.onCreate();
    remoteConfig = new RemoteConfig();
    Map<String, String> adUnits = new HashMap<>();
    adUnits.put("openAds", "ca-app-pub-3940256099942544/9257395921");
    adUnits.put("Banner", "ca-app-pub-3940256099942544/6300978111");
    adUnits.put(AdManager.INTERSTITIAL, "ca-app-pub-3940256099942544/1033173712");
    remoteConfig.setDefaults(adUnits);
    new AppOpenManager(this);
  }
}
