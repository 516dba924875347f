/*
 * Robolectric tests for the status viewer, its share and save actions, and the saved page with its
 * picture and video viewer. Each test starts from setUp: pictures a.jpg and b.jpg under
 * Screens.STATUSES, a persisted grant on the Android/media tree, and a running MainActivity.
 * Viewer activities are built from the intent that MainActivity or a viewer last started, so each
 * test checks the screen a tap would open. Two tests change Build.VERSION.SDK_INT by reflection to
 * take the API 28 paths, and each restores it in a finally block so later tests see the real
 * level.
 */
package com.dorraro.saver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdView;
import com.storystatus.saver.R;

import device.Device;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import util.FileUriHelper;

@RunWith(RobolectricTestRunner.class)
public class ViewersTest {
  /**
   * The main screen started in setUp; pages are taken from it and viewers are started from it.
   */
  private MainActivity main;

  @Before
  public void setUp() throws Exception {
    // Files and the grant are set before Screens.start, so the first launch already sees both.
    Screens.device();
    Screens.files(Screens.STATUSES, "a.jpg", "b.jpg");
    // Without this persisted grant, DocumentsProvider throws SecurityException for any document
    // under the Android/media tree.
    Device.grantMediaTree();
    main = Screens.start();
  }

  /** Taps a status picture and opens the screen that the tap starts. */
  private ImageStatusView openPicture(int position) {
    // The tap's started intent is built into a real ImageStatusView; setup runs it through create,
    // start and resume.
    Screens.tap(Screens.page(main, 0), position);
    ImageStatusView viewer = Robolectric.buildActivity(ImageStatusView.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    // Called before returning, so the caller's checks, such as Screens.loaded, run after it.
    Screens.settle();
    return viewer;
  }

  @Test
  public void statusViewerPagesFromTheTappedStatusWithABanner() {
    // Tapping position 1 of the two pictures gives a pager with 2 pages that opens at item 1, not
    // at 0.
    ImageStatusView viewer = openPicture(1);
    ViewPager pager = viewer.findViewById(R.id.vpstatus);
    assertEquals(2, pager.getAdapter().getCount());
    assertEquals(1, pager.getCurrentItem());
    // Every page the pager has created as a child must have its picture loaded, not only the
    // current page.
    for (int i = 0; i < pager.getChildCount(); i++) {
      assertTrue(Screens.loaded(pager.getChildAt(i).findViewById(R.id.imgstatusdisplay)));
    }
    // The banner is the first child of ll_adview; it must carry the remote config's Banner id, and
    // that id must not be empty, since the AdView test class loads only for a non-empty id.
    AdView banner = (AdView) ((android.view.ViewGroup) viewer.findViewById(R.id.ll_adview)).getChildAt(0);
    assertEquals(StatusSaverApplication.remoteConfig.getString("Banner"), banner.getAdUnitId());
    assertFalse(banner.getAdUnitId().isEmpty());
    assertEquals("Image", viewer.getSupportActionBar().getTitle());
    // Up, sent as android.R.id.home, finishes the viewer.
    shadowOf(viewer).clickMenuItem(android.R.id.home);
    assertTrue(viewer.isFinishing());
    // With StatusSaverApplication.statuses null, a viewer rebuilt from the same intent must still
    // set up and close on Up.
    StatusSaverApplication.statuses = null; // the process was recreated
    ImageStatusView restored = Robolectric.buildActivity(ImageStatusView.class, viewer.getIntent()).setup().get();
    shadowOf(restored).clickMenuItem(android.R.id.home);
    assertTrue(restored.isFinishing());
  }

  @Test
  public void shareOffersAChooserAndSendNeedsTheMessagingApp() {
    // With activity checks off, the chooser starts although nothing resolves it; once they are
    // back on, an unresolved intent fails to start, and the viewer answers menu_whats with the No
    // App Found toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    ImageStatusView viewer = openPicture(1);
    shadowOf(viewer).clickMenuItem(R.id.menu_share);
    Intent chooser = shadowOf(viewer).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // The shared stream is entry 1 of StatusSaverApplication.statuses, the status that was tapped.
    assertEquals(StatusSaverApplication.statuses.get(1), send.getParcelableExtra(Intent.EXTRA_STREAM));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    shadowOf(viewer).clickMenuItem(R.id.menu_whats);
    assertEquals("No App Found", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void saveCopiesTheStatusIntoTheSavedFolder() throws Exception {
    ImageStatusView viewer = openPicture(0);
    // Saving picture 0 must leave one image row named as digits then StatusImage.jpeg (for example
    // 123StatusImage.jpeg), under Pictures plus FileUriHelper.parentFolder plus saveFolder, with
    // is_pending 0.
    shadowOf(viewer).clickMenuItem(R.id.menu_download);
    assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
    Cursor saved = viewer.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        new String[] {"_id", "_display_name", "relative_path", "is_pending"}, null, null, null);
    assertTrue(saved.moveToFirst());
    assertTrue(saved.getString(1).matches("\\d+StatusImage\\.jpeg"));
    assertEquals("Pictures" + FileUriHelper.parentFolder + FileUriHelper.saveFolder, saved.getString(2));
    assertEquals(0, saved.getInt(3));
    // The first broadcast is a media scan whose last path segment is the new row's _id; reading
    // that URI must return the bytes of Screens.jpeg().
    Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
    assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
    assertEquals(saved.getString(0), scan.getData().getLastPathSegment());
    try (InputStream in = viewer.getContentResolver().openInputStream(scan.getData())) {
      assertArrayEquals(Screens.jpeg(), in.readAllBytes());
    }
  }

  /** A status that left its folder before the save is not saved, and the toast says so. */
  @Test
  public void aStatusGoneBeforeTheSaveIsNotSaved() throws Exception {
    // Deletes every status file after setUp, so the save has no source left to copy.
    for (File status : new File(Environment.getExternalStorageDirectory(), Screens.STATUSES).listFiles()) {
      status.delete();
    }
    int sdk = Build.VERSION.SDK_INT;
    // Saves once at the test's own level and once at 28; SDK_INT changes only after the viewer is
    // open and is restored even if the click throws.
    for (int version : new int[] {sdk, 28}) {
      ImageStatusView viewer = openPicture(0);
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", version);
      try {
        shadowOf(viewer).clickMenuItem(R.id.menu_download);
      } finally {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
      }
      assertEquals("Save Failed", ShadowToast.getTextOfLatestToast());
    }
    // Neither failed save may leave a row in the images collection.
    assertEquals(0, main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        null, null, null, null).getCount());
  }

  /**
   * Inserts a video row under Movies/WhatsappStatus/; MediaProvider in the device package then
   * sets DATE_MODIFIED in seconds and the bucket name to the last folder of that path.
   */
  private static Uri saveVideo(String name) {
    ContentValues video = new ContentValues();
    video.put(MediaStore.MediaColumns.RELATIVE_PATH, "Movies/WhatsappStatus/");
    video.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    video.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
    return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);
  }

