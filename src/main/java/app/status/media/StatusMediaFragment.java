/*
 * Shows a grid of saved-status images and videos that the user can open in a full-screen viewer.
 * loadMedia builds mediaList, from MediaStore on Android 10 and later or from two directories on
 * older versions, sorts it, and binds a fresh MediaAdapter to the grid. It runs from onCreateView
 * after the views are found, again on every onResume, on pull-to-refresh and through reload. A tap
 * stores the item's Uri in selectedUri, then openViewer starts the viewer activity with that Uri.
 */
package app.status.media;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.dorraro.saver.ImageVideoViewActivity;
import com.storystatus.saver.R;

import util.FileUriHelper;
import common.MediaItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

public class StatusMediaFragment extends Fragment {
    Button retryButton;
    LinearLayout downloadLayout;
    /**
     * Written by the adapter's click handler just before openViewer reads it, so it only holds the
     * most recently tapped item.
     */
    Uri selectedUri;
    RelativeLayout notFoundLayout;
    private RecyclerView recyclerView;
    private TextView emptyText;
    private SwipeRefreshLayout swipeRefresh;
    private MediaAdapter adapter;
    /**
     * Replaced on each load rather than cleared, so the adapter built from the previous list keeps
     * its own reference until a new adapter is set.
     */
    public ArrayList<MediaItem> mediaList;

    /**
     * The argument is seconds since the epoch, as a decimal string; it is scaled to milliseconds
     * and printed in the device's default time zone. For example "60" becomes 60000 ms. A
     * non-numeric string throws NumberFormatException.
     */
    private String formatDate(String dateString) {
        long seconds = Long.parseLong(dateString);
        Date date = new Date(seconds * 1000L);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(date);
    }

