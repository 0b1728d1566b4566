/*
 * Shows the media items reported by KbvManager in a three-column grid, sorted newest first, and
 * opens a viewer or an operations menu for the item touched. KbvManager pushes full lists to
 * onKbvPresentMediaList and single items to onKbvMediaItemUpdated. A list that only changes items
 * in place is patched cell by cell; any other list replaces mMediaItems, and syncMediaItems
 * rebuilds the adapter 500 ms later. Thumbnails come from ThumbnailCache or are decoded by a
 * BitmapWorkerTask, whose AsyncDrawable records which task an ImageView is waiting for. Export,
 * share and save-local stop the media manager until MediaItemOperations reports back through
 * mediaItemOperationsCompleted.
 */
package com.landaria.realracer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.landaria.kbvandroid.KbvManager;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * Acts as delegate for KbvManager connection and media list callbacks, permission results and
 * MediaItemOperations completion; permission results go straight on to MediaItemOperations.
 */
public class MediaFolderActivity extends RRBaseActivity implements KbvManager.KbvConnectionDelegate, KbvManager.KbvMediaListDelegate, ActivityCompat.OnRequestPermissionsResultCallback, MediaItemOperations.MediaItemOperationsDelegate {

    private final static String TAG = MediaFolderActivity.class.getSimpleName();

    /**
     * Shown for items with no thumbnail file and while a thumbnail decodes; it is static and is
     * decoded again on every onCreate, replacing the previous bitmap.
     */
    private static Bitmap mThumbnailPlaceholder = null;

    /**
     * Source and type badges, loaded once in onCreate and reused by every bound cell.
     */
    private Drawable mIconMediaSourceLocal;
    private Drawable mIconMediaSourceSD;
    private Drawable mIconMediaTypeImage;
    private Drawable mIconMediaTypeVideo;

    private ProgressBar mLoadingIndicator;
    private View mNoContentMessage;
    /**
     * Progress dialog handed over by mediaItemOperationsCompleted; it stays up until the grid next
     * lays out a non-empty list or syncMediaItems finds the list empty.
     */
    private Dialog mLoadingDialogToDismiss = null;
    /**
     * True from choosing export until that operation completes; while it is set, onPause and
     * onResume leave the media manager and the media list delegate alone, so the manager stopped
     * in onContextItemSelected is not restarted by a resume.
     */
    private boolean mSkipMediaManagerStartStop = false;

    /**
     * Current sorted list, null until the first presentation; replaced whole by
     * onKbvPresentMediaList and patched by index when only item contents change.
     */
    private KbvManager.KbvMediaItem[] mMediaItems = null;
    private RecyclerView.Adapter mListGridAdapter;
    private RecyclerView mListGridView;

    /**
     * Item whose long-click opened the operations menu.
     */
    private KbvManager.KbvMediaItem mSelectedItem = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishActivityOnDisconnect(false);
        setContentView(R.layout.activity_media_folder_list);

        mThumbnailPlaceholder = BitmapFactory.decodeResource(getResources(),
                R.drawable.thumbnail_placeholder);

        mIconMediaSourceLocal = getResources().getDrawable(R.drawable.icon_media_phone);
        mIconMediaSourceSD = getResources().getDrawable(R.drawable.icon_media_sd);
        mIconMediaTypeImage = getResources().getDrawable(R.drawable.icon_media_image);
        mIconMediaTypeVideo = getResources().getDrawable(R.drawable.icon_media_video);

        mListGridView = findViewById(R.id.media_list_gridview);
        mListGridView.setHasFixedSize(true);
        // Three columns with 8 dp gaps between cells and no outer edge spacing; the decoration's
        // span count must match the layout manager's.
        mListGridView.setLayoutManager(new MyGridLayoutManager(this, 3));
        mListGridView.addItemDecoration(new GridSpacingItemDecoration(3, 8, false));