  /** Lists what was saved, newest name first, and reloads on a pull and on return. */
  @Test
  public void savedPageListsWhatWasSaved() throws Exception {
    // Page 2 is the saved page; with nothing saved, its txtnotavailable text is visible.
    Fragment savedPage = Screens.page(main, 2);
    TextView none = savedPage.requireView().findViewById(R.id.txtnotavailable);
    assertEquals(View.VISIBLE, none.getVisibility());
    shadowOf(openPicture(0)).clickMenuItem(R.id.menu_download);
    saveVideo("zz.mp4");
    // The page is taken again after the viewer; a pull reloads it, and one saved picture plus
    // zz.mp4 gives two items.
    savedPage = Screens.page(main, 2);
    none = savedPage.requireView().findViewById(R.id.txtnotavailable);
    Screens.pull(savedPage);
    assertEquals(2, Screens.items(savedPage));
    assertEquals(View.GONE, none.getVisibility());
    assertEquals(2, ((GridLayoutManager) Screens.grid(savedPage).getLayoutManager()).getSpanCount());
    // zz.mp4 is at position 0 with its video icon visible; the picture at 1 has the icon
    // INVISIBLE.
    View first = Screens.grid(savedPage).findViewHolderForAdapterPosition(0).itemView;
    assertEquals(View.VISIBLE, first.findViewById(R.id.imgvideoicon).getVisibility());
    View second = Screens.grid(savedPage).findViewHolderForAdapterPosition(1).itemView;
    assertEquals(View.INVISIBLE, second.findViewById(R.id.imgvideoicon).getVisibility());
    // Going to page 1 and back must reload the list with no pull, so zzz.mp4 makes three items.
    saveVideo("zzz.mp4");
    Screens.page(main, 1);
    assertEquals(3, Screens.items(Screens.page(main, 2)));
  }

