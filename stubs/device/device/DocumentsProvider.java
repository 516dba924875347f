package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriPermission;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's external-storage documents provider: lists a folder's children and
 * opens a document for reading, from the real files under the external storage directory. Like a
 * device, it refuses a tree that the app holds no persisted grant for, and a document outside the tree.
 */
public class DocumentsProvider extends ContentProvider {
  public static final String AUTHORITY = "com.android.externalstorage.documents";

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    MatrixCursor children = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
    String folderId = DocumentsContract.getDocumentId(uri);
    File[] files = file(uri).listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      children.addRow(new Object[] {folderId + "/" + files[i].getName()});
    }
    return children;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /** The file of a document id such as "primary:Android/media/a", once the tree is granted. */
  private File file(Uri uri) {
    String tree = DocumentsContract.getTreeDocumentId(uri);
    boolean granted = false;
    for (UriPermission permission : getContext().getContentResolver().getPersistedUriPermissions()) {
      Uri held = permission.getUri();
      granted |= DocumentsContract.isTreeUri(held) && tree.startsWith(DocumentsContract.getTreeDocumentId(held));
    }
    String document = DocumentsContract.getDocumentId(uri);
    if (!granted || !(document + "/").startsWith(tree + "/")) {
      throw new SecurityException("No persisted grant for " + uri);
    }
    String path = document.substring("primary:".length());
    return new File(Environment.getExternalStorageDirectory(), path);
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
