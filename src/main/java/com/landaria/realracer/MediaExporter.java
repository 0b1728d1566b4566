/*
 * Copies one media item from KbvManager to one of three places: the public DCIM gallery folder,
 * the item's own import path, or a cache file that is then offered through a share chooser. Each
 * job entry point stores the delegate, shows a cancellable progress dialog, runs the copy on a new
 * background thread and posts the result back to the UI thread. There the dialog is dismissed, a
 * result dialog may be shown, and the delegate is told of success or failure. The
 * mSaveItemCancelled flag is cleared when a job starts and set by the dialog's cancel action, and
 * both copy paths poll it to stop early.
 */
package com.landaria.realracer;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.landaria.kbvandroid.KbvManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementing KbvProgressDelegate lets this object be passed to prepareItemForSharing, so
 * onKbvProgressUpdate both moves the dialog and hands the cancel state back to KbvManager.
 */
public class MediaExporter implements KbvManager.KbvProgressDelegate {
    private static final String TAG = "MediaExporter";

    private static final String  EXPORT_FOLDER_NAME            = "Real Racer";
    private static final String  CACHE_SUBFOLDER_NAME          = "cached_media";
    /**
     * onRequestPermissionsResult ignores results carrying any other code, so the activity can
     * forward every permission result here.
     */
    private static final int     EXPORT_PERMISSION_REQUEST_CODE = 1;
    /**
     * Reset to false at the start of each job and set to true by the progress dialog's cancel
     * runnable; the byte-copy loop and onKbvProgressUpdate both read it.
     */
    private              boolean mSaveItemCancelled            = false;

    private AppCompatActivity          mActivity;
    private KbvManager.KbvMediaItem    mMediaItem;
    /**
     * Created per job and set back to null once the job's result reaches the UI thread; progress
     * posts dereference it.
     */
    private Tools.ProgressDialog       mProgressDialog = null;
    /**
     * Replaced by each of exportToGallery, importSdMedia and shareMedia, and called with true or
     * false when a job ends.
     */
    private MediaExporterDelegate      mDelegate       = null;

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, and exportToGallery applies this check on every API
     * level, including the MediaStore path.
     */
    private boolean checkExternalStoragePermissions( ) {
        return mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The save continues only when exactly one result came back, for WRITE_EXTERNAL_STORAGE, and
     * it was granted. An empty result array fails the length test before permissions[0] is read,
     * so a dismissed prompt reports false to the delegate without any dialog.
     */
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        if (requestCode != EXPORT_PERMISSION_REQUEST_CODE) {
            return;
        }

        if (grantResults.length == 1 && permissions[0].contentEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveSelectedItemToGalleryTask();
        } else {
            if (mDelegate != null) {
                mDelegate.mediaExportFinished(false);
            }
        }
    }

