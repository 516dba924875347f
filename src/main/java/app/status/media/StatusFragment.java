/*
 * Finds saved video statuses for the messaging app picked by package name (com.whatsapp by
 * default) and shows them in a three-column thumbnail grid. A scan routine checks a fixed list of
 * folders under external storage and starts one background task for the first folder that exists.
 * DocumentLoadTask reads Android/media folders through a granted document tree on API 30 and
 * above, and FileLoadTask lists the other folders directly. Either task hands its result through
 * showScan into statusUris, the one list the grid adapter also holds, and showStatuses then shows
 * the grid, an empty message or a prompt to grant folder access. Granting access runs a dialog,
 * the system folder picker and a persisted URI permission before a rescan, and tapping a thumbnail
 * goes through AdManager before ImageVideoViewActivity opens with the chosen URI.
 */
package app.status.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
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
import com.dorraro.saver.AdManager;
import com.dorraro.saver.StatusSaverApplication;
import com.dorraro.saver.ImageVideoViewActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.storystatus.saver.R;

import util.FileUriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class StatusFragment extends Fragment {

    /**
     * Rebuilt on each showPermissionDialog call; the dialog's buttons dismiss whichever instance
     * was created last.
     */
    private AlertDialog permissionDialog;
    private TextView messageText;
    private RecyclerView recyclerView;
    private TextView openWhatsAppButton;
    /**
     * Set to the adapter's list on a thumbnail tap and passed to the viewer as
     * StatusSaverApplication.statuses; because the adapter is built on statusUris, it is that same
     * list.
     */
    private List<Uri> mediaUris;
    /**
     * Registered in onCreateView; onAllowPermission launches the folder picker through it and
     * onFolderPicked receives the result.
     */
    private ActivityResultLauncher<Intent> folderPickerLauncher;
    private  SwipeRefreshLayout swipeRefreshLayout;
    private boolean isLoading = true;
    /**
     * Selects the business folder variants in the below-API-30 branches of the scan routines.
     */
    boolean isBusinessApp = false;
    /**
     * Final and shared by reference with every StatusAdapter built in showStatuses, so clearing or
     * refilling it changes what the adapter shows.
     */
    private final ArrayList<Uri> statusUris = new ArrayList<>();
    /**
     * Null until the first non-empty result is shown, and replaced by a new instance each time
     * showStatuses has items.
     */
    StatusAdapter adapter;
    RelativeLayout notFoundLayout;
    LinearLayout emptyStateLayout;
    Button retryButton;
    /**
     * Set in onItemClick and read by openVideoPlayer once the ad step ends.
     */
    Uri selectedUri;
    /**
     * Holds the last value passed to selectApp.
     */
    String packageName = "com.whatsapp";

    /**
     * Shows the not-found panel, with a button that launches the com.whatsapp app; used when a
     * scan finds no folder or finds no videos.
     */
    private void showEmptyState() {
        notFoundLayout.setVisibility(View.VISIBLE);
        messageText.setText(getResources().getString(R.string.not_found));
        openWhatsAppButton.setVisibility(View.VISIBLE);
        openWhatsAppButton.setText(R.string.open_whatsapp);
        openWhatsAppButton.setOnClickListener(this::openWhatsApp);
    }

    /**
     * Uses the same panel as showEmptyState, but the button opens the permission dialog instead.
     */
    private void showPermissionRequest() {
        notFoundLayout.setVisibility(View.VISIBLE);
        openWhatsAppButton.setVisibility(View.VISIBLE);
        openWhatsAppButton.setText(R.string.grant_permission);
        messageText.setText(getResources().getString(R.string.allow_access));
        openWhatsAppButton.setOnClickListener(this::onGrantPermissionClick);
    }

    /**
     * Scan for the com.gbpro.whtsappna selection, using only DualApp copies listed directly by
     * FileLoadTask. On API 30 and above it tries the plain subfolder of the DualApp Android/media
     * copy and then the Business one. Below that it checks one DualApp folder chosen by
     * isBusinessApp. When no folder exists, the list is cleared.
     */
    private void scanGbProStatuses() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (new File(Environment.getExternalStorageDirectory()+ "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/"));
            } else if (new File(Environment.getExternalStorageDirectory()+ "/DualApp/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/DualApp/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/"));
            } else {
                clearStatuses();
            }
        } else {
            // Below API 30, a missing folder on the chosen branch falls through to clearStatuses
            // rather than trying the other variant.
            if (isBusinessApp) {
                if (new File(Environment.getExternalStorageDirectory()+ "/DualApp/WhatsApp Business/Media/.Statuses/").exists()) {
                    new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/DualApp/WhatsApp Business/Media/.Statuses/"));
                    return;
                }
            } else if (new File(Environment.getExternalStorageDirectory()+ "/DualApp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/DualApp/WhatsApp/Media/.Statuses/"));
                return;
            }
            clearStatuses();
        }
    }

    /**
     * Scan for com.parallel.whtsappna over the parallel_lite/0 copies, all listed directly; on API
     * 30 and above only the non-business Android/media path is checked.
     */
    private void scanParallelStatuses() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/"));
            } else {
                clearStatuses();
            }
        } else {
            if (isBusinessApp) {
                if (new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp Business/Media/.Statuses/").exists()) {
                    new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp Business/Media/.Statuses/"));
                    return;
                }
            } else if (new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp/Media/.Statuses/"));
                return;
            }
            clearStatuses();
        }
    }

    /**
     * Scan for com.whatsapp.w4b. On API 30 and above, the business Android/media folder is read
     * through DocumentLoadTask, so it depends on the folder-picker grant. Below API 30 it is tried
     * only when isBusinessApp is true, checking the top-level folder before the Android/media one;
     * otherwise the list is cleared.
     */
    private void scanW4bStatuses() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (new File(Environment.getExternalStorageDirectory()+ "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/").exists()) {
                // The argument starts with a colon because DocumentLoadTask prefixes it with
                // primary to form a document id of the form primary:Android/media/....
                new DocumentLoadTask().execute(":Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses");
            } else {
                clearStatuses();
            }
        } else {
            if (isBusinessApp) {
                if (new File(Environment.getExternalStorageDirectory()+ "/WhatsApp Business/Media/.Statuses/").exists()) {
                    new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/WhatsApp Business/Media/.Statuses/"));
                    return;
                } else if (new File(Environment.getExternalStorageDirectory()+ "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/").exists()) {
                    new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/"));
                    return;
                }
            }
            clearStatuses();
        }
    }

    /**
     * Scan for com.wab.whtsappna, shaped like scanParallelStatuses, except that the API 30+ branch
     * checks the Business subfolder of the parallel_lite/0 Android/media copy.
     */
    private void scanWabStatuses() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/"));
            } else {
                clearStatuses();
            }
        } else {
            if (isBusinessApp) {
                if (new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp Business/Media/.Statuses/").exists()) {
                    new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp Business/Media/.Statuses/"));
                    return;
                }
            } else if (new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp/Media/.Statuses/"));
                return;
            }
            clearStatuses();
        }
    }

    /**
     * Pull-to-refresh handler; the spinner started here is turned off in showStatuses or
     * clearStatuses, whichever the scan ends in, which may be after the background task finishes.
     */
    private void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);
        scanStatuses();
    }

    /**
     * Rescans without showing the refresh spinner.
     */
    private void onRetryClick(View view) {
        scanStatuses();
    }

    /**
     * Runs from the delayed post in onFolderPicked; refreshStatuses rescans and also sets
     * StatusSaverApplication.showAdOnPageChange.
     */
    private void reloadAfterPermission() {
        refreshStatuses();
    }

    /**
     * Only a RESULT_OK result is handled, so a cancelled picker leaves the screen as it was;
     * DocumentLoadTask queries under the primary:Android/media tree, the folder the picker opens
     * at.
     */
    private void onFolderPicked(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            // keep read and write access to the picked folder across restarts
            requireActivity().getContentResolver().takePersistableUriPermission(result.getData().getData(), (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            // The rescan is posted to this thread's Handler and runs about 100 ms later, not
            // inline.
            new Handler().postDelayed(this::reloadAfterPermission, 100);
        }
    }

    /**
     * The close icon and the cancel button only dismiss the dialog; no scan or state change
     * follows.
     */
    private void onCloseDialog(View view) {
        permissionDialog.dismiss();
    }

    private void onCancelDialog(View view) {
        permissionDialog.dismiss();
    }

    /**
     * Below API 30 the tap only dismisses the dialog and opens no picker.
     */
    private void onAllowPermission(View view) {
        permissionDialog.dismiss();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            try {
                StorageManager sm = (StorageManager) requireActivity().getSystemService(Context.STORAGE_SERVICE);
                Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
                // The volume's intent carries an initial URI for the volume root, for example one
                // ending in /root/primary, which the next step turns into a document URI ending in
                // /document/primary%3AAndroid%2Fmedia.
                String scheme = intent.getParcelableExtra("android.provider.extra.INITIAL_URI").toString();
                // open the folder picker directly at Android/media
                intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(scheme.replace("/root/", "/document/") + "%3AAndroid%2Fmedia"));
                folderPickerLauncher.launch(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "can't find an app to select media, please active your 'Files' app and/or update your phone Google play services", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * When the package is not installed or has no launch activity, getLaunchIntentForPackage
     * returns null and the tap does nothing; the toast covers exceptions from starting the
     * activity.
     */
    private void openWhatsApp(View view) {
        try {
            Intent launchIntent = requireActivity().getPackageManager().getLaunchIntentForPackage("com.whatsapp");
            if (launchIntent != null) {
                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                startActivity(launchIntent);
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
        }
    }

    private void onGrantPermissionClick(View view) {
        showPermissionDialog();
    }

    private void showStatuses() {
        // Nothing is updated when getActivity() returns null, because the views and resources below are only
        // touched when it does not.
        if (getActivity() != null) {
            swipeRefreshLayout.setRefreshing(false);
            // showStatuses is called only from showScan, after a task has set dataLoaded. On API
            // 30 and above, an empty list with dataLoaded false means the document query behind
            // this result threw, so access is requested. FileLoadTask sets the flag true whenever
            // it finishes, so its empty results show the empty message.
            if (statusUris.size() == 0) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !StatusSaverApplication.dataLoaded) {
                    showPermissionRequest();
                    return;
                } else {
                    messageText.setText(getResources().getString(R.string.imagemessage));
                    showEmptyState();
                    return;
                }
            }

            notFoundLayout.setVisibility(View.GONE);
            openWhatsAppButton.setVisibility(View.GONE);

            if (statusUris.size() != 0) {
                // The new adapter wraps statusUris itself rather than a copy, so later
                // clearStatuses and showScan calls change its contents directly.
                adapter = new StatusAdapter(requireActivity(), statusUris);
                recyclerView.setAdapter(adapter);
                emptyStateLayout.setVisibility(View.GONE);
            } else {
                messageText.setText(getResources().getString(R.string.imagemessage));
                this.showEmptyState();
                emptyStateLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hands a scan's finds to statusUris on the main thread, so a new result replaces the previous
     * one rather than appending to it, then shows them.
     */
    private void showScan(List<Uri> found) {
        statusUris.clear();
        statusUris.addAll(found);
        // When the new result is empty, showStatuses keeps the existing adapter, so this
        // notification is what empties the grid; when it is not empty, the adapter is replaced
        // right after.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        showStatuses();
    }

    private void showPermissionDialog() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog_permission, null);
        builder.setView(dialogView);

        ImageView imgClose = dialogView.findViewById(R.id.img_close);
        TextView btnAllowPermission = dialogView.findViewById(R.id.bt_allow_permission);
        TextView btnCancel = dialogView.findViewById(R.id.bt_cancel);

        // All three buttons dismiss the dialog; only the allow button goes on to the folder
        // picker.
        imgClose.setOnClickListener(v -> onCloseDialog(v));
        btnCancel.setOnClickListener(v -> onCancelDialog(v));
        btnAllowPermission.setOnClickListener(v -> onAllowPermission(v));


        permissionDialog = builder.create();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        permissionDialog.show();

    }

    private void openVideoPlayer() {
        // The lists go to the viewer through static fields on StatusSaverApplication instead of
        // extras; after a thumbnail tap, both fields point at the same list as statusUris.
        StatusSaverApplication.statuses = mediaUris;
        StatusSaverApplication.videoUris = statusUris;
        Intent intent = new Intent(getActivity(), ImageVideoViewActivity.class);
        // "url" carries the selected URI as a string, not an index into the list.
        intent.putExtra("url", selectedUri.toString());
        // These two extras are fixed strings, the same for every item.
        intent.putExtra("title", "Video");
        intent.putExtra("type", "IMG");
        startActivity(intent);
    }

    /**
     * Routes to the scan for the given package, and com.whatsapp gets the full scanStatuses list
     * of folders to check. A name not in this chain is stored but starts no scan, so the grid
     * keeps its previous contents.
     */
    public void selectApp(String packageName) {
        this.packageName = packageName;
        if (packageName.equals("com.whatsapp")) {
            scanStatuses();
        } else if (packageName.equals("com.whatsapp.w4b")) {
            scanW4bStatuses();
        } else if (packageName.equals("com.wab.whtsappna")) {
            scanWabStatuses();
        } else if (packageName.equals("com.parallel.whtsappna")) {
            scanParallelStatuses();
        } else if (packageName.equals("com.gbpro.whtsappna")) {
            scanGbProStatuses();
        }
    }

    /**
     * Ends a scan that found no folder: it stops the spinner, empties the shared list, redraws any
     * adapter and shows the not-found panel, all synchronously on the caller's thread.
     */
    public void clearStatuses() {
        if (statusUris != null) {
            isLoading = false;
            swipeRefreshLayout.setRefreshing(false);
            statusUris.clear();
            // the adapter only exists once statuses have been shown
            if (adapter != null) {
                adapter.clearItems();
            }
            showEmptyState();
        }
    }

    public void scanStatuses() {
        // On API 30 and above, folders are probed with File.exists() and those under Android/media
        // are read through the document tree granted by the folder picker; the others, and every
        // folder below API 30, are listed directly. The first location found wins, so the order of
        // checks sets which copy is shown.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            if (new File(Environment.getExternalStorageDirectory()+ "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                // The File check above and this string name the same folder: one is an absolute
                // path for exists(), the other is relative to the storage root for the document
                // id.
                new DocumentLoadTask().execute(":Android/media/com.whatsapp/WhatsApp/Media/.Statuses");
                return;
            } else if (new File(Environment.getExternalStorageDirectory()+ "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/").exists()) {
                new DocumentLoadTask().execute(":Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses");
                return;
            } else if (new File(Environment.getExternalStorageDirectory()+ "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/DualApp/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/"));
                return;
            } else if (new File(Environment.getExternalStorageDirectory()+ "/DualApp/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/DualApp/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/"));
                return;
            } else if (new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/"));
                return;
            } else if (new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/Android/media/com.whatsapp/WhatsApp Business/Media/.Statuses/"));
                return;
            }
        } else {
            // Below API 30, isBusinessApp chooses which of two lists of folders is checked. Each
            // list tries the top-level folder first, then the Android/media, DualApp and
            // parallel_lite copies.
            if (isBusinessApp) {
                if (new File(Environment.getExternalStorageDirectory()+ "/WhatsApp Business/Media/.Statuses/").exists()) {
                    new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/WhatsApp Business/Media/.Statuses/"));
                    return;
                } else if (new File(Environment.getExternalStorageDirectory()+ "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/").exists()) {
                    new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses/"));
                    return;
                } else if (new File(Environment.getExternalStorageDirectory()+ "/DualApp/WhatsApp Business/Media/.Statuses/").exists()) {
                    new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/DualApp/WhatsApp Business/Media/.Statuses/"));
                    return;
                } else if (new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp Business/Media/.Statuses/").exists()) {
                    new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp Business/Media/.Statuses/"));
                    return;
                }
            } else if (new File(Environment.getExternalStorageDirectory()+ "/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/WhatsApp/Media/.Statuses/"));
                return;
            } else if (new File(Environment.getExternalStorageDirectory()+ "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/Android/media/com.whatsapp/WhatsApp/Media/.Statuses/"));
                return;
            } else if (new File(Environment.getExternalStorageDirectory()+ "/DualApp/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/DualApp/WhatsApp/Media/.Statuses/"));
                return;
            } else if (new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp/Media/.Statuses/").exists()) {
                new FileLoadTask().execute(new File(Environment.getExternalStorageDirectory()+ "/parallel_lite/0/WhatsApp/Media/.Statuses/"));
                return;
            }
        }
        // This is reached only when no location exists.
        clearStatuses();
    }

    public void refreshStatuses() {
        scanStatuses();
        // The flag is set as soon as the scan starts, not when its result arrives.
        StatusSaverApplication.showAdOnPageChange = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        View view = inflater.inflate(R.layout.downloadfragment, group, false);
        recyclerView = view.findViewById(R.id.mRecycleview);
        emptyStateLayout = view.findViewById(R.id.lldownloadfile);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        retryButton = view.findViewById(R.id.buttonretry);
        notFoundLayout = view.findViewById(R.id.rl_not_found);
        openWhatsAppButton = view.findViewById(R.id.btopenwhatsapp);
        messageText = view.findViewById(R.id.video_messgae);

        // Three columns, scrolling vertically.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The views are bound before this scan because clearStatuses can run synchronously inside
        // it and touches the refresh layout and the not-found panel.
        scanStatuses();
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
        retryButton.setOnClickListener(this::onRetryClick);
        // The Activity Result API requires registration before the fragment is started;
        // onCreateView runs before that, and the launcher is first used only from a dialog tap.
        folderPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onFolderPicked(result));
        return view;
    }

    public void showAdThenOpenVideo() {
        // Relies on selectedUri and mediaUris having been set by onItemClick; the player is opened
        // from whichever AdManager callback fires.
        AdManager.getInstance().showAd(getContext(), new AdManager.AdCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // The player opens when the ad is dismissed or fails to show, whichever comes;
                // being shown does nothing.
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                                @Override
                                                public void onAdDismissedFullScreenContent() {
                                                    openVideoPlayer();
                                                }

                                                @Override
                                                public void onAdFailedToShowFullScreenContent(AdError adError) {
                                                    openVideoPlayer();
                                                }

                                                @Override
                                                public void onAdShowedFullScreenContent() {
                                                }
                                            }
                );
                // The ad is shown over the hosting activity; requireActivity throws if the
                // fragment is no longer attached at this point.
                ad.show(requireActivity());
            }

            @Override
            public void onAdCompleted() {
                // This path opens the player without going through the ad's callbacks.
                openVideoPlayer();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lists only the folder passed as the first argument, without going into subfolders, and keeps
     * files whose path ends in .mp4 in any letter case; for example, clip.MP4 is kept and
     * clip.mp4.tmp is not.
     */
    private class FileLoadTask extends AsyncTask<File, String, String> {
        // Filled off the main thread; onPostExecute hands it to statusUris, which the grid shows.
        private final List<Uri> found = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(File... folders) {
            // listFiles returns null when the path is not a readable directory; then nothing is
            // added, but dataLoaded is still set.
            File[] list = folders[0].listFiles();
            if (list != null && list.length > 0) {
                for (File file : list) {
                    if (file.getAbsolutePath().toLowerCase().endsWith(".mp4")) {
                        found.add(FileUriHelper.getFileUri(getActivity(), file));
                    }
                }
            }
            // A plain listing needs no document-tree grant.
            StatusSaverApplication.dataLoaded = true;
            // The returned string is unused, because the result travels through found.
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, where showScan may update views.
            showScan(found);
        }
    }

    /**
     * Lists the direct children of one folder through DocumentsContract. The folder is given as a
     * storage-relative path that starts with a colon, and only document URIs ending in .mp4 are
     * kept.
     */
    private class DocumentLoadTask extends AsyncTask<String, String, String> {
        private final List<Uri> found = new ArrayList<>();

        @Override
        protected String doInBackground(String... paths) {
            // the path is resolved inside the granted Android/media document tree
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fmedia/document/primary" + Uri.encode(paths[0]));
            ContentResolver contentResolver = requireActivity().getContentResolver();
            // This URI asks the provider for the direct children of that document within the
            // primary:Android/media tree.
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
            try {
                // Only the document_id column is requested, and each id is turned back into a full
                // document URI under the same tree.
                Cursor cursor = contentResolver.query(childrenUri, new String[]{"document_id"}, null, null, null);
                while (cursor.moveToNext()) {
                    // Only children whose document URI ends in ".mp4", compared
                    // case-insensitively, are kept. A ".nomedia" entry never passes that
                    // test.
                    if (!DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)).toString().endsWith(".nomedia") && DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)).toString().toLowerCase().endsWith(".mp4")) {
                        found.add(DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
                    }
                }
                // The cursor is closed only on the normal path; dataLoaded true marks the tree as
                // readable, even if no video was kept.
                cursor.close();
                StatusSaverApplication.dataLoaded = true;
            } catch (Exception e) {
                // Any exception, including a query without a grant for the tree or a null cursor,
                // marks access as missing. found may then hold a partial list, and when it is
                // empty showStatuses shows the grant prompt.
                StatusSaverApplication.dataLoaded = false;
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
            showScan(found);
        }
    }

    /**
     * Grid adapter over a list it does not copy; showStatuses passes statusUris, so the fragment
     * and the adapter see the same items.
     */
    private class StatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final List<Uri> uris;

        /**
         * Empties the shared list in place and redraws; clearStatuses calls it after clearing the
         * same list itself.
         */
        public void clearItems() {
            if (uris != null) {
                uris.clear();
                notifyDataSetChanged();
            }
        }

        private StatusAdapter(Context context, List<Uri> list) {
            this.context = context;
            uris = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new StatusAdapter.StatusViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_imgaegifitem, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            StatusAdapter.StatusViewHolder statusViewHolder = (StatusAdapter.StatusViewHolder) viewHolder;
            final Uri uri = uris.get(position);
            // Glide is tied to the host activity's lifecycle. Both listener methods hide the
            // spinner, the video badge appears only after a successful load, and returning false
            // lets Glide still apply the result or its error handling to the thumbnail.
            Glide.with(requireActivity()).load(uri).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    statusViewHolder.progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    statusViewHolder.progressBar.setVisibility(View.GONE);
                    statusViewHolder.videoIcon.setVisibility(View.VISIBLE);
                    return false;
                }
            }).apply(FileUriHelper.getRequestOptions()).into(statusViewHolder.thumbnail);
            // The click reads the holder's adapter position when tapped rather than the position
            // bound here, so it follows later changes to the list.
            statusViewHolder.thumbnail.setOnClickListener(view -> onItemClick(viewHolder, view));
        }

        /**
         * Records the tapped list and URI for openVideoPlayer, then runs the ad step before the
         * player opens.
         */
        private void onItemClick(RecyclerView.ViewHolder statusViewHolder, View view) {
            mediaUris = uris;
            selectedUri = uris.get(statusViewHolder.getAdapterPosition());
            showAdThenOpenVideo();
        }

        @Override
        public int getItemCount() {
            return uris.size();
        }

        private class StatusViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;
            ImageView thumbnail;
            ImageView videoIcon;

            private StatusViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.progressBar);
                thumbnail = view.findViewById(R.id.ivImage);
                videoIcon = view.findViewById(R.id.imgvideoicon);
            }
        }
    }
}
