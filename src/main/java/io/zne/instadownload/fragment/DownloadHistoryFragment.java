/*
 * Lists Android DownloadManager records whose ids come from the DownloadStore history, newest
 * first, and keeps each row in step with the manager. onCreate copies the store's history and
 * registers for its callbacks. onCreateView builds the list. onActivityCreated fetches the system
 * DownloadManager and drops ids it no longer knows, both here and in the store. Each bound row
 * queries the manager for its own id and draws itself by status; pending and running rows start a
 * 300 ms polling chain in pollDownloadStatus, which updates the progress bar in place and asks for
 * a rebind once the status moves on. onHistoryAdded and onHistoryRemoved edit the id list and
 * switch between the list and the empty text.
 */
package io.zne.instadownload.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.zne.instadownload.AdapterNotifier;
import io.zne.instadownload.R;
import io.zne.instadownload.cache.DownloadStore;
import io.zne.instadownload.model.DownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadHistoryFragment extends Fragment implements DownloadStore.Listener {

    private TextView emptyView;
    private RecyclerView recyclerView;
    private DownloadAdapter adapter;
    /**
     * Adapter position equals index in this list, so the poller finds a row's view by looking up
     * its id here. onCreate replaces it with a copy of the store history, so later store changes
     * reach it only through the listener callbacks.
     */
    private List<Long> downloadIds = new ArrayList<>();
    /**
     * Set in onActivityCreated; until then it is null and both binding and polling skip their
     * queries.
     */
    private DownloadManager downloadManager;

    public DownloadHistoryFragment() {}

    /**
     * Poll the download status while it stays in the given status, then refresh the item
     */
    private void pollDownloadStatus(final long downloadId, final int progressStatus) {
        // Nothing happens, and the polling chain ends, when the id has left the list or no view
        // is laid out at its position.
        int index = downloadIds.indexOf(downloadId);
        if (index != -1) {
            // findViewByPosition returns null for a row that is not laid out, for example one
            // scrolled off screen, which ends the chain; binding the row again starts a new one.
            View downloadView = recyclerView.getLayoutManager().findViewByPosition(index);
            if (downloadView != null) {
                final DownloadAdapter.DownloadViewHolder viewHolder = (DownloadAdapter.DownloadViewHolder) recyclerView.getChildViewHolder(downloadView);
                if (viewHolder != null && downloadManager != null) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = downloadManager.query(query);
                    // An empty cursor means the manager has no record for this id, so nothing is
                    // updated and no further poll is posted.
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                            case DownloadManager.STATUS_PENDING:
                                // The chain keeps running only while the manager still reports the
                                // status it was started for; any other status makes the row rebind
                                // through onBindViewHolder, which picks the right drawing and
                                // starts a new chain if needed.
                                if(progressStatus == DownloadManager.STATUS_PENDING) {
                                    viewHolder.itemView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pollDownloadStatus(downloadId, progressStatus);
                                        }
                                    }, 300);
                                }
                                else {
                                    adapter.notifyItemChanged(index);
                                }
                                break;

                            // No poll is posted for a paused download, so the row only changes
                            // again on a later rebind.
                            case DownloadManager.STATUS_PAUSED:
                                adapter.notifyItemChanged(index);
                                break;

                            case DownloadManager.STATUS_RUNNING:
                                // Example: a chain started as STATUS_PENDING sees STATUS_RUNNING
                                // here, takes the else branch and rebinds; the bind then starts a
                                // fresh chain with STATUS_RUNNING.
                                if (progressStatus == DownloadManager.STATUS_RUNNING) {
                                    // The total is -1 while the size is not yet known, giving an
                                    // indeterminate bar; with a total of 2000000 and 500000 bytes
                                    // so far, the bar is a quarter full.
                                    int bytesTotal = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                                    if (bytesTotal != -1) {
                                        int bytesDownloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                        viewHolder.progressBar.setIndeterminate(false);
                                        viewHolder.progressBar.setMax(bytesTotal);
                                        viewHolder.progressBar.setProgress(bytesDownloaded);
                                    }
                                    else {
                                        viewHolder.progressBar.setIndeterminate(true);
                                    }
                                    // Each pass posts exactly one follow-up, so a bind leads to
                                    // one chain per row.
                                    viewHolder.itemView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            pollDownloadStatus(downloadId, progressStatus);
                                        }
                                    }, 300);
                                }
                                else {
                                    adapter.notifyItemChanged(index);
                                }
                                break;

                            // Final statuses: the rebind shows the failure text or the file
                            // description, and no further poll is scheduled.
                            case DownloadManager.STATUS_FAILED:
                            case DownloadManager.STATUS_SUCCESSFUL:
                                adapter.notifyItemChanged(index);
                                break;
                        }
                    }
                    // Closed whether or not the cursor had a row.
                    c.close();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download_history, container, false);

        recyclerView = (RecyclerView) v.findViewById(R.id.downloads_rv);
        emptyView = (TextView) v.findViewById(R.id.downloads_empty_view);

        // Visibility is set from the ids held at this point; the history callbacks keep it up to
        // date afterwards.
        if (downloadIds.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // The store callbacks call notify on this adapter and change the views found above.
        adapter = new DownloadAdapter();
        LinearLayoutManager llm = new LinearLayoutManager(v.getContext());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DownloadStore store = DownloadStore.getInstance();

        // Get download ids stored in DownloadStore
        downloadIds = new ArrayList<>(store.getHistory());
        // Paired with removeListener in onDestroy.
        store.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadStore.getInstance().removeListener(this);
    }

    @Override
    public void onDownloadAdded(DownloadItem item) {
        // Not used
    }

    @Override
    public void onHistoryAdded(Long downloadId) {
        // Inserting at index 0 puts the new download on top and shifts every other row down by
        // one, which is why the whole data set is notified rather than a single item.
        downloadIds.add(0, downloadId);

        if (recyclerView.getVisibility() == View.GONE) { recyclerView.setVisibility(View.VISIBLE); }
        if (emptyView.getVisibility() == View.VISIBLE) { emptyView.setVisibility(View.GONE); }

        // RecyclerView throws IllegalStateException when notified while it is computing a layout
        // or scrolling; in that case the RecyclerView is handed to AdapterNotifier instead.
        try {
            adapter.notifyDataSetChanged();
        }
        catch (IllegalStateException e) {
            Log.e("Instadownload", e.getMessage(), e);
            AdapterNotifier.notifyWhenReady(recyclerView);
        }
    }

    @Override
    public void onHistoryRemoved(Long downloadId) {
        if (downloadIds.contains(downloadId)) {
            // The argument is a Long, so List.remove(Object) is chosen, not remove(int index); it
            // removes the first matching id.
            if (downloadIds.remove(downloadId)) {
                try {
                    adapter.notifyDataSetChanged();
                }
                catch (IllegalStateException e) {
                    Log.e("Instadownload", e.getMessage(), e);
                    AdapterNotifier.notifyWhenReady(recyclerView);
                }
            }
        }

        // Visibility is recomputed even when the id was not in the list.
        if (downloadIds.isEmpty()) {
            if (recyclerView.getVisibility() == View.VISIBLE) { recyclerView.setVisibility(View.GONE); }
            if (emptyView.getVisibility() == View.GONE) { emptyView.setVisibility(View.VISIBLE); }
        }
        else {
            if (recyclerView.getVisibility() == View.GONE) { recyclerView.setVisibility(View.VISIBLE); }
            if (emptyView.getVisibility() == View.VISIBLE) { emptyView.setVisibility(View.GONE); }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        downloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager != null) {
            List<Long> invalidIds = new ArrayList<>();

            // One manager query per stored id. Ids with no record are collected first and removed
            // after the loop, because removing from downloadIds while iterating it would throw
            // ConcurrentModificationException.
            for (Long downloadId : downloadIds) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);

                if (!c.moveToFirst()) { invalidIds.add(downloadId); }
                c.close();
            }

            for (Long invalidId : invalidIds) {
                // remove is given a Long, so it removes by value.
                if (downloadIds.contains(invalidId)) { downloadIds.remove(invalidId); }
                // The id is also removed from the store history so that the store matches the
                // pruned list.
                DownloadStore.getInstance().removeHistory(invalidId);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Adapter used for RecyclerView
     */
    private class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {

        @Override
        public int getItemCount() {
            return downloadIds.size();
        }

        @Override
        public void onBindViewHolder(DownloadViewHolder viewHolder, int position) {
            // Top padding only for the first item
            if (position == 0) { viewHolder.topPadding.setVisibility(View.VISIBLE); }
            else { viewHolder.topPadding.setVisibility(View.GONE); }

            // View holders are reused, so listeners from an earlier row are cleared; only the
            // statuses below that set a listener get one back.
            viewHolder.itemView.setOnClickListener(null);
            viewHolder.actionButton.setOnClickListener(null);

            // Each bind runs one DownloadManager query for this row's id.
            final Long downloadId = downloadIds.get(position);
            if (downloadManager != null) {
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = downloadManager.query(query);
                if (c.moveToFirst()) {
                    String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
                    viewHolder.titleView.setText(title);

                    final String mediaType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                    // A media type starting with image or video picks the matching icon.
                    if (mediaType != null) {
                        if (mediaType.startsWith("image")) { viewHolder.thumbnail.setImageResource(R.drawable.ic_image); }
                        else if (mediaType.startsWith("video")) { viewHolder.thumbnail.setImageResource(R.drawable.ic_movie); }
                    }

                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // Reset on every bind so that only failed rows show capitalised text.
                    viewHolder.descriptionView.setAllCaps(false);
                    switch (status) {
                        case DownloadManager.STATUS_PENDING:
                            viewHolder.descriptionView.setVisibility(View.GONE);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                            if (!viewHolder.progressBar.isIndeterminate()) {
                                viewHolder.progressBar.setIndeterminate(true);
                            }

                            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // DownloadManager.remove returns how many downloads it
                                    // removed; 1 means this download was removed, and only then is
                                    // its history entry dropped.
                                    int result = downloadManager.remove(downloadId);
                                    if (result == 1) {
                                        DownloadStore.getInstance().removeHistory(downloadId);
                                    }
                                }
                            });

                            // Starts the polling chain expecting STATUS_PENDING, so the row
                            // redraws as soon as the download starts or ends.
                            viewHolder.itemView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollDownloadStatus(downloadId, DownloadManager.STATUS_PENDING);
                                }
                            }, 300);
                            break;

                        case DownloadManager.STATUS_PAUSED:
                            viewHolder.progressBar.setVisibility(View.GONE);
                            break;

                        case DownloadManager.STATUS_RUNNING:
                            // Read as an int; -1 means the total size is not known yet.
                            final int bytesTotal = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            viewHolder.descriptionView.setVisibility(View.GONE);
                            viewHolder.progressBar.setVisibility(View.VISIBLE);
                            if (bytesTotal != -1) {
                                int bytesDownloaded = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                viewHolder.progressBar.setIndeterminate(false);
                                viewHolder.progressBar.setMax(bytesTotal);
                                viewHolder.progressBar.setProgress(bytesDownloaded);
                            }
                            else {
                                viewHolder.progressBar.setIndeterminate(true);
                            }

                            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    int result = downloadManager.remove(downloadId);
                                    if (result == 1) {
                                        DownloadStore.getInstance().removeHistory(downloadId);
                                    }
                                }
                            });

                            // Starts a chain expecting STATUS_RUNNING, which keeps the progress
                            // bar moving between binds.
                            viewHolder.itemView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pollDownloadStatus(downloadId, DownloadManager.STATUS_RUNNING);
                                }
                            }, 300);
                            break;

                        case DownloadManager.STATUS_FAILED:
                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.descriptionView.setVisibility(View.VISIBLE);
                            viewHolder.descriptionView.setAllCaps(true);
                            viewHolder.descriptionView.setText(R.string.download_failed);
                            // For a failed download the button only removes the id from the store
                            // history; nothing is asked of the manager.
                            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    DownloadStore.getInstance().removeHistory(downloadId);
                                }
                            });
                            break;

                        case DownloadManager.STATUS_SUCCESSFUL:
                            String description = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
                            // The manager's local URI string is used to open the downloaded file.
                            final String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                            viewHolder.itemView.setClickable(true);
                            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Uri fileUri;

                                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { // NOUGAT+
                                        String filePath = Uri.parse(localUri).getPath();
                                        fileUri = FileProvider.getUriForFile(DownloadHistoryFragment.this.getActivity().getApplicationContext(),
                                                "io.zne.instadownload.fileprovider",
                                                new File(filePath));
                                    }
                                    else { fileUri = Uri.parse(localUri); }

                                    Intent intent = new Intent(Intent.ACTION_VIEW);

                                    intent.setDataAndType(fileUri, mediaType);
                                    // The receiving app needs read access to the content URI.
                                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    // On API 19 and below, read access is also granted explicitly
                                    // to every package that can handle the intent.
                                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                                        List<ResolveInfo> resInfoList = DownloadHistoryFragment.this.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                                        for (ResolveInfo resolveInfo : resInfoList) {
                                            String packageName = resolveInfo.activityInfo.packageName;
                                            DownloadHistoryFragment.this.getActivity().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        }
                                    }
                                    try {
                                        DownloadHistoryFragment.this.startActivity(intent);
                                    }
                                    catch (android.content.ActivityNotFoundException e) {
                                        Log.e("Instadownload", e.getMessage(), e);
                                    }
                                }
                            });

                            // Removes only the history entry; the file and the manager record stay
                            // as they are.
                            viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(final View v) {
                                    DownloadStore.getInstance().removeHistory(downloadId);
                                }
                            });

                            viewHolder.progressBar.setVisibility(View.GONE);
                            viewHolder.descriptionView.setVisibility(View.VISIBLE);
                            viewHolder.descriptionView.setText(description);
                            break;
                    }
                }
                c.close();
            }
        }

        @Override
        public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_download_history_item, parent, false);
            return new DownloadViewHolder(v);
        }

        /**
         * Custom ViewHolder for downloads <br>
         * <br>
         * - Thumbnail <br>
         * - Action button <br>
         * - Title <br>
         * - Description <br>
         * - Progress bar
         */
        class DownloadViewHolder extends RecyclerView.ViewHolder {

            View topPadding;
            ImageView thumbnail;
            ImageButton actionButton;
            TextView titleView;
            TextView descriptionView;
            ProgressBar progressBar;

            public DownloadViewHolder(View v) {
                super(v);

                topPadding = v.findViewById(R.id.download_item_top_padding);
                thumbnail = (ImageView) v.findViewById(R.id.download_thumb);
                actionButton = (ImageButton) v.findViewById(R.id.download_action);
                titleView = (TextView) v.findViewById(R.id.download_title);
                descriptionView = (TextView) v.findViewById(R.id.download_description);
                progressBar = (ProgressBar) v.findViewById(R.id.download_progress);
            }

        }

    }

}
