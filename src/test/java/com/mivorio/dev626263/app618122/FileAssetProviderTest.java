/*
 * Checks FileAssetProvider through the application's ContentResolver. A content URI whose path is
 * an asset path gives a cursor whose first row holds the file name and byte size, plus an asset
 * file descriptor of the same length; an unknown path fails with FileNotFoundException and a fixed
 * message.
 */
package com.mivorio.dev626263.app618122;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    /**
     * Provider authority URI; whatever follows it is read as an asset path.
     */
    private static final String BASE = "content://com.mivorio.dev626263.app618122.provider.FileAssetProvider/";
    private static final String PHOTO = "Gallery91601/gallery_618122_626263_91601/photo_1.jpg";

    @Test
    public void servesAssetRowAndStream() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse(BASE + PHOTO);
        long size;
        // The size read straight from the AssetManager is the reference for both the cursor and
        // the descriptor.
        try (AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd(PHOTO)) {
            size = asset.getLength();
        }

        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // moveToFirst returns true only if the cursor has at least one row.
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_1.jpg", cursor.getString(cursor.getColumnIndex("_display_name")));
            assertEquals(size, cursor.getLong(cursor.getColumnIndex("_size")));
        }
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            assertEquals(size, descriptor.getLength());
        }
    }

    @Test
    public void unknownPathIsNotFound() {
        Uri uri = Uri.parse(BASE + "missing.jpg");
        try {
            RuntimeEnvironment.getApplication().getContentResolver().openAssetFileDescriptor(uri, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message names the whole requested URI.
            assertEquals("Unable to open file " + uri, e.getMessage());
        }
    }
}
