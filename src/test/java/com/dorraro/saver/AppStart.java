/*
 * Runs the app once under Robolectric with native graphics. It copies the files of a host folder
 * into the status folder, optionally grants the media tree, starts MainActivity, then switches to
 * each of the three pages and prints its title and what it shows. It ends on the first page and
 * saves a PNG of the laid-out window.
 */
package com.dorraro.saver;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.storystatus.saver.R;

import device.Device;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device does: mvn -q test -Dtest=AppStart -Dstatuses=FOLDER [-Dgranted=true].
 * The files of FOLDER become the messaging app's statuses; granted holds the Android/media grant.
 * Prints what each page shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

  @Test
  public void start() throws Exception {
    Screens.device();
    File statuses = Screens.files(Screens.STATUSES);
    // Throws NullPointerException when the statuses property is unset or names no folder, because
    // listFiles then returns null; subfolders are skipped.
    for (File file : new File(System.getProperty("statuses")).listFiles(File::isFile)) {
      Files.copy(file.toPath(), new File(statuses, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    // This is true only when the granted property reads true, ignoring case.
    if (Boolean.getBoolean("granted")) {
      Device.grantMediaTree();
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screens.settle();
    ViewPager pages = activity.findViewById(R.id.pages);
    for (int page = 0; page < 3; page++) {
      pages.setCurrentItem(page, false);
      Screens.settle();
      // FragmentPagerAdapter tags each page with android:switcher:, then the pager's view id, then
      // the position.
      Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pages + ":" + page);
      System.out.println(pages.getAdapter().getPageTitle(page) + ": " + shows(fragment.requireView()));
    }
    pages.setCurrentItem(0, false);
    Screens.settle();
    View screen = activity.getWindow().getDecorView();
    // The decor view is measured and laid out again at exactly its current size so that the
    // drawing matches the screen.
    screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
    screen.layout(0, 0, screen.getWidth(), screen.getHeight());
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new android.graphics.Canvas(bitmap));
    try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    }
  }

  private static String shows(View page) {
    // With the not-found layout up, the result is the message with the button text in brackets;
    // otherwise it is the grid's count, e.g. 3 items, plus the empty label's text in parentheses
    // while that label shows.
    if (page.findViewById(R.id.rl_not_found).getVisibility() == View.VISIBLE) {
      return ((TextView) page.findViewById(R.id.video_messgae)).getText() + " ["
          + ((TextView) page.findViewById(R.id.btopenwhatsapp)).getText() + "]";
    }
    RecyclerView grid = page.findViewById(R.id.mRecycleview);
    TextView empty = page.findViewById(R.id.txtnotavailable);
    return (grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount()) + " items"
        + (empty.getVisibility() == View.VISIBLE ? " (" + empty.getText() + ")" : "");
  }
}
