/*
 * Shows a grid of photo thumbnails bundled as app assets, opens a detail screen when one is
 * tapped, and offers a long-press menu to set the photo as wallpaper or share it. onCreate sizes
 * the thumbnails from the display and wires a RecyclerView to PhotoIndexAdapter. Its view holders
 * send taps to openPhoto and build the context menu; each menu item's group id names the action (1
 * wallpaper, 3 share) and its item id holds the adapter position, and onContextItemSelected reads
 * both back. If the write-storage permission is missing, the position waits in pendingItemId until
 * onRequestPermissionsResult resumes setAsWallpaper. wallpaperPending is shared with
 * WallpaperReceiver, which is registered in onCreate and unregistered in onDestroy, so the success
 * toast appears only after this screen has started a direct wallpaper set.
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
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Implements ItemClickListener so the adapter's view holders can call back into openPhoto with the
 * tapped position.
 */
public class Gallery91601 extends MivorioActivity implements ItemClickListener
{

    /**
     * Static so the static nested view holder can read it when deciding whether to attach a
     * context menu and add the share item.
     */
    private static boolean shareEnabled = true;
    /**
     * Evaluated once when the class loads; when false the wallpaper menu item is never added and
     * setAsWallpaper does nothing.
     */
    private static boolean wallpaperEnabled = !DeviceCapabilities.isWallpaperUnsupported();

