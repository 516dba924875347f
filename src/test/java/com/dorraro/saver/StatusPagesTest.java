/*
 * Drives the two status pages under Robolectric, with grants, folders, files and media-store rows
 * set up per test, then checks what each grid or not-found message shows. Most tests repeat their
 * checks on page 0 and page 1, after Screens.device has reset the static state. Lists are compared
 * by grid item counts and by the statuses list that a tap publishes for the viewers.
 */
package com.dorraro.saver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.storystatus.saver.R;

import device.Device;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatusPagesTest {
  /**
   * These are the not-found layout's texts as Screens.message joins them, message then button. The
   * first is for a missing grant and the second for a missing folder.
   */
  private static final String ALLOW = "Allow access to the status folder to see the statuses. / Grant Permission";
  private static final String NOT_FOUND = "No statuses found. Watch some statuses first, then come back. / Open WhatsApp";

  @Before
  public void setUp() {
    Screens.device();
  }

  /**
   * True while the swipe-refresh spinner shows; a finished pull must leave it false.
   */
  private static boolean refreshing(Fragment page) {
    return ((SwipeRefreshLayout) page.requireView().findViewById(R.id.swipeRefreshLayout)).isRefreshing();
  }

  @Test
  public void listsPicturesAndVideosOfTheGrantedFolder() throws Exception {
    // Extensions match without regard to case and only pictures and videos count, so this gives 2
    // pictures and 1 video; .nomedia and .txt are skipped.
    Screens.files(Screens.STATUSES, "a.jpg", "b.JPG", "c.mp4", ".nomedia", "d.txt");
    Device.grantMediaTree();
    MainActivity activity = Screens.start();
    Fragment pictures = Screens.page(activity, 0);
    Fragment videos = Screens.page(activity, 1);
    assertEquals(2, Screens.items(pictures));
    assertEquals(1, Screens.items(videos));
    assertTrue(StatusSaverApplication.dataLoaded);
    for (Fragment page : Arrays.asList(pictures, videos)) {
      assertEquals(3, ((GridLayoutManager) Screens.grid(page).getLayoutManager()).getSpanCount());
      // Each first thumbnail must decode, its progress bar must be gone, and only the video page
      // shows the video icon.
      View item = Screens.grid(page).findViewHolderForAdapterPosition(0).itemView;
      assertTrue(Screens.loaded(item.findViewById(R.id.ivImage)));
      assertEquals(View.GONE, item.findViewById(R.id.progressBar).getVisibility());
      assertEquals(page == videos, item.findViewById(R.id.imgvideoicon).getVisibility() == View.VISIBLE);
    }
  }

  @Test
  public void asksForAccessThenListsWhatThePickerGranted() throws Exception {
    Screens.files(Screens.STATUSES, "a.jpg", "b.mp4");
    MainActivity activity = Screens.start();
    // Without a grant the tree listing never succeeds, so the flag stays false.
    assertFalse(StatusSaverApplication.dataLoaded);
    for (int position = 0; position < 2; position++) {
      Fragment page = Screens.page(activity, position);
      assertEquals(ALLOW, Screens.message(page));
      // Both the close icon and the cancel button must dismiss the explanation dialog.
      for (int button : new int[] {R.id.img_close, R.id.bt_cancel}) {
        page.requireView().findViewById(R.id.btopenwhatsapp).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
      }
      page.requireView().findViewById(R.id.btopenwhatsapp).performClick();
      ShadowDialog.getLatestDialog().findViewById(R.id.bt_allow_permission).performClick();
      // Allow starts the document-tree picker at Android/media on primary storage, whose document
      // id is URL-encoded in the initial Uri.
      Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
      assertEquals(Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fmedia"),
          picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
      Uri tree = DocumentsContract.buildTreeDocumentUri(
          "com.android.externalstorage.documents", "primary:Android/media");
      // Returning that tree must persist its permission and, once the delayed work runs, replace
      // the message with the page's one status.
      shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
      assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Screens.settle();
      assertNull(Screens.message(page));
      assertEquals(1, Screens.items(page));
    }
  }

  @Test
  public void toastsWhenNoFolderPickerCanBeOpened() throws Exception {
    Screens.files(Screens.STATUSES, "a.jpg");
    // With activity checks on, starting an activity that nothing resolves throws, so the picker
    // cannot open and a toast must appear instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    MainActivity activity = Screens.start();
    for (int position = 0; position < 2; position++) {
      Fragment page = Screens.page(activity, position);
      page.requireView().findViewById(R.id.btopenwhatsapp).performClick();
      ShadowDialog.getLatestDialog().findViewById(R.id.bt_allow_permission).performClick();
      assertTrue(ShadowToast.getTextOfLatestToast().startsWith("can't find an app to select media"));
      // Cleared so that the second page is judged by its own toast.
      ShadowToast.reset();
    }
  }

  @Test
  public void withNoStatusFolderOffersToOpenTheMessagingApp() throws Exception {
    // A launcher entry for the messaging app's package lets the open button resolve to a started
    // activity.
    ResolveInfo launcher = new ResolveInfo();
    launcher.activityInfo = new ActivityInfo();
    launcher.activityInfo.packageName = "com.whatsapp";
    launcher.activityInfo.name = "com.whatsapp.Main";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.whatsapp"), launcher);
    MainActivity activity = Screens.start();
    for (int position = 0; position < 2; position++) {
      Fragment page = Screens.page(activity, position);
      // With no status folder at all, a pull must stop refreshing and show the not-found message.
      Screens.pull(page);
      assertFalse(refreshing(page));
      assertEquals(NOT_FOUND, Screens.message(page));
      page.requireView().findViewById(R.id.btopenwhatsapp).performClick();
      assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }
  }

  /** The full search reads a dual-app folder, outside the granted tree, as files; an empty one is not found. */
  @Test
  public void findsADualAppFolderOutsideTheGrantedTree() throws Exception {
    // The dual-app folder exists but is empty at first, so both pages report not found until its
    // files are written.
    Screens.files("DualApp/" + Screens.STATUSES);
    Device.grantMediaTree();
    MainActivity activity = Screens.start();
    for (int position = 0; position < 2; position++) {
      Fragment page = Screens.page(activity, position);
      Screens.pull(page);
      assertFalse(refreshing(page));
      assertEquals(NOT_FOUND, Screens.message(page));
    }
    Screens.files("DualApp/" + Screens.STATUSES, "a.jpg", "b.mp4");
    for (int position = 0; position < 2; position++) {
      Fragment page = Screens.page(activity, position);
      Screens.pull(page);
      assertEquals(1, Screens.items(page));
    }
  }

  /** A source with no folder leaves neither page showing the previous source's statuses. */
  @Test
  public void switchingToASourceWithNothingClearsBothPages() throws Exception {
    File business = Screens.files("Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses", "a.jpg", "b.mp4");
    Device.grantMediaTree();
    MainActivity activity = Screens.start();
    // Sources run in the order 4, 1, 0. Source 4 has no folder, so both pages clear and source 1
    // is chosen again to restore them. Source 1 keeps its statuses and skips the clear check.
    // Before source 0, the business folder is deleted, so 0 clears both pages.
    for (int source : new int[] {4, 1, 0}) {
      assertEquals(1, Screens.items(Screens.page(activity, 0)));
      assertEquals(1, Screens.items(Screens.page(activity, 1)));
      if (source == 0) {
        new File(business, "a.jpg").delete();
        new File(business, "b.mp4").delete();
        business.delete();
      }
      shadowOf(activity).clickMenuItem(source);
      Screens.settle();
      for (int position = 0; position < 2 && source != 1; position++) {
        assertEquals(0, Screens.items(Screens.page(activity, position)));
        assertEquals(NOT_FOUND, Screens.message(Screens.page(activity, position)));
      }
      if (source == 4) {
        shadowOf(activity).clickMenuItem(1);
        Screens.settle();
      }
    }
  }

  /** From the media store, and below API 29 from its files; with no status grid bound yet, and over one. */
  @Test
  public void anyOtherSourceIsADcimFolderOnThePicturesPage() throws Exception {
    // The same photo exists as a DCIM file and as a media-store row, so each listing path has
    // something to find.
    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/photo.jpg");
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), Screens.jpeg());
    ContentValues camera = new ContentValues();
    camera.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
    camera.put(MediaStore.MediaColumns.DISPLAY_NAME, "photo.jpg");
    camera.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
    Uri photo = RuntimeEnvironment.getApplication().getContentResolver()
        .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, camera);
    int sdk = Build.VERSION.SDK_INT;
    // Below 29 the file Uri is expected, and at the current level the media-store Uri. The second
    // run has no status grid bound; after it, statuses and a grant are added so that the third run
    // works over a bound grid.
    for (int version : new int[] {28, sdk, sdk}) {
      StatusListFragment pictures = Screens.page(Screens.start(), 0);
      // Set after start so that only the source switch sees the lowered level, and restored in
      // finally so that later tests see the real one.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", version);
      try {
        pictures.selectSource("Camera");
        Screens.settle();
        assertEquals(1, Screens.items(pictures));
        Screens.tap(pictures, 0);
        assertEquals(version < 29 ? Uri.fromFile(file) : photo, StatusSaverApplication.statuses.get(0));
      } finally {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
      }
      if (version == sdk) {
        Screens.files(Screens.STATUSES, "a.jpg");
        Device.grantMediaTree();
      }
    }
  }

  @Test
  public void pullScansAgainAndRetryLoadsSavedPictures() throws Exception {
    Screens.files(Screens.STATUSES, "a.jpg", "a.mp4");
    Device.grantMediaTree();
    MainActivity activity = Screens.start();
    // Files added after start stay unseen until a pull rescans, so each page shows 1 item before
    // the pull and 2 after.
    Screens.files(Screens.STATUSES, "b.jpg", "b.mp4");
    for (int position = 0; position < 2; position++) {
      Fragment page = Screens.page(activity, position);
      assertEquals(1, Screens.items(page));
      Screens.pull(page);
      assertEquals(2, Screens.items(page));
    }
    // Two pictures go into the media store under Pictures/Saved/WhatsappStatus, the root and save
    // folders that FileUriHelper names; retry must list both.
    for (String name : new String[] {"1StatusImage.jpeg", "2.jpg"}) {
      ContentValues saved = new ContentValues();
      saved.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Saved/WhatsappStatus/");
      saved.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
      saved.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
      activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved);
    }
    Fragment pictures = Screens.page(activity, 0);
    pictures.requireView().findViewById(R.id.buttonretry).performClick();
    Screens.settle();
    assertEquals(2, Screens.items(pictures));
  }

  /** While a pull's scan runs, the grid keeps what it shows and a tap opens it; the scan's end changes it. */
  @Test
  public void aRescanChangesTheGridOnlyWhenItEnds() throws Exception {
    Screens.files(Screens.STATUSES, "a.jpg", "a.mp4");
    Device.grantMediaTree();
    MainActivity activity = Screens.start();
    Screens.files(Screens.STATUSES, "b.jpg", "b.mp4");
    List<Runnable> scans = new ArrayList<>();
    // Queues background scans instead of running them, so the test decides when each pull's scan
    // runs.
    ShadowPausedAsyncTask.overrideExecutor(scans::add);
    for (int position = 0; position < 2; position++) {
      Fragment page = Screens.page(activity, position);
      Screens.pull(page);
      // A tap made while the scan waits still publishes the old one-item list.
      Screens.tap(page, 0);
      assertEquals(1, StatusSaverApplication.statuses.size());
      scans.remove(0).run();
      // Running the scan is not enough on its own: the grid changes only once the main looper
      // delivers the result, and then it shows 2.
      assertEquals(1, Screens.items(page));
      Screens.settle();
      assertEquals(2, Screens.items(page));
    }
  }

  /** Whether or not an ad loads, a picture opens the pager and a video the player. */
  @Test
  public void tappingOpensTheViewersWithAdsOnAndOff() throws Exception {
    Screens.files(Screens.STATUSES, "a.jpg", "b.jpg", "c.mp4");
    Device.grantMediaTree();
    MainActivity activity = Screens.start();
    for (boolean ads : new boolean[] {true, false}) {
      // With ads on or off, the viewers must open in the same way.
      StatusSaverApplication.showAds = ads;
      Fragment pictures = Screens.page(activity, 0);
      // Tapping the second picture opens the picture viewer at pos 1, with both pictures
      // published.
      Screens.tap(pictures, 1);
      Intent viewer = shadowOf(activity).getNextStartedActivity();
      assertEquals(ImageStatusView.class.getName(), viewer.getComponent().getClassName());
      assertEquals(1, viewer.getIntExtra("pos", -1));
      assertEquals(2, StatusSaverApplication.statuses.size());
      // The first video opens the player with the same Uri string as the first entry of the
      // published list.
      Screens.tap(Screens.page(activity, 1), 0);
      Intent player = shadowOf(activity).getNextStartedActivity();
      assertEquals(ImageVideoViewActivity.class.getName(), player.getComponent().getClassName());
      assertEquals(StatusSaverApplication.statuses.get(0).toString(), player.getStringExtra("url"));
      assertTrue(player.getStringExtra("url").endsWith("c.mp4"));
    }
  }

  @Test
  public void belowApi30ListsThePlainFolder() throws Exception {
    int sdk = Build.VERSION.SDK_INT;
    // Lowered before start so that the whole listing runs as API 29 and reads the plain folder at
    // the storage root without any grant; the tapped entries carry file Uris.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 29);
    try {
      Screens.files("WhatsApp/Media/.Statuses", "a.jpg", "b.mp4", "c.txt");
      MainActivity activity = Screens.start();
      for (int position = 0; position < 2; position++) {
        Fragment page = Screens.page(activity, position);
        assertEquals(1, Screens.items(page));
        Screens.tap(page, 0);
        assertEquals("file", StatusSaverApplication.statuses.get(0).getScheme());
      }
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