    /**
     * Builds a content Uri by appending the row's _ID to the external images collection; videoUri
     * below does the same for videos.
     */
    private static Uri imageUri(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    private static Uri videoUri(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * Arguments are compared in reverse order, so sorting gives descending, case-insensitive name
     * order: "b.jpg" comes before "A.mp4".
     */
    private static int compareByName(MediaItem a, MediaItem b) {
        return b.getName().compareToIgnoreCase(a.getName());
    }

    private void refreshMedia() {
        // The spinner is shown while the load runs on the calling thread, and stops after it
        // whether or not the load bound a list.
        swipeRefresh.setRefreshing(true);
        loadMedia();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Every failure is caught and printed. If listing or querying throws, the grid is not rebound
     * and the old list stays on screen.
     */
    private void loadMedia() {
        try {
            // Android 10+ reads statuses through MediaStore; older versions list the folders directly
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mediaList = queryBucketMedia("WhatsappStatus");
            } else {
                try {
                    mediaList = new ArrayList<>();
                    try {
                        // Files from the status directory are added first, then files from the
                        // saved directory. Duplicates across the two are kept, since nothing
                        // compares them.
                        File rootDir = FileUriHelper.getStatusDirectory();
                        if (rootDir.isDirectory()) {
                            File[] files = rootDir.listFiles();
                            int index = 0;
                            while (true) {
                                // listFiles returns null if the folder cannot be read; then
                                // nothing is listed from it and the saved folder is still scanned.
                                if (files == null || index >= files.length) {
                                    break;
                                }
                                MediaItem mediaItem = new MediaItem();
                                mediaItem.setUri(Uri.fromFile(files[index]));
                                mediaItem.setName(files[index].getName());
                                // Type 1 marks a video and type 2 anything else. The path is
                                // lowercased first, so "CLIP.MP4" still counts as a video while
                                // "clip.mov" is shown as an image.
                                if (files[index].getAbsolutePath().toLowerCase().endsWith(".mp4")) {
                                    mediaItem.setType(1);
                                } else {
                                    mediaItem.setType(2);
                                }
                                mediaList.add(mediaItem);
                                index++;
                            }
                        }
                        File savedDir = FileUriHelper.getSavedDirectory();
                        if (savedDir.isDirectory()) {
                            File[] savedFiles = savedDir.listFiles();
                            int savedIndex = 0;
                            while (true) {
                                // Unlike the loop above, a null listing here throws. The catch
                                // below then keeps the status files already added, and the list is
                                // still sorted and bound.
                                Objects.requireNonNull(savedFiles);
                                if (savedIndex >= savedFiles.length) {
                                    break;
                                }
                                MediaItem savedItem = new MediaItem();
                                savedItem.setUri(Uri.fromFile(savedFiles[savedIndex]));
                                savedItem.setName(savedFiles[savedIndex].getName());
                                if (savedFiles[savedIndex].getAbsolutePath().toLowerCase().endsWith(".mp4")) {
                                    savedItem.setType(1);
                                } else {
                                    savedItem.setType(2);
                                }
                                mediaList.add(savedItem);
                                savedIndex++;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // This name sort replaces the date-descending order that the MediaStore query
                // returns.
                Collections.sort(mediaList, (a, b) -> {
                    return compareByName(a, b);
                });
                if (mediaList.size() == 0) {
                    emptyText.setVisibility(View.VISIBLE);
                } else {
                    emptyText.setVisibility(View.GONE);
                }
                // A new adapter and layout manager are set on every load, so the grid is rebuilt
                // from scratch instead of being notified of changes.
                adapter = new MediaAdapter(mediaList);
                // Each load sets two columns, replacing the three-column manager that onCreateView
                // installed.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(adapter);
                swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The argument, "Video" or "Image", is sent in the "type" extra, and the "title" extra is
     * always the same fixed text. selectedUri must already be set, or toString throws.
     */
    private void openViewer(String title) {
        Intent intent = new Intent(getActivity(), ImageVideoViewActivity.class);
        intent.putExtra("url", this.selectedUri.toString());
        intent.putExtra("title", "Share Video");
        intent.putExtra("type", title);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads whenever the fragment returns to the foreground, so files added while it was
        // hidden appear. On the first show this follows the load in onCreateView.
        loadMedia();
    }

    /**
     * Runs two queries filtered on bucket_display_name, one for videos and one for images. Within
     * each query, rows come newest first by date_modified. All videos are added before any image.
     */
    public ArrayList<MediaItem> queryBucketMedia(String bucket) {
        ArrayList<MediaItem> allmediaList = new ArrayList<>();
        String[] selectionArgs = {bucket};
        String[] videoProjection = {"_id", "date_modified", "_data", "_display_name"};
        Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String videoSelection = "bucket_display_name =?";
        Cursor videos = requireContext().getContentResolver().query(videoUri, videoProjection, videoSelection, selectionArgs, "date_modified DESC");
        while (videos.moveToNext()) {
            MediaItem mediaItem = new MediaItem();
            mediaItem.setBucket(videos.getString(0));
            // Column 1 is date_modified in seconds, stored as a yyyy-MM-dd string.
            mediaItem.setDate(formatDate(videos.getString(1)));
            mediaItem.setUri(videoUri(videos));
            mediaItem.setName(videos.getString(3));
            mediaItem.setType(1);
            allmediaList.add(mediaItem);
        }
        // Each cursor is closed after its loop so that the second query does not leave the first
        // one open.
        videos.close();
        String[] imageProjection = {"_id", "date_modified", "_data", "_display_name"};
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String imageSelection = "bucket_display_name =?";
        Cursor images = requireContext().getContentResolver().query(imageUri, imageProjection, imageSelection, selectionArgs, "date_modified DESC");
        while (images.moveToNext()) {
            MediaItem imageItem = new MediaItem();
            imageItem.setBucket(images.getString(0));
            imageItem.setDate(formatDate(images.getString(1)));
            imageItem.setUri(imageUri(images));
            imageItem.setName(images.getString(3));
            imageItem.setType(2);
            allmediaList.add(imageItem);
        }
        images.close();
        return allmediaList;
    }

    /**
     * Public entry point for callers outside the fragment; it runs the same full load.
     */
    public void reload() {
        loadMedia();
    }

    /**
     * Binds the list passed to it by reference, so any later change to that list shows on the next
     * bind.
     */
    public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ArrayList<MediaItem> items;

        private MediaAdapter(ArrayList<MediaItem> list) {
            this.items = list;
        }

        /**
         * The Uri comes from the holder's current adapter position, while the video-or-image
         * choice uses the position captured when the row was bound.
         */
        private void onItemClick(final RecyclerView.ViewHolder holder, final int position, View v) {
            StatusMediaFragment.this.selectedUri = this.items.get(holder.getAdapterPosition()).getUri();
            if (this.items.get(position).getType() == 1) {
                StatusMediaFragment.this.openViewer("Video");
            } else {
                StatusMediaFragment.this.openViewer("Image");
            }
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ItemHolder) {
                ItemHolder itemHolder = (ItemHolder) holder;
                // Glide loads the thumbnail from the item's Uri, whether that is a content Uri or
                // a file Uri. The spinner is hidden as soon as the load is requested.
                Glide.with(StatusMediaFragment.this.requireContext()).load(this.items.get(position).getUri()).into(itemHolder.thumbnail);
                itemHolder.progressBar.setVisibility(View.GONE);
                if (this.items.get(position).getType() == 1) {
                    itemHolder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.videoIcon.setVisibility(View.INVISIBLE);
                }
                // A new listener is attached on every bind, replacing the previous one, so a
                // recycled view always opens its current item.
                itemHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MediaAdapter.this.onItemClick(holder, position, v);
                    }
                });
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            // Every row uses one layout, so the position argument is not needed to pick a view
            // type.
            return new ItemHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_imgaegifitem, parent, false));
        }

        private class ItemHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;
            ImageView thumbnail;
            ImageView videoIcon;

            private ItemHolder(View itemView) {
                super(itemView);
                this.progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                this.thumbnail = (ImageView) itemView.findViewById(R.id.ivImage);
                this.videoIcon = (ImageView) itemView.findViewById(R.id.imgvideoicon);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.downloadfragment, viewGroup, false);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.mRecycleview);
        this.downloadLayout = (LinearLayout) view.findViewById(R.id.lldownloadfile);
        this.swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        this.retryButton = (Button) view.findViewById(R.id.buttonretry);
        this.notFoundLayout = (RelativeLayout) view.findViewById(R.id.rl_not_found);
        this.emptyText = (TextView) view.findViewById(R.id.txtnotavailable);
        // The views must be found before loadMedia runs, because it sets the empty text and the
        // grid's adapter.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
        this.recyclerView.setLayoutManager(gridLayoutManager);
        loadMedia();
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                StatusMediaFragment.this.refreshMedia();
            }
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
