package com.mivorio.dev626263.app618122;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * A thumbnail an image view waits for. The view's tag names the path it waits for; a view that
 * was recycled for another photo meanwhile carries another tag and is left alone.
 */
public final class ThumbnailRequest {
    private final WeakReference<ImageView> viewReference;
    private final String path;

    public ThumbnailRequest(ImageView view, String path) {
        this.viewReference = new WeakReference<>(view);
        this.path = path;
    }

    /**
     * Called on the main thread with the decoded thumbnail.
     */
    void onLoaded(BitmapDrawable thumbnail) {
        ImageView view = viewReference.get();
        if (view != null && path.equals(view.getTag())) {
            view.setImageDrawable(thumbnail);
            view.setTag(null);
        }
    }
}
