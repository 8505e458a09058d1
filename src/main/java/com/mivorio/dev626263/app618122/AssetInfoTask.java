package com.mivorio.dev626263.app618122;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an audio file among the app's assets. An asset has no URI: the callback's
 * fromUri is null.
 */
public class AssetInfoTask extends BaseInfoTask<AssetFileDescriptor> {

    private final FileInfoTask.Callback callback;

    public AssetInfoTask(FileInfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... assets) {
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return new IOException("Unable to read the tags of an asset", e);
        } finally {
            FileInfoTask.release(retriever);
            try {
                asset.close();
            } catch (IOException e) {
                // The tags are read; the descriptor is of no more use.
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        FileInfoTask.deliver(callback, null, result);
    }
}
