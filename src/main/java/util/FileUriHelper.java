package util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * Names the folders that statuses are saved to and read from, and the Uri and Glide options that
 * the grids use for them.
 */
public class FileUriHelper {

  /** Saves go to Pictures + parentFolder + saveFolder. */
  public static final String parentFolder = "/Saved";
  public static final String saveFolder = "/WhatsappStatus";
  /** The bucket (last folder name) of saved statuses. */
  public static final String folderName = "WhatsappStatus";

  /** A plain file Uri: the viewers disable the file-Uri death penalty. */
  public static Uri getFileUri(Context context, File file) {
    return Uri.fromFile(file);
  }

  /** Statuses leave their folder within a day, so thumbnails are not kept on disk. */
  public static RequestOptions getRequestOptions() {
    return RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE);
  }

  public static String getRootPath() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + parentFolder;
  }

  public static File getSaveDirectory() {
    return new File(getRootPath() + saveFolder);
  }

  /** Where statuses are saved below API 29. */
  public static File getStatusDirectory() {
    return getSaveDirectory();
  }

  /** The DCIM folder of saved statuses that the retry button lists below API 29. */
  public static File getSavedDirectory() {
    return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), folderName);
  }
}
