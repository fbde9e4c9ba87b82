/*
 * Tests the photo main screen, with the tests playing the system's part and the camera's part
 * themselves. answer replies to the screen's pending permission request. write puts a JPEG of a
 * chosen size and EXIF orientation into the capture file. capture allows the camera and taps photo
 * to get the camera request, and receiveResult hands the answer back to the activity. next removes
 * intents from the activity's queue up to and including the first match, so any intents that it
 * skips are gone for later calls. DiscloseMainActivityTest uses picture, capture and next too.
 */
package com.cyrerex.camera.activities.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.cyrerex.camera.R;
import com.cyrerex.camera.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    @Test
    public void mainScreenAsksForCameraThenStorageAndShowsTheTutorialAndButtons() throws Exception {
        MainActivity main = (MainActivity) StartApp.open().get();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // Right after opening, the shared player holds the start jingle.
        assertEquals(R.raw.start_jingle, shadowOf(main.media).getSourceResId());
        // The camera is asked for on start without a tap; denying it must not bring a second
        // request by itself.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answer(main, PackageManager.PERMISSION_DENIED));
        assertNull(next(main, PackageManager.ACTION_REQUEST_PERMISSIONS));
        // Tapping photo asks for the camera again. Granting it leads to a storage request, and
        // granting that ends the requests.
        StartApp.tap(main.findViewById(R.id.photo));
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, answer(main, PackageManager.PERMISSION_GRANTED));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, answer(main, PackageManager.PERMISSION_GRANTED));
        assertNull(next(main, PackageManager.ACTION_REQUEST_PERMISSIONS));

        ImageView image = main.findViewById(R.id.image);
        // The drawables are compared by constant state, because getDrawable returns separate
        // instances of the same resource.
        assertEquals(main.getDrawable(R.drawable.tutorial).getConstantState(), image.getDrawable().getConstantState());
        // The tutorial is shown with 25 px of left padding; a shown photo sets it to 0.
        assertEquals(25, image.getPaddingLeft());
        for (int id : new int[]{R.id.photo, R.id.clear, R.id.color, R.id.lock}) {
            Button button = main.findViewById(id);
            assertTrue(button.isShown());
            assertFalse(button.getText().toString().isEmpty());
        }
        // Building the options menu must not throw.
        main.onCreateOptionsMenu(new RoboMenu(main));
    }

    @Test
    public void aCapturedPhotoIsSampledRotatedAndShownAndAFailedOneIsNot() throws Exception {
        Activity main = StartApp.open().get();
        ImageView image = main.findViewById(R.id.image);
        Drawable tutorial = image.getDrawable();
        // A 4100×2050 photo turned 90 degrees is shown as 1025×2050: halved to 2050×1025, then
        // rotated.
        write(4100, 2050, ExifInterface.ORIENTATION_ROTATE_90);

        // A cancelled capture leaves the tutorial in place.
        shadowOf(main).receiveResult(capture(main), Activity.RESULT_CANCELED, null);
        assertEquals(tutorial, image.getDrawable());

        shadowOf(main).receiveResult(capture(main), Activity.RESULT_OK, null);
        assertEquals(1025, image.getDrawable().getIntrinsicWidth());
        assertEquals(2050, image.getDrawable().getIntrinsicHeight());
        assertEquals(0, image.getPaddingLeft());

        // A photo 2100 px wide is shown at its full width, so this one is not halved.
        write(2100, 1000, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(main).receiveResult(capture(main), Activity.RESULT_OK, null);
        assertEquals(2100, image.getDrawable().getIntrinsicWidth());

        // An empty capture file cannot be decoded, so the shown drawable has no bitmap.
        new FileOutputStream(picture()).close();
        shadowOf(main).receiveResult(capture(main), Activity.RESULT_OK, null);
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // The request is made while the file and its folder still exist; both are then removed
        // before the result comes back.
        Intent request = capture(main);
        // The storage goes too: Robolectric's decodeFile would create a file missing from it.
        assertTrue(picture().delete() && picture().getParentFile().delete());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals("Nie można odnaleźć pliku!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRecreatedScreenShowsThePhotoFromTheSavedUri() throws Exception {
        ActivityController<? extends Activity> controller = StartApp.open();
        write(200, 100, ExifInterface.ORIENTATION_NORMAL);
        // Result OK after a 200×100 photo, so the recreated screen must show those same
        // dimensions.
        shadowOf(controller.get()).receiveResult(capture(controller.get()), Activity.RESULT_OK, null);

        Activity recreated = controller.recreate().get();

        Drawable shown = ((ImageView) recreated.findViewById(R.id.image)).getDrawable();
        assertEquals(200, shown.getIntrinsicWidth());
        assertEquals(100, shown.getIntrinsicHeight());
    }

    @Test
    public void backTwiceWithinThreeSecondsFinishes() throws Exception {
        Activity main = StartApp.open().get();
        // The first press only warns with a toast.
        main.onBackPressed();
        assertEquals("Naciśnij ponownie, aby wyjść ...", ShadowToast.getTextOfLatestToast());
        // After 3 seconds the warning has lapsed, so the next press counts as a first press again
        // and the third press finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * The system's part: answers the screen's pending permission request, and returns what it
     * asked for.
     */
    static String[] answer(Activity main, int result) {
        // The permission dialog is started for a result with this action; if none is pending, next
        // returns null and this line throws.
        Intent request = next(main, PackageManager.ACTION_REQUEST_PERMISSIONS).intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Grants only on success, so the permission check agrees with the result that is sent.
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(main.getApplication()).grantPermissions(names);
        }
        // The result holds one entry, so it assumes one permission per request.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        return names;
    }

    /**
     * Clicks the photo button, with the camera allowed, and returns the camera request that it made.
     */
    static Intent capture(Activity main) {
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StartApp.tap(main.findViewById(R.id.photo));
        return next(main, MediaStore.ACTION_IMAGE_CAPTURE).intent;
    }

    /**
     * The next activity that the app started for a result with this action, or null.
     */
    static ShadowActivity.IntentForResult next(Activity main, String action) {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(started.intent.getAction())) {
                return started;
            }
        }
        return null;
    }

    static File picture() {
        // The capture file, named "picture", in external storage.
        return new File(Environment.getExternalStorageDirectory(), "picture");
    }

    /**
     * The camera's part: a JPEG of the given size and EXIF orientation in the capture file.
     */
    static void write(int width, int height, int orientation) throws Exception {
        try (FileOutputStream out = new FileOutputStream(picture())) {
            // A blank bitmap is used; only its size and the orientation matter to the tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The orientation is written into the file after compress, which writes no EXIF tag.
        ExifInterface exif = new ExifInterface(picture().getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
    }
}
