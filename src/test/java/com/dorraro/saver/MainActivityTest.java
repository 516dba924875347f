/*
 * Checks under Robolectric that the main screen offers its three pages in order, and that every
 * menu source reaches both status pages wherever it is chosen.
 */
package com.dorraro.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.viewpager.widget.ViewPager;

import app.status.media.StatusFragment;
import app.status.media.StatusMediaFragment;

import com.storystatus.saver.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Before
  public void setUp() {
    // Resets the app's static state so that each test starts as on a first launch.
    Screens.device();
  }

  @Test
  public void showsPicturesVideosAndSavedPages() {
    MainActivity activity = Screens.start();
    ViewPager pages = activity.findViewById(R.id.pages);
    assertEquals("Pictures", pages.getAdapter().getPageTitle(0));
    assertEquals("Videos", pages.getAdapter().getPageTitle(1));
    assertEquals("Saved", pages.getAdapter().getPageTitle(2));
    assertTrue(Screens.page(activity, 0) instanceof StatusListFragment);
    assertTrue(Screens.page(activity, 1) instanceof StatusFragment);
    assertTrue(Screens.page(activity, 2) instanceof StatusMediaFragment);
  }

  /** Each menu source, chosen on the saved page, reaches both status pages: its folder is listed on each. */
  @Test
  public void menuSourcesReachBothStatusPages() throws Exception {
    // Entry i is the status folder expected for menu item i.
    String[] folders = {
        Screens.STATUSES,
        "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses",
        "parallel_lite/0/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses",
        "parallel_lite/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses",
        "DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses"};
    device.Device.grantMediaTree();
    MainActivity activity = Screens.start();
    for (int source = 0; source < folders.length; source++) {
      // Source s gets s + 2 files, one video and s + 1 pictures. For example, source 2 writes
      // 2-0.mp4, 2-1.jpg, 2-2.jpg and 2-3.jpg, which gives 3 pictures and 1 video.
      String[] names = new String[source + 2];
      for (int i = 0; i < names.length; i++) {
        names[i] = source + "-" + i + (i == 0 ? ".mp4" : ".jpg");
      }
      Screens.files(folders[source], names);
      // Choosing from the saved page checks that the off-screen status pages are reached as well.
      Screens.page(activity, 2);
      shadowOf(activity).clickMenuItem(source);
      Screens.settle();
      // Files from earlier sources stay on disk, so these counts hold only if just the chosen
      // folder is listed.
      assertEquals(folders[source], source + 1, Screens.items(Screens.page(activity, 0)));
      assertEquals(folders[source], 1, Screens.items(Screens.page(activity, 1)));
    }
  }
}
