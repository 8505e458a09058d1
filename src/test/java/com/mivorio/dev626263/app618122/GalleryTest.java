package com.mivorio.dev626263.app618122;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo grid, opened from the launcher as a user does. Its helpers serve PhotoViewerTest too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class GalleryTest {
    /**
     * Asset folder holding photo_1.jpg to photo_3.jpg, in grid order.
     */
    static final String FOLDER = "Gallery91601/gallery_618122_626263_91601/";
    /**
     * Provider prefix that shared URIs must start with.
     */
    static final String PROVIDER = "content://com.mivorio.dev626263.app618122.provider.FileAssetProvider/";

    @Before
    public void setUpHost() {
        // The shadow keeps its wallpaper in a static field, which would otherwise carry over
        // between tests.
        WallpaperManagerShadow.reset();
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
    }

    @Test
    public void gridShowsOneThumbnailPerPhotoInColumnsFromWidth() {
        RecyclerView grid = (RecyclerView) openGrid().findViewById(R.id.recycler);
        // 1233 px wide: a third of the short side is 411 px, which fills 3 columns exactly.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // One cell per photo, and all three fit on screen.
        assertEquals(3, grid.getChildCount());
        int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
        for (int i = 0; i < 3; i++) {
            ImageView thumbnail = thumbnail(grid, i);
            // Each cell is the 1233 px width divided by 3 columns: 411 px.
            assertEquals(411, thumbnail.getLayoutParams().width);
            BitmapDrawable image = (BitmapDrawable) thumbnail.getDrawable();
            // The decoded bitmap is 160 px wide while the cell is 411 px, so thumbnails are
            // decoded smaller than they are shown.
            assertEquals(160, image.getBitmap().getWidth());
            // Sampling the centre pixel (80, 80) checks that the photos appear in order as red,
            // green and blue.
            assertEquals(colours[i], dominant(image.getBitmap().getPixel(80, 80)));
        }
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-xxhdpi")
    public void columnCountRoundsUpToFillTheRow() {
        RecyclerView grid = (RecyclerView) openGrid().findViewById(R.id.recycler);
        // 2673 / 411 = 6.5 columns, rounded up to 7 of 2673 / 7 = 381 px.
        assertEquals(7, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Cell width is the row width divided by the rounded-up column count: 2673 / 7 = 381 px,
        // after integer division.
        assertEquals(381, thumbnail(grid, 0).getLayoutParams().width);
    }

    @Test
    public void tappingThumbnailOpensViewerAtThatPhoto() {
        Gallery91601 gallery = openGrid();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        // Tapping the third cell should open the viewer at index 2.
        grid.getChildAt(2).performClick();

        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery91601_Content.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("index_position", -1));
        // CLEAR_TOP has to be among the intent's flags; other flags may be set as well.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void wallpaperFromGridCopiesPhotoAndStartsSetAsChooser() throws IOException {
        // With the permission already granted, the copy happens at once, without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery91601 gallery = openGrid();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        chooseFromContextMenu(grid.getChildAt(1), "Set as wallpaper");

        // The copy goes to a folder under the public Pictures directory.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "The Power Of Istighfar/wallpaper.jpg");
        assertArrayEquals(asset(FOLDER + "photo_2.jpg"), Files.readAllBytes(copy.toPath()));
        // The chooser is handed the MediaStore row of the copy.
        Intent attach = assertSetAsChooser(shadowOf(gallery).getNextStartedActivity());
        // The provider is registered fresh for each test, so the first inserted copy gets row 1.
        assertEquals("content://media/external/images/media/1", attach.getDataString());
        // The app never sets the wallpaper itself; the chosen app does.
        assertNull(WallpaperManagerShadow.wallpaper);

        // A second copy does not overwrite the first.
        chooseFromContextMenu(grid.getChildAt(0), "Set as wallpaper");
        // A second copy gets a numeric suffix, "wallpaper1.jpg", and the first file keeps its
        // bytes.
        assertArrayEquals(asset(FOLDER + "photo_1.jpg"),
                Files.readAllBytes(new File(copy.getParentFile(), "wallpaper1.jpg").toPath()));
        assertArrayEquals(asset(FOLDER + "photo_2.jpg"), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void wallpaperWithNoSetAsAppOpensThePicker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery91601 gallery = openGrid();
        // The picker is registered and activity checks are switched on after the grid is open.
        addWallpaperPicker();
        chooseFromContextMenu(((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(0), "Set as wallpaper");

        // With nothing to take ATTACH_DATA, the app falls back to the system wallpaper picker.
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(gallery).getNextStartedActivity().getAction());
        assertNull(WallpaperManagerShadow.wallpaper);
    }

    @Test
    public void wallpaperWithoutPermissionAsksAndWaitsForTheAnswer() {
        Gallery91601 gallery = openGrid();
        View cell = ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(0);
        chooseFromContextMenu(cell, "Set as wallpaper");

        // Request code 2 marks the storage request; results are sent back with the same code.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric records the permission request as a started activity; nothing else starts
        // until the answer comes.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(gallery).getNextStartedActivity().getAction());
        assertNull(shadowOf(gallery).getNextStartedActivity());

        // -1 is PERMISSION_DENIED: no chooser opens and no copy is written.
        gallery.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { -1 });
        assertNull(shadowOf(gallery).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "The Power Of Istighfar/wallpaper.jpg").exists());

        // 0 is PERMISSION_GRANTED: the copy proceeds and the Set as chooser starts.
        gallery.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { 0 });
        assertSetAsChooser(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void rationaleDialogAsksForPermissionOnOk() {
        Gallery91601 gallery = openGrid();
        // When a rationale is due, a dialog is shown first and no permission is requested until OK
        // is pressed.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        View cell = ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(0);
        chooseFromContextMenu(cell, "Set as wallpaper");
        assertNull(shadowOf(gallery).getLastRequestedPermission());

        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("The file is saved to shared storage on this device first. Allow access to storage?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the task posted by the button click, which makes the request.
        ShadowLooper.idleMainLooper();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
    }

    @Test
    public void shareFromGridSendsProviderUriThatServesThePhoto() throws IOException {
        Gallery91601 gallery = openGrid();
        chooseFromContextMenu(((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(2), "Share");
        // The third cell shares photo_3.jpg as a provider URI whose bytes match the asset.
        assertSharesPhoto(shadowOf(gallery).getNextStartedActivity(), "photo_3.jpg");
    }

    @Test
    public void thumbnailGoesOnlyToAViewStillWaitingForIt() {
        // Paths the grid does not load, so neither is in memory yet.
        String first = FOLDER + "photo_1.jpg";
        String second = FOLDER + "photo_2.jpg";
        ContentHelper helper = ContentHelper.getInstance(RuntimeEnvironment.getApplication());
        ImageView recycled = new ImageView(RuntimeEnvironment.getApplication());
        recycled.setTag(first);
        // null means the bitmap is not in memory; the decode is queued and delivered to the
        // request's view later.
        assertNull(helper.loadBitmap(first, new ThumbnailRequest(recycled, first)));
        // The view is bound to another photo before the thumbnail arrives.
        recycled.setTag("other");
        ImageView waiting = new ImageView(RuntimeEnvironment.getApplication());
        waiting.setTag(second);
        assertNull(helper.loadBitmap(second, new ThumbnailRequest(waiting, second)));
        // Waits until the second decode has reached its view.
        idleUntil(() -> waiting.getDrawable() != null);

        // The recycled view's tag no longer matches its path, so it gets no drawable and keeps its
        // new tag.
        assertNull(recycled.getDrawable());
        assertEquals("other", recycled.getTag());
        // Once the waiting view gets its thumbnail, its tag is cleared to null.
        assertNull(waiting.getTag());
        // Once decoded, a thumbnail comes from memory at once.
        assertSame(waiting.getDrawable(), helper.loadBitmap(second, null));
    }

    /**
     * Finds "Photo Gallery" in the launcher, clicks it, builds the gallery from the recorded
     * intent and waits until all three thumbnails are decoded; the title must be in the list.
     */
    static Gallery91601 openGrid() {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) launcher.findViewById(R.id.list);
        int position = 0;
        while (!"Photo Gallery".equals(list.getItemAtPosition(position))) {
            position++;
        }
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Gallery91601 gallery = (Gallery91601) Robolectric.buildActivity(Gallery91601.class, intent).setup().get();
        RecyclerView grid = (RecyclerView) gallery.findViewById(R.id.recycler);
        idleUntil(() -> grid.getChildCount() == 3 && thumbnail(grid, 0).getDrawable() != null
                && thumbnail(grid, 1).getDrawable() != null && thumbnail(grid, 2).getDrawable() != null);
        return gallery;
    }

    /**
     * A device where no app takes ACTION_ATTACH_DATA but a wallpaper picker is installed.
     */
    static void addWallpaperPicker() {
        // Matches only SET_WALLPAPER with the default category.
        ComponentName picker = new ComponentName("com.example.picker", "com.example.picker.Picker");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
        // With checks on, an intent no activity matches fails to start, so an ATTACH_DATA chooser
        // cannot open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    static ImageView thumbnail(RecyclerView grid, int position) {
        return (ImageView) grid.getChildAt(position).findViewById(R.id.thumbnail);
    }

    /**
     * Long-presses the view and taps the context menu item with the title.
     */
    static void chooseFromContextMenu(View view, String title) {
        // The long click must be consumed; the context menu then appears as the latest AlertDialog
        // with a list.
        assertTrue(view.performLongClick());
        ShadowLooper.idleMainLooper();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are compared by their toString(), which is their title.
            if (title.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no context menu item " + title);
    }

    static Intent assertSetAsChooser(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Set as", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        assertNotNull(attach.getData());
        return attach;
    }

    /**
     * The chooser must wrap a JPEG SEND intent whose stream is the provider URI of the file, and
     * reading that URI must give exactly the asset's bytes.
     */
    static void assertSharesPhoto(Intent chooser, String file) throws IOException {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PROVIDER + FOLDER + file, stream.toString());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(stream)) {
            assertArrayEquals(asset(FOLDER + file), read(in));
        }
    }

    static byte[] asset(String path) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            return read(in);
        }
    }

    /**
     * Copies the stream in 8 KiB chunks until read returns -1; the caller closes it.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Runs the main looper until the condition holds; decoding runs on other threads.
     */
    static void idleUntil(BooleanSupplier condition) {
        // Gives up after 500 rounds of 10 ms sleep, about 5 s in all, then asserts the condition.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The pure colour nearest a placeholder's (the JPEG colours are not exact).
     */
    static int dominant(int colour) {
        int r = Color.red(colour), g = Color.green(colour), b = Color.blue(colour);
        // Red must beat both other channels; otherwise green wins if it is above blue, and blue
        // takes the rest, ties included. For example, (250, 5, 3) gives RED and (10, 200, 200)
        // gives BLUE.
        return r > g && r > b ? Color.RED : g > b ? Color.GREEN : Color.BLUE;
    }
}
