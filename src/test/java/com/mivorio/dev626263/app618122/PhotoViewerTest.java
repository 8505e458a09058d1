/*
 * Robolectric tests of the full-screen photo viewer, each opened the way a user opens it: by
 * tapping a grid thumbnail and launching the viewer with the intent the grid started. Before each
 * test, setUpHost clears the wallpaper shadow's static state and installs LegacyMediaStore as the
 * media provider. The tests drive paging, the caption toggle across a rotation, aspect-ratio
 * measuring, setting the wallpaper from the menu or a long press (with and without permission or a
 * picker), and sharing. The static helpers openViewer and currentPage do the opening and find the
 * visible page's view through the adapter's fragment references, looked up by pager position.
 */
package com.mivorio.dev626263.app618122;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo viewer, opened from the grid as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PhotoViewerTest {

    @Before
    public void setUpHost() {
        // WallpaperManagerShadow holds static fields that later assertions read, such as wallpaper
        // and supported, so they are reset before every test rather than carried over from the
        // previous one.
        WallpaperManagerShadow.reset();
        // Registered under the "media" authority, so the app's MediaStore queries and inserts
        // reach LegacyMediaStore.
        Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
    }

    @Test
    public void viewerOpensAtTappedPhotoSwipesAndKeepsCaptionChoiceOnRotation() {
        // Thumbnail at position 1 is tapped, so the pager must open at index 1 rather than at 0.
        ActivityController<Gallery91601_Content> controller = openViewer(1);
        Gallery91601_Content viewer = controller.get();
        PhotoViewPager pager = (PhotoViewPager) viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View page = currentPage(viewer);
        assertEquals("Green photo", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("A placeholder photo in solid green.", ((TextView) page.findViewById(R.id.caption)).getText().toString());

        // Glide shows the full photo, decoded as GlideConfiguration asks, and the view takes its
        // 3:2 shape at the page's full width.
        ImageView image = (ImageView) page.findViewById(R.id.image);
        // Glide decodes off the main thread, so the test idles until a drawable is set and layout
        // has given the view a height.
        GalleryTest.idleUntil(() -> image.getDrawable() != null && image.getHeight() > 0);
        Bitmap photo = ((GlideBitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Bitmap.Config.ARGB_8888, photo.getConfig());
        assertEquals(pager.getWidth(), image.getWidth());
        // The height must be two thirds of the pager width, give or take 1 px; at 411dp and xxhdpi
        // the width is 1233 px, so this asks for 822 px.
        assertEquals(pager.getWidth() * 2 / 3, image.getHeight(), 1);

        pager.beginFakeDrag();
        // The drag moves the page left by more than half its width, so on release the pager
        // settles on the next item.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        // The settle animation runs on the main looper; a second of idle time lets it finish
        // before the current item is read.
        shadowOf(viewer.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Blue photo", ((TextView) currentPage(viewer).findViewById(R.id.title)).getText().toString());

        shadowOf(viewer).clickMenuItem(R.id.captions);
        shadowOf(viewer.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Turning captions off hides the current page's caption_panel rather than only its text.
        assertEquals(View.GONE, currentPage(viewer).findViewById(R.id.caption_panel).getVisibility());

        // "+land" adds the landscape qualifier; configurationChange then recreates the activity,
        // so the checks below see only state the viewer restored.
        RuntimeEnvironment.setQualifiers("+land");
        viewer = controller.configurationChange().visible().get();
        ShadowLooper.idleMainLooper();
        assertEquals(2, ((PhotoViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.GONE, currentPage(viewer).findViewById(R.id.caption_panel).getVisibility());
        ImageView turned = (ImageView) currentPage(viewer).findViewById(R.id.image);
        GalleryTest.idleUntil(() -> turned.getDrawable() != null && turned.getHeight() > 0);
        // In landscape the page's height bounds the photo, which keeps its 3:2 shape.
        assertEquals(currentPage(viewer).getHeight(), turned.getHeight());
        // In landscape the width follows from the height: 1.5 times it, give or take 1 px.
        assertEquals(turned.getHeight() * 3 / 2, turned.getWidth(), 1);

        // Toggling again after the rotation shows captions, which proves the hidden choice was
        // kept across recreation and not reset.
        shadowOf(viewer).clickMenuItem(R.id.captions);
        shadowOf(viewer.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, currentPage(viewer).findViewById(R.id.caption_panel).getVisibility());
    }

    @Test
    public void photoViewWhoseRatioTargetIsNoAncestorTakesItsShapeFromTheSpec() {
        Gallery91601_Content viewer = openViewer(0).get();
        // The view is made to match on width, with its ratio target set to caption, which is a
        // view on the page and not one of its parents, and a width ratio of 0.5.
        AspectRatioImageView view = new AspectRatioImageView(viewer, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMatch, "width").addAttribute(R.attr.ratioTarget, "@id/caption")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        view.setImageDrawable(new BitmapDrawable(viewer.getResources(), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        ((FrameLayout) currentPage(viewer)).addView(view);

        // The walk up the parents ends at the window's root, which is not a view.
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(900, MeasureSpec.AT_MOST));
        // The expected 400 is 600 * 200 / 300: the 300x200 bitmap's shape at the exact 600 px
        // width, under the 900 px limit.
        assertEquals(400, view.getMeasuredHeight());
    }

    @Test
    public void wallpaperFromMenuWithNoSetAsAppIsSetDirectly() throws IOException {
        // Permission is granted first so the menu action does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery91601_Content viewer = openViewer(2).get();
        // No app takes ACTION_ATTACH_DATA and there is no wallpaper picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With strict checks, no ACTION_ATTACH_DATA handler and no picker, the viewer falls
        // through to writing the photo itself.
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);

        // Position 2 is the third photo, so the bytes written must equal the photo_3.jpg asset.
        assertArrayEquals(GalleryTest.asset(GalleryTest.FOLDER + "photo_3.jpg"), WallpaperManagerShadow.wallpaper);
        // Android tells the app that the wallpaper changed.
        viewer.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        // The toast is checked only after the broadcast has been sent and the main looper idled.
        ShadowLooper.idleMainLooper();
        assertEquals("Wallpaper set successfully", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperFromMenuWithNoSetAsAppOpensThePicker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery91601_Content viewer = openViewer(0).get();
        // Once a picker exists, the menu starts ACTION_SET_WALLPAPER instead of writing, which is
        // why wallpaper stays null.
        GalleryTest.addWallpaperPicker();
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);

        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(viewer).getNextStartedActivity().getAction());
        assertNull(WallpaperManagerShadow.wallpaper);
    }

    @Test
    public void wallpaperFromLongPressOnPhotoStartsSetAsChooser() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Gallery91601_Content viewer = openViewer(0).get();
        // A long press on the image opens a context menu; its "Set as wallpaper" entry leads to
        // the set-as chooser, not to a direct write.
        GalleryTest.chooseFromContextMenu(currentPage(viewer).findViewById(R.id.image), "Set as wallpaper");

        GalleryTest.assertSetAsChooser(shadowOf(viewer).getNextStartedActivity());
        assertNull(WallpaperManagerShadow.wallpaper);
    }

    @Test
    public void wallpaperWithoutPermissionSetsNothing() {
        Gallery91601_Content viewer = openViewer(0).get();
        // Without the permission, the menu item requests it with request code 2, and Robolectric
        // records that request as a started REQUEST_PERMISSIONS activity.
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(2, shadowOf(viewer).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(viewer).getNextStartedActivity().getAction());

        // -1 is PackageManager.PERMISSION_DENIED; after the denial nothing more may start and no
        // wallpaper may be written.
        viewer.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { -1 });
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertNull(WallpaperManagerShadow.wallpaper);
    }

    @Test
    public void shareFromMenuSendsProviderUriThatServesThePhoto() throws IOException {
        Gallery91601_Content viewer = openViewer(1).get();
        shadowOf(viewer).clickMenuItem(R.id.share);
        // Position 1 is the second photo, so the shared intent is checked against photo_2.jpg.
        GalleryTest.assertSharesPhoto(shadowOf(viewer).getNextStartedActivity(), "photo_2.jpg");
    }

    @Test
    public void deviceWithoutWallpaperOffersNoSetAsWallpaper() {
        Gallery91601 gallery = GalleryTest.openGrid();
        // Said after the grid has loaded, which reads it once; the viewer reads it on each start.
        WallpaperManagerShadow.supported = false;
        // The already-loaded grid is passed in, so the grid is not reopened after the flag
        // changed.
        Gallery91601_Content viewer = openViewer(gallery, 0).get();
        // With the flag off, the menu drops set_as_wallpaper but keeps share.
        assertNull(shadowOf(viewer).getOptionsMenu().findItem(R.id.set_as_wallpaper));
        assertNotNull(shadowOf(viewer).getOptionsMenu().findItem(R.id.share));
        View image = currentPage(viewer).findViewById(R.id.image);
        image.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The long-press dialog drops the wallpaper entry too, leaving Share as its only item.
        assertEquals(1, items.getCount());
        assertEquals("Share", items.getItemAtPosition(0).toString());
    }

    /**
     * Opens the grid from the launcher and taps the thumbnail at the position.
     */
    static ActivityController<Gallery91601_Content> openViewer(int position) {
        return openViewer(GalleryTest.openGrid(), position);
    }

    static ActivityController<Gallery91601_Content> openViewer(Gallery91601 gallery, int position) {
        ((RecyclerView) gallery.findViewById(R.id.recycler)).getChildAt(position).performClick();
        // The intent the grid started is captured here, not launched, and is then handed to a
        // viewer built by the test.
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        ActivityController<Gallery91601_Content> controller =
                Robolectric.buildActivity(Gallery91601_Content.class, intent).setup();
        // Idling runs work the viewer posted during setup, such as creating its pages, before the
        // controller is returned.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    static View currentPage(Gallery91601_Content viewer) {
        PhotoViewPager pager = (PhotoViewPager) viewer.findViewById(R.id.pager);
        // The adapter's fragmentRefs is looked up by the pager's current item, and the fragment's
        // root view is taken as the page.
        return viewer.pagerAdapter.fragmentRefs.get(pager.getCurrentItem()).get().getView();
    }
}
