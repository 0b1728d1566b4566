/*
 * Shows a per-item context menu of media actions anchored to any view, and reports each outcome
 * through one delegate callback. showMediaItemOperationsMenu stores the activity, item, delegate
 * and delete flag in fields, then opens the menu. onCreateContextMenu builds the menu, and
 * onContextItemSelected starts an export, share, save, delete or back action. Outcomes reach
 * mediaItemOperationsCompleted with the menu item ID, a success flag and, where one is still open,
 * the loading dialog. mCurrentActivity doubles as a busy marker: while it is set, a new menu
 * request is ignored.
 */
package com.landaria.realracer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.landaria.kbvandroid.KbvManager;

public class MediaItemOperations implements View.OnCreateContextMenuListener, MediaExporter.MediaExporterDelegate {

    private static final String TAG = MediaItemOperations.class.getSimpleName();

    /**
     * Single shared instance, created lazily. getInstance is synchronized so two first calls
     * cannot each build one, though the constructor stays public.
     */
    private static MediaItemOperations mInstance = null;

    public static synchronized MediaItemOperations getInstance() {
        if (mInstance == null) {
            mInstance = new MediaItemOperations();
        }
        return mInstance;
    }

    public MediaItemOperations() {

    }

    private AppCompatActivity mCurrentActivity = null;
    private MediaItemOperationsDelegate mDelegate = null;
    private KbvManager.KbvMediaItem mSelectedItem;
    /**
     * Menu item ID chosen in the current menu, or -1 while none has been chosen. Resource IDs are
     * positive, so any negative value means no selection.
     */
    private int mSelectedContextItem = -1;
    private boolean mShowDelete;
    /**
     * Loading dialog shown during a delete. It is handed to the delegate with the result and then
     * forgotten here.
     */
    private Dialog mLoadingDialog = null;
    private MediaExporter mMediaExporter = null;

    public interface MediaItemOperationsDelegate {
        void mediaItemOperationsCompleted(int menuItemID, boolean redrawCallBack, Dialog loadingDialog);
    }

    public void showMediaItemOperationsMenu(AppCompatActivity caller, View anchor,
                                            KbvManager.KbvMediaItem selectedItem, boolean showDelete, MediaItemOperationsDelegate delegate) {
        // A menu is already up, so the request is dropped. The field is cleared on back and
        // whenever the menu closes.
        if (mCurrentActivity != null)
            return;

        // These fields must be set before openContextMenu, because onCreateContextMenu reads
        // mCurrentActivity, mShowDelete and mSelectedItem while building the menu.
        mCurrentActivity = caller;
        mSelectedItem = selectedItem;
        mDelegate = delegate;
        mShowDelete = showDelete;
        //nothing selected yet for this menu
        mSelectedContextItem = -1;

        //temporarily register this anchor view for context menu, activating the context menu can only be done on registered views
        mCurrentActivity.registerForContextMenu(anchor);
        //receive events for the menu
        anchor.setOnCreateContextMenuListener(this);

        //activate basically a popup menu
        mCurrentActivity.openContextMenu(anchor);
        //remove the context menu
        mCurrentActivity.unregisterForContextMenu(anchor);
    }

