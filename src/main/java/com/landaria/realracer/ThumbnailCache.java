/*
 * Keeps decoded thumbnail bitmaps in two LRU maps, one for image items and one for video items,
 * both keyed by the thumbnail file path. Creating an instance registers it with KbvManager as a
 * media-list delegate. When a media list is presented or an item is updated, a new background
 * thread decodes the thumbnail files and stores them through putCachedThumbnail, while UI code
 * reads them back through getCachedThumbnail. Each map is locked on itself around every get and
 * put, so the decoding threads and readers can share it.
 */
package com.landaria.realracer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import com.landaria.kbvandroid.KbvManager;

/**
 * Keeps up to 64 decoded thumbnails per media type, keyed by thumbnail file path. Only images and
 * videos are cached; any other type is never stored or returned.
 */
public class ThumbnailCache implements KbvManager.KbvMediaListDelegate {

    private static final String TAG = ThumbnailCache.class.getSimpleName();
    /**
     * LruCache counts entries unless sizeOf is overridden, so each map holds at most 64 bitmaps
     * and evicts the least recently used one on overflow.
     */
    private static final int CACHE_SIZE = 64;

    /**
     * Created lazily by getInstance; because the constructor is public, every direct construction
     * also registers its own delegate.
     */
    private static ThumbnailCache mInstance;

    private LruCache<String, Bitmap> mThumbnailCacheImage = new LruCache<>(CACHE_SIZE);
    private LruCache<String, Bitmap> mThumbnailCacheVideo = new LruCache<>(CACHE_SIZE);

    // --------------------------------------------------------------------------------------------
    public static synchronized ThumbnailCache getInstance() {
        if (mInstance == null) {
            mInstance = new ThumbnailCache();
        }
        return mInstance;
    }

    // --------------------------------------------------------------------------------------------
    public ThumbnailCache() {
        // From here on this instance receives the media-list callbacks below.
        KbvManager.getInstance().addMediaListDelegate(this);
    }

    // --------------------------------------------------------------------------------------------
    Bitmap getCachedThumbnail(KbvManager.KbvMediaItem item) {
        if (item.thumbnailFile == null) {
            return null;
        }
        if (item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_IMAGE) {
            // Same monitor that putCachedThumbnail takes, so reads never overlap a write on this
            // map.
            synchronized (mThumbnailCacheImage) {
                return mThumbnailCacheImage.get(item.thumbnailFile.getPath());
            }
        }
        if (item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO) {
            synchronized (mThumbnailCacheVideo) {
                return mThumbnailCacheVideo.get(item.thumbnailFile.getPath());
            }
        }
        return null;
    }

    // --------------------------------------------------------------------------------------------
    void putCachedThumbnail(KbvManager.KbvMediaItem item, Bitmap bitmap) {
        // A thumbnail that could not be decoded is not cached.
        if (item.thumbnailFile == null || bitmap == null) {
            return;
        }
        // Items of any other media type are dropped without being stored.
        if (item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_IMAGE) {
            synchronized (mThumbnailCacheImage) {
                mThumbnailCacheImage.put(item.thumbnailFile.getPath(), bitmap);
            }
        } else if (item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO) {
            synchronized (mThumbnailCacheVideo) {
                mThumbnailCacheVideo.put(item.thumbnailFile.getPath(), bitmap);
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public synchronized void onKbvPresentMediaList(final KbvManager.KbvMediaItem[] mediaList) {
        // Decoding runs on a fresh thread per call, so the callback returns at once; the method
        // lock covers only creating and starting the thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < mediaList.length; i++) {
                    if (mediaList[i].thumbnailFile != null) {
                        // Once a type's map holds 64 entries, later items of that type are skipped
                        // rather than decoded, so for a long list the first 64 thumbnails per type
                        // in list order are kept.
                        if ( mediaList[i].mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_IMAGE && mThumbnailCacheImage.size() >= CACHE_SIZE) {
                            continue;
                        }
                        if ( mediaList[i].mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO && mThumbnailCacheVideo.size() >= CACHE_SIZE) {
                            continue;
                        }
                        // decodeFile returns null for a missing or unreadable file, and
                        // putCachedThumbnail then stores nothing.
                        Bitmap bitmap = BitmapFactory.decodeFile(mediaList[i].thumbnailFile.getPath());
                        putCachedThumbnail(mediaList[i], bitmap);
                    }
                }
            }
        });
        thread.start();
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public synchronized void onKbvMediaItemUpdated(final KbvManager.KbvMediaItem item) {
        // Applies the same null-file, capacity and decode rules to a single updated item.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (item.thumbnailFile == null) {
                    return;
                }
                if ( item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_IMAGE && mThumbnailCacheImage.size() >= CACHE_SIZE) {
                    return;
                }
                if ( item.mediaType == KbvManager.KbvMediaItem.KBV_MEDIA_TYPE_VIDEO && mThumbnailCacheVideo.size() >= CACHE_SIZE) {
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeFile(item.thumbnailFile.getPath());
                putCachedThumbnail(item, bitmap);
            }
        });
        thread.start();
    }

}
