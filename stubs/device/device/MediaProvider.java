package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.fakes.FakeMediaProvider;

/**
 * Stand-in for the device's media store: hands every call on to Robolectric's FakeMediaProvider,
 * and on insert fills what a device fills itself: the file's own folder as the bucket, the time
 * in seconds.
 */
public class MediaProvider extends ContentProvider {
  private final FakeMediaProvider store = new FakeMediaProvider();

  @Override
  public boolean onCreate() {
    store.attachInfo(getContext(), null);
    return true;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    Uri item = store.insert(uri, values);
    ContentValues device = new ContentValues();
    String folder = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
    if (folder != null) {
      device.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, new File(folder).getName());
    }
    device.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
    store.update(item, device, null, null);
    return item;
  }

  /** Like a device, the images and the video collections list only their own kind of media. */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    String kind = uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? "image/%"
        : uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? "video/%" : null;
    if (kind != null) {
      selection = MediaStore.MediaColumns.MIME_TYPE + " LIKE ?" + (selection == null ? "" : " AND (" + selection + ")");
      String[] typed = new String[args == null ? 1 : args.length + 1];
      typed[0] = kind;
      if (args != null) {
        System.arraycopy(args, 0, typed, 1, args.length);
      }
      args = typed;
    }
    return store.query(uri, projection, selection, args, sort);
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return store.update(uri, values, selection, args);
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    return store.delete(uri, selection, args);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return store.openFile(uri, mode);
  }

  @Override
  public String getType(Uri uri) {
    return store.getType(uri);
  }
}
