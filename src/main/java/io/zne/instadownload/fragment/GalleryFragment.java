/*
 * Shows the downloads held by DownloadStore as a grid of thumbnails, each opening its file in a
 * viewer app when tapped. onCreate copies the store's download list and registers for its
 * callbacks. onCreateView finds the grid and the empty text. onActivityCreated decides which of
 * the two to show and builds the adapter, a 3 or 5 column layout and the dividers. onDownloadAdded
 * puts a new item at the top and refreshes the grid. Thumbnails come from the downloaded image,
 * from a stored video thumbnail, or else from a frame taken from the video file.
 */
package io.zne.instadownload.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import io.zne.instadownload.AdapterNotifier;
import io.zne.instadownload.R;
import io.zne.instadownload.cache.DownloadStore;
import io.zne.instadownload.model.DownloadItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GalleryFragment extends Fragment implements DownloadStore.Listener {

    private RecyclerView grid;
    private TextView emptyView;
    private GalleryAdapter adapter;
    /**
     * Newest first; onCreate replaces it with a copy of the store's list, and later additions
     * arrive only through onDownloadAdded.
     */
    private List<DownloadItem> items = new ArrayList<>();

    public GalleryFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download_gallery, container, false);

        grid = (RecyclerView) v.findViewById(R.id.gallery_rv);
        emptyView = (TextView) v.findViewById(R.id.gallery_empty_view);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final DownloadStore store = DownloadStore.getInstance();
        items = new ArrayList<>(store.getDownloads());
        store.addListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DownloadStore.getInstance().removeListener(this);
    }

    @Override
    public void onDownloadAdded(DownloadItem item) {
        // Inserting at index 0 shifts every existing item, so the whole data set is notified.
        items.add(0, item);

        if (grid.getVisibility() == View.GONE) { grid.setVisibility(View.VISIBLE); }
        if (emptyView.getVisibility() == View.VISIBLE) { emptyView.setVisibility(View.GONE); }

        // RecyclerView throws IllegalStateException when notified while it is computing a layout
        // or scrolling; the grid is then handed to AdapterNotifier.
        try {
            adapter.notifyDataSetChanged();
        }
        catch (IllegalStateException e) {
            Log.e("Instadownload", e.getMessage(), e);
            AdapterNotifier.notifyWhenReady(grid);
        }
    }

    @Override
    public void onHistoryAdded(Long downloadId) {
        // Not used
    }

    @Override
    public void onHistoryRemoved(Long downloadId) {
        // Not used
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);

        // Runs after onCreateView, so grid and emptyView are already set.
        if (items.isEmpty()) {
            grid.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else {
            grid.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }

        // onDownloadAdded notifies this adapter, which exists only once this method has run.
        adapter = new GalleryAdapter();
        // Three columns in portrait, five otherwise.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { grid.setLayoutManager(new GridLayoutManager(getActivity(), 3)); }
        else { grid.setLayoutManager(new GridLayoutManager(getActivity(), 5)); }
        grid.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration itemDecorationV = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        itemDecorationV.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.vertical_divider));
        // Horizontal dividers are drawn between columns, so the last column gets no offset.
        // Example: with 3 columns, positions 2, 5 and 8 meet (position + 1) % 3 == 0 and get zero
        // offsets, while 0, 1, 3 and 4 get the normal divider offset. A view without an adapter
        // position (-1) fails the > 0 test and also gets the normal offset.
        DividerItemDecoration decorationH = new DividerItemDecoration(getActivity(), DividerItemDecoration.HORIZONTAL) {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // map from item position to spans
                int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
                final int itemPosition = parent.getChildAdapterPosition(view);
                final boolean isLastColumn = itemPosition > 0 && ((itemPosition + 1) % spanCount == 0);
                if (isLastColumn) {
                    // No margin for views on right side of grid
                    outRect.top = 0;
                    outRect.bottom = 0;
                    outRect.left = 0;
                    outRect.right = 0;
                } else {
                    super.getItemOffsets(outRect, view, parent, state);
                }
            }
        };
        decorationH.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.horizontal_divider));

        grid.addItemDecoration(itemDecorationV);
        grid.addItemDecoration(decorationH);

        grid.setAdapter(adapter);
    }

    private class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(GalleryViewHolder viewHolder, int position) {
            final DownloadItem item = items.get(position);
            // Stays null for a video that has no stored thumbnail, which leads to the frame
            // fallback below.
            File thumbFile = null;

            // Check if the item is has a file locally
            if (item.getDownloadPath() != null) {
                switch (item.getType()) {
                    case IMAGE:
                        // An image is its own thumbnail, loaded from the app's external downloads
                        // directory.
                        thumbFile = new File(GalleryFragment.this.getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), item.getDownloadPath());
                        viewHolder.videoInfo.setVisibility(View.GONE);
                        break;

                    case VIDEO:
                        if (item.getThumbPath() != null) {
                            // Stored video thumbnails live in the app's external pictures
                            // directory.
                            thumbFile = new File(GalleryFragment.this.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), item.getThumbPath());
                        }
                        viewHolder.videoInfo.setVisibility(View.VISIBLE);
                        break;
                }

                if (thumbFile != null) {
                    Picasso.with(GalleryFragment.this.getActivity()).load(thumbFile).into(viewHolder.image);
                }
                else if (item.getType() == DownloadItem.ItemType.VIDEO) {
                    File videoFile = new File(GalleryFragment.this.getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), item.getDownloadPath());
                    Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
                    viewHolder.image.setImageBitmap(bitmap);
                }

                // downloadPath is relative to the app's external downloads directory, the same
                // place the image thumbnail is read from.
                final File openFile = new File(GalleryFragment.this.getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), item.getDownloadPath());

                viewHolder.itemView.setClickable(true);
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri fileUri;

                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) { // NOUGAT+
                            fileUri = FileProvider.getUriForFile(GalleryFragment.this.getActivity().getApplicationContext(),
                                    "io.zne.instadownload.fileprovider",
                                    openFile);
                        }
                        else {
                            fileUri = Uri.fromFile(openFile);
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The item's own MIME type decides which apps can open it.
                        intent.setDataAndType(fileUri, item.getMimeType());
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // On API 19 and below, read access is also granted explicitly to every
                        // package that can handle the intent.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                            List<ResolveInfo> resInfoList = GalleryFragment.this.getActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                            for (ResolveInfo resolveInfo : resInfoList) {
                                String packageName = resolveInfo.activityInfo.packageName;
                                GalleryFragment.this.getActivity().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                        }
                        try {
                            GalleryFragment.this.startActivity(intent);
                        }
                        catch (android.content.ActivityNotFoundException e) {
                            Log.e("Instadownload", e.getMessage(), e);
                        }
                    }
                });
            }
            else {
                // View holders are reused, so the image, video mark, clickable state and listener
                // from an earlier item are cleared here.
                Picasso.with(GalleryFragment.this.getActivity()).cancelRequest(viewHolder.image);
                viewHolder.image.setImageDrawable(null);
                viewHolder.videoInfo.setVisibility(View.GONE);
                viewHolder.itemView.setClickable(false);
                viewHolder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the cell itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_download_gallery_item, parent, false);
            return new GalleryViewHolder(v);
        }

        class GalleryViewHolder extends RecyclerView.ViewHolder {

            ImageView image;
            ImageView videoInfo;

            GalleryViewHolder(View v) {
                super(v);

                image = (ImageView) v.findViewById(R.id.gallery_image);
                videoInfo = (ImageView) v.findViewById(R.id.gallery_image_video_info);
            }
        }
    }

}
