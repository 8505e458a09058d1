/*
 * Shows a swipeable gallery of photos bundled as app assets and lets the user toggle captions,
 * share the current photo or set it as wallpaper. The file names, titles and captions come from
 * three parallel string arrays. PhotoPagerAdapter builds one PhotoViewerFragment per entry and
 * keeps a weak reference to each by position, so the activity can push caption visibility to live
 * pages while scrolling, on selection and on menu toggles. Wallpaper requests pass through a
 * storage-permission check with request code 2; once granted, setAsWallpaper copies the asset into
 * the public Pictures folder before handing it on. The wallpaperPending flag links a direct
 * WallpaperManager.setStream call to WallpaperReceiver, and caption state survives recreation
 * under the "CaptionState" key.
 */
package com.mivorio.dev626263.app618122;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery91601_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Shared by all instances of this activity; only isParentReachable consults it.
     */
    private static MivorioActivity.ActivityChecker navigationHelper = new MivorioActivity.ActivityChecker();
    /**
     * Both the adapter and the pager are assigned in onCreate, so every method that uses them must
     * run after it.
     */
    Gallery91601_Content.PhotoPagerAdapter pagerAdapter;
    PhotoViewPager photoPager;
    /**
     * Set to 2 by requestWallpaperPermission and read by its rationale dialog;
     * onRequestPermissionsResult matches the same literal 2.
     */
    private int permissionRequestCode;

    int lastPageIndex = -1;
    /**
     * When true, onCreate opens the pager at the page given by the "index_position" intent extra.
     */
    private boolean restorePositionEnabled = true;
    /**
     * Fixed at construction. When false, the wallpaper menu item and context entry are hidden and
     * setAsWallpaper does nothing.
     */
    private boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();
    private boolean shareEnabled = true;
    /**
     * Caption state used when there is no saved state; when false, onCreateOptionsMenu also
     * removes the captions toggle.
     */
    private boolean captionsDefault = true;

    /**
     * Registered for ACTION_WALLPAPER_CHANGED in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver wallpaperReceiver = new Gallery91601_Content.WallpaperReceiver();
    /**
     * True only between a direct setStream call and either its IOException or the next
     * wallpaper-changed broadcast, so other wallpaper changes do not produce the success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * One caption state shared by every page; it is flipped by the captions menu item and restored
     * from "CaptionState".
     */
    private boolean captionsVisible = captionsDefault;
    /**
     * Obtained in onCreate and passed to each fragment that getItem creates.
     */
    private ContentHelper contentHelper = null;

    private Uri copyAssetToPictures(int position, boolean asWallpaper) {
        Uri result = null;
        String assetPath = this.getPhotoAssetPath(position);
        int dotIndex;
        // An empty path from getPhotoAssetPath means the position is out of range or its array
        // entry is blank; in that case nothing is copied and null is returned.
        if(assetPath != "") {
            Uri savedUri = Uri.parse(assetPath);
            if(savedUri != null) {
                String lastSegment = savedUri.getLastPathSegment();
                dotIndex = lastSegment.lastIndexOf(".");
                // Keeps the dot, so "photo.png" yields ".png".
                String originalExtension = lastSegment.substring(dotIndex);
                String extension;
                String baseName;
                if(asWallpaper) {
                    if(lastSegment != null && !"".equals(lastSegment)) {
                        dotIndex = lastSegment.lastIndexOf(".");
                        extension = lastSegment.substring(dotIndex);
                        baseName = "wallpaper";
                    } else {
                        extension = ".jpg";
                        baseName = "wallpaper";
                    }
                } else if(lastSegment != null && !"".equals(lastSegment)) {
                    extension = originalExtension;
                    baseName = lastSegment;
                } else {
                    extension = ".jpg";
                    baseName = "image";
                }

                File directory;
                // API 8 and later have a public Pictures directory accessor; older builds compose
                // the same location from the external storage root.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "The Power Of Istighfar");
                } else {
                    directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "The Power Of Istighfar");
                }

                if(!directory.exists()) {
                    // Creates the folder and any missing parents on the first save.
                    directory.mkdirs();
                }

                String targetPath = directory.getAbsolutePath();
                if(targetPath != null) {
                    targetPath = uniqueFileUri(targetPath, baseName, extension);
                }

                File targetFile = null;
                if(targetPath != null) {
                    savedUri = Uri.parse(targetPath);
                    if(savedUri != null) {
                        targetFile = new File(savedUri.getPath());
                    }
                } else {
                    savedUri = null;
                }

                if(targetFile != null) {
                    try {
                        AssetFileDescriptor descriptor = this.getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(descriptor, targetFile);
                        // Asks the media scanner to index the copy, so setAsWallpaper's later
                        // MediaStore lookup by path can find it.
                        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, savedUri));
                        result = savedUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A partial copy is removed, so callers find no file to offer.
                        targetFile.delete();
                        result = savedUri;
                    }
                } else {
                    result = savedUri;
                }
            }
        }

        return result;
    }

    private static String uniqueFileUri(String directory, String baseName, String extension) {
        String fileName = baseName + extension;
        File file = new File(directory, fileName);

        int counter;
        for(counter = 0; file.exists(); file = new File(directory, fileName)) {
            ++counter;
            fileName = baseName + counter + extension;
        }

        return "file://" + directory + File.separator + fileName;
    }

    /**
     * Takes one of three routes: if the permission is already granted, it sets the current page as
     * wallpaper at once. If a rationale is due, it shows a dialog whose OK button makes the
     * request. Otherwise it requests the permission directly. The outcome of a request arrives in
     * onRequestPermissionsResult under code 2.
     */
    private void requestWallpaperPermission() {
        this.permissionRequestCode = 2;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            this.setAsWallpaper(this.photoPager.getCurrentItem());
        } else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            String message = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // Only the positive button requests the permission; any other choice just
                    // dismisses the dialog.
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Gallery91601_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Gallery91601_Content.this.permissionRequestCode);
                        default:
                    }
                }
            };
            (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
        } else {
            // The literal 2 equals permissionRequestCode, which was just set, so both request
            // routes reach the same result case.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }

    }

    /**
     * Positions outside 0..getCount()-1 are ignored. instantiateItem returns the page's existing
     * fragment or creates one through getItem, and either way records it in fragmentRefs.
     */
    private void updateFragment(int position, boolean showCaptions, boolean animate) {
        if(position >= 0 && position < this.pagerAdapter.getCount()) {
            PhotoViewerFragment fragment = (PhotoViewerFragment)this.pagerAdapter.instantiateItem(this.photoPager, position);
            if(fragment != null) {
                fragment.setCaptionsVisible(showCaptions, animate);
            }
        }

    }

    @Override
    public final void onPageScrollStateChanged(int state) {

    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
        // During a drag, the page at position and the one after it are both visible, so each gets
        // the current caption state without animation; position + 1 past the last page is dropped
        // by updateFragment's bounds check.
        this.updateFragment(position, this.captionsVisible, false);
        this.updateFragment(position + 1, this.captionsVisible, false);
    }

    /**
     * Clears the pager's active photo view and syncs the newly selected page's captions without
     * animation.
     */
    @Override
    public final void onPageSelected(int position) {
        this.photoPager.activePhotoView = null;
        this.updateFragment(position, this.captionsVisible, false);
    }

    /**
     * Streams the asset in 8 KB chunks until read returns -1. The finally block closes both
     * streams whether or not the copy succeeded, and a failure while closing is logged and
     * rethrown. On an IOException the caller deletes the target file.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            byte[] buffer = new byte[8192];
            input = new BufferedInputStream(descriptor.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(file));

            while(true) {
                int read = input.read(buffer);
                if(read == -1) {
                    break;
                }

                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if(input != null) {
                    input.close();
                }

                if(output != null) {
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Builds an ACTION_SEND intent for the photo's asset path, appended to the FileAssetProvider
     * content Uri, and wraps it in a chooser. It returns null when sharing is off or the position
     * has no asset. Breaking out of the labelled block chooser reaches the wrapping step; breaking
     * out of done skips it.
     */
    private Intent createShareIntent(int position) {
        Intent intent;
        done: {
            chooser: {
                if(this.shareEnabled) {
                    if(this.shareEnabled) {
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/jpeg");
                        String assetPath = this.getPhotoAssetPath(position);
                        if(assetPath != "") {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev626263.app618122.provider.FileAssetProvider/" + assetPath));
                        } else {
                            intent = null;
                        }
                    } else {
                        intent = null;
                    }

                    if(intent != null) {
                        break chooser;
                    }
                }

                // Reached when sharing is disabled or the asset path was empty; the result is
                // null.
                intent = null;
                break done;
            }

            intent = Intent.createChooser(intent, this.getString(R.string.share_using));
        }

        return intent;
    }

    /**
     * Maps a pager position to its asset path inside the gallery folder. It returns "" for a
     * position outside the files array or for a blank entry, and callers test for that empty
     * result.
     */
    private String getPhotoAssetPath(int position) {
        Resources resources = this.getResources();
        String[] files = resources.getStringArray(R.array.Gallery91601_photo_files);
        String path;
        if(position >= 0 && position < files.length && !"".equals(files[position])) {
            path = "Gallery91601/gallery_618122_626263_91601/" + files[position];
        } else {
            path = "";
        }

        return path;
    }


    /**
     * Tries, in order, an ATTACH_DATA chooser on a MediaStore copy, then WallpaperFallback.showFallback,
     * then WallpaperManager.setStream straight from the asset. Below API 9 without chooser
     * support, only the direct setStream path runs.
     */
    private void setAsWallpaper(int position) {

        if(this.wallpaperEnabled) {
            // API 9 and later, or older builds where WallpaperFallback reports chooser support,
            // take the chooser route and return at its end. Any other build falls through to the
            // direct setStream below.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperFallback.isChooserSupported()) {
                InputStream inputStream;
                if(this.wallpaperEnabled) {
                    String photoPath = getPhotoAssetPath(position);
                    if (photoPath != "") {
                        // wallpaperEnabled is always true here, so the copy is named "wallpaper"
                        // with a number added on a clash.
                        Uri imageUri = copyAssetToPictures(position, wallpaperEnabled);
                        File imageFile = new File(imageUri.getPath());
                        String imagePath = imageFile.getAbsolutePath();

                        // Looks up a MediaStore row whose DATA column equals the copy's absolute
                        // path. If one is found, its id builds the content Uri, so id 42 gives
                        // EXTERNAL_CONTENT_URI/42.
                        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ", new String[]{imagePath}, null);
                        Uri result;
                        if (cursor != null && cursor.moveToFirst()) {
                            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (imageFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, imagePath);
                            result = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        } else {
                            // If the copy is missing, there is nothing to hand to another app, and
                            // nothing is launched.
                            result = null;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }

                        if (result != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(result, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            // Lets whichever app is chosen read the content Uri, which belongs to
                            // the media provider rather than to that app.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            Intent chooser = Intent.createChooser(intent, this.getString(R.string.set_as_chooser_title));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            this.getActivityTitleForAnalytics();


                            try {
                                this.startActivity(chooser);

                            } catch (ActivityNotFoundException e) {
                                if (WallpaperFallback.hasFallback()) {
                                    WallpaperFallback.showFallback(this);
                                } else {
                                    try {
                                        if (photoPath != "") {
                                            try {
                                                // Set before setStream so that the wallpaper-changed
                                                // broadcast this causes triggers the success toast
                                                // in WallpaperReceiver.
                                                wallpaperPending = true;
                                                inputStream = getResources().getAssets().open(photoPath);
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                                inputStream.close();
                                                getActivityTitleForAnalytics();
                                            } catch (IOException ex) {
                                                wallpaperPending = false;
                                                Toast.makeText(Gallery91601_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException ex) {
                                        // setting the wallpaper directly is only a best-effort fallback
                                    }
                                }
                            }
                        }
                    }
                }
                    // The chooser route ends here whether or not anything was launched, so the
                    // direct path below runs only on builds that skip that route.
                    return;

                }


            // Direct route for builds below API 9 without chooser support: the asset stream goes
            // straight to WallpaperManager.
            String photoPath = getPhotoAssetPath(position);

            if (photoPath != "") try {
                wallpaperPending = true;
                InputStream inputStream = getResources().getAssets().open(photoPath);
                WallpaperManager.getInstance(this).setStream(inputStream);
                inputStream.close();
                getActivityTitleForAnalytics();
            } catch (IOException ex) {
                // Cleared on failure so that a later, unrelated wallpaper change does not show the
                // success toast.
                wallpaperPending = false;
                Toast.makeText(Gallery91601_Content.this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
        }
        }


    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery91601_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    /**
     * Swaps each unpinned detail style for its pinned counterpart, so UnpinnedNoImage becomes
     * PinnedNoImage; any other style is returned unchanged.
     */
    protected int getDetailOverridesResId() {
        int resId = super.getDetailOverridesResId();
        if(resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            resId = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if(resId == R.style.DetailOverrides_UnpinnedNoImage) {
            resId = R.style.DetailOverrides_PinnedNoImage;
        }

        return resId;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The group ids match those added in onCreateContextMenu: 1 means wallpaper and 3 means share.
     * Group 2 is consumed with no action, and any other group is passed to the superclass. A share
     * intent can be null, so it is checked before launching.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int currentItem = this.photoPager.getCurrentItem();
        boolean handled;
        if(currentItem != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if(this.wallpaperEnabled) {
                        this.requestWallpaperPermission();
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if(this.shareEnabled) {
                        Intent intent = this.createShareIntent(currentItem);
                        if(intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    return handled;
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Caption state comes from the saved bundle, defaulting to true if the key is missing, or
        // from captionsDefault on a fresh start.
        this.setToolbarTitle(R.string.Gallery91601_activity_title);
        boolean showCaptions;
        if(savedInstanceState != null) {
            showCaptions = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            showCaptions = this.captionsDefault;
        }

        this.captionsVisible = showCaptions;
        this.contentHelper = ContentHelper.getInstance(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy, so the receiver is active for the whole
        // life of the activity.
        this.registerReceiver(this.wallpaperReceiver, filter);
        this.pagerAdapter = new Gallery91601_Content.PhotoPagerAdapter(this.getSupportFragmentManager());
        this.photoPager = (PhotoViewPager)this.findViewById(R.id.pager);
        // Converts a 16 dp gap between pages into pixels, for example 32 px at a density of 2.0.
        this.photoPager.setPageMargin((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0F, this.getResources().getDisplayMetrics()));
        this.photoPager.setAdapter(this.pagerAdapter);
        this.photoPager.setOnPageChangeListener(this);
        int startPosition;
        if(this.restorePositionEnabled) {
            Bundle extras = this.getIntent().getExtras();
            if(extras != null) {
                startPosition = extras.getInt("index_position", -1);
            } else {
                startPosition = -1;
            }

            // -1 means the extra was absent, so the pager stays on page 0. The jump comes after
            // setAdapter because the pager needs its pages first, and it is made without
            // animation.
            if(startPosition != -1) {
                this.photoPager.setCurrentItem(startPosition, false);
            }
        }

        // add content ad
        AdLoader.loadAd(this, (LinearLayout) Gallery91601_Content.this.findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
    }

    /**
     * Group ids 1 (wallpaper) and 3 (share) are the values that onContextItemSelected switches on.
     */
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if(this.wallpaperEnabled) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if(this.shareEnabled) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }

    /**
     * Inflates the base menu and removes the captions or wallpaper items when those features are
     * off. It then adds the share item in code, with an icon, always shown as an action.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if(menu != null) {
            if(!this.captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if(!this.wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        if(this.shareEnabled) {
            MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
        // After the base class handles the delayed load, the content ad is requested again into
        // the same layout as in onCreate.
        super.onDelayedAdLoad();

        // add content ad
        AdLoader.loadAd(this, (LinearLayout) Gallery91601_Content.this.findViewById(R.id.contentAdLayout), AdPlacement.AdPosition.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
        // Unregistering here balances the registration in onCreate.
        this.unregisterReceiver(this.wallpaperReceiver);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.captions:
                // Flips the shared caption state. The current page animates the change, while
                // every other live page switches instantly.
                this.captionsVisible = !this.captionsVisible;
                int currentItem = this.photoPager.getCurrentItem();
                this.updateFragment(currentItem, this.captionsVisible, true);

                for(int index = 0; index < this.pagerAdapter.getCount(); ++index) {
                    Fragment fragment = null;
                    // A page whose fragment was destroyed has a cleared reference and is skipped;
                    // when getItem rebuilds it later, it reads the new captionsVisible.
                    WeakReference<Fragment> reference = this.pagerAdapter.fragmentRefs.get(index);
                    if(reference != null) {
                        fragment = reference.get();
                    }

                    PhotoViewerFragment photoFragment = (PhotoViewerFragment)fragment;
                    if(index != currentItem && photoFragment != null) {
                        photoFragment.setCaptionsVisible(this.captionsVisible, false);
                    }
                }
                break;
            case R.id.set_as_wallpaper:
                this.requestWallpaperPermission();
                break;
            case R.id.share:
                this.startActivity(this.createShareIntent(this.photoPager.getCurrentItem()));
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Code 2 is the wallpaper storage request. A grant sets the page that is current when the
     * result arrives; a denial or an empty result array does nothing.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsWallpaper(this.photoPager.getCurrentItem());
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // If the key is missing, captions default to visible, the same default onCreate uses.
            this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null) {
            // Saved under the same "CaptionState" key that onCreate and onRestoreInstanceState
            // read back.
            outState.putBoolean("CaptionState", this.captionsVisible);
        }

    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // The layout in which onCreate looks up R.id.pager and R.id.contentAdLayout.
        this.setContentView(R.layout.photo_main);
    }

    /**
     * Reacts to each wallpaper-changed broadcast, but shows the toast only when this activity set
     * the wallpaper directly, then clears the flag so a request produces at most one toast.
     */
    private final class WallpaperReceiver extends BroadcastReceiver {
        public final void onReceive(Context context, Intent intent) {
            if(Gallery91601_Content.this.wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                Gallery91601_Content.this.wallpaperPending = false;
            }

        }
    }

    /**
     * Creates one fragment per entry of the files array and tracks the latest fragment for each
     * position through weak references, so the tracking never keeps a fragment alive on its own.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keys are pager positions. Entries are cleared but never removed, so a lookup can return
         * a reference whose get() is null.
         */
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Clears the reference to the destroyed fragment while keeping its key, so caption updates
         * in onOptionsItemSelected pass over this position.
         */
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            WeakReference<Fragment> reference = this.fragmentRefs.get(position);
            if(reference != null) {
                reference.clear();
            }

        }

        public final int getCount() {
            // Read from resources on each call; the page count always equals the length of the
            // files array.
            return Gallery91601_Content.this.getResources().getStringArray(R.array.Gallery91601_photo_files).length;
        }

        /**
         * Builds the page from the same index in three parallel arrays, so titles and captions
         * need at least as many entries as files. The current captionsVisible is passed so that
         * new pages match the pages already shown.
         */
        public final Fragment getItem(int position) {
            Resources resources = Gallery91601_Content.this.getResources();
            Fragment item;
            if(resources != null) {
                String[] files = resources.getStringArray(R.array.Gallery91601_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery91601_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery91601_photo_captions);
                if(files != null && titles != null && captions != null) {
                    item = PhotoViewerFragment.newInstance("Gallery91601/gallery_618122_626263_91601/" + files[position], titles[position], captions[position], Gallery91601_Content.this.captionsVisible, Gallery91601_Content.this.contentHelper);
                } else {
                    item = null;
                }
            } else {
                item = null;
            }

            return item;
        }

        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the fragment already attached at this position or a new one
            // from getItem; the old reference is cleared and replaced so the map always points at
            // the latest fragment.
            Object object = super.instantiateItem(container, position);
            if(object != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment)object;
                WeakReference<Fragment> reference = this.fragmentRefs.get(position);
                if(reference != null) {
                    reference.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return object;
        }
    }
}
