package com.mivorio.dev626263.app618122;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here: starts the launcher as Android does and writes
 * a picture of its window to target/start.png. With -Dentry=N it then taps the launcher's entry N
 * and pictures the screen that opens in target/entry-N.png.
 * Run: mvn -q test -Dtest=StartApp [-Dentry=N]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        picture(launcher, "start");
        String entry = System.getProperty("entry");
        if (entry == null || entry.isEmpty()) {
            return;
        }
        ListView list = (ListView) launcher.findViewById(R.id.list);
        int position = Integer.parseInt(entry);
        list.performItemClick(list.getChildAt(position), position, position);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        System.out.println("started: " + next);
        bindServices(RuntimeEnvironment.getApplication());
        if (next != null && next.getComponent() != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(screen, next).setup().get();
            runIntentServices(RuntimeEnvironment.getApplication());
            picture(activity, "entry-" + position);
        }
    }

    /**
     * Robolectric creates no service for bindService: the services the screens bind are created
     * and handed to their bind intents, as Android would.
     */
    static void bindServices(Application app) {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev626263.app618122.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev626263.app618122.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs the work the screen gave its intent services (a playlist manager), as Android would. */
    static void runIntentServices(Application app) throws Exception {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private static void picture(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
