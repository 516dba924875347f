/*
 * Shows the image and video statuses that another app keeps on shared storage in a three-column
 * grid, and opens a tapped item in a full-screen viewer after an interstitial ad. A scan method
 * picks the first existing status folder for the chosen source and starts a background task. The
 * task lists the folder either through a granted document tree (above API 29) or as plain files.
 * Back on the main thread, showScan copies the finds into imageUris and videoUris, and
 * refreshStatusList then shows the grid, a not-found panel or a grant-access panel. Access is
 * granted through a dialog and the system folder picker, the grant is persisted, and the folders
 * are scanned again; selectSource and loadFolder can also load DCIM folders, below API 29 as files
 * and from it on through MediaStore. The results, the tapped list and the load state are shared
 * with the rest of the app through static fields of StatusSaverApplication.
 */
package com.dorraro.saver;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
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
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.storystatus.saver.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import util.FileUriHelper;

/**
 * Its fields are shared by the tasks' main-thread callbacks, the adapter and the dialog handlers;
 * the tasks' doInBackground methods write only their own lists and the
 * StatusSaverApplication.dataLoaded flag.
 */
public class StatusListFragment extends Fragment {

    /**
     * The MediaStore and folder loaders show this view when they find nothing and hide it when
     * they bind items.
     */
    LinearLayout emptyLayout;

    /**
     * Null until the first bind, then replaced by refreshStatusList and the loaders. When
     * refreshStatusList builds it, it wraps imageUris or videoUris themselves, so showScan's clear
     * and addAll change its contents before notifyDataSetChanged is called.
     */
    MediaAdapter adapter;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    Button retryButton;
    RelativeLayout notFoundLayout;
    private AlertDialog permissionDialog;
    private ActivityResultLauncher<Intent> pickerLauncher;
    /**
     * Holds the backing list of the adapter that got the last tap by reference, so a rescan that
     * refills that list also changes what openStatusViewer publishes.
     */
    private List<Uri> clickedUris;
    private TextView messageText, actionText;
    /**
     * Adapter position of the last tapped item, passed to the viewer as the "pos" extra; it is -1
     * if the holder had already lost its position when tapped.
     */
    private int selectedPosition = 0;
    /**
     * Read only by the scan methods below API 30, where it picks the standard or the business set
     * of paths; the branches above API 29 never look at it.
     */
    boolean businessMode = false;
    String packageName = "com.whatsapp";
    private ArrayList<Uri> videoUris = new ArrayList<Uri>();
    /**
     * Stays null until onCreateView, while videoUris exists from construction; clearLists checks
     * both, so it does nothing before the view has been built.
     */
    private ArrayList<Uri> imageUris = null;
    /**
     * Picks which list refreshStatusList binds and which list openStatusViewer publishes: videos
     * when true, images when false.
     */
    private boolean showVideos = false;


    // Lists the status folder through the document tree granted for Android/media
    @SuppressLint("StaticFieldLeak")
    private class DocumentLoadTask extends AsyncTask<String, String, String> {
        /**
         * These lists belong to one task. They are filled on the worker thread and read only in
         * onPostExecute after it finishes, so two tasks running at once never share results.
         */
        private final ArrayList<Uri> images = new ArrayList<>();
        private final ArrayList<Uri> videos = new ArrayList<>();


