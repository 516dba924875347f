package common;

import android.net.Uri;

/** One saved status on the saved page. Type 1 is a video, 2 anything else. */
public class MediaItem {
  private Uri uri;
  private String name;
  private int type;
  private String bucket;
  private String date;

  public Uri getUri() {
    return uri;
  }

  public void setUri(Uri uri) {
    this.uri = uri;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public void setBucket(String bucket) {
    this.bucket = bucket;
  }

  public void setDate(String date) {
    this.date = date;
  }
}