    /**
     * Runs on the worker thread started by saveSelectedItemToGalleryTask. It opens a destination
     * chosen by API level, streams the item's bytes into it and reports the running byte count to
     * the dialog. Returns true only when the stream ran to its end without cancel or exception.
     */
    private boolean saveItemToGallery(KbvManager.KbvMediaItem item) {
        File fileName = null;
        Uri newFileUri = null;
        OutputStream stream = null;
        KbvManager.KbvMediaItem.KbvMediaItemInputStream inStream = null;
        try {

            // From Android 10 a MediaStore row is inserted under DCIM/Real Racer and the resolver
            // supplies the output stream; newFileUri is kept so removePartialExport can delete
            // that row.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + EXPORT_FOLDER_NAME);

                if (item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_IMAGE) {
                    // The display name is "RealRacer_" followed by the item label, with the MIME
                    // type given in its own column.
                    cv.put(MediaStore.Images.Media.DISPLAY_NAME, String.format("RealRacer_%s", item.itemLabel));
                    cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    newFileUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                } else if (item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO) {
                    cv.put(MediaStore.Video.Media.DISPLAY_NAME, String.format("RealRacer_%s", item.itemLabel));
                    cv.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                    newFileUri = mActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);
                }

                stream = mActivity.getContentResolver().openOutputStream(newFileUri);
            } else {
                // Before Android 10 the file is written straight into the public DCIM directory,
                // which is why exportToGallery asks for the write permission first.
                File fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), EXPORT_FOLDER_NAME);
                if (item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_IMAGE) {
                    // mkdir creates only the Real Racer folder itself, not any missing parent
                    // directories.
                    if (!fileDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        fileDir.mkdir();
                    }

                    // Uses the same "RealRacer_" name pattern as the MediaStore branch, so both
                    // API paths produce matching names.
                    fileName = new File(fileDir, String.format("RealRacer_%s", item.itemLabel));
                } else if (item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO) {
                    if (!fileDir.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        fileDir.mkdir();
                    }

                    fileName = new File(fileDir, String.format("RealRacer_%s", item.itemLabel));
                }

                // fileName is kept so the media scan and removePartialExport both know which path
                // was written.
                stream = new FileOutputStream(fileName);
            }

            inStream = new KbvManager.KbvMediaItem.KbvMediaItemInputStream(item);
            // With a 65536-byte buffer and reads that fill it, a 200,000-byte item takes three
            // full chunks plus one of 3,392 bytes; the next read returns 0 or less and ends the
            // loop.
            byte[] buffer = new byte[65536];
            // The count is in bytes to match the dialog maximum of itemSize set in
            // saveSelectedItemToGalleryTask.
            int totalSaved = 0;
            int lenRead = 0;

            // The cancel flag is tested only after each written chunk, so one more chunk can still
            // be written after the user cancels.
            do {
                lenRead = inStream.read(buffer);
                if (lenRead <= 0) {
                    break;
                }

                stream.write(buffer, 0, lenRead);
                totalSaved += lenRead;
                // The final copy gives the posted Runnable this iteration's total rather than a
                // value that keeps changing.
                final int newOffset = totalSaved;

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressDialog.setProgress(newOffset);
                    }
                });
            } while (!mSaveItemCancelled);

            inStream.close();
            stream.close();

            // The streams are closed before this check, so a cancelled save still releases them,
            // leaves nothing in the gallery and reports failure.
            if (mSaveItemCancelled) {
                removePartialExport(newFileUri, fileName);
                return false;
            }

            // Only the legacy branch sets fileName; scanning it makes the new file appear in the
            // gallery, while a MediaStore insert is already indexed. The completion listener does
            // nothing.
            if (fileName != null) {
                MediaScannerConnection.scanFile(mActivity, new String[]{fileName.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted( String path, Uri uri ) {

                    }
                });
            }

            return true;
        } catch (Exception ex){
            // A failed copy releases its streams and leaves no partial file in the gallery.
            try {
                if (inStream != null) inStream.close();
                if (stream != null) stream.close();
            } catch (IOException ignored) {
            }
            removePartialExport(newFileUri, fileName);
        }

        return false;
    }

    /**
     * Removes whichever destination this save created: the MediaStore row on Android 10 and later,
     * or the plain file on older versions. Each argument may be null and is then skipped.
     */
    private void removePartialExport(Uri newFileUri, File fileName) {
        if (newFileUri != null) {
            mActivity.getContentResolver().delete(newFileUri, null, null);
        }
        if (fileName != null) {
            //noinspection ResultOfMethodCallIgnored
            fileName.delete();
        }
    }

    /**
     * Must run on the UI thread, since it builds the dialog. The dialog maximum is the item size
     * in bytes, so the byte totals posted by saveItemToGallery fill it from 0 to itemSize.
     */
    private void saveSelectedItemToGalleryTask( ) {
        mSaveItemCancelled = false;
        mProgressDialog = Tools.drawProgressDialog(mActivity,
                                                   mActivity.getString(R.string.media_gallery_saving), new Runnable() {
                    @Override
                    public void run( ) {
                        mSaveItemCancelled = true;
                    }
                }
        );

        mProgressDialog.setMax(mMediaItem.itemSize);

        // The copy runs off the UI thread; its boolean result is then posted back so the dialogs
        // are handled on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run( ) {
                final boolean ret = saveItemToGallery(mMediaItem);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run( ) {
                        mProgressDialog.dismiss();
                        // Nulled after dismissal so the next job builds its own dialog rather than
                        // reusing this one.
                        mProgressDialog = null;

                        // For both outcomes the delegate is told only after the user presses OK in
                        // the result dialog.
                        if (ret) {
                            // The message is filled with the localized word for video or image,
                            // depending on the item's media type.
                            Tools.drawOkButtonDialog(mActivity, null,
                                                     String.format(mActivity.getString(R.string.media_gallery_save_success),
                                                                   mMediaItem.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO
                                                                   ? mActivity.getString(R.string.media_gallery_video)
                                                                   : mActivity.getString(R.string.media_gallery_image)),
                                                     new Runnable() {
                                                         @Override
                                                         public void run( ) {
                                                             if (mDelegate != null) {
                                                                 mDelegate.mediaExportFinished(true);
                                                             }
                                                         }
                                                     }
                            );
                        } else {
                            Tools.drawOkButtonDialog(mActivity, null,
                                                     String.format(mActivity.getString(R.string.media_gallery_save_failed),
                                                                   mMediaItem.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO
                                                                   ? mActivity.getString(R.string.media_gallery_video)
                                                                   : mActivity.getString(R.string.media_gallery_image)),
                                                     new Runnable() {
                                                         @Override
                                                         public void run( ) {
                                                             if (mDelegate != null) {
                                                                 mDelegate.mediaExportFinished(false);
                                                             }
                                                         }
                                                     }
                            );
                        }
                    }
                });
            }
        }
        ).start();
    }

    /**
     * Only stores the activity and item; nothing happens until one of the export, import or share
     * methods is called.
     */
    public MediaExporter(AppCompatActivity activity, KbvManager.KbvMediaItem item) {
        mActivity = activity;
        mMediaItem = item;
    }

    /**
     * When the permission is missing, the method just requests it and returns. The save then
     * continues only if the activity forwards the result to onRequestPermissionsResult.
     */
    public void exportToGallery(MediaExporterDelegate delegate) {
        mDelegate = delegate;
        if (!checkExternalStoragePermissions()) {
            List<String> permissions = new ArrayList<>();
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Requests a single permission, matching the one-result test in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(mActivity, permissions.toArray(new String[permissions.size()]), EXPORT_PERMISSION_REQUEST_CODE);
        } else {
            saveSelectedItemToGalleryTask();
        }
    }

    /**
     * Called by KbvManager while prepareItemForSharing runs. The fraction is scaled by 100 to
     * match the dialog maximum of 100 used by import and share, so 0.42 shows as 42. The returned
     * value is the current cancel flag.
     */
    @Override
    public boolean onKbvProgressUpdate( final double progress ) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run( ) {
                mProgressDialog.setProgress((int) (progress * 100.0));
            }
        });

        return mSaveItemCancelled;
    }

    /**
     * An existing file is reused when its length fits the mode: import needs exactly itemSize,
     * sharing needs strictly more. For itemSize 5000 and an existing 5000-byte file, import reuses
     * it while sharing deletes and recreates it. Otherwise KbvManager writes the file, and a
     * failed write is deleted so no partial file stays behind.
     */
    private boolean copyMediaItemToLocalFile( File outputFile, KbvManager.KbvMediaItem item, boolean forSharing ) {
        if (outputFile.exists() &&
            ((forSharing == false && outputFile.length() == item.itemSize) ||
             (forSharing == true && outputFile.length() > item.itemSize))) {
            return true;
        }

        if (outputFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
        }

        // Passing this as the progress delegate routes KbvManager's progress and the cancel flag
        // through onKbvProgressUpdate.
        boolean copySuccess =
                KbvManager.getInstance().prepareItemForSharing(item, outputFile.getAbsolutePath(), forSharing, this);

        if (!copySuccess) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.delete();
        }

        return copySuccess;
    }

    /**
     * Copies the item to its getPathForImport location. If a file of exactly itemSize already
     * exists there, a notice is shown and the delegate gets false without any copy being made.
     */
    public void importSdMedia( MediaExporterDelegate delegate ) {
        mDelegate = delegate;
        final File outputFile = mMediaItem.getPathForImport();

        if (outputFile.exists() && outputFile.length() == mMediaItem.itemSize) {
            Tools.drawOkButtonDialog(mActivity, null,
                                     String.format(mActivity.getString(R.string.media_import_local_already_exists),
                                                   mMediaItem.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO
                                                   ? mActivity.getString(R.string.media_gallery_video)
                                                   : mActivity.getString(R.string.media_gallery_image)),
                                     new Runnable() {
                                         @Override
                                         public void run( ) {
                                             if (mDelegate != null) {
                                                 mDelegate.mediaExportFinished(false);
                                             }
                                         }
                                     }
            );

            return;
        }

        // The dialog uses a 0 to 100 scale because progress arrives as a fraction through
        // onKbvProgressUpdate, not as byte counts.
        mSaveItemCancelled = false;
        mProgressDialog = Tools.drawProgressDialog(mActivity,
                                                   mActivity.getString(R.string.media_importing), new Runnable() {
                    @Override
                    public void run( ) {
                        mSaveItemCancelled = true;
                    }
                }
        );

        mProgressDialog.setMax(100);

        new Thread(new Runnable() {
            @Override
            public void run( ) {
                final boolean ret = copyMediaItemToLocalFile(outputFile, mMediaItem, false);
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run( ) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;

                        if (ret) {
                            // The media list is refreshed only after a successful import, so the
                            // new local copy gets listed.
                            KbvManager.getInstance().updateMediaList();
                            Tools.drawOkButtonDialog(mActivity, null,
                                                     String.format(mActivity.getString(R.string.media_import_success),
                                                                   mMediaItem.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO
                                                                   ? mActivity.getString(R.string.media_gallery_video)
                                                                   : mActivity.getString(R.string.media_gallery_image)),
                                                     new Runnable() {
                                                         @Override
                                                         public void run( ) {
                                                             if (mDelegate != null) {
                                                                 mDelegate.mediaExportFinished(true);
                                                             }
                                                         }
                                                     }
                            );
                        } else {
                            // A failed import removes the output file again before the error
                            // dialog is shown.
                            outputFile.delete();
                            Tools.drawOkButtonDialog(mActivity, null,
                                                     String.format(mActivity.getString(R.string.media_import_failed),
                                                                   mMediaItem.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO
                                                                   ? mActivity.getString(R.string.media_gallery_video)
                                                                   : mActivity.getString(R.string.media_gallery_image)),
                                                     new Runnable() {
                                                         @Override
                                                         public void run( ) {
                                                             if (mDelegate != null) {
                                                                 mDelegate.mediaExportFinished(false);
                                                             }
                                                         }
                                                     }
                            );
                        }
                    }
                });
            }
        }
        ).start();
    }

    /**
     * Sends an ACTION_SEND intent whose stream is a content URI from the app's FileProvider
     * authority, so the receiving app reads the cache file through that provider. The MIME type is
     * video/mp4 or image/jpeg to match the item.
     */
    private void doShare( File cachedFile, MediaExporterDelegate delegate ) {
        Uri contentUri = FileProvider.getUriForFile(mActivity, "com.landaria.realracer.fileProvider", cachedFile);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        if (mMediaItem.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO) {
            shareIntent.setType("video/mp4");
        } else {
            shareIntent.setType("image/jpeg");
        }

        mActivity.startActivity(Intent.createChooser(shareIntent, mActivity.getResources().getText(R.string.media_sharesheet_title)));
    }

    /**
     * The share chooser opens only if NetworkManager runs the given runnable through
     * runOnInternetConnection; shareMedia calls this directly or from its UI-thread result step.
     */
    private void doShareWithNetCheckFromUI( final File destPath, final MediaExporterDelegate delegate ) {
        NetworkManager.getInstance().runOnInternetConnection(mActivity, new Runnable() {
            @Override
            public void run( ) {
                doShare(destPath, delegate);
            }
        });
    }

    public void shareMedia( final MediaExporterDelegate delegate ) {
        mDelegate = delegate;
        // Cached copies sit in cacheDir/cached_media under the item label, so sharing the same
        // item again can reuse the file.
        String cachePath = mActivity.getCacheDir().getAbsoluteFile() + File.separator + MediaExporter.CACHE_SUBFOLDER_NAME;
        final File destPath = new File(cachePath + File.separator + mMediaItem.itemLabel);
        new File(cachePath).mkdirs();

        // A cached file at least itemSize long is shared at once. For itemSize 5000, a 5000-byte
        // file passes here, while copyMediaItemToLocalFile would need more than 5000 before
        // reusing it.
        if (destPath.exists() && destPath.length() >= mMediaItem.itemSize) {
            doShareWithNetCheckFromUI(destPath, delegate);
        } else {
            mSaveItemCancelled = false;
            mProgressDialog = Tools.drawProgressDialog(mActivity,
                                                       mActivity.getString(R.string.media_preparing_to_share), new Runnable() {
                        @Override
                        public void run( ) {
                            mSaveItemCancelled = true;
                        }
                    }
            );
            // On the same 0 to 100 scale as import, since progress again comes through
            // onKbvProgressUpdate.
            mProgressDialog.setMax(100);

            new Thread(new Runnable() {
                @Override
                public void run( ) {
                    final boolean ret = copyMediaItemToLocalFile(destPath, mMediaItem, true);
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run( ) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;

                            // Only a failed preparation shows a dialog and notifies the delegate;
                            // on success the chooser is opened without calling
                            // mediaExportFinished.
                            if (!ret) {
                                Tools.drawOkButtonDialog(mActivity, null,
                                                         String.format(mActivity.getString(R.string.media_preparing_to_share_failed),
                                                                       mMediaItem.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO
                                                                       ? mActivity.getString(R.string.media_gallery_video)
                                                                       : mActivity.getString(R.string.media_gallery_image)),
                                                         new Runnable() {
                                                             @Override
                                                             public void run( ) {
                                                                 if (mDelegate != null) {
                                                                     mDelegate.mediaExportFinished(false);
                                                                 }
                                                             }
                                                         }
                                );
                            } else {
                                doShareWithNetCheckFromUI(destPath, delegate);
                            }
                        }
                    });
                }
            }
            ).start();
        }
    }

    /**
     * Callback for the end of an export, import or share attempt; gallery saves and imports call
     * it only after the user presses OK in the result dialog.
     */
    public interface MediaExporterDelegate {
        void mediaExportFinished( boolean success );
    }
}