        /**
         * paths[0] is a path relative to the primary volume with a leading ':', for example
         * ":Android/media/a/b". URL encoding turns it into "%3AAndroid%2Fmedia%2Fa%2Fb", so the
         * document id becomes "primary:Android/media/a/b" inside the "primary:Android/media" tree
         * granted by requestFolderAccess.
         */
        @Override
        protected String doInBackground(String... paths) {


            Uri folderUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia" + "/document/primary" + Uri.encode(paths[0]));
            ContentResolver contentResolver = StatusListFragment.this.requireActivity().getContentResolver();
            // getDocumentId reads the document part back as "primary:Android/media/…", and the
            // children URI lists the entries of that folder inside the granted tree.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(folderUri, DocumentsContract.getDocumentId(folderUri));

            try {
                // Only the child document ids are fetched. Any exception from here on, including
                // the query being refused for lack of a grant, skips the rest of the loop and
                // marks the data as not loaded.
                Cursor queryDocument = contentResolver.query(childrenUri, new String[]{"document_id"}, null, null, null);
                while (queryDocument.moveToNext()) {
                    // Each id is rebuilt into a document URI under the same tree, and that URI is
                    // what Glide later loads. The ".nomedia" marker is skipped by a case-sensitive
                    // check. The rest is kept only if its lowercased URI ends in ".mp4" or ".jpg",
                    // so "A.JPG" counts as an image while ".jpeg" and ".png" are dropped.
                    if (!DocumentsContract.buildDocumentUriUsingTree(folderUri, queryDocument.getString(0)).toString().endsWith(".nomedia")) {

                        if (DocumentsContract.buildDocumentUriUsingTree(folderUri, queryDocument.getString(0)).toString().toLowerCase().endsWith(".mp4")) {
                            videos.add(DocumentsContract.buildDocumentUriUsingTree(folderUri, queryDocument.getString(0)));
                        } else if (DocumentsContract.buildDocumentUriUsingTree(folderUri, queryDocument.getString(0)).toString().toLowerCase().endsWith(".jpg")) {
                            images.add(DocumentsContract.buildDocumentUriUsingTree(folderUri, queryDocument.getString(0)));
                        }


                    }
                }
                queryDocument.close();
                // Set even when nothing matched. With empty lists this makes refreshStatusList
                // show the not-found panel rather than the grant-access panel.
                StatusSaverApplication.dataLoaded = true;
            } catch (Exception e) {
                // False here means that above API 29, with both lists empty, refreshStatusList
                // shows the grant-access panel.
                StatusSaverApplication.dataLoaded = false;
                e.printStackTrace();
            }
            // The return value is unused; onPostExecute renders from the lists filled above.
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, which is what lets showScan change views.
            showScan(images, videos);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Direct file listing, used by the scan methods below API 30 where the status folder is
     * readable as a plain path, and above it for folders outside the granted Android/media tree.
     */
    @SuppressLint("StaticFieldLeak")
    private class FileLoadTask extends AsyncTask<File, String, String> {
        private final ArrayList<Uri> images = new ArrayList<>();
        private final ArrayList<Uri> videos = new ArrayList<>();

        @Override
        protected String doInBackground(File... folders) {
                // listFiles gives null when the folder can't be read or isn't a directory. The
                // lists then stay empty and, since the flag below is still set, the not-found
                // panel follows.
                File[] files = folders[0].listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        // The whole absolute path is lowercased before the test, so ".MP4" and
                        // ".JPG" match and every other type is skipped. Each match becomes a URI
                        // through FileUriHelper.getFileUri with the current activity.
                        if (file.getAbsolutePath().toLowerCase().endsWith(".mp4")) {
                            videos.add(FileUriHelper.getFileUri(StatusListFragment.this.getActivity(), file));
                        } else if (file.getAbsolutePath().toLowerCase().endsWith(".jpg")) {
                            images.add(FileUriHelper.getFileUri(StatusListFragment.this.getActivity(), file));
                        }
                    }
                }
            // A plain listing needs no document-tree grant.
            StatusSaverApplication.dataLoaded = true;
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // Both lists are handed over even when empty, so a rescan that finds nothing still
            // drops the previous results.
            showScan(images, videos);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {

        // Inflated without attaching, because the container attaches the returned root itself.
        View root = layoutInflater.inflate(R.layout.downloadfragment, viewGroup, false);
        this.recyclerView = (RecyclerView) root.findViewById(R.id.mRecycleview);
        this.emptyLayout = (LinearLayout) root.findViewById(R.id.lldownloadfile);
        this.swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipeRefreshLayout);
        this.retryButton = (Button) root.findViewById(R.id.buttonretry);
        this.notFoundLayout = (RelativeLayout) root.findViewById(R.id.rl_not_found);
        this.actionText = (TextView) root.findViewById(R.id.btopenwhatsapp);
        this.messageText = (TextView) root.findViewById(R.id.video_messgae);

        this.recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));

