/*
 * Prepares a Robolectric device: registers documents and media providers, adds a mounted primary
 * emulated volume, creates the manifest's providers, and can persist a read/write grant on the
 * Android/media tree.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

/** Registers the device's stand-ins as a device has them. */
public final class Device {
  private Device() {
  }

  public static void start() {
    Robolectric.setupContentProvider(DocumentsProvider.class, DocumentsProvider.AUTHORITY);
    Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    Context context = RuntimeEnvironment.getApplication();
    shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(
        new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(), "Internal storage",
            Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    // At process start the system creates each provider that the app's manifest declares.
    try {
      for (ProviderInfo info : context.getPackageManager().getPackageInfo(
          context.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
        Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class)).create(info);
      }
    } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The Android/media tree grant that the folder picker leaves. */
  public static void grantMediaTree() {
    RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(
        DocumentsContract.buildTreeDocumentUri(DocumentsProvider.AUTHORITY, "primary:Android/media"),
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
  }
}
