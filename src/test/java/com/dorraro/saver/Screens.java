package com.dorraro.saver;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.storystatus.saver.R;

import device.Device;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the app on the device's stand-ins and reads what its pages show. */
final class Screens {
  static final String STATUSES = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses";

  private Screens() {
  }

  /** A fresh device: the app's static state as at its first start, the stand-ins registered. */
  static void device() {
    StatusSaverApplication.showAds = true;
    StatusSaverApplication.showInterstitial = false;
    StatusSaverApplication.dataLoaded = false;
    StatusSaverApplication.statuses = null;
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Device.start();
  }

  /** Files with JPEG bytes (a decodable thumbnail, also for .mp4) in a folder of external storage. */
  static File files(String folder, String... names) throws IOException {
    File dir = new File(Environment.getExternalStorageDirectory(), folder);
    dir.mkdirs();
    for (String name : names) {
      Files.write(new File(dir, name).toPath(), jpeg());
    }
    return dir;
  }

  static byte[] jpeg() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", out);
    return out.toByteArray();
  }

  static MainActivity start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    return activity;
  }

  static <T extends Fragment> T page(MainActivity activity, int position) {
    ((ViewPager) activity.findViewById(R.id.pages)).setCurrentItem(position, false);
    settle();
    return (T) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pages + ":" + position);
  }

  static RecyclerView grid(Fragment page) {
    RecyclerView grid = page.requireView().findViewById(R.id.mRecycleview);
    grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    grid.layout(0, 0, 480, 800);
    return grid;
  }

  static int items(Fragment page) {
    RecyclerView.Adapter<?> adapter = grid(page).getAdapter();
    return adapter == null ? 0 : adapter.getItemCount();
  }

  /** The not-found layout's message and button, or null while it is hidden. */
  static String message(Fragment page) {
    View view = page.requireView();
    if (view.findViewById(R.id.rl_not_found).getVisibility() != View.VISIBLE) {
      return null;
    }
    return ((TextView) view.findViewById(R.id.video_messgae)).getText() + " / "
        + ((TextView) view.findViewById(R.id.btopenwhatsapp)).getText();
  }

  /** A pull on the page's swipe-refresh layout, as the user's gesture ends it. */
  static void pull(Fragment page) throws ReflectiveOperationException {
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(page.requireView().findViewById(R.id.swipeRefreshLayout))).onRefresh();
    settle();
  }

  /** Taps the thumbnail at a grid position. */
  static void tap(Fragment page, int position) {
    grid(page).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivImage).performClick();
    settle();
  }

  /** Whether Glide put a picture into the view within two seconds. */
  static boolean loaded(ImageView view) {
    for (int i = 0; i < 10 && view.getDrawable() == null; i++) {
      settle();
    }
    return view.getDrawable() != null;
  }

  /** Lets the main looper and Glide's threads finish what they started. */
  static void settle() {
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
