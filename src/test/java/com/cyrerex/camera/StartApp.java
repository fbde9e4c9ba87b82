package com.cyrerex.camera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as Android's launcher does, with Robolectric as the Android host:
 * {@code mvn -B -q test -Dtest=StartApp}. It prints the class of each activity that it starts.
 * The tests start the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The device's media provider, as far as the camera intent reaches it: for a target below 30
     * Android scans the capture file there before the camera starts and hands the camera the uri
     * that the scan answers. This one indexes nothing and answers the file's own uri.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Starts the manifest's launcher activity. First it does the host's part: Robolectric plays
     * no file, so each raw sound is registered with its MediaPlayer, and it has no media provider.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        for (Field sound : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound.getInt(null)),
                    new ShadowMediaPlayer.MediaInfo(800, 0));
        }
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * Starts the activity that an intent names and makes it visible, as Android does.
     */
    public static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * A finger's press and release on the middle of a view, through its window as a person taps,
     * and the time that a list takes to show the press before it clicks.
     */
    public static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y);
        touch(view.getRootView(), MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Launches the app, taps the splash and starts the main screen that it asks for.
     */
    public static ActivityController<? extends Activity> open() throws Exception {
        Activity splash = launch().get();
        tap(splash.findViewById(R.id.content));
        return start(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void start() throws Exception {
        Activity splash = launch().get();
        System.out.println("started " + splash.getClass().getName());
        tap(splash.findViewById(R.id.content));
        List<Intent> asked = new ArrayList<>();
        for (Intent next; (next = shadowOf(splash).getNextStartedActivity()) != null; ) {
            asked.add(next);
        }
        for (Intent next : asked) {
            System.out.println("started " + start(next).get().getClass().getName());
        }
    }
}
