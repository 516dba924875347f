/*
 * Shows one media item from the "url" extra: an image loaded through Glide, or a video in a
 * VideoView with playback controls, depending on the "type" extra. The menu can share the item,
 * with a MIME type chosen by the same type, or delete it after a Yes/No dialog. Deletion goes
 * through ContentResolver, and when exactly one row is removed the activity asks the media
 * fragment to reload and then closes. When the type is "Video", playback pauses in onPause and
 * starts again in onResume.
 */
package com.dorraro.saver;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.status.media.StatusMediaFragment;

import com.bumptech.glide.Glide;
import com.storystatus.saver.R;

import java.lang.reflect.Method;
import java.util.Objects;

public class ImageVideoViewActivity extends AppCompatActivity {

  VideoView videoView;
  ImageView imageView;
  Uri mediaUri;
  private String savedTitle = "";
  private String mediaType = "";
  /**
   * A fragment instance held by this activity; deleteMedia calls reload on it after a successful
   * delete.
   */
  StatusMediaFragment statusMedia = new StatusMediaFragment();
  AlertDialog deleteDialog;

  private void onDeleteConfirmed(DialogInterface dialogInterface, int i) {
    deleteMedia();
  }

  private void onDeleteCancelled(DialogInterface dialogInterface, int i) {
    // Choosing "No" closes the dialog and deletes nothing.
    deleteDialog.dismiss();
  }

  public void deleteMedia() {
    try {
      // delete returns the number of rows removed, and only exactly 1 counts as success. Any other
      // count, or an exception, leaves the activity open with the item still showing.
      int rowsDeleted = getApplicationContext().getContentResolver().delete(mediaUri, null, null);
      if (rowsDeleted == 1) {
        statusMedia.reload();
        finish();
      }
    } catch (Exception e) {
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.imagevideoview);
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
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
    imageView = findViewById(R.id.imageView);
    videoView = findViewById(R.id.videoView);

    String url = getIntent().getStringExtra("url");
    // The type extra must be present, since equals is called on it here, in onPause and in
    // onResume.
    mediaType = getIntent().getStringExtra("type");
    getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
    // Uri.parse needs a non-null url, so the "url" extra must be present. The parsed URI is what
    // video playback, share and delete use.
    mediaUri = Uri.parse(url);
    if (mediaType.equals("Image")) {
      imageView.setVisibility(View.VISIBLE);
      videoView.setVisibility(View.GONE);
      // Glide loads the image from the raw url string rather than the parsed URI.
      Glide.with(getApplicationContext()).load(url).into(imageView);
    } else {
      imageView.setVisibility(View.GONE);
      videoView.setVisibility(View.VISIBLE);
      MediaController mediaControls = new MediaController(this);
      // Anchors the playback controls to the video view so they are placed over it.
      mediaControls.setAnchorView(videoView);
      videoView.setMediaController(mediaControls);
      videoView.setVideoURI(mediaUri);
      videoView.requestFocus();
      // Starts at once only when the shared statuses list has entries.
      if (StatusSaverApplication.statuses != null && StatusSaverApplication.statuses.size() > 0) {
        videoView.start();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_delete, menu);
    return true;
  }

  @Override
  protected void onDestroy() {
    savedTitle = "";
    super.onDestroy();
  }

  @SuppressLint("NonConstantResourceId")
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        finish();
        break;
      case R.id.menu_share:
        try {
          Intent shareIntent = new Intent(Intent.ACTION_SEND);
          shareIntent.setType(mediaType.equals("Image") ? "image/*" : "video/mp4");
          shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
          shareIntent.putExtra(Intent.EXTRA_STREAM, mediaUri);
          startActivity(Intent.createChooser(shareIntent, "Share Images"));
        } catch (Exception e) {
          Toast.makeText(this, "No App Found", Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.menu_delete:
        AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(this);
        deleteDialogBuilder.setMessage("Are you sure, You wanted to Delete this ?");
        deleteDialogBuilder.setPositiveButton("Yes", (di, i) -> {
          onDeleteConfirmed(di, i);
        });
        deleteDialogBuilder.setNegativeButton("No", (di, i) -> {
          onDeleteCancelled(di, i);
        });
        deleteDialog = deleteDialogBuilder.create();
        deleteDialog.show();
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The check is for "Video" exactly; other non-"Image" types also play in videoView but are not
    // paused here.
    if(videoView.isPlaying() && mediaType.equals("Video")) {
      videoView.pause();
    }
  }

  @Override
  protected void onResume() {
    if(mediaType.equals("Video")) {
      // onResume also runs right after onCreate, so a "Video" item starts playing here even when
      // onCreate did not start it.
      videoView.start();
    }
    super.onResume();
  }
}
