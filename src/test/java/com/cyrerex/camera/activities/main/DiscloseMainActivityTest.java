/*
 * Tests the drawing main screen. Each test opens the app past the splash with StartApp.open,
 * drives the screen with synthetic touches and taps, and checks the results by rendering the
 * drawing view alone into a bitmap and reading its pixels. The helpers keep no state between
 * calls. They find the drawing view, draw, swipe and reach the colour picker dialog. Taps go
 * through StartApp.tap, which idles the main looper for the pressed-state time, so each click has
 * run before the next assertion.
 */
package com.cyrerex.camera.activities.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.cyrerex.camera.R;
import com.cyrerex.camera.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscloseMainActivityTest {

    /**
     * The four buttons that lock hides and a long enough swipe shows again; assertButtons checks
     * each of them.
     */
    private static final int[] BUTTONS = {R.id.photo, R.id.clear, R.id.color, R.id.lock};

    @Test
    public void thePhotoButtonWipesTheDrawingAndAsksTheCameraForThePictureFile() throws Exception {
        // The listener is set before the app starts, so the players that the screen creates while
        // opening are recorded too.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<? extends Activity> controller = StartApp.open();
        DiscloseMainActivity main = (DiscloseMainActivity) controller.get();
        // Draws a stroke at y 100 first, so the transparent pixel at (100, 100) later shows that
        // the photo click wiped it.
        stroke(main, 100);
        // With the camera already allowed, the photo tap asks the camera directly instead of
        // starting a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The jingle ends before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        StartApp.tap(main.findViewById(R.id.photo));

        // next skips any other activity started for a result, such as permission requests, and
        // returns the first camera intent; null here fails on the next line.
        ShadowActivity.IntentForResult capture = MainActivityTest.next(main, MediaStore.ACTION_IMAGE_CAPTURE);
        assertEquals(2, capture.requestCode);
        // The camera must write into the same file that MainActivityTest.write fills and the main
        // screen reads back.
        assertEquals(Uri.fromFile(MainActivityTest.picture()), capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(Color.TRANSPARENT, snapshot(main).getPixel(100, 100));
        // The shared player now holds the click sound, and it is still playing right after the
        // tap.
        assertEquals(R.raw.click, shadowOf(main.media).getSourceResId());
        assertTrue(main.media.isPlaying());
        // Destroying the activity must bring every recorded player to END, including the one that
        // played the jingle.
        controller.destroy();
        for (MediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        }
    }

    @Test
    public void strokesStayInTheCurrentColourButNotWhileLocked() throws Exception {
        Activity main = StartApp.open().get();
        View drawing = drawing(main);
        StartApp.touch(drawing, MotionEvent.ACTION_DOWN, 50, 100);
        StartApp.touch(drawing, MotionEvent.ACTION_MOVE, 150, 100);
        // While the finger is still down, the pixel at x 180, past the segment's end at 150, reads
        // blue.
        assertEquals(Color.BLUE, snapshot(main).getPixel(180, 100));
        // under 4 px: dropped, so the stroke ends at 150 and its round cap at 165
        StartApp.touch(drawing, MotionEvent.ACTION_MOVE, 153, 100);
        StartApp.touch(drawing, MotionEvent.ACTION_UP, 153, 100);
        // Taken after the up, so these pixels show the finished stroke, drawn in green, and the
        // blue seen during the stroke is gone.
        Bitmap drawn = snapshot(main);
        assertEquals(Color.GREEN, drawn.getPixel(100, 100));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(166, 100));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(180, 100));

        // While locked, a full stroke must leave nothing behind.
        StartApp.tap(main.findViewById(R.id.lock));
        stroke(main, 200);
        assertEquals(Color.TRANSPARENT, snapshot(main).getPixel(100, 200));
    }

    @Test
    public void clearWipesAllStrokes() throws Exception {
        Activity main = StartApp.open().get();
        stroke(main, 100);
        stroke(main, 200);

        // One tap must remove both strokes, not only the last.
        StartApp.tap(main.findViewById(R.id.clear));

        Bitmap drawn = snapshot(main);
        assertEquals(Color.TRANSPARENT, drawn.getPixel(100, 100));
        assertEquals(Color.TRANSPARENT, drawn.getPixel(100, 200));
    }

    @Test
    public void aPickedColourDrawsTheNextStrokeAndStaysMarked() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.open();
        Activity main = controller.get();
        GridView grid = openPicker(main);
        // The picker shows the 8 colours in a grid of 4 columns, so 2 rows.
        assertEquals(8, grid.getChildCount());
        assertEquals(4, grid.getNumColumns());

        // Tapping the third cell, index 2, picks COLORS[2] and dismisses the dialog.
        StartApp.tap(grid.getChildAt(2));

        assertNull(main.getFragmentManager().findFragmentByTag("picker"));
        stroke(main, 100);
        assertEquals(DiscloseMainActivity.COLORS[2], snapshot(main).getPixel(100, 100));
        // Reopening the picker marks only the picked cell.
        grid = openPicker(main);
        assertTrue(marked(grid, 2));
        assertFalse(marked(grid, 1));

        // The picker is still open when the activity is recreated, so the fragment manager
        // restores it, and it keeps the mark on cell 2.
        grid = picker(controller.recreate().get());
        assertEquals(8, grid.getChildCount());
        assertTrue(marked(grid, 2));
    }

    @Test
    public void lockHidesTheButtonsUntilASwipeLongerThanTwoFifthsOfTheScreenEitherWay() throws Exception {
        Activity main = StartApp.open().get();
        View container = main.findViewById(R.id.lock_container);
        // The swipe lengths below are fractions of this width in pixels.
        float width = main.getResources().getDisplayMetrics().widthPixels;

        StartApp.tap(main.findViewById(R.id.lock));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Aby odblokować"));
        // Two back presses while locked must not finish the screen.
        main.onBackPressed();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // A swipe from 0 to 0.4 of the width is exactly two fifths, not longer, so the buttons
        // stay hidden.
        swipe(container, 0, width * 0.4f);
        assertButtons(main, View.INVISIBLE);
        // From 0.9 to 0.1 is 0.8 of the width to the left, so the buttons come back.
        swipe(container, width * 0.9f, width * 0.1f);
        assertButtons(main, View.VISIBLE);

        // Locks again and swipes 0.8 of the width to the right, which also unlocks.
        StartApp.tap(main.findViewById(R.id.lock));
        swipe(container, width * 0.1f, width * 0.9f);
        assertButtons(main, View.VISIBLE);
    }

    private static View drawing(Activity main) {
        // The helpers assume that the drawing view is the layout's first child.
        return ((ViewGroup) main.findViewById(R.id.drawing_layout)).getChildAt(0);
    }

    /**
     * A horizontal finger stroke at the given height, from x 50 to 150.
     */
    private static void stroke(Activity main, float y) {
        View drawing = drawing(main);
        // The two moves are 50 px apart, well over the 4 px that a move needs, so both segments
        // are drawn.
        StartApp.touch(drawing, MotionEvent.ACTION_DOWN, 50, y);
        StartApp.touch(drawing, MotionEvent.ACTION_MOVE, 100, y);
        StartApp.touch(drawing, MotionEvent.ACTION_MOVE, 150, y);
        StartApp.touch(drawing, MotionEvent.ACTION_UP, 150, y);
    }

    /**
     * What the drawing view shows, alone.
     */
    private static Bitmap snapshot(Activity main) {
        View drawing = drawing(main);
        // A new ARGB_8888 bitmap starts fully transparent, so any pixel that the view does not
        // paint reads Color.TRANSPARENT.
        Bitmap shot = Bitmap.createBitmap(drawing.getWidth(), drawing.getHeight(), Bitmap.Config.ARGB_8888);
        drawing.draw(new Canvas(shot));
        return shot;
    }

    private static void swipe(View view, float fromX, float toX) {
        // Down, one move at the midpoint, then up, all at y 10; for example, a swipe from 0 to 400
        // passes through 200.
        StartApp.touch(view, MotionEvent.ACTION_DOWN, fromX, 10);
        StartApp.touch(view, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 10);
        StartApp.touch(view, MotionEvent.ACTION_UP, toX, 10);
    }

    private static void assertButtons(Activity main, int visibility) {
        for (int id : BUTTONS) {
            assertEquals(visibility, main.findViewById(id).getVisibility());
        }
    }

    private static GridView openPicker(Activity main) {
        StartApp.tap(main.findViewById(R.id.color));
        return picker(main);
    }

    private static GridView picker(Activity main) {
        // Finds the dialog by its tag "picker"; if it is not showing, the cast passes null and the
        // next line throws.
        DialogFragment picker = (DialogFragment) main.getFragmentManager().findFragmentByTag("picker");
        return picker.getDialog().findViewById(R.id.color_dialog_id);
    }

    private static boolean marked(GridView grid, int position) {
        // A cell counts as marked when its color_selected child is visible.
        return grid.getChildAt(position).findViewById(R.id.color_selected).getVisibility() == View.VISIBLE;
    }
}