        // Must exist before the first scan, because showScan and clearLists write into this list.
        imageUris = new ArrayList<Uri>();

        // The task started here delivers its results through onPostExecute only after this method
        // has returned and the hooks below are in place.
        scanWhatsAppFolders();

        // A pull always rescans through scanWhatsAppFolders, not through the last source passed to
        // selectSource.
        this.swipeRefresh.setOnRefreshListener(() -> StatusListFragment.this.refreshStatuses());

        // Retry doesn't rescan the status folders; it loads the DCIM folder named by
        // FileUriHelper.folderName through loadFolder.
        this.retryButton.setOnClickListener(view -> StatusListFragment.this.onRetryClick(view));

        // requestFolderAccess launches this. The allow button that calls it only appears after a
        // scan result has arrived, which is after this method has registered the launcher.
        pickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onFolderPicked(result)
        );

        return root;
    }


    private void onFolderPicked(ActivityResult result) {

        // Only an accepted pick goes on; a cancelled picker leaves the grant-access panel as it
        // was.
        if (result.getResultCode() == android.app.Activity.RESULT_OK) {
            // The returned tree URI is kept with read and write access so the grant survives
            // restarts. DocumentLoadTask builds its URIs under the Android/media tree, so its
            // queries depend on the user having picked that folder.
            requireActivity().getContentResolver().takePersistableUriPermission(
                    result.getData().getData(), Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The no-argument Handler is bound to the thread running this callback, the main
            // thread. The rescan runs 100 ms later instead of inside the result callback.
            new Handler().postDelayed(StatusListFragment.this::reloadStatuses, 100);
        }

    }


    private void requestFolderAccess(View view) {
        // The dialog is always closed first. Below API 30 a click on allow does nothing more.
        permissionDialog.dismiss();
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            try {
                // Open the folder picker at Android/media
                StorageManager sm = (StorageManager) requireActivity().getSystemService(Context.STORAGE_SERVICE);
                Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
                Uri uri = intent.getParcelableExtra("android.provider.extra.INITIAL_URI");
                String scheme = uri.toString();
                // The initial URI names the volume root, for example ".../root/primary". Replacing
                // "/root/" and appending the encoded suffix gives
                // ".../document/primary%3AAndroid%2Fmedia", the document "primary:Android/media",
                // so the picker opens at the folder DocumentLoadTask expects.
                scheme = scheme.replace("/root/", "/document/");
                scheme += "%3AAndroid%2Fmedia";
                uri = Uri.parse(scheme);
                intent.putExtra("android.provider.extra.INITIAL_URI", uri);
                pickerLauncher.launch(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "can't find an app to select media, please active your 'Files' app and/or update your phone Google play services", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void onGrantPermissionClick(View view) {
        buildPermissionDialog();
    }

    /**
     * Each call builds a new dialog and replaces permissionDialog, so close, cancel and allow
     * always dismiss the one shown most recently.
     */
    private void buildPermissionDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Inflated with no parent, since the builder hosts the view.
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_permission, null);
        builder.setView(dialogView);
        ImageView close = (ImageView) dialogView.findViewById(R.id.img_close);

        TextView allowButton = (TextView) dialogView.findViewById(R.id.bt_allow_permission);
        TextView cancelButton = (TextView) dialogView.findViewById(R.id.bt_cancel);


        close.setOnClickListener(view -> onCloseDialog(view));
        cancelButton.setOnClickListener(view -> onCancelDialog(view));
        allowButton.setOnClickListener(view -> requestFolderAccess(view));

        permissionDialog = builder.create();
        // The transparent window background lets the custom layout's own background show instead
        // of the default dialog frame.
        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        permissionDialog.show();

    }


    /**
     * Shows a list of image or video URIs as thumbnails loaded by Glide. It keeps the list it is
     * given, not a copy, so whoever changes that list afterwards must notify the adapter.
     */
    private class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final List<Uri> items;

        private MediaAdapter(Context context, List<Uri> list) {
            this.context = context;
            this.items = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent,
                int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.activity_imgaegifitem, parent, false);
            return new MediaViewHolder(itemView);
        }

        @SuppressLint("NotifyDataSetChanged")
        public void clearItems() {
            // Because items is the caller's list, clearing here also empties imageUris or
            // videoUris when the adapter was built over them.
            if (items != null) {
                items.clear();
                MediaAdapter.this.notifyDataSetChanged();
            }
        }

        @SuppressLint("NotifyDataSetChanged")
        public void replaceItems(ArrayList<Uri> uris) {
            // Clears before adding, so passing the adapter's own list would leave it empty; both
            // callers shown pass a freshly built list.
            this.items.clear();
            this.items.addAll(uris);
            MediaAdapter.this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            MediaAdapter.MediaViewHolder mediaViewHolder = (MediaAdapter.MediaViewHolder) viewHolder;
            Uri media = items.get(position);
            // Loads are tied to the activity's lifecycle, and FileUriHelper.getRequestOptions
            // supplies the request options.
            Glide.with(requireActivity())

                    .load(media)

                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false in both callbacks lets Glide go on and set the image
                            // or its error drawable itself; the listener only hides the spinner.
                            mediaViewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            mediaViewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })


                    .apply(FileUriHelper.getRequestOptions())

                    .into(mediaViewHolder.imageView);
            // The handler gets the holder rather than the bound position, so it reads the position
            // at the moment of the tap.
            mediaViewHolder.imageView.setOnClickListener(view -> onItemClick(viewHolder, view));
        }

        private void onItemClick(RecyclerView.ViewHolder viewHolder, View view) {
            // The tapped adapter's list, not a fixed field, becomes the list the viewer is given,
            // so a tap in a grid built by a MediaStore or folder loader publishes that loader's
            // results.
            clickedUris = items;
            selectedPosition = viewHolder.getAdapterPosition();
            showInterstitialThenOpen();

        }

        private class MediaViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;
            ImageView imageView;

            private MediaViewHolder(View itemView) {
                super(itemView);
                this.progressBar = itemView.findViewById(R.id.progressBar);
                this.imageView = itemView.findViewById(R.id.ivImage);


            }
        }

    }

    /**
     * Picks what the grid area shows after a scan. Examples: above API 29 with no items and
     * dataLoaded false, the grant-access panel. With no items and dataLoaded true, or with no
     * items on API 29 and below, the not-found panel. With 3 images and showVideos false, a new
     * adapter over imageUris is bound and the panel and action are hidden.
     */
    private void refreshStatusList() {
        // Skipped when the fragment is no longer attached to an activity, for example when a task
        // finishes after the user has left.
        if (getActivity() != null) {
            swipeRefresh.setRefreshing(false);
            if (videoUris.size() == 0 && imageUris.size() == 0) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !StatusSaverApplication.dataLoaded) {
                    showGrantPermission();
                } else {
                    messageText.setText(getResources().getString(R.string.imagemessage));
                    showNotFoundWhatsApp();
                }
            } else {
                notFoundLayout.setVisibility(View.GONE);
                actionText.setVisibility(View.GONE);
                if (showVideos) {
                    if (videoUris.size() != 0) {
                        // The new adapter wraps the field list itself, which the next showScan
                        // refills in place.
                        adapter = new MediaAdapter(requireActivity(), videoUris);
                        recyclerView.setAdapter(adapter);
                        emptyLayout.setVisibility(View.GONE);
                    } else {
                        messageText.setText(getResources().getString(R.string.imagemessage));
                        showNotFoundWhatsApp();
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (imageUris.size() != 0) {
                        adapter = new MediaAdapter(requireActivity(), imageUris);
                        recyclerView.setAdapter(adapter);
                        emptyLayout.setVisibility(View.GONE);
                    } else {
                        messageText.setText(getResources().getString(R.string.imagemessage));
                        showNotFoundWhatsApp();
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Hands a scan's finds to the grid's lists on the main thread, so a rescan replaces the
     * previous results, then shows them.
     */
    private void showScan(List<Uri> images, List<Uri> videos) {
        imageUris.clear();
        imageUris.addAll(images);
        videoUris.clear();
        videoUris.addAll(videos);
        // This reaches the previous adapter, whose list may be one of these fields. When there are
        // items, refreshStatusList binds a new adapter over them anyway.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        refreshStatusList();
    }

    private void refreshStatuses() {
        // refreshStatusList or clearLists switches the spinner off again.
        swipeRefresh.setRefreshing(true);
        scanWhatsAppFolders();
    }

    private void onRetryClick(View view) {
        loadFolder(FileUriHelper.folderName);
    }


    private void reloadStatuses() {

        reloadAfterPermission();
    }

    /**
     * Needs _ID in the cursor's projection, which both MediaStore queries include. For an _ID of
     * 42 the result is EXTERNAL_CONTENT_URI with "/42" appended.
     */
    private Uri getUriFromCursor(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }
    /**
     * Matches rows whose bucket name equals folder, which is only the last folder name and not a
     * full path, newest first by DATE_MODIFIED. Only the exact lowercase ".jpeg" and ".jpg"
     * extensions are kept.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void loadJpegFromMediaStore(String folder) {

        ArrayList<Uri> uris = new ArrayList<>();
        String[] selectionArgs = {folder};
        final String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE
        };
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = requireActivity().getContentResolver().query(
                collection,
                projection,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " =?",
                selectionArgs,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

        while (cursor.moveToNext()) {
            // Each row costs a second query, through getFilePath, just to read its path. The
            // extension starts at the last '.', so "/DCIM/a/IMG_1.jpg" gives ".jpg" and is kept.
            String fullPath = getFilePath(requireActivity(), getUriFromCursor(cursor));

            String extension = fullPath.substring(fullPath.lastIndexOf('.'));
            if (extension.equals(".jpeg") || extension.equals(".jpg")) {

                uris.add(getUriFromCursor(cursor));

            }
        }
        cursor.close();
        // Every non-empty result gets a new adapter that becomes the adapter field. With an empty
        // result the previous grid content stays bound and only the empty view is shown.
        if (uris.size() > 0) {

            adapter = new MediaAdapter(requireActivity(), uris);
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(adapter);
            swipeRefresh.setRefreshing(false);
            emptyLayout.setVisibility(View.GONE);

        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Same query as loadJpegFromMediaStore, but keeps .png, .jpg and .jpeg. It puts the results
     * into the existing adapter through replaceItems, and binds a new one when none exists yet.
     */
    private void loadMediaFromStore(String folder) {

        ArrayList<Uri> uris = new ArrayList<>();
        String[] selectionArgs = {folder};
        final String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE
        };
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = requireActivity().getContentResolver().query(
                collection,
                projection,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + " =?",
                selectionArgs,
                MediaStore.Images.ImageColumns.DATE_MODIFIED + " DESC");

        while (cursor.moveToNext()) {
            // As in loadJpegFromMediaStore, the path comes from a second query per row, and the
            // extension is the text from its last '.' onward.
            String fullPath = getFilePath(requireActivity(), getUriFromCursor(cursor));
            String extension = fullPath.substring(fullPath.lastIndexOf('.'));
            if (extension.equals(".png") || extension.equals(".jpg") || extension.equals(".jpeg")) {
                uris.add(getUriFromCursor(cursor));
            }

        }
        cursor.close();
        // replaceItems writes into whatever list the current adapter holds, which is imageUris or
        // videoUris when refreshStatusList built that adapter.
        if (uris.size() > 0) {
            if (adapter == null) {
                adapter = new MediaAdapter(requireActivity(), new ArrayList<>());
                recyclerView.setAdapter(adapter);
            }
            adapter.replaceItems(uris);
            swipeRefresh.setRefreshing(false);
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

    }
    private void onCloseDialog(View view) {
        permissionDialog.dismiss();
    }

    private void onCancelDialog(View view) {
        permissionDialog.dismiss();

    }



    /**
     * Publishes the tapped list and the current image or video list through static fields, then
     * starts ImageStatusView. The viewer gets only the position and two fixed labels as extras,
     * and these extras are the same whether showVideos is true or false.
     */
    private void openStatusViewer() {
        StatusSaverApplication.statuses = clickedUris;
        if (showVideos) {
            StatusSaverApplication.videoUris = videoUris;
        } else {
            StatusSaverApplication.imageUris = imageUris;
        }

        Intent intent = new Intent(getActivity(), ImageStatusView.class);
        intent.putExtra("pos", selectedPosition);
        intent.putExtra("title", "Image");
        intent.putExtra("type", "IMG");
        this.startActivity(intent);
    }



    /**
     * Every callback path ends in openStatusViewer: when no ad is available, when the ad is
     * dismissed and when it fails to show. Being shown does nothing.
     */
    public void showInterstitialThenOpen() {
        AdManager.getInstance().loadInterstitial(this.getContext(), new AdManager.AdCallback() {
            @Override
            public void onNoAd() {
                StatusListFragment.this.openStatusViewer();
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        StatusListFragment.this.openStatusViewer();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError error) {
                        StatusListFragment.this.openStatusViewer();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {}
                });
                ad.show(StatusListFragment.this.requireActivity());
            }
        });
    }

    /**
     * Its action launches the app through openWhatsApp. Setting the listener again replaces the
     * grant-access action if that panel was shown before, because both panels use the same views.
     */
    private void showNotFoundWhatsApp() {
        notFoundLayout.setVisibility(View.VISIBLE);
        messageText.setText(getResources().getString(R.string.not_found));
        actionText.setVisibility(View.VISIBLE);
        actionText.setText(R.string.open_whatsapp);
        actionText.setOnClickListener(this::openWhatsApp);
    }

    /**
     * Uses the same layout and text views as the not-found panel, so only one of the two can show
     * at a time. Its action opens the permission dialog.
     */
    private void showGrantPermission() {
        notFoundLayout.setVisibility(View.VISIBLE);
        actionText.setVisibility(View.VISIBLE);
        actionText.setText(R.string.grant_permission);
        messageText.setText(getResources().getString(R.string.allow_access));
        actionText.setOnClickListener(this::onGrantPermissionClick);
    }

    private void openWhatsApp(View view) {
        try {
            // When no launch intent exists for this fixed package, for example because it isn't
            // installed, the tap does nothing. The toast appears only if an exception is thrown
            // while starting it.
            Intent whatsApp = requireActivity().getPackageManager().getLaunchIntentForPackage("com.whatsapp");
            if (whatsApp != null) {
                whatsApp.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(whatsApp);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Five fixed package names each pick a dedicated scan, and any other value is taken as a
     * folder name under DCIM. Example: "Camera" lists DCIM/Camera as files below API 29, and from
     * API 29 on asks MediaStore for images whose bucket is named "Camera", wherever that folder
     * is.
     */
    public void selectSource(String source) {
        this.packageName = source;
        if (source.equals("com.whatsapp")) {
            scanWhatsAppFolders();
        } else if (source.equals("com.whatsapp.w4b")) {
            scanBusinessFolders();
        } else if (source.equals("com.wab.whtsappna")) {

            scanWabFolders();
        } else if (source.equals("com.parallel.whtsappna")) {
            scanParallelFolders();
        } else if (source.equals("com.gbpro.whtsappna")) {

            scanGbProFolders();
        } else {

            // Built on every call but used only in the branch below API 29.
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + source);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                loadMediaFromFolder(file);

            } else {
                loadMediaFromStore(source);

            }


        }
    }

    /**
     * Empties both lists and the bound adapter, stops the refresh spinner and shows the not-found
     * panel. It leaves dataLoaded as it is.
     */
    public void clearLists() {
        if (imageUris != null && videoUris != null) {
            swipeRefresh.setRefreshing(false);
            imageUris.clear();

            videoUris.clear();

            if (adapter != null) {
                adapter.clearItems();
            }
            showNotFoundWhatsApp();
        }
    }

    /**
     * The first existing path wins, so the order of checks sets the priority. Above Q the
     * existence check uses a plain path, and a folder under Android/media is read through
     * DocumentLoadTask with the same path prefixed by ':'; one outside that granted tree is read
     * through FileLoadTask. Below that, businessMode chooses between the standard and the business
     * path sets, and the top-level folder is tried before Android/media. When no path exists, the
     * lists are cleared.
     */
    public void scanWhatsAppFolders() {
        // The cutoff is strictly above Q. So on API 29 itself the plain-path branches run here,
        // while selectSource and loadFolder already use MediaStore from API 29 on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (new File(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new DocumentLoadTask().execute(":Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
            } else if (new File(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/").exists()) {
                new DocumentLoadTask().execute(":Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses");
            } else if (new File(Environment.getExternalStorageDirectory() + "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/"));
            } else if (new File(Environment.getExternalStorageDirectory() + "/DualApp/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/DualApp/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/"));
            } else if (new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/"));
            } else if (new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/"));
            } else {
                clearLists();
            }
        } else if (!businessMode) {
            if (new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/WhatsApp/Media/.Statuses/"));
            } else if (new File(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/"));
            } else if (new File(Environment.getExternalStorageDirectory() + "/DualApp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/DualApp/WhatsApp/Media/.Statuses/"));
            } else if (new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp/Media/.Statuses/"));
            } else {
                clearLists();
            }
        } else if (new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses/").exists()) {
            new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses/"));
        } else if (new File(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/").exists()) {
            new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/"));
        } else if (new File(Environment.getExternalStorageDirectory() + "/DualApp/WhatsApp Business/Media/.Statuses/").exists()) {
            new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/DualApp/WhatsApp Business/Media/.Statuses/"));
        } else if (new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp Business/Media/.Statuses/").exists()) {
            new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp Business/Media/.Statuses/"));
        } else {
            clearLists();
        }
    }


    /**
     * Above API 29 only the business folder under Android/media is checked, through the document
     * tree. Below that, with businessMode false it clears the lists without checking any folder,
     * and with businessMode true it tries the top-level business folder before the Android/media
     * one.
     */
    private void scanBusinessFolders() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (new File(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/").exists()) {
                new DocumentLoadTask().execute(":Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses");
            } else {
                clearLists();
            }
        } else if (!businessMode) {
            clearLists();
        } else if (new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses/").exists()) {
            new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/WhatsApp Business/Media/.Statuses/"));
        } else if (new File(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/").exists()) {
            new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/"));
        } else {
            clearLists();
        }
    }

    /**
     * Looks only under parallel_lite/0. Above API 29 only the business folder under Android/media
     * there is checked; below that, businessMode picks the standard or the business folder.
     */
    private void scanWabFolders() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/"));
            } else {
                clearLists();
            }
        } else if (!businessMode) {
            if (new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp/Media/.Statuses/"));
            } else {
                clearLists();
            }
        } else if (new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp Business/Media/.Statuses/").exists()) {
            new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp Business/Media/.Statuses/"));
        } else {
            clearLists();
        }
    }

    /**
     * Also looks only under parallel_lite/0, but above API 29 it checks the standard folder
     * instead of the business one; below that it tries the same two folders as scanWabFolders.
     */
    private void scanParallelFolders() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/"));
            } else {
                clearLists();
            }
        } else if (!businessMode) {
            if (new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp/Media/.Statuses/"));
            } else {
                clearLists();
            }
        } else if (new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp Business/Media/.Statuses/").exists()) {
            new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/parallel_lite/0/WhatsApp Business/Media/.Statuses/"));
        } else {
            clearLists();
        }
    }

    /**
     * Looks only under DualApp. Above API 29 the standard folder is tried before the business one;
     * below that, businessMode picks one of the two.
     */
    private void scanGbProFolders() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (new File(Environment.getExternalStorageDirectory() + "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/"));
            } else if (new File(Environment.getExternalStorageDirectory() + "/DualApp/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/DualApp/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/"));
            } else {
                clearLists();
            }
        } else if (!businessMode) {
            if (new File(Environment.getExternalStorageDirectory() + "/DualApp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/DualApp/WhatsApp/Media/.Statuses/"));
            } else {
                clearLists();
            }
        } else if (new File(Environment.getExternalStorageDirectory() + "/DualApp/WhatsApp Business/Media/.Statuses/").exists()) {
            new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory() + "/DualApp/WhatsApp Business/Media/.Statuses/"));
        } else {
            clearLists();
        }
    }

    /**
     * Below API 29 only names ending in lowercase ".jpg" are read from DCIM/folder. From API 29
     * on, MediaStore is asked by bucket name and ".jpg" and ".jpeg" rows are kept.
     */
    public void loadFolder(String folder) {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + folder);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            loadImagesFromFolder(file);

        } else {
            loadJpegFromMediaStore(folder);

        }
    }

    /**
     * Starts the rescan, then sets accessGranted; the scan's results arrive later, after the flag
     * is already true.
     */
    public void reloadAfterPermission() {
        scanWhatsAppFolders();
        StatusSaverApplication.accessGranted = true;
    }

    /**
     * Reads the "_data" column of the first row for the given URI. The cursor is closed on both
     * paths, and any failure, including an empty cursor, is thrown on to the caller and ends that
     * caller's loop over the MediaStore rows.
     */
    public String getFilePath(Context context, Uri uri) {
        Cursor cursor = null;
        String path;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            int column = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            path = cursor.getString(column);
        } catch (Throwable th) {
            if (cursor != null) {
                cursor.close();
            }
            throw th;
        }
        cursor.close();
        return path;
    }

    /**
     * Only names ending in lowercase ".jpg" are kept, and matching files are bound to the grid as
     * a new adapter. The File list is returned either way, and it is empty when the folder can't
     * be listed.
     */
    public ArrayList<File> loadImagesFromFolder(File folder) {
        ArrayList<File> images = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getAbsolutePath().endsWith(".jpg")) {
                    images.add(file);
                }
            }
        }
        ArrayList uris = new ArrayList();
        for (int i = 0; i < images.size(); i++) {
            uris.add(Uri.fromFile(images.get(i)));
        }
        if (images.size() > 0) {
            MediaAdapter galleryAdapter = new MediaAdapter(requireActivity(), uris);
            recyclerView.setAdapter(galleryAdapter);
            swipeRefresh.setRefreshing(false);
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        return images;
    }

    /**
     * Like loadImagesFromFolder but also accepts .jpeg and .png, matched case-sensitively. It
     * refills the existing adapter, and creates one only when none exists yet.
     */
    public ArrayList<File> loadMediaFromFolder(File folder) {
        ArrayList<File> images = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.getAbsolutePath().endsWith(".jpg") || file.getAbsolutePath().endsWith(".jpeg") || file.getAbsolutePath().endsWith(".png")) {
                    images.add(file);
                }
            }
        }
        ArrayList uris = new ArrayList();
        for (int i = 0; i < images.size(); i++) {
            uris.add(Uri.fromFile(images.get(i)));
        }
        // Without an adapter one is created over an empty list and bound, so that replaceItems
        // below always has a target; with one, the grid keeps its adapter and only its list
        // changes.
        if (images.size() > 0) {
            if (adapter == null) {
                adapter = new MediaAdapter(requireActivity(), new ArrayList<>());
                recyclerView.setAdapter(adapter);
            }
            adapter.replaceItems(uris);
            swipeRefresh.setRefreshing(false);
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        return images;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
