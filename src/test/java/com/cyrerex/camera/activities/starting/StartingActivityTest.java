/*
 * Tests the splash that StartApp.launch starts. They check its title-less full-screen window, that
 * its content fills the decor view, its background image, and the looping theme player, which they
 * read by reflection from the field "theme". A tap must start the main screen exactly once, finish
 * the splash and release the player. A recreate must release the old player while the new splash
 * plays its own.
 */
package com.cyrerex.camera.activities.starting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyrerex.camera.R;
import com.cyrerex.camera.StartApp;
import com.cyrerex.camera.activities.main.DiscloseMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartingActivityTest {

    @Test
    public void splashPlaysItsThemeUntilTheFirstTouchOpensTheMainScreenOnce() throws Exception {
        Activity splash = StartApp.launch().get();
        assertTrue(splash.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((splash.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        View content = splash.findViewById(R.id.content);
        // The content view matches the decor view in both width and height.
        assertEquals(splash.getWindow().getDecorView().getWidth(), content.getWidth());
        assertEquals(splash.getWindow().getDecorView().getHeight(), content.getHeight());
        ImageView starting = splash.findViewById(R.id.starting);
        assertEquals(splash.getDrawable(R.drawable.starting_background).getConstantState(),
                starting.getDrawable().getConstantState());
        // The player is read by field name, so renaming the field breaks this test.
        MediaPlayer theme = ReflectionHelpers.getField(splash, "theme");
        assertTrue(theme.isPlaying());
        assertTrue(theme.isLooping());

        StartApp.tap(content);

        assertEquals(DiscloseMainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // A second intent would mean that the tap started the main screen twice.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        // END means the player was released, not just stopped.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(theme).getState());
        assertFalse(theme.isPlaying());
    }

    @Test
    public void aRecreatedSplashReleasesTheThemeThatItWasPlaying() throws Exception {
        ActivityController<? extends Activity> splash = StartApp.launch();
        MediaPlayer theme = ReflectionHelpers.getField(splash.get(), "theme");

        MediaPlayer again = ReflectionHelpers.getField(splash.recreate().get(), "theme");

        // The old player is released while the recreated splash plays its own.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(theme).getState());
        assertTrue(again.isPlaying());
    }
}