        mLoadingIndicator = findViewById(R.id.media_list_loading_indicator);
        mNoContentMessage = findViewById(R.id.media_list_no_content);

    }

    /**
     * Hides the loading spinner and dismisses a pending operation dialog only after a layout that
     * holds items has finished, so both stay up until cells are on screen. An empty layout changes
     * nothing here; syncMediaItems handles that case.
     */
    private class MyGridLayoutManager extends GridLayoutManager {

        public MyGridLayoutManager(Context context, int spanCount) {
            super(context, spanCount);
        }

        @Override
        public void onLayoutCompleted(RecyclerView.State state) {
            super.onLayoutCompleted(state);
            if (state.getItemCount() != 0) {
                mLoadingIndicator.setVisibility(View.GONE);
                if (mLoadingDialogToDismiss != null) {
                    mLoadingDialogToDismiss.dismiss();
                    mLoadingDialogToDismiss = null;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mSkipMediaManagerStartStop) {
            KbvManager.getInstance().startMediaManager();
            KbvManager.getInstance().addMediaListDelegate(this);
        }
        // Registered regardless of the skip flag, so connection changes still refresh the list
        // during an export.
        KbvManager.getInstance().addConnectionDelegate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror onResume: with the flag set, neither the delegate removal nor the stop
        // happens.
        if (!mSkipMediaManagerStartStop) {
            KbvManager.getInstance().removeMediaListDelegate(this);
            KbvManager.getInstance().stopMediaManager();
        }
        KbvManager.getInstance().removeConnectionDelegate(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.media_folder_export ||
                id == R.id.media_folder_share ||
                id == R.id.media_folder_save_local) {
            KbvManager.getInstance().stopMediaManager(); // prevent further media updates for the time being
        }
        // Only export also sets the skip flag, so an onPause/onResume pair before it completes
        // neither stops nor restarts the media manager nor re-adds the delegate.
        if (id == R.id.media_folder_export) {
            mSkipMediaManagerStartStop = true;
        }

        // MediaItemOperations sees every context item; true ends the dispatch, otherwise the base
        // activity handles it.
        if (MediaItemOperations.getInstance().onContextItemSelected(item) == true) {
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        MediaItemOperations.getInstance().onContextMenuClosed(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        MediaItemOperations.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void mediaItemOperationsCompleted(int operationId, boolean success, Dialog inProgressDlg) {
        // The dialog is not dismissed here; it is kept until the next layout with items or an
        // empty sync, so it stays visible until the grid shows the refreshed result.
        if (inProgressDlg != null) {
            mLoadingDialogToDismiss = inProgressDlg;
        }
        // Restarts the manager stopped in onContextItemSelected; both places test the same three
        // ids, so each stop is paired with a start.
        if (operationId == R.id.media_folder_export ||
                operationId == R.id.media_folder_share ||
                operationId == R.id.media_folder_save_local) {
            KbvManager.getInstance().startMediaManager();
        }
        if (mSkipMediaManagerStartStop) {
            mSkipMediaManagerStartStop = false;
        }
    }

    /**
     * Newest first, items with no timestamp last, then label ascending. The tie-break gives a
     * total order, so two presentations of the same set line up index by index in
     * onKbvPresentMediaList.
     */
    private static Comparator<KbvManager.KbvMediaItem> MediaItemComparator = new Comparator<KbvManager.KbvMediaItem>() {
        public int compare(KbvManager.KbvMediaItem i1, KbvManager.KbvMediaItem i2) {
            int result = Comparator.nullsLast(Comparator.<Date>reverseOrder()).compare(i1.itemTimestamp, i2.itemTimestamp);
            if (result == 0) {
                // force a consistent order if same timestamp
                result = i1.itemLabel.compareTo(i2.itemLabel);
            }
            return result;
        }
    };

    /**
     * Installs a new adapter over the current mMediaItems, or switches to the no-content view when
     * the list is empty, then logs a count per source and type. It runs on the thread whose
     * Handler posted it and holds the activity's lock, so the array is not replaced midway.
     */
    private synchronized void syncMediaItems() {

        if (mMediaItems.length > 0) {
            mNoContentMessage.setVisibility(View.INVISIBLE);
            mListGridView.setVisibility(View.VISIBLE);

            // The adapter keeps this same array object, so later in-place replacements in
            // mMediaItems appear on notifyItemChanged without a new adapter.
            mListGridAdapter = new MediaItemAdapter(this, mMediaItems);
            mListGridView.setAdapter(mListGridAdapter);
        }
        else {
            // empty list: show the no-content message and dismiss any pending loading dialog
            mLoadingIndicator.setVisibility(View.INVISIBLE);
            mNoContentMessage.setVisibility(View.VISIBLE);
            mListGridView.setVisibility(View.INVISIBLE);
            if (mLoadingDialogToDismiss != null) {
                mLoadingDialogToDismiss.dismiss();
                mLoadingDialogToDismiss = null;
            }
        }

        // report analytics
        int localPics = 0;
        int localVideos = 0;
        int sdPics = 0;
        int sdVideos = 0;
        // Any source other than local counts as SD, and any type other than video as a picture.
        // This matches the icons chosen in onBindViewHolder.
        if (mMediaItems.length > 0) {
            for (int i=0; i < mMediaItems.length; ++i) {
                if (mMediaItems[i].mediaSource == KbvManager.KbvMediaItem.KBV_MEDIA_SOURCE_LOCAL) {
                    if (mMediaItems[i].mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO) {
                        ++localVideos;
                    } else {
                        ++localPics;
                    }
                } else {
                    if (mMediaItems[i].mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO) {
                        ++sdVideos;
                    } else {
                        ++sdPics;
                    }
                }
            }
        }
        // All four counts are logged even when zero; for example, two phone photos and one SD
        // video give localPics 2 and sdVideos 1, and the other two are 0.
        Bundle params = new Bundle();
        params.putInt("localPics", localPics);
        params.putInt("localVideos", localVideos);
        params.putInt("sdPics", sdPics);
        params.putInt("sdVideos", sdVideos);
        FirebaseAnalytics.getInstance(this).logEvent("mediaFolder", params);
    }

    @Override
    public synchronized void onKbvPresentMediaList(KbvManager.KbvMediaItem[] items) {

        if (items.length > 0) {
            Arrays.sort(items, MediaItemComparator); // latest first
        }

        // Example: old [A, B, C] and new [A, B', C], where B' itemEquals B, replace and notify
        // only index 1, while new [X, A, B] fails itemEquals at index 0 and rebuilds.
        if (mMediaItems != null && mMediaItems.length == items.length) {
            // determine whether it's just item updates rather than shifts
            boolean itemsEqualPriorItem = true;
            for (int i=0; i < items.length; ++i) {
                if (mMediaItems[i].itemEquals(items[i]) == false) {
                    itemsEqualPriorItem = false;
                    break;
                }
            }
            if (itemsEqualPriorItem) {
                for (int i = 0; i < items.length; ++i) {
                    // An item is refreshed when its contents differ or when it has a thumbnail
                    // file that is not cached yet, so a cell still waiting on its thumbnail is
                    // rebound and starts a decode.
                    if (mMediaItems[i].equals(items[i]) == false ||
                            (items[i].thumbnailFile != null &&
                                    ThumbnailCache.getInstance().getCachedThumbnail(items[i]) == null)) {
                        // treat changed items as a one-by-one update
                        Log.i(TAG, "updated media item on present: " + items[i]);
                        mMediaItems[i] = items[i];
                        final int changedIdx = i;
                        // notifyItemChanged must run on the UI thread; the index is copied into a
                        // final local for the Runnable, and the adapter may still be null before
                        // the first sync.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mListGridAdapter != null) {
                                    mListGridAdapter.notifyItemChanged(changedIdx);
                                }
                            }
                        });
                    }
                }
                // The patch path keeps the same mMediaItems array object, so the adapter built on
                // it stays valid.
                return;
            }
        }

        // mMediaItems takes the new array at once, while the grid keeps its previous adapter and
        // array until syncMediaItems runs.
        mMediaItems = items;

        // delay the update
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                syncMediaItems();
            }
        }, 500);
    }

    private synchronized void mediaItemClicked(View view, KbvManager.KbvMediaItem item) {
        // A video opens the video player and an image the image viewer; other types are ignored. The
        // item reaches the next activity through a static field, not the Intent.
        if (item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO) {
            VideoPlayerActivity.TARGET_VIDEO = item;

            Intent intent = new Intent(getApplication(), VideoPlayerActivity.class);
            startActivity(intent);
        }
        else if (item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_IMAGE) {
            ImageViewerActivity.TARGET_IMAGE = item;

            Intent intent = new Intent(getApplication(), ImageViewerActivity.class);
            startActivity(intent);
        }
    }

    /**
     * This activity is passed as the menu's delegate, so the chosen operation reports back through
     * mediaItemOperationsCompleted.
     */
    private synchronized void mediaItemLongClicked(View view, KbvManager.KbvMediaItem item) {

        mSelectedItem = item;

        MediaItemOperations.getInstance().showMediaItemOperationsMenu(this, view, mSelectedItem, true, this);
    }

    /**
     * Adapter over one array object fixed at construction; syncMediaItems builds a new one
     * whenever the list itself is replaced.
     */
    private class MediaItemAdapter extends RecyclerView.Adapter<MediaItemAdapter.MediaItemViewHolder> {

        private Activity mContext;
        private KbvManager.KbvMediaItem[] mMediaItems;

        public MediaItemAdapter(Activity context, KbvManager.KbvMediaItem[] items) {
            mContext = context;
            mMediaItems = items;
        }

        public class MediaItemViewHolder extends RecyclerView.ViewHolder {

            /**
             * Adapter position of the last bind, set in onBindViewHolder; the click listeners read
             * it to find the item, and -1 means not bound yet.
             */
            public int position = -1;

            public ImageView thumbnail;
            public ImageView mediaSourceIcon;
            public ImageView mediaTypeIcon;
            public TextView mediaDuration;

            public MediaItemViewHolder(View itemView) {
                super(itemView);

                thumbnail = itemView.findViewById(R.id.thumbnail_imageview);
                mediaSourceIcon = itemView.findViewById(R.id.media_source_icon);
                mediaTypeIcon = itemView.findViewById(R.id.media_type_icon);
                mediaDuration = itemView.findViewById(R.id.media_duration);

                // Listeners are attached once per holder and look up the item at click time
                // through position, so they stay correct after the holder is rebound to another
                // cell.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mediaItemClicked(v, mMediaItems[MediaItemViewHolder.this.position]);
                    }
                });

                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mediaItemLongClicked(v, mMediaItems[MediaItemViewHolder.this.position]);
                        return true;
                    }
                });

            }
        }

        @Override
        public MediaItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);

            // RecyclerView attaches the cell itself, so inflation must not attach it; the parent
            // is still passed for its layout parameters.
            boolean attachToParentImmediately = false;
            View view = inflater.inflate(R.layout.media_list_item, parent, attachToParentImmediately);

            MediaItemViewHolder viewHolder = new MediaItemViewHolder(view);
            return viewHolder;
        }

        /**
         * Fills badges, duration and thumbnail for one cell. The thumbnail is a cached bitmap, the
         * placeholder when the item has no thumbnail file, or the placeholder wrapped in an
         * AsyncDrawable while a BitmapWorkerTask decodes the file.
         */
        @Override
        public void onBindViewHolder(MediaItemViewHolder holder, int position) {
            ImageView thumbnail = holder.thumbnail;
            KbvManager.KbvMediaItem item = mMediaItems[position];

            holder.position = position;
            holder.mediaSourceIcon.setImageDrawable(item.mediaSource == KbvManager.KbvMediaItem.KBV_MEDIA_SOURCE_LOCAL ?
                    mIconMediaSourceLocal : mIconMediaSourceSD);
            holder.mediaTypeIcon.setImageDrawable(item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO ?
                    mIconMediaTypeVideo : mIconMediaTypeImage);

            // Duration shows only for videos with a thumbnail file; INVISIBLE rather than GONE
            // keeps its space in the cell layout.
            if (item.thumbnailFile != null && item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO) {
                holder.mediaDuration.setVisibility(View.VISIBLE);
                holder.mediaDuration.setText(Tools.secondsDurationToString(item.mediaDuration));
            }
            else {
                holder.mediaDuration.setVisibility(View.INVISIBLE);
            }

            Bitmap cachedThumbnail = ThumbnailCache.getInstance().getCachedThumbnail(item);
            if (cachedThumbnail != null) {
                thumbnail.setImageBitmap(cachedThumbnail);
            }
            else {
                if (item.thumbnailFile == null) {
                    thumbnail.setImageBitmap(mThumbnailPlaceholder);
                }
                else {
                    BitmapWorkerTask task = new BitmapWorkerTask(thumbnail);
                    // The AsyncDrawable ties this view to the task, so a recycled view that later
                    // gets a newer task or a cached bitmap ignores this task's late result.
                    thumbnail.setImageDrawable(new AsyncDrawable(getResources(), mThumbnailPlaceholder, task));
                    task.execute(item);
                }
            }
        }

        @Override
        public int getItemCount() {
            return mMediaItems.length;
        }
    }

    /**
     * Adds gaps between grid cells; spacing is given in dp and converted to pixels with the screen
     * density.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = Math.round(spacing * getResources().getDisplayMetrics().density);
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With edges, 16 px spacing over 3 columns gives left 16, 11, 6 and right 5, 10,
                // 16, so outer edges get 16 px and the inner gaps 5+11 and 10+6.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                // Every row gets a bottom inset here, while only the first row also gets a top
                // one.
                outRect.bottom = spacing; // item bottom
            }
            else {
                // Example with spanCount 3 and 16 px spacing: columns 0, 1, 2 get left 0, 5, 10
                // and right 11, 6, 0, so each gap between neighbours sums to 16 px and the outer
                // edges get none.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
                // The first row gets no top inset; each later row gets spacing above it, which
                // forms the gap between rows.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    @Override
    public void onKbvConnected(KbvManager.KbvDevice item) {
        KbvManager.getInstance().updateMediaList();
    }

    @Override
    public void onKbvDisconnected(KbvManager.KbvDevice item) {
        KbvManager.getInstance().updateMediaList();
    }

    @Override
    public synchronized void onKbvMediaItemUpdated(KbvManager.KbvMediaItem item) {

        for (int i=0; i < mMediaItems.length; ++i) {
            if (mMediaItems[i].itemEquals(item)) {
                Log.i(TAG, "updated media item: " + item);
                mMediaItems[i] = item;
                final int changedIdx = i;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mListGridAdapter != null) {
                            mListGridAdapter.notifyItemChanged(changedIdx);
                        }
                    }
                });
                return;
            }
        }
    }

    /**
     * Static and holding only weak references, so a pending decode keeps neither the activity nor
     * the ImageView alive.
     */
    public static class BitmapWorkerTask extends AsyncTask<KbvManager.KbvMediaItem, Void, Bitmap> {
        private final WeakReference<ImageView> mImageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(KbvManager.KbvMediaItem... viewItem) {
            KbvManager.KbvMediaItem mediaItem = viewItem[0];
            // decodeFile returns null when the file can't be read or decoded; that result is
            // cached as is, and onPostExecute then leaves the placeholder in place.
            Bitmap thumbnailImage = BitmapFactory.decodeFile(mediaItem.thumbnailFile.getPath());
            ThumbnailCache.getInstance().putCachedThumbnail(mediaItem, thumbnailImage);
            return thumbnailImage;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // A cancelled task never paints its result.
            if (isCancelled()) {
                bitmap = null;
            }

            if (mImageViewReference != null && bitmap != null) {
                final ImageView imageView = mImageViewReference.get();
                // The view may have been recycled for another cell; the bitmap is set only if its
                // current drawable is still the AsyncDrawable created with this task.
                final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                if (this == bitmapWorkerTask && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

    }

    /**
     * Returns the task that the view's AsyncDrawable points to, or null when the view is gone,
     * shows an ordinary bitmap, or the task has been collected.
     */
    static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Shows the placeholder bitmap and weakly remembers which task will supply the real thumbnail.
     */
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            mBitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return mBitmapWorkerTaskReference.get();
        }

    }

}