  @Test
  public void savedPictureShowsAndSavedVideoPlaysSharesAndDeletes() throws Exception {
    shadowOf(openPicture(0)).clickMenuItem(R.id.menu_download);
    Uri video = saveVideo("zz.mp4");
    Fragment savedPage = Screens.page(main, 2);
    // In the saved page's order, position 1 is the picture and position 0 is the video.
    Screens.tap(savedPage, 1);
    ImageVideoViewActivity picture = Robolectric.buildActivity(ImageVideoViewActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    assertEquals(View.VISIBLE, picture.findViewById(R.id.imageView).getVisibility());
    assertEquals(View.GONE, picture.findViewById(R.id.videoView).getVisibility());
    shadowOf(picture).clickMenuItem(R.id.menu_share);
    Intent share = shadowOf(picture).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/*", share.getType());

    Screens.tap(savedPage, 0);
    ImageVideoViewActivity player = Robolectric.buildActivity(ImageVideoViewActivity.class,
        shadowOf(main).getNextStartedActivity()).setup().get();
    VideoView videoView = player.findViewById(R.id.videoView);
    assertEquals(View.VISIBLE, videoView.getVisibility());
    // The video view gets the inserted row's URI and is started.
    assertEquals(video.toString(), shadowOf(videoView).getVideoURIString());
    assertEquals(ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());

    shadowOf(player).clickMenuItem(R.id.menu_share);
    Intent chooser = shadowOf(player).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("video/mp4", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    // No leaves the player open; Yes finishes it, and after the saved page reloads by way of page
    // 1 only the picture remains.
    shadowOf(player).clickMenuItem(R.id.menu_delete);
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("No", ask.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Screens.settle();
    assertFalse(ask.isShowing());
    assertFalse(player.isFinishing());
    shadowOf(player).clickMenuItem(R.id.menu_delete);
    ask = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Yes", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.settle();
    assertTrue(player.isFinishing());
    Screens.page(main, 1);
    assertEquals(1, Screens.items(Screens.page(main, 2)));
  }

  /** Below API 29 the saved folders are listed as files; a missing one or a bad row lists nothing. */
  @Test
  public void badOrMissingSavedEntriesLeaveTheSavedPageEmpty() throws Exception {
    // A video row whose DATE_MODIFIED is null must not be listed, so the page shows no items.
    Uri bad = saveVideo("bad.mp4");
    ContentValues noTime = new ContentValues();
    noTime.putNull(MediaStore.MediaColumns.DATE_MODIFIED);
    main.getContentResolver().update(bad, noTime, null, null);
    Fragment savedPage = Screens.page(main, 2);
    assertEquals(0, Screens.items(savedPage));
    int sdk = Build.VERSION.SDK_INT;
    // At 28, a pull with the folders absent lists nothing; after a.mp4 is written into
    // getStatusDirectory() and a .jpg is written beside, not inside, getSavedDirectory(), the list
    // holds one item.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      Screens.pull(savedPage);
      assertEquals(0, Screens.items(savedPage));
      File folder = FileUriHelper.getStatusDirectory();
      folder.mkdirs();
      Files.write(new File(folder, "a.mp4").toPath(), Screens.jpeg());
      Files.write(new File(FileUriHelper.getSavedDirectory().getPath() + ".jpg").toPath(), Screens.jpeg());
      Screens.pull(savedPage);
      assertEquals(1, Screens.items(savedPage));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