    /**
     * -1 marks "not resolved yet"; onCreate fills it from ActivityIdResolver the first time.
     */
    int contentId = -1;
    /**
     * One checker shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static MivorioActivity.ActivityChecker parentHelper = new MivorioActivity.ActivityChecker();

    protected RecyclerView recyclerView;
    PhotoIndexAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;

    private int selectedIndex = -1;
    /**
     * Set to true just before a direct WallpaperManager.setStream call, and cleared either when
     * that call fails or when WallpaperReceiver shows its success toast.
     */
    private boolean wallpaperPending = false;
    /**
     * Created with the activity; registration in onCreate and unregistration in onDestroy must
     * stay paired.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

    /**
     * Both values are computed in onCreate from the display size and stay 0 until then.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 0 gives a single-column list, 1 a grid with spacing, and any other value falls back to the
     * list.
     */
    private int layoutType = 1;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Copies the selected image into the user's pictures folder so it can be used as a wallpaper
     *
     * @param selectedIndex - the index of the photo to copy
     * @return - Uri of the copied file, or null if no target path could be built
     */
    private Uri copyPhotoToPictures(int selectedIndex, boolean asWallpaper)
    {
        // An empty entry in the photo array yields "", and the method then skips all work and
        // returns null.
        String photoPath = getPhotoPath(selectedIndex);
        Uri pUri = null;
        File dest = null;
        String filePath = null;
        if (photoPath != "")
        {
            pUri = Uri.parse(photoPath);
            if (pUri != null)
            {
                String fileName = pUri.getLastPathSegment();
                // The extension keeps its leading dot, so an asset named "sunset.png" gives
                // ".png", which uniqueFilePath appends after the base name.
                String fileType = fileName.substring(fileName.lastIndexOf("."));
                // For a wallpaper, the original name is dropped and only the extension kept.
                // Wallpaper copies are saved as "wallpaper.png", "wallpaper1.png" and so on.
                if (asWallpaper)
                {
                    if (fileName != null && !"".equals(fileName))
                    {
                        fileType = fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                    else
                    {
                        fileName = "wallpaper";
                        fileType = ".jpg";
                    }
                }
                else
                {
                    // For a plain copy, the asset's own name and extension are kept unless the
                    // name is empty.
                    if (fileName == null || "".equals(fileName))
                    {
                        fileName = "image";
                        fileType = ".jpg";
                    }
                }
                // Folder for the app inside the public pictures directory
                File externalStorageDirectory;
                // API level 8 and above ask the platform for the public pictures directory; older
                // versions build the same folder under the external storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    externalStorageDirectory = new File(
                            Environment
                                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "The Power Of Istighfar");
                }
                else
                {
                    externalStorageDirectory = new File(Environment
                            .getExternalStorageDirectory()
                            + File.separator
                            +
                            "Pictures" + File.separator + "The Power Of Istighfar");
                }
                // If the folder cannot be created, the failure shows up later as an IOException
                // from FileOutputStream, which the catch below handles.
                if (!externalStorageDirectory.exists())
                {
                    externalStorageDirectory.mkdirs();
                }

                String filePathBase = externalStorageDirectory.getAbsolutePath();
                if (filePathBase != null)
                {
                    filePath = uniqueFilePath(filePathBase, fileName, fileType);
                }

                if (filePath != null)
                {
                    // From here on pUri points at the copy rather than the asset, and that is what
                    // both the media scanner and the caller receive.
                    pUri = Uri.parse(filePath);
                    if (pUri != null)
                    {
                        dest = new File(pUri.getPath());
                    }
                }
                else
                {
                    pUri = null;
                }
                if (dest != null)
                {
                    try
                    {
                        AssetFileDescriptor photoFD = null;
                        // A failed open or copy is logged and its partial file removed. pUri is
                        // still returned, so callers must check that the file exists rather than
                        // trusting the URI.
                        photoFD = getResources().getAssets().openFd(photoPath);
                        copyStream(photoFD, dest);
                        // Tell the media scanner about the new file so that it is
                        // immediately available to the user.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pUri);
                        this.sendBroadcast(scanIntent);

                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        dest.delete();
                    }
                }
            }
        }
        // Returns null when the index has no photo; otherwise the copy's file URI.
        return pUri;
    }

    // Appends an increasing number to the name until no file with that name exists
    private static String uniqueFilePath(String basePath, String fileName, String fileType)
    {
        String filePath = null;

        String uniqueName = fileName + fileType;
        File destFile = new File(basePath, uniqueName);
        int fileCount = 0;
        while (destFile.exists())
        {
            fileCount++;
            uniqueName = fileName + fileCount + fileType;
            destFile = new File(basePath, uniqueName);
        }
        filePath = "file://" + basePath + File.separator + uniqueName;
        return filePath;
    }

    /**
     * Copies the asset's bytes into dest in 8 KB chunks and closes both streams whether or not the
     * copy succeeds; any IOException is printed and rethrown so the caller can delete the partial
     * file.
     */
    private static void copyStream(AssetFileDescriptor asset, File dest) throws IOException
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new BufferedInputStream(asset.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(dest));

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at the end of the stream; writing only len bytes keeps a short final
            // chunk from carrying stale bytes from the previous pass.
            while ((len = in.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
                if (out != null)
                {
                    out.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Maps a grid position to an asset path by putting the gallery folder in front of the matching
     * entry of R.array.Gallery91601_photo_files. The index must be within that array, and because
     * positions come from the thumbnail array, both arrays need the same length and order.
     */
    private String getPhotoPath(int selectedIndex)
    {
        String photoPath = "";
        String[] photos = getResources().getStringArray(R.array.Gallery91601_photo_files);
        if (!"".equals(photos[selectedIndex]))
        {
            photoPath = "Gallery91601/gallery_618122_626263_91601/" + photos[selectedIndex];
        }
        return photoPath;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id carries the adapter position stored by onCreateContextMenu, and the group id
        // selects the action; a position of -1 (no bound position) goes to the superclass.
        int itemPos = item.getItemId();
        if (itemPos != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    if (wallpaperEnabled)
                    {
                        // Request code 2 is the case onRequestPermissionsResult handles; the
                        // position is saved because the user's answer arrives later in that
                        // callback.
                        permissionRequestCode = 2;
                        pendingItemId = itemPos;
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED)
                        {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                // Show an explanation to the user *asynchronously* -- don't
                                // block
                                // this thread waiting for the user's response! After the user
                                // sees the explanation, try again to request the permission.

                                String permReqMsg = getString(
                                        R.string.file_save_permission_request);

                                // A positive answer repeats the permission request with the same
                                // code, while a negative one leaves the wallpaper unset.
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                                {
                                    @Override public void onClick(DialogInterface dialog,
                                            int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                //Yes button clicked
                                                ActivityCompat.requestPermissions(
                                                        Gallery91601.this,
                                                        new String[] {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        }, permissionRequestCode);

                                                break;

                                            case DialogInterface.BUTTON_NEGATIVE:
                                                //No button clicked
                                                break;
                                        }
                                    }
                                };
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setMessage(permReqMsg).setPositiveButton(android.R.string.ok,
                                        dialogClickListener).setNegativeButton(
                                        android.R.string.cancel, dialogClickListener)
                                        .create().show();
                                // Returns at once; the wallpaper is set only later, from
                                // onRequestPermissionsResult, if the user grants the permission.
                                return true;
                            }
                            else
                            {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(this, new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                }, 2);
                                return true;
                            }

                        }
                        else
                        {
                            // The permission is already held, so the wallpaper is set right away.
                            setAsWallpaper(itemPos);
                        }
                    }
                    break;
                // The view holder never adds items in group 2, so this case only consumes the
                // event.
                case 2:
                    //Nothing
                    break;
                case 3:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (shareEnabled)
                        {
                            // The MIME type is image/jpeg for every photo, whatever its file
                            // extension.
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");
                            String photoPath = getPhotoPath(itemPos);
                            if (photoPath != "")
                            {
                                // The asset path is appended to a content URI carrying the app's
                                // provider authority, so the receiving app reads the image through
                                // that provider, and no copy is written to storage.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(
                                        "content://com.mivorio.dev626263.app618122.provider.FileAssetProvider/" +
                                                photoPath));
                                shareIntent = Intent.createChooser(shareIntent,
                                        getString(R.string.share_using));
                            }
                            else
                            {
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent); // Launch the share
                            // activity
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group returns true and so consumes the event, even when nothing was
            // launched.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Holds the adapter position while a permission request is pending; set in
     * onContextItemSelected and read in onRequestPermissionsResult.
     */
    private int pendingItemId;
    /**
     * Set to 2 before any request; the rationale dialog's listener reads it when it asks again.
     */
    int permissionRequestCode;

    /*
     * Set this image as the wallpaper for the launcher
     */
    private void setAsWallpaper(int selectedIndex)
    {
        if (wallpaperEnabled)
        {
            // Below Gingerbread, unless WallpaperFallback.isChooserSupported(), the asset is streamed
            // straight into WallpaperManager. Every other case goes through a saved copy and the
            // system picker.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD &&
                    !WallpaperFallback.isChooserSupported())
            {
                String photoPath = getPhotoPath(selectedIndex);
                if (photoPath != "")
                {
                    AssetManager am = getResources().getAssets();
                    try
                    {
                        wallpaperPending = true;
                        // wallpaperPending is raised before setStream so that the
                        // WALLPAPER_CHANGED broadcast caused by this call shows the success toast.
                        InputStream istr = am.open(photoPath);
                        WallpaperManager.getInstance(this).setStream(istr);
                        istr.close();
                        getActivityTitleForAnalytics();

                    }
                    catch (IOException e)
                    {
                        // Clearing the flag on failure keeps a later, unrelated wallpaper change
                        // from producing the success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG)
                                .show();
                    }
                }

            }
            else
            {
                if (wallpaperEnabled)
                {
                    String photoPath = getPhotoPath(selectedIndex);
                    if (photoPath != "")
                    {
                        // wallpaperEnabled is true on this branch, so the copy is saved under the
                        // "wallpaper" base name.
                        Uri imageUri = copyPhotoToPictures(selectedIndex, wallpaperEnabled);
                        // The check above rules out the empty path, which is the one case in which
                        // copyPhotoToPictures returns null.
                        File imageFile = new File(imageUri.getPath());
                        String iPath = imageFile.getAbsolutePath();
                        // Get the MediaStore Uri for our file
                        Cursor cursor =
                                getContentResolver().query(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        new String[] { MediaStore.Images.ImageColumns._ID },
                                        MediaStore.Images.ImageColumns.DATA + "=? ",
                                        new String[] { iPath }, null);

                        // Reuse the existing MediaStore entry, or add one if the file exists
                        Uri imageMediaStoreUri = null;
                        // The scan broadcast is asynchronous, so the row may not exist yet; in
                        // that case, if the file exists, a row is inserted directly so that the
                        // picker gets a content URI.
                        if (cursor != null && cursor.moveToFirst())
                        {
                            int id = cursor.getInt(cursor
                                    .getColumnIndex(MediaStore.MediaColumns._ID));
                            imageMediaStoreUri = Uri.withAppendedPath(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    String.valueOf(id));
                        }
                        else if (imageFile.exists())
                        {
                            // Add the image to the media store
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, iPath);
                            imageMediaStoreUri = getContentResolver().insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (cursor != null)
                        {
                            cursor.close();
                        }

                        // If the copy failed and no row exists, nothing is launched and the user
                        // sees no message.
                        if (imageMediaStoreUri != null)
                        {
                            // Build and start an intent to launch the wallpaper picker
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(imageMediaStoreUri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            final Intent chooserIntent = Intent.createChooser(intent,
                                    getString(R.string.set_as_chooser_title));
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivityTitleForAnalytics();
                            try
                            {
                                startActivity(chooserIntent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // When no activity can handle the chooser, WallpaperFallback gets
                                // the first chance; otherwise the asset is streamed straight to
                                // WallpaperManager, as on the older-platform path above.
                                if (WallpaperFallback.hasFallback())
                                {
                                    WallpaperFallback.showFallback(Gallery91601.this);
                                }
                                else
                                {
                                    try
                                    {
                                        if (photoPath != "")
                                        {
                                            AssetManager am = getResources().getAssets();
                                            try
                                            {
                                                wallpaperPending = true;
                                                InputStream istr = am.open(photoPath);
                                                WallpaperManager.getInstance(this)
                                                        .setStream(istr);
                                                istr.close();
                                                getActivityTitleForAnalytics();

                                            }
                                            catch (IOException ex)
                                            {
                                                wallpaperPending = false;
                                                Toast.makeText(this,
                                                        R.string.failed_to_set_wallpaper,
                                                        Toast.LENGTH_LONG).show();
                                            }

                                        }
                                    }
                                    catch (NullPointerException npe)
                                    {
                                        //Fail silently
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the detail screen by class name at run time and passes the tapped position as
     * "index_position". CLEAR_TOP brings back an instance of it already in the task and closes the
     * screens above it, instead of stacking another copy. If the class cannot be found, the tap is
     * silently ignored.
     */
    @Override public void openPhoto(int position)
    {

        try
        {

            @SuppressWarnings("rawtypes") Class detailActivityClass = Class
                    .forName(
                            "com.mivorio.dev626263.app618122.Gallery91601_Content");
            Intent i = new Intent(this,
                    detailActivityClass);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("index_position",
                    position);

            ActivityLauncher.launch(this, i);

        }
        catch (ClassNotFoundException e)
        {
        }

    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery91601_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Photo Index";
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared checker, passing this activity and the "material" key.
     */
    @Override protected boolean isParentReachable()
    {

        return parentHelper.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the layout work, so any wallpaper set from this screen
        // is heard; onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);
        if (contentId == -1)
        {
            contentId = ActivityIdResolver.resolve(this);
        }
        setToolbarTitle(R.string.Gallery91601_activity_title);
        // If the layout has no recycler view, all grid setup is skipped, but the ad below still
        // loads.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null)
        {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            final Display display = wm.getDefaultDisplay();

            // Example: on a 1080x1920 display the size is min(360, 640) = 360, giving 3 columns
            // with 360 px each. On 1920x1080 the size is 360, 1920/360 truncates to 5 while
            // 1920/360.0 = 5.33, so the count rises to 6 and the size becomes 1920/6 = 320.
            // Rounding the column count up makes the thumbnails fill the width.
            thumbnailSize = Math.min(display.getWidth() / 3,
                    display.getHeight() / 3);

            columnCount = (int) (display.getWidth() / thumbnailSize);
            if (columnCount < display.getWidth() / (double) thumbnailSize)
            {
                columnCount++;
            }
            thumbnailSize = display.getWidth() / columnCount;

            // Tells RecyclerView that its own size does not depend on the adapter's contents, so
            // data changes need no re-measure of the list itself.
            recyclerView.setHasFixedSize(true);
            switch (layoutType)
            {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;

                case 1:
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
            }

            recyclerView.setLayoutManager(layoutManager);
            // The adapter receives the final thumbnail width and this activity as the listener for
            // taps.
            adapter = new PhotoIndexAdapter(this, thumbnailSize, this);
            if (layoutType == 1)
            {
                // The spacing decoration is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            }
            recyclerView.setAdapter(adapter);
        }
        // The ad is requested here and again from onDelayedAdLoad.
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ad, AdPlacement.AdPosition.CONTENT);

    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);

    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, ad, AdPlacement.AdPosition.CONTENT);
    }

    @Override public void onDestroy()
    {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // this must stay matched with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults)
    {
        switch (requestCode)
        {
            // Code 2 matches both the direct request and the one made from the rationale dialog;
            // if the permission is granted, the position saved in pendingItemId is finally used.
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsWallpaper(pendingItemId);
                }
                return;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override protected void onResume()
    {
        super.onResume();

    }

    @Override protected void onStart()
    {
        super.onStart();

    }

    @Override protected void onStop()
    {
        super.onStop();
    }

    @Override protected void setContentView()
    {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Binds one square thumbnail per entry of the thumbnail array, loading bitmaps through the
     * ContentHelper instance and handing taps and long-presses to the view holder.
     */
    public static final class PhotoIndexAdapter
            extends
                RecyclerView.Adapter<PhotoIndexAdapter.ThumbnailViewHolder>
    {
        private ContentHelper thumbnailCache = null;
        private final LayoutInflater inflater;
        private int thumbWidth;
        String[] thumbnailFiles;
        Resources resources;
        /**
         * The string array of thumbnail file names. Positions in it are used as indexes into
         * R.array.Gallery91601_photo_files.
         */
        int thumbnailFilesRes = R.array.Gallery91601_photo_index_files;
        private ItemClickListener clickListener;

        public PhotoIndexAdapter(Context context, int thumbWidth, ItemClickListener clickHandler)
        {
            inflater = LayoutInflater.from(context);
            this.thumbnailCache = ContentHelper.getInstance(context);
            resources = context.getResources();
            thumbnailFiles = resources.getStringArray(thumbnailFilesRes);
            this.thumbWidth = thumbWidth;
            clickListener = clickHandler;
        }

        @Override public final int getItemCount()
        {
            // The item count comes from the thumbnail array alone.
            return thumbnailFiles.length;
        }

        @Override public final void onBindViewHolder(ThumbnailViewHolder holder, int position)
        {
            // Uses the same asset folder prefix as getPhotoPath, but with the thumbnail file
            // names.
            final String thumbPath = "Gallery91601/gallery_618122_626263_91601/" +
                    thumbnailFiles[position];
            if (holder != null && holder.thumbnail != null)
            {
                ThumbnailRequest request = new ThumbnailRequest(holder.thumbnail, thumbPath);
                // The tag is set to the path before loadBitmap is called and is cleared only when
                // a bitmap comes back at once; otherwise the view keeps the tag and is left to the
                // request created above.
                holder.thumbnail.setTag(thumbPath);
                BitmapDrawable thumb = thumbnailCache.loadBitmap(thumbPath, request);
                if (thumb != null)
                {
                    holder.thumbnail.setImageDrawable(thumb);
                    holder.thumbnail.setTag(null);
                }

            }

        }

        @Override public final ThumbnailViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType)
        {
            // attachToRoot is false because RecyclerView attaches item views itself.
            View v = LayoutInflater.from(
                    parent.getContext()).inflate(
                    R.layout.index_grid_entry,
                    parent, false);
            ThumbnailViewHolder vh = new ThumbnailViewHolder(v, thumbWidth, clickListener);
            return vh;
        }

        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder
                implements
                    View.OnClickListener,
                    View.OnCreateContextMenuListener
        {
            ImageView thumbnail = null;
            private ItemClickListener listener;

            public ThumbnailViewHolder(View itemView, int thumbWidth,
                    ItemClickListener clickListener)
            {
                super(itemView);
                listener = clickListener;
                itemView.setOnClickListener(this);
                // The context menu listener is attached only when at least one action is enabled,
                // so a long-press never opens an empty menu.
                if (wallpaperEnabled || shareEnabled)
                {
                    itemView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) itemView
                        .findViewById(R.id.thumbnail);
                if (thumbnail != null)
                {
                    // Makes each thumbnail a thumbWidth square, matching the column width computed
                    // in onCreate.
                    LinearLayout.LayoutParams layoutParams =
                            new LinearLayout.LayoutParams(thumbWidth, thumbWidth);
                    thumbnail.setLayoutParams(layoutParams);
                }

            }

            @Override public final void onClick(View v)
            {
                if (listener != null)
                {
                    // The position is read at click time rather than bind time, so it reflects the
                    // adapter's current state.
                    int position = getAdapterPosition();
                    listener.openPhoto(position);
                }
            }

            @Override public final void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo)
            {
                // Group ids 1 and 3 match the cases in onContextItemSelected, and the item id
                // carries this position back to it.
                int index = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled)
                {
                    menu.add(1, index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled)
                {
                    menu.add(3, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * An inner class so it can read and clear the activity's wallpaperPending flag; a wallpaper
     * change made elsewhere shows no toast unless the flag is set.
     */
    private final class WallpaperReceiver extends BroadcastReceiver
    {
        @Override public final void onReceive(Context context, Intent intent)
        {
            if (wallpaperPending)
            {
                Toast.makeText(context,
                        context.getString(R.string.wallpaper_set_successfully),
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }

        }
    }
}
