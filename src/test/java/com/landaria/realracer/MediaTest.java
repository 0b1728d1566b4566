/*
 * Exercises the media folder grid, the image viewer, the video player and the long-press item
 * actions against real files written into ShadowKbvManager's phone and card folders. Helpers
 * create small JPEGs and clips made of the shadow's access units, give them back-dated
 * modification times, and build items through KbvMediaItem's non-public constructor. They also lay
 * the grid out at 1080×1920 to get bound cells, and pick list-dialog entries by their titles.
 * Tests read private activity fields by reflection, wait on the main looper for the grid count or
 * a dialog message, and check the content resolver's recorded inserts and deletes for gallery
 * export. Card items are listed only while a car is connected, so many tests connect one first.
 */
package com.landaria.realracer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.Slider;
import com.landaria.kbvandroid.KbvManager;
import com.landaria.kbvandroid.ShadowKbvManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The media folder, the image viewer, the video player and the item operations, with media files
 * in the stand-in's phone and microSD folders (J16-J20).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends AppTestSupport {

    /**
     * One hour in milliseconds; spacing file times by hours makes the newest-first order
     * unambiguous.
     */
    private static final long HOUR = 3600_000L;

    private static File jpeg(File dir, String name, long time) throws IOException {
        // A solid 32×18 bitmap compressed at quality 90 gives a small JPEG that decodes.
        Bitmap bitmap = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The time is set after the stream closes, because writing would reset it; the folder
        // orders items by this time.
        file.setLastModified(time);
        return file;
    }

    /** A clip of the given length at 30 fps, with its thumbnail. */
    private static File clip(File dir, String name, long time, int frames) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // One access unit per frame, the second argument true for frames 0, 30, 60 and so on;
            // at 30 fps, 45 frames make a 1.5 s clip.
            for (int i = 0; i < frames; i++) {
                out.write(ShadowKbvManager.accessUnit(i, i % 30 == 0));
            }
        }
        file.setLastModified(time);
        // The thumbnail sits in the .thumbs subfolder, named after the clip plus .jpg, with the
        // same time.
        jpeg(new File(dir, ".thumbs"), name + ".jpg", time);
        return file;
    }

    private MediaFolderActivity openFolder() {
        // Initializes NetworkManager with the folder, then advances 600 ms of looper time before
        // the tests inspect the grid.
        MediaFolderActivity folder = open(MediaFolderActivity.class, null).get();
        NetworkManager.getInstance().init(folder);
        advance(600);
        return folder;
    }

    /** The grid's cell at that place, laid out as on a phone's screen. */
    private static RecyclerView.ViewHolder bind(MediaFolderActivity folder, int position) {
        RecyclerView grid = folder.findViewById(R.id.media_list_gridview);
        // Measuring and laying out at a fixed 1080×1920 makes the RecyclerView create holders for
        // the visible cells; unlaid out, findViewHolderForAdapterPosition can return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        return grid.findViewHolderForAdapterPosition(position);
    }

    private static int iconOf(RecyclerView.ViewHolder holder, int id) {
        // Returns the drawable resource id the icon was created from, via Robolectric's drawable
        // shadow, so tests can compare it with R.drawable ids.
        return shadowOf(((ImageView) holder.itemView.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int itemCount(MediaFolderActivity folder) {
        RecyclerView grid = folder.findViewById(R.id.media_list_gridview);
        // A grid with no adapter yet counts as empty.
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getItemCount();
    }

    /** The titles of the open context menu. */
    private static List<String> menuTitles() {
        // Casts to the framework AlertDialog, the type the item menus are built as.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(list.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    private void pick(int titleId) {
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Locating the entry by its localized title keeps the pick independent of menu order.
        int position = menuTitles().indexOf(app().getString(titleId));
        // performItemClick gets a real row view from the adapter, and idle() then runs whatever
        // the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void folderListsPhoneAndCardItemsNewestFirst() throws Exception {
        // Video at now minus 1 h, card image at minus 2 h, phone image at minus 3 h: newest first
        // gives video, card image, phone image.
        long now = System.currentTimeMillis();
        jpeg(ShadowKbvManager.phoneFolder(), "IMG_a.jpg", now - 3 * HOUR);
        clip(ShadowKbvManager.phoneFolder(), "VID_b.h264", now - HOUR, 45);
        jpeg(ShadowKbvManager.sdFolder(), "IMG_c.jpg", now - 2 * HOUR);
        MediaFolderActivity folder = openFolder();
        // Before a car connects only the two phone files are listed.
        assertEquals(2, itemCount(folder));

        connectCar(app());
        // Connecting adds the card image as a third item.
        waitFor(() -> itemCount(folder) == 3);
        RecyclerView.ViewHolder video = bind(folder, 0);
        assertEquals(R.drawable.icon_media_phone, iconOf(video, R.id.media_source_icon));
        assertEquals(R.drawable.icon_media_video, iconOf(video, R.id.media_type_icon));
        // 45 frames at 30 fps last 1.5 s and show as 00:01, so the duration is cut to whole
        // seconds.
        assertEquals("00:01", ((TextView) video.itemView.findViewById(R.id.media_duration)).getText().toString());
        RecyclerView.ViewHolder card = bind(folder, 1);
        assertEquals(R.drawable.icon_media_sd, iconOf(card, R.id.media_source_icon));
        assertEquals(R.drawable.icon_media_image, iconOf(card, R.id.media_type_icon));
        // Images keep the duration label in the layout but invisible.
        assertEquals(View.INVISIBLE, card.itemView.findViewById(R.id.media_duration).getVisibility());
        assertEquals(R.drawable.icon_media_phone, iconOf(bind(folder, 2), R.id.media_source_icon));
        // Reads the activity's private item array; the first item's thumbnail must end up cached.
        KbvManager.KbvMediaItem[] items = field(folder, "mMediaItems");
        waitFor(() -> ThumbnailCache.getInstance().getCachedThumbnail(items[0]) != null);

        // Dropping the link removes the card item again.
        ShadowKbvManager.dropLink();
        idle();
        waitFor(() -> itemCount(folder) == 2);
    }

    @Test
    public void emptyFolderSaysSo() {
        MediaFolderActivity folder = openFolder();
        // With no files at all, the no-content view is shown.
        assertEquals(View.VISIBLE, folder.findViewById(R.id.media_list_no_content).getVisibility());
    }

    @Test
    public void aNewClipIsListedAndPatchedWhenItsThumbnailIsReady() {
        // An update that comes before any list still reaches the delegates.
        List<KbvManager.KbvMediaItem> updated = new ArrayList<>();
        // The delegate counts updates only after idle(), since delivery runs on the main looper.
        KbvManager.getInstance().addMediaListDelegate(new KbvManager.KbvMediaListDelegate() {
            public void onKbvPresentMediaList(KbvManager.KbvMediaItem[] mediaList) { }
            public void onKbvMediaItemUpdated(KbvManager.KbvMediaItem mediaItem) { updated.add(mediaItem); }
        });
        KbvManager.bridgeMediaItemUpdated(item(9, "early.jpg", "2026-01-01T10:00:00"));
        idle();
        assertEquals(1, updated.size());

        MediaFolderActivity folder = openFolder();
        connectCar(app());
        // Local recording on for 400 ms of real time produces one new clip in the folder.
        KbvManager.setVideoRecordingLocal(true);
        sleepReal(400);
        KbvManager.setVideoRecordingLocal(false);
        waitFor(() -> itemCount(folder) == 1);
        RecyclerView.Adapter adapter = ((RecyclerView) folder.findViewById(R.id.media_list_gridview)).getAdapter();
        KbvManager.KbvMediaItem[] items = field(folder, "mMediaItems");
        // The thumbnail arrives later and patches that item in place, and the grid keeps the same
        // adapter instance.
        waitFor(() -> items[0].thumbnailFile != null);
        assertSame(adapter, ((RecyclerView) folder.findViewById(R.id.media_list_gridview)).getAdapter());
    }

    @Test
    public void presentedListsAreSortedAndPatchedOrRebuilt() {
        MediaFolderActivity folder = openFolder();
        // Two items share a timestamp; after the newest-first sort they come out a then c,
        // although they were presented c then a.
        KbvManager.KbvMediaItem older = item(1, "b.jpg", "2026-01-01T10:00:00");
        KbvManager.KbvMediaItem sameTimeA = item(2, "a.jpg", "2026-01-02T10:00:00");
        KbvManager.KbvMediaItem sameTimeC = item(3, "c.jpg", "2026-01-02T10:00:00");
        folder.onKbvPresentMediaList(new KbvManager.KbvMediaItem[]{older, sameTimeC, sameTimeA});
        advance(600);
        KbvManager.KbvMediaItem[] listed = field(folder, "mMediaItems");
        assertArrayEquals(new KbvManager.KbvMediaItem[]{sameTimeA, sameTimeC, older}, listed);
        RecyclerView.Adapter adapter = field(folder, "mListGridAdapter");

        // The same items with one changed: patched in place, the grid kept.
        KbvManager.KbvMediaItem renamed = item(3, "c2.jpg", "2026-01-02T10:00:00");
        // The same idents with one item changed: the existing array is reused and the changed
        // object is swapped in at its sorted place.
        folder.onKbvPresentMediaList(new KbvManager.KbvMediaItem[]{older, sameTimeA, renamed});
        assertSame(listed, field(folder, "mMediaItems"));
        assertSame(renamed, listed[1]);
        advance(600);
        assertSame(adapter, field(folder, "mListGridAdapter"));

        // Another item: the list is replaced and the grid rebuilt.
        folder.onKbvPresentMediaList(new KbvManager.KbvMediaItem[]{older, sameTimeA});
        advance(600);
        // A different set of items produces a new array of 2 and a new adapter.
        assertEquals(2, ((KbvManager.KbvMediaItem[]) field(folder, "mMediaItems")).length);
        assertFalse(adapter == field(folder, "mListGridAdapter"));
    }

    @Test
    public void gridSpacingOffsets() {
        MediaFolderActivity folder = openFolder();
        float density = app().getResources().getDisplayMetrics().density;
        // The decoration's 9 is in dp; the expected offsets come from its rounded pixel value at
        // the test density.
        int spacing = Math.round(9 * density);
        RecyclerView.ItemDecoration inner = folder.new GridSpacingItemDecoration(3, 9, false);
        RecyclerView.ItemDecoration edge = folder.new GridSpacingItemDecoration(3, 9, true);
        // Three columns without edge spacing: column c gets left c*s/3 and right s-(c+1)*s/3, and
        // rows after the first get top s; e.g. with s = 9 the columns get 0/6, 3/3 and 6/0, and
        // position 3 starts row two.
        int[][] innerExpected = {{0, spacing - spacing / 3, 0}, {spacing / 3, spacing - 2 * spacing / 3, 0},
                {2 * spacing / 3, 0, 0}, {0, spacing - spacing / 3, spacing}};
        for (int position = 0; position < innerExpected.length; position++) {
            Rect rect = offsets(folder, inner, position);
            assertEquals(innerExpected[position][0], rect.left);
            assertEquals(innerExpected[position][1], rect.right);
            assertEquals(innerExpected[position][2], rect.top);
        }
        // With edge spacing, column c gets left s-c*s/3 and right (c+1)*s/3, bottom s everywhere,
        // and top s only in the first row; with s = 9, column 0 gets 9/3 and column 1 gets 6/6.
        Rect first = offsets(folder, edge, 0);
        assertEquals(new Rect(spacing, spacing, spacing / 3, spacing), first);
        Rect fifth = offsets(folder, edge, 4);
        assertEquals(new Rect(spacing - spacing / 3, 0, 2 * spacing / 3, spacing), fifth);
    }

    private static Rect offsets(Context context, RecyclerView.ItemDecoration decoration, int position) {
        // A RecyclerView whose position lookup reads the child's tag, so getItemOffsets can be
        // called for any position without an adapter or a layout.
        RecyclerView parent = new RecyclerView(context) {
            @Override
            public int getChildAdapterPosition(View child) {
                return (Integer) child.getTag();
            }
        };
        View child = new View(context);
        child.setTag(position);
        Rect rect = new Rect();
        decoration.getItemOffsets(rect, child, parent, new RecyclerView.State());
        return rect;
    }

    @Test
    public void tappingOpensTheViewerOrThePlayer() throws Exception {
        long now = System.currentTimeMillis();
        // The clip is newer than the image, so it sits at position 0 and the image at 1.
        jpeg(ShadowKbvManager.phoneFolder(), "IMG_a.jpg", now - HOUR);
        clip(ShadowKbvManager.phoneFolder(), "VID_b.h264", now, 30);
        MediaFolderActivity folder = openFolder();
        bind(folder, 0).itemView.performClick();
        assertEquals(VideoPlayerActivity.class.getName(), nextStarted(folder));
        // The screens receive their item through the static fields TARGET_VIDEO and TARGET_IMAGE,
        // which are read here.
        assertEquals("VID_b.h264", VideoPlayerActivity.TARGET_VIDEO.itemLabel);
        bind(folder, 1).itemView.performClick();
        assertEquals(ImageViewerActivity.class.getName(), nextStarted(folder));
        assertEquals("IMG_a.jpg", ImageViewerActivity.TARGET_IMAGE.itemLabel);
    }

    @Test
    public void imageViewerShowsTheImageAndItsBarComesAndGoes() throws Exception {
        jpeg(ShadowKbvManager.phoneFolder(), "IMG_a.jpg", System.currentTimeMillis());
        openFolder();
        // The viewer reads its item from this static field, so the field is set before the viewer
        // opens.
        ImageViewerActivity.TARGET_IMAGE = listedItem(0);
        ImageViewerActivity viewer = open(ImageViewerActivity.class, null).get();
        assertNotNull(((ImageView) viewer.findViewById(R.id.image_viewer_img)).getDrawable());
        assertTrue(viewer.getSupportActionBar().isShowing());
        // After 1600 ms of looper time the action bar hides, and a touch brings it back within 500
        // ms.
        advance(1600);
        assertFalse(viewer.getSupportActionBar().isShowing());
        viewer.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        advance(500);
        assertTrue(viewer.getSupportActionBar().isShowing());

        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.media_action_export));
        // The export menu offers export, share and back, in that order.
        assertEquals(List.of(app().getString(R.string.media_action_export), app().getString(R.string.media_action_share),
                app().getString(R.string.media_action_back)), menuTitles());
        pick(R.string.media_action_back);

        // Restored after the app's process was killed, with nothing handed over, the screen closes.
        ImageViewerActivity.TARGET_IMAGE = null;
        // create() alone suffices, since the screen finishes during onCreate when the field is
        // null.
        assertTrue(Robolectric.buildActivity(ImageViewerActivity.class).create().get().isFinishing());
    }

    /** The item the media manager presents at that place, newest first. */
    private KbvManager.KbvMediaItem listedItem(int index) {
        // Registers a temporary delegate, asks for a fresh list and runs the looper so the list
        // arrives, then unregisters; the copy is sorted newest first by timestamp.
        List<KbvManager.KbvMediaItem> items = new ArrayList<>();
        KbvManager.KbvMediaListDelegate collector = new KbvManager.KbvMediaListDelegate() {
            public void onKbvPresentMediaList(KbvManager.KbvMediaItem[] mediaList) {
                items.clear();
                items.addAll(List.of(mediaList));
                items.sort((a, b) -> b.itemTimestamp.compareTo(a.itemTimestamp));
            }

            public void onKbvMediaItemUpdated(KbvManager.KbvMediaItem mediaItem) { }
        };
        KbvManager.getInstance().addMediaListDelegate(collector);
        KbvManager.getInstance().updateMediaList();
        idle();
        KbvManager.getInstance().removeMediaListDelegate(collector);
        // Throws if fewer items were presented than the index needs.
        return items.get(index);
    }

    private static String positionText(VideoPlayerActivity player) {
        return ((TextView) player.findViewById(R.id.playback_position_text)).getText().toString();
    }

    private static int playIcon(VideoPlayerActivity player) {
        // The play/pause icon's resource id shows the state: the pause icon while playing, the
        // play icon while paused.
        return shadowOf(((ImageView) player.findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playerPlaysPausesReplaysAndSeeks() throws Exception {
        // Restored after the app's process was killed, with nothing handed over, the player closes.
        VideoPlayerActivity.TARGET_VIDEO = null;
        assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class).create().get().isFinishing());
        clip(ShadowKbvManager.phoneFolder(), "VID_b.h264", System.currentTimeMillis(), 45);
        openFolder();
        VideoPlayerActivity.TARGET_VIDEO = listedItem(0);
        VideoPlayerActivity player = open(VideoPlayerActivity.class, null).get();
        // The loading view shows until playback news arrives.
        View loading = player.findViewById(R.id.loading_container_view);
        assertEquals(View.VISIBLE, loading.getVisibility());
        // The export menu opens before any playback news, and its Back reloads the clip.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.media_action_export));
        pick(R.string.media_action_back);
        // The lambda copies each input buffer straight to the output.
        startDecoder(player, (in, out) -> out.put(in));
        waitFor(() -> loading.getVisibility() == View.INVISIBLE && playIcon(player) == R.drawable.icon_pause);
        Slider slider = player.findViewById(R.id.playback_slider);
        // 45 frames at 30 fps give a 1.5 s slider range.
        assertEquals(1.5f, slider.getValueTo(), 0.001f);

        // The first tap pauses; the second resumes and plays to the end, where the label reads
        // 00:01/00:01, the icon returns to play and the controls stay visible.
        player.findViewById(R.id.play_pause_button).performClick();
        waitFor(() -> playIcon(player) == R.drawable.icon_play);
        player.findViewById(R.id.play_pause_button).performClick();
        waitFor(() -> positionText(player).equals("00:01/00:01") && playIcon(player) == R.drawable.icon_play);
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_player_controls_toolbar).getVisibility());

        // At the end a tap replays from the start.
        player.findViewById(R.id.play_pause_button).performClick();
        waitFor(() -> positionText(player).startsWith("00:00/") && playIcon(player) == R.drawable.icon_pause);

        // A drag on the slider seeks.
        waitFor(() -> playIcon(player) == R.drawable.icon_play);
        // The value is set first, then the slider's first touch listener gets a start and a stop,
        // as after a finished drag.
        slider.setValue(1.0f);
        // touchListeners is a private field of Slider's superclass, so it is read by reflection.
        List<Slider.OnSliderTouchListener> listeners = field(slider, Slider.class.getSuperclass(), "touchListeners");
        listeners.get(0).onStartTrackingTouch(slider);
        listeners.get(0).onStopTrackingTouch(slider);
        // Seeking to 1.0 s must leave playback at or past that point and playing.
        waitFor(() -> KbvManager.getVideoPlaybackInfo().playbackPosition >= 1.0
                && KbvManager.getVideoPlaybackInfo().playbackState == KbvManager.KbVideoPlaybackInfo.KBV_VIDEO_PLAYBACK_STATE_PLAYING);
    }

    @Test
    public void cardClipClosesOnDisconnectAndPhoneClipStays() throws Exception {
        // The card clip is newer, so listedItem(0) gives the card clip and listedItem(1) the phone
        // clip.
        clip(ShadowKbvManager.sdFolder(), "VID_c.h264", System.currentTimeMillis(), 30);
        clip(ShadowKbvManager.phoneFolder(), "VID_p.h264", System.currentTimeMillis() - HOUR, 30);
        connectCar(app());
        openFolder();
        KbvManager.KbvMediaItem cardClip = listedItem(0);
        KbvManager.KbvMediaItem phoneClip = listedItem(1);
        VideoPlayerActivity.TARGET_VIDEO = phoneClip;
        VideoPlayerActivity phonePlayer = open(VideoPlayerActivity.class, null).get();
        // A disconnect does not close a player showing a phone clip.
        phonePlayer.onKbvDisconnected(null);
        assertFalse(phonePlayer.isFinishing());
        VideoPlayerActivity.TARGET_VIDEO = cardClip;
        VideoPlayerActivity cardPlayer = open(VideoPlayerActivity.class, null).get();
        idle();
        // Dropping the real link closes the card clip's player; the idle calls run the player's
        // start-up and the drop's posted work.
        ShadowKbvManager.dropLink();
        idle();
        waitFor(cardPlayer::isFinishing);
    }

    private MediaFolderActivity folderWithCardImage() throws Exception {
        // The card image is newer than the phone image, so once both are listed position 0 is the
        // card item and position 1 the phone item.
        jpeg(ShadowKbvManager.sdFolder(), "IMG_c.jpg", System.currentTimeMillis());
        jpeg(ShadowKbvManager.phoneFolder(), "IMG_p.jpg", System.currentTimeMillis() - HOUR);
        connectCar(app());
        MediaFolderActivity folder = openFolder();
        waitFor(() -> itemCount(folder) == 2);
        return folder;
    }

    @Test
    public void longPressOffersSaveToPhoneOnlyForCardItems() throws Exception {
        MediaFolderActivity folder = folderWithCardImage();
        // The card item offers save-to-phone and delete; the phone item lacks save-to-phone.
        bind(folder, 0).itemView.performLongClick();
        assertTrue(menuTitles().contains(app().getString(R.string.media_action_save_local)));
        assertTrue(menuTitles().contains(app().getString(R.string.media_action_delete)));
        pick(R.string.media_action_back);
        bind(folder, 1).itemView.performLongClick();
        assertFalse(menuTitles().contains(app().getString(R.string.media_action_save_local)));
        pick(R.string.media_action_back);
    }

    @Test
    public void exportPutsTheItemInTheGalleryOnceAllowed() throws Exception {
        MediaFolderActivity folder = folderWithCardImage();
        bind(folder, 0).itemView.performLongClick();
        pick(R.string.media_action_export);
        // Export first asks for the storage write permission; the test grants it and feeds the
        // result back with request code 1.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(folder).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        String saved = app().getString(R.string.media_gallery_save_success, app().getString(R.string.media_gallery_image));
        waitFor(() -> saved.equals(dialogMessage()));
        // The gallery insert goes to the external images URI, under the file name prefixed with
        // RealRacer_.
        assertTrue(shadowOf(app().getContentResolver()).getInsertStatements().stream().anyMatch(insert ->
                insert.getUri().equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        && "RealRacer_IMG_c.jpg".equals(insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME))));
        clickDialogButton(R.id.alert_button_primary);
    }

    @Test
    public void anExportThatFailsLeavesNothingInTheGallery() throws Exception {
        MediaFolderActivity folder = folderWithCardImage();
        bind(folder, 0).itemView.performLongClick();
        pick(R.string.media_action_export);
        // The card's file is gone before the copy starts.
        assertTrue(new File(ShadowKbvManager.sdFolder(), "IMG_c.jpg").delete());
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // After the failed copy, one insert and one delete under the images URI are recorded, so
        // the gallery entry made for the copy is removed again.
        String failed = app().getString(R.string.media_gallery_save_failed, app().getString(R.string.media_gallery_image));
        waitFor(() -> failed.equals(dialogMessage()));
        assertEquals(1, shadowOf(app().getContentResolver()).getInsertStatements().size());
        assertEquals(1, shadowOf(app().getContentResolver()).getDeleteStatements().stream().filter(delete ->
                delete.getUri().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString())).count());
    }

    @Test
    public void shareDropsTheCarsNetworkThenOffersTheShareSheet() throws Exception {
        MediaFolderActivity folder = folderWithCardImage();
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts the automatic connection to the car's Wi-Fi and reports the network available to
        // every registered callback, after which NetworkManager counts as auto-connected.
        NetworkManager.getInstance().attemptScanAutoConnectWifi(null);
        waitFor(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        assertTrue(NetworkManager.getInstance().isAutoConnected());

        bind(folder, 0).itemView.performLongClick();
        // Sharing must drop the auto-connected network before the chooser starts.
        pick(R.string.media_action_share);
        waitFor(() -> shadowOf(folder).peekNextStartedActivity() != null);
        assertFalse(NetworkManager.getInstance().isAutoConnected());
        Intent chooser = shadowOf(folder).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The SEND intent inside the chooser carries a FileProvider URI with the app's authority,
        // and the file has been copied into cached_media in the cache directory.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.landaria.realracer.fileProvider", shared.getAuthority());
        assertTrue(new File(new File(app().getCacheDir(), "cached_media"), "IMG_c.jpg").exists());
    }

    @Test
    public void saveToPhoneImportsTheCardItemOnce() throws Exception {
        MediaFolderActivity folder = folderWithCardImage();
        bind(folder, 0).itemView.performLongClick();
        // Save-to-phone copies the card file byte for byte into the phone folder, after which the
        // grid shows three items.
        pick(R.string.media_action_save_local);
        String saved = app().getString(R.string.media_import_success, app().getString(R.string.media_gallery_image));
        waitFor(() -> saved.equals(dialogMessage()));
        assertArrayEquals(Files.readAllBytes(new File(ShadowKbvManager.sdFolder(), "IMG_c.jpg").toPath()),
                Files.readAllBytes(new File(ShadowKbvManager.phoneFolder(), "IMG_c.jpg").toPath()));
        clickDialogButton(R.id.alert_button_primary);
        waitFor(() -> itemCount(folder) == 3);

        // The card item is found again by its SD icon, since the new phone copy shifts positions.
        int cardPosition = -1;
        for (int i = 0; i < 3; i++) {
            if (iconOf(bind(folder, i), R.id.media_source_icon) == R.drawable.icon_media_sd) {
                cardPosition = i;
            }
        }
        // Saving the same card item a second time reports that the phone already has it.
        bind(folder, cardPosition).itemView.performLongClick();
        pick(R.string.media_action_save_local);
        assertEquals(app().getString(R.string.media_import_local_already_exists, app().getString(R.string.media_gallery_image)),
                dialogMessage());
    }

    @Test
    public void deleteAsksThenRemovesTheItemOrSaysItFailed() throws Exception {
        MediaFolderActivity folder = folderWithCardImage();
        bind(folder, 0).itemView.performLongClick();
        pick(R.string.media_action_delete);
        // The delete confirmation is a support-library AlertDialog, unlike the framework menu
        // dialog.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.media_delete_prompt),
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Confirming deletes the card image's file and leaves one item.
        waitFor(() -> itemCount(folder) == 1);
        assertFalse(new File(ShadowKbvManager.sdFolder(), "IMG_c.jpg").exists());

        // The phone item's file is gone before the delete: the failure dialog.
        File phoneImage = new File(ShadowKbvManager.phoneFolder(), "IMG_p.jpg");
        bind(folder, 0).itemView.performLongClick();
        // The file is removed after the menu opens but before the delete is confirmed, so the
        // delete fails.
        phoneImage.delete();
        pick(R.string.media_action_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> app().getString(R.string.media_delete_failed).equals(dialogMessage()));
    }

    @Test
    public void exporterReusesAnExistingOutputOnlyWhenItFits() throws Exception {
        MediaFolderActivity folder = folderWithCardImage();
        KbvManager.KbvMediaItem cardImage = listedItem(0);
        // MediaExporter is built directly and its private copy method is called by reflection, to
        // pin down when an existing output is kept.
        MediaExporter exporter = new MediaExporter(folder, cardImage);
        // The copy reports its progress to the dialog that the exporter's callers open first.
        java.lang.reflect.Field dialog = MediaExporter.class.getDeclaredField("mProgressDialog");
        dialog.setAccessible(true);
        dialog.set(exporter, Tools.drawProgressDialog(folder, "", null));
        Method copy = MediaExporter.class.getDeclaredMethod("copyMediaItemToLocalFile", File.class,
                KbvManager.KbvMediaItem.class, boolean.class);
        copy.setAccessible(true);
        File out = new File(app().getCacheDir(), "out.jpg");
        byte[] original = Files.readAllBytes(new File(cardImage.itemPath).toPath());

        // An existing output of exactly the item's size is kept when the flag is false, while true
        // replaces it with the original bytes.
        byte[] sameSize = new byte[cardImage.itemSize];
        Files.write(out.toPath(), sameSize);
        assertTrue((Boolean) copy.invoke(exporter, out, cardImage, false));
        assertArrayEquals(sameSize, Files.readAllBytes(out.toPath()));
        assertTrue((Boolean) copy.invoke(exporter, out, cardImage, true));
        assertArrayEquals(original, Files.readAllBytes(out.toPath()));

        // An output one byte larger is kept unchanged even with the flag true, and the call still
        // returns true.
        byte[] larger = new byte[cardImage.itemSize + 1];
        Files.write(out.toPath(), larger);
        assertTrue((Boolean) copy.invoke(exporter, out, cardImage, true));
        assertArrayEquals(larger, Files.readAllBytes(out.toPath()));

        // A failed copy leaves no output behind.
        new File(cardImage.itemPath).delete();
        Files.write(out.toPath(), new byte[3]);
        // With the source deleted the copy returns false and removes the stale three-byte output.
        assertFalse((Boolean) copy.invoke(exporter, out, cardImage, false));
        assertFalse(out.exists());
    }

    @Test
    public void mediaItemReadsABadTimestampAndAMissingThumbnailAsAbsent() {
        // A timestamp that cannot be parsed becomes null, as does the thumbnail for a path that
        // does not exist; an ISO local date-time parses.
        KbvManager.KbvMediaItem bad = item(1, "x.jpg", "yesterday");
        assertNull(bad.itemTimestamp);
        assertNull(bad.thumbnailFile);
        assertNotNull(item(2, "y.jpg", "2026-03-04T05:06:07").itemTimestamp);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aThumbnailThatCannotBeDecodedIsNotCached() throws Exception {
        File broken = new File(ShadowKbvManager.phoneFolder(), "IMG_broken.jpg");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        KbvManager.KbvMediaItem item = item(1, "IMG_broken.jpg", "2026-03-04T05:06:07", broken.getPath());
        ThumbnailCache cache = new ThumbnailCache();
        // Putting a null bitmap leaves nothing to read back.
        cache.putCachedThumbnail(item, BitmapFactory.decodeFile(broken.getPath()));
        assertNull(cache.getCachedThumbnail(item));
    }

    @Test
    public void durationsAsMinutesAndSeconds() {
        // Fractions are dropped (125.7 s gives 2 min 5 s), and the minutes are not capped at 99.
        assertEquals("00:00", Tools.secondsDurationToString(0));
        assertEquals("02:05", Tools.secondsDurationToString(125.7));
        assertEquals("100:00", Tools.secondsDurationToString(6000));
    }

    /** A media item with no thumbnail file, through the manager's own constructor. */
    private static KbvManager.KbvMediaItem item(int ident, String label, String timestamp) {
        // Every item made this way is a local image with 10 as its fourth argument and a path of
        // /nowhere/ plus its label.
        return item(ident, label, timestamp, "/nowhere/thumb.jpg");
    }

    private static KbvManager.KbvMediaItem item(int ident, String label, String timestamp, String thumbnail) {
        try {
            // The constructor is not accessible from here, so reflection opens it; the values
            // passed are ident, label, path, 10, timestamp, thumbnail path, local source, image
            // type and 0.0.
            java.lang.reflect.Constructor<KbvManager.KbvMediaItem> constructor = KbvManager.KbvMediaItem.class
                    .getDeclaredConstructor(int.class, String.class, String.class, int.class, String.class,
                            String.class, int.class, int.class, double.class);
            constructor.setAccessible(true);
            return constructor.newInstance(ident, label, "/nowhere/" + label, 10, timestamp, thumbnail,
                    KbvManager.KbvMediaItem.KBV_MEDIA_SOURCE_LOCAL, KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_IMAGE, 0.0);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test at once.
            throw new AssertionError(e);
        }
    }

}
