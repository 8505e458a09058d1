package com.mivorio.dev626263.app618122;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the gallery's decoded thumbnails in memory. A thumbnail not in memory yet is decoded from
 * the assets off the main thread, kept, and handed to the request that asked for it.
 */
public final class ContentHelper {
    private static ContentHelper instance;

    private final Resources resources;
    private final LruCache<String, BitmapDrawable> thumbnails;

    private ContentHelper(Context context) {
        resources = context.getResources();
        // An eighth of the memory the app may use, counted in kilobytes.
        thumbnails = new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
            @Override
            protected int sizeOf(String path, BitmapDrawable thumbnail) {
                return thumbnail.getBitmap().getByteCount() / 1024;
            }
        };
    }

    public static synchronized ContentHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ContentHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the thumbnail of the asset at once when it is in memory. Otherwise returns null and
     * hands the thumbnail to the request once it is decoded.
     */
    public BitmapDrawable loadBitmap(String path, ThumbnailRequest request) {
        BitmapDrawable thumbnail = thumbnails.get(path);
        if (thumbnail == null) {
            new DecodeTask(path, request).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return thumbnail;
    }

    private final class DecodeTask extends AsyncTask<Void, Void, BitmapDrawable> {
        private final String path;
        private final ThumbnailRequest request;

        DecodeTask(String path, ThumbnailRequest request) {
            this.path = path;
            this.request = request;
        }

        @Override
        protected BitmapDrawable doInBackground(Void... params) {
            try (InputStream in = resources.getAssets().open(path)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    return null;
                }
                BitmapDrawable thumbnail = new BitmapDrawable(resources, bitmap);
                thumbnails.put(path, thumbnail);
                return thumbnail;
            } catch (IOException e) {
                // A missing or unreadable thumbnail leaves its cell empty.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(BitmapDrawable thumbnail) {
            if (thumbnail != null) {
                request.onLoaded(thumbnail);
            }
        }
    }
}
