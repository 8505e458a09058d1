/*
 * Serves files bundled in the app's assets through content URIs, read-only. onCreate caches the
 * AssetManager, and the open methods and query all use it. Each of them turns the URI path, minus
 * its leading slash, into an asset path. Every MIME type reported is image/jpeg. insert, update
 * and delete change nothing, and openFile returns null, so content can only be read through the
 * asset file descriptor methods.
 */
package com.mivorio.dev626263.app618122;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Provides access to assets as content URIs.
 */
public class FileAssetProvider extends ContentProvider {

    /**
     * Formats the unable_to_open_file resource with the URI. It goes through the application
     * instance rather than this provider's context.
     */
    private static String buildUnableToOpenMessage(Uri uri) {
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Set once in onCreate; every open and query call reads assets through it.
     */
    private AssetManager assetManager;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // We're a read-only provider
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is reported for every URI, whatever the asset actually contains.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored; null reports that no row was created.
        return null;
    }

    @Override
    public boolean onCreate() {
        this.assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {

        // Drops the leading slash, so a URI path of /images/a.jpg becomes the asset path
        // images/a.jpg.
        String path = uri.getPath().substring(1);

        if (path == null) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }

        try {
            // An asset that cannot be opened as a descriptor, for example one stored compressed,
            // raises IOException; it is rethrown as FileNotFoundException.
            return assetManager.openFd(path);
        } catch (IOException e){
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Assets are only served through the asset file descriptor methods.
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {

        // Uses the same lookup as openAssetFile. The MIME filter and options are not consulted.
        String path = uri.getPath().substring(1);

        if (path == null) {
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }

        try {
            return assetManager.openFd(path);
        } catch (IOException e){
            throw new FileNotFoundException(buildUnableToOpenMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        String path = uri.getPath().substring(1);

        // 0 stands for an unknown size. It stays 0 when the asset cannot be opened.
        long length=0;
        if (path != null) {
            AssetFileDescriptor descriptor;
            try {
                // The descriptor is opened only to read its length, then closed.
                descriptor = assetManager.openFd(path);
                if (descriptor != null) {
                    length = descriptor.getLength();
                    try {
                        descriptor.close();
                    } catch (IOException e) {
                        //We got the length; don't worry about it.
                    }
                }
            } catch (IOException e) {
                //No length available; the row is returned without a size.
            }
        }

        String[] columns;
        // The _size column is present only for a nonzero length. A 2048-byte asset gets four
        // columns; a missing asset gets three.
        if (length == 0) {
            columns = new String[] { "_display_name", "mime_type", "_data" };
        } else {
            columns = new String[] { "_display_name", "_size", "mime_type", "_data" };
        }

        MatrixCursor cursor = new MatrixCursor(columns);
        Object[] values;
        if (length == 0) {
            // _display_name and _data both hold the last path segment, for example a.jpg for
            // /images/a.jpg.
            values = new Object[] {
                    uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() };
        } else {
            values = new Object[]{
                    uri.getLastPathSegment(), length, "image/jpeg", uri.getLastPathSegment() };
        }
        // Exactly one row is returned, even when the asset could not be found; projection,
        // selection and sort order are ignored.
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // We're a read-only provider
        return 0;
    }
}