    //local callback by the menu when an item was selected
    public boolean onContextItemSelected(MenuItem item) {
        //store the selected item so we know whether the menu was closed with some selection or not
        mSelectedContextItem = item.getItemId();

        // Not an override, since this class is no Activity, so it runs only when the activity's
        // item callback forwards here. Returning true marks the item handled, and false leaves it
        // to other handlers.
        switch (item.getItemId()) {
            case R.id.media_folder_export:
                // Each export-type action builds a fresh exporter for the current activity and
                // item. It is kept in mMediaExporter, which onRequestPermissionsResult later
                // forwards to.
                mMediaExporter = new MediaExporter(mCurrentActivity, mSelectedItem);
                mMediaExporter.exportToGallery(this);
                return true;
            case R.id.media_folder_share:
                mMediaExporter = new MediaExporter(mCurrentActivity, mSelectedItem);
                mMediaExporter.shareMedia(this);
                return true;
            case R.id.media_folder_back:
                if (mDelegate != null) {
                    // Back reports success right away with whatever loading dialog is held, then
                    // frees the busy marker.
                    mDelegate.mediaItemOperationsCompleted(R.id.media_folder_back, true, mLoadingDialog);
                }
                mCurrentActivity = null;
                return true;
            case R.id.media_folder_delete_item:
                // Captured in a local because onContextMenuClosed can clear mCurrentActivity
                // before the user answers the prompt, while the dialog and the worker thread still
                // need the activity.
                final Activity activity = mCurrentActivity;
                Log.i(TAG, "want to delete item: " + mSelectedItem.itemLabel);

                AlertDialog.Builder deleteAlertDialogBuilder = new AlertDialog.Builder(activity);
                deleteAlertDialogBuilder.setMessage(R.string.media_delete_prompt);
                deleteAlertDialogBuilder.setPositiveButton(R.string.generic_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The spinner appears only once the user confirms, and stays up while the
                        // removal runs.
                        mLoadingDialog = Tools.drawLoadingDialog(activity, activity.getString(R.string.generic_loading));
                        mLoadingDialog.show();

                        //delete in separate thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // remove() runs on a worker thread so the UI thread is not
                                // blocked. Both outcomes return through runOnUiThread, since
                                // dialogs and the delegate are touched there.
                                final boolean removed = mSelectedItem.remove();
                                if (!removed) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On failure the spinner is closed here and null is
                                            // passed on, so the delegate gets no dialog.
                                            mLoadingDialog.dismiss();
                                            mLoadingDialog = null;

                                            Tools.drawOkButtonDialog(activity,
                                                    activity.getString(R.string.generic_error),
                                                    activity.getString(R.string.media_delete_failed),
                                                    null);

                                            if (mDelegate != null) {
                                                mDelegate.mediaItemOperationsCompleted(R.id.media_folder_delete_item, false, null);
                                            }
                                        }
                                    });
                                } else {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mDelegate != null) {
                                                // On success the still-open spinner is passed to the
                                                // delegate along with the result.
                                                mDelegate.mediaItemOperationsCompleted(R.id.media_folder_delete_item, true, mLoadingDialog);
                                            }
                                            mLoadingDialog = null;
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
                deleteAlertDialogBuilder.setNegativeButton(R.string.generic_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A cancelled delete is reported too, with nothing removed.
                        if (mDelegate != null) {
                            mDelegate.mediaItemOperationsCompleted(R.id.media_folder_delete_item, false, null);
                        }
                    }
                });
                // Only the prompt is shown here; the delete itself starts from the positive
                // button.
                deleteAlertDialogBuilder.create().show();
                return true;
            case R.id.media_folder_save_local:
                mMediaExporter = new MediaExporter(mCurrentActivity, mSelectedItem);
                mMediaExporter.importSdMedia(this);
                return true;
        }
        // IDs from other menus fall through so they are not claimed.
        return false;
    }

    //context menu close listener
    public void onContextMenuClosed(Menu menu) {
        // A close with no choice is reported as back. For example, dismissing the menu leaves
        // mSelectedContextItem at -1, so media_folder_back is sent with success true.
        if (mSelectedContextItem < 0 && mDelegate != null) {
            //context menu closed without selecting an item
            mDelegate.mediaItemOperationsCompleted(R.id.media_folder_back, true, mLoadingDialog);
        }
        // Frees the busy marker even after a choice, so a new menu can open while an export or
        // delete is still running.
        mCurrentActivity = null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Needs an exporter from an earlier export, share or save choice; mMediaExporter is null
        // until then.
        mMediaExporter.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The activity's own hook runs first, then this menu's items are added to the same
        // ContextMenu.
        mCurrentActivity.onCreateContextMenu(menu, v, menuInfo);

        //inflate menu from XML resource
        MenuInflater inflater = mCurrentActivity.getMenuInflater();
        inflater.inflate(R.menu.media_folder_menu, menu);
        // Delete is offered only when the caller asked for it. Save to the local library is
        // dropped for items that are already local.
        if (!mShowDelete) {
            menu.removeItem(R.id.media_folder_delete_item);
        }
        if (mSelectedItem.mediaSource == KbvManager.KbvMediaItem.KBV_MEDIA_SOURCE_LOCAL) {
            //cannot save to local app library if it's already there
            menu.removeItem(R.id.media_folder_save_local);
        }
    }

    @Override
    public void mediaExportFinished(boolean success) {
        if (mDelegate != null) {
            // The stored menu ID is passed on so the delegate can tell which exporter action this
            // result belongs to.
            mDelegate.mediaItemOperationsCompleted(mSelectedContextItem, success, mLoadingDialog);
        }
        mLoadingDialog = null;
    }
}
