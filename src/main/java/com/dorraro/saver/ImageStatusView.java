/*
 * Full-screen pager over the shared list StatusSaverApplication.statuses, opened at the position
 * passed in the intent, with a banner ad below it. The menu acts on the page now showing. Share
 * sends its URI, the direct-send item targets a single package, and download copies its bytes into
 * a new jpeg in picture storage. On Q and up the copy goes into a pending MediaStore entry that is
 * published only once the bytes are in; below Q it goes to a plain file, and either way the media
 * scanner is told. The adapter, the copy code and the menu all index the same list with
 * viewPager.getCurrentItem().
 */
package com.dorraro.saver;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.storystatus.saver.R;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import util.FileUriHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Objects;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ImageStatusView extends AppCompatActivity {

  /**
   * Its current item is the index into statuses that the copy and menu code read.
   */
  private ViewPager viewPager;
  private String lastTitle = "";
  private Menu optionsMenu;
  /**
   * Holds the intent's "type" extra; the adapter loads "IMG" as a still image and any other value
   * as a GIF.
   */
  private String mediaType = "";
  private FrameLayout adContainer;
  private AdView adView;

  @SuppressLint("Recycle")
  private Uri copyToMediaStore(String fileName) {
    ContentResolver resolver = getContentResolver();
    Uri uri;
    ContentValues contentValues = new ContentValues();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The relative path is the Pictures directory plus the parent and save folders, so
      // MediaStore files the image under that folder of shared storage.
      String relativeLocation = Environment.DIRECTORY_PICTURES + FileUriHelper.parentFolder + FileUriHelper.saveFolder;
      File directory = new File(relativeLocation);
      if (directory.exists()) {
        directory.mkdir();
      }
      contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeLocation);
      contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
      contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
      contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
      // IS_PENDING = 1 hides the entry from other apps while the bytes are written; it is cleared
      // at the publish step.
      contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
      // insert can return null; then opening the descriptor throws, and the uri != null check in
      // the catch skips the delete.
      uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), contentValues);
    } else {
      String relativeLocation = FileUriHelper.getSaveDirectory().getAbsolutePath();
      File imageFile = new File(relativeLocation, fileName);

      contentValues.put(MediaStore.Images.Media.TITLE, fileName);
      contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
      contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
      contentValues.put(MediaStore.Images.ImageColumns.DATA, imageFile.getAbsolutePath());
      uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
    }

    // Try-with-resources closes both descriptors even when the copy fails. The source is the
    // status at the pager's current item.
    try (ParcelFileDescriptor outputfile = getContentResolver().openFileDescriptor(uri, "w");
         ParcelFileDescriptor inputfile = getContentResolver().openFileDescriptor(StatusSaverApplication.statuses.get(viewPager.getCurrentItem()), "r")) {
      FileOutputStream output = new FileOutputStream(outputfile.getFileDescriptor());
      FileInputStream input = new FileInputStream(inputfile.getFileDescriptor());
      // The 8 KB buffer is refilled until read returns -1 at end of stream.
      byte[] buf = new byte[8192];
      int len;
      while ((len = input.read(buf)) > 0) {
        output.write(buf, 0, len);
      }
      output.close();
      input.close();
    } catch (Exception e) {
      e.printStackTrace();
      // Nothing half-written is published: the entry goes, and null tells the caller.
      if (uri != null) {
        getContentResolver().delete(uri, null, null);
      }
      return null;
    }

    // publish
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Clearing first means the update sends only IS_PENDING = 0, not the name, path and type
      // again.
      contentValues.clear();
      contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
      getContentResolver().update(uri, contentValues, null, null);
    }

    return uri;
  }

  /**
   * Converts the screen width from pixels to dp for the adaptive banner: 1080 px at density 2.625
   * gives 411.43, cast down to 411 dp.
   */
  private AdSize getAdSize() {
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;

    int adWidth = (int) (widthPixels / density);

    // Get adaptive ad size and return for setting on the ad view.
    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
  }

  /**
   * Must run after the ad unit id is set and the view is in its container, as the order in
   * onCreate ensures.
   */
  private void loadBannerAd() {
    AdRequest adRequest = new AdRequest.Builder().build();
    AdSize adSize = getAdSize();
    adView.setAdSize(adSize);
    adView.loadAd(adRequest);
  }

  /**
   * The name is the current time in milliseconds followed by "StatusImage.jpeg", so saves in
   * different milliseconds get distinct names. On Q and up the copy goes through MediaStore. Below
   * Q, the bytes are written straight to a file under the root path plus the save folder. The
   * toast tells whether the copy was saved.
   */
  private void downloadImage() {
    final String imageTitle = System.currentTimeMillis()+"StatusImage.jpeg";
    boolean saved = false;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Uri savedUri = copyToMediaStore(imageTitle);
      if (savedUri != null) {
        // The broadcast carries the MediaStore content URI of the published entry.
        scanMediaFile(savedUri);
        saved = true;
      }
    } else {
      try {
        String rootPath = FileUriHelper.getRootPath();
        File saveDirectory = new File(rootPath + FileUriHelper.saveFolder);

        // The input descriptor is opened before the output file exists; the try-with-resources
        // below closes it.
        ParcelFileDescriptor inputfile = getContentResolver().openFileDescriptor(StatusSaverApplication.statuses.get(viewPager.getCurrentItem()), "r");

        File output = new File(saveDirectory, System.currentTimeMillis()+"StatusImage.jpeg");
        // If the parent is missing and mkdirs fails, createNewFile is skipped; the
        // FileOutputStream below then throws FileNotFoundException, caught at the first catch, and
        // saved stays false.
        if (output.getParentFile() == null || output.getParentFile().exists() || output.getParentFile().mkdirs()) {
          output.createNewFile();
        }
        // Java 9 form: the existing inputfile variable is listed as a resource, so it is closed
        // with the output stream.
        try (inputfile; FileOutputStream fos = new FileOutputStream(output)) {
          FileInputStream input = new FileInputStream(inputfile.getFileDescriptor());
          byte[] buf = new byte[1024];
          int bufferLength;
          while ((bufferLength = input.read(buf)) > 0) {
            fos.write(buf, 0, bufferLength);
          }
          fos.flush();
          fos.close();
          // The scan runs only after the bytes are flushed and the stream closed.
          scanMediaFile(FileUriHelper.getFileUri(getApplicationContext(), output));
          saved = true;
        } catch (FileNotFoundException e1) {
          e1.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // saved turns true only after a full copy, so every exception path shows "Save Failed".
    Toast.makeText(getApplicationContext(), saved ? "Saved Successfully" : "Save Failed", Toast.LENGTH_SHORT).show();
  }

  private void scanMediaFile(Uri photoUri) {
    // Asks the media scanner to index the given URI so the saved image shows up in galleries.
    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
    mediaScanIntent.setData(photoUri);
    sendBroadcast(mediaScanIntent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.downloadedimagedisplay);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    // Throws if the toolbar did not become the action bar; the later getSupportActionBar calls
    // rely on this check.
    Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
        m.invoke(null);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    viewPager = (ViewPager) findViewById(R.id.vpstatus);
    // Defaults to the first page when the extra is absent.
    int position = getIntent().getIntExtra("pos", 0);
    mediaType = getIntent().getStringExtra("type");
    getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
    // The adapter is set only when the list has entries; otherwise the pager stays empty.
    if (StatusSaverApplication.statuses != null && StatusSaverApplication.statuses.size() > 0) {
      MediaPagerAdapter adapter = new MediaPagerAdapter(getApplicationContext(), StatusSaverApplication.statuses);
      viewPager.setAdapter(adapter);
      viewPager.setCurrentItem(position);
    }
    adContainer = findViewById(R.id.ll_adview);
    // banner ads
    adView = new AdView(this);
    // The banner's ad unit id comes from the remote config key "Banner".
    adView.setAdUnitId(StatusSaverApplication.remoteConfig.getString("Banner"));
    adContainer.addView(adView);
    loadBannerAd();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    optionsMenu = menu;
    getMenuInflater().inflate(R.menu.menu_save, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    lastTitle = "";
    super.onDestroy();
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Read before the switch, so every item but home needs statuses to hold an entry at the
    // current position.
    Uri mediaUri = item.getItemId() == android.R.id.home ? null : StatusSaverApplication.statuses.get(viewPager.getCurrentItem());
    switch (item.getItemId()) {
      case android.R.id.home:
        // onBackPressed is followed by an explicit finish so the activity closes either way.
        onBackPressed();
        finish();
        break;
      case R.id.menu_share:
        try {
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType("image/*");
          // Lets the receiving app read the content URI without holding storage permission itself.
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
          startActivity(Intent.createChooser(shareIntent, "Share Images"));
        } catch (Exception e) {
          Toast.makeText(this, "No App Found", Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.menu_download:
        downloadImage();
        break;
      case R.id.menu_whats:
        try {
          Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
          whatsappIntent.setType("image/*");
          whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          whatsappIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
          // Restricts the intent to one package; if it is not installed, startActivity throws and
          // the "No App Found" toast shows.
          whatsappIntent.setPackage("com.whatsapp");
          startActivity(whatsappIntent);
        } catch (Exception e) {
          Toast.makeText(this, "No App Found", Toast.LENGTH_LONG).show();
        }
        break;
    }
    // Every handled item also falls through to super, whose result is returned.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Creates one page per URI in the list, inflating each page when the pager asks for it and
   * removing it in destroyItem.
   */
  private class MediaPagerAdapter extends PagerAdapter {
    private List<Uri> mediaUris;
    private Context context;
    private LayoutInflater inflater;

    private MediaPagerAdapter(Context context, List<Uri> mediaUris) {
      super();
      this.context = context;
      this.mediaUris = mediaUris;
      this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      // A null or empty list gives 0 pages.
      if (mediaUris != null && mediaUris.size() > 0) {
        return mediaUris.size();
      } else {
        return 0;
      }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // instantiateItem returns the page view itself, so the key and the view are the same object.
      return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // attachToRoot is false because the pager needs the view added by hand, which happens just
      // before it is returned.
      View view = inflater.inflate(R.layout.pagerviewitem, container, false);
      ImageView imageView = view.findViewById(R.id.imgstatusdisplay);
      Uri mediaUri = mediaUris.get(position);
      RequestBuilder loader;
      // "IMG" pages load through the plain builder; every other type goes through asGif() with GifDrawable
      // resources. Both listeners only return false.
      if (mediaType.equals("IMG")) {
        loader = Glide.with(getApplicationContext())
            .load(mediaUri)
            .apply(FileUriHelper.getRequestOptions())
            .listener(new RequestListener<Drawable>() {
              @Override
              public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
              }

              @Override
              public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
              }
            });
      } else {
        loader = Glide.with(getApplicationContext())
            .asGif()
            .load(mediaUri)
            .listener(new RequestListener<GifDrawable>() {
              @Override
              public boolean onLoadFailed(GlideException e, Object model, Target<GifDrawable> target, boolean isFirstResource) {
                return false;
              }

              @Override
              public boolean onResourceReady(GifDrawable resource, Object model, Target<GifDrawable> target, DataSource dataSource, boolean isFirstResource) {
                return false;
              }
            })
            .apply(FileUriHelper.getRequestOptions());
      }
      loader
          .into(imageView);
      container.addView(view);
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // The cast needs the root of the pagerviewitem layout to be a LinearLayout, or it throws
      // ClassCastException.
      container.removeView((LinearLayout) object);
    }
  }
}
