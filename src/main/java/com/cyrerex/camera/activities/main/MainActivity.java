/*
 * Runs the base camera screen: it requests camera and storage permissions, shows a tutorial image
 * and launches the system camera to write a photo to a fixed external file. It then displays that
 * photo downsampled and rotated by its EXIF orientation. The uri field links these steps:
 * dispatchCaptureIntent sets it, onActivityResult leads to handlePhoto, which reads the file back
 * through it, and instance state saves and restores it across recreation. Back must be pressed
 * twice within three seconds to finish. Sounds play through a single MediaPlayer field.
 */
package com.cyrerex.camera.activities.main;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyrerex.camera.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends Activity {
    protected ImageView view;
    /**
     * Set by the first back press and cleared by delay() three seconds later; a second press while
     * it is set finishes the activity.
     */
    protected boolean exit;
    /**
     * Player for the most recent sound; each playSound call replaces it.
     */
    protected MediaPlayer media;
    /**
     * Location of the capture file; set before the camera launches and read when the result comes
     * back.
     */
    protected Uri uri;

    protected static final String STORAGE_KEY = "storage_bitmap";
    /**
     * Upper bound in pixels that getBitmapSample uses when choosing a decode sample size.
     */
    protected static final float TEXTURE_FIXED_MAX_SIZE = 2048;
    /**
     * Request code matched in onActivityResult.
     */
    protected static final int ACTION_TAKE_PHOTO = 2;
    /**
     * Permission request codes; onRequestPermissionsResult ignores them and re-checks both
     * permissions after a grant.
     */
    protected static final int PERMISSIONS_CODE_CAMERA = 7;
    protected static final int PERMISSIONS_CODE_WRITE_EXTERNAL_STORAGE = 8;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.assertPermissions();
        // Window features must be requested before setContentView, so this call comes before the
        // layout is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.main);
        this.playSound(R.raw.start_jingle, false);
        this.view = this.findViewById(R.id.image);
        // Side padding frames the tutorial image; handlePhoto removes it for photos.
        this.view.setPadding(25, 0, 25, 0);
        this.exit = false;
        this.view.setImageResource(R.drawable.tutorial);
        this.view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        // Re-runs the check after a grant so that once camera is granted the storage request
        // follows; a denied or cancelled request is asked again only by the photo button.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.assertPermissions();
        }
    }

    /**
     * Any exception from creating or starting the player is logged and swallowed, so a missing
     * sound never interrupts the caller.
     */
    protected void playSound(int resource, boolean loop) {
        try {
            if (this.media != null) {
                if (this.media.isPlaying()) {
                    this.media.stop();
                }
                this.media.release();
            }
            this.media = MediaPlayer.create(this, resource);
            this.media.start();
        } catch (Exception e) {
            Log.e(MainActivity.class.toString(), "Media player error for '" + resource + "' sound!");
        }
    }

    protected void dispatchCaptureIntent() {
        // Android refuses the camera intent while the CAMERA permission is denied, so it is asked
        // for instead.
        if (!this.checkPermissions(Manifest.permission.CAMERA)) {
            this.assertPermissions();
            return;
        }
        // Every capture uses the same file, so each new photo overwrites the previous one.
        File image = new File(Environment.getExternalStorageDirectory(), "picture");
        this.uri = Uri.fromFile(image);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT set, the camera writes the full-size image to this file, and
        // handlePhoto reads it from there rather than from the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, this.uri);
        this.startActivityForResult(intent, MainActivity.ACTION_TAKE_PHOTO);
    }

    protected void handlePhoto(Intent intent) {
        // Clears the previous image before the new bitmap is set.
        this.view.setImageURI(null);
        this.view.setPadding(0, 0, 0, 0);
        // If decoding failed, getModifiedBitmap returns null and the view receives that null.
        this.view.setImageBitmap(this.getModifiedBitmap());
        this.view.setVisibility(View.VISIBLE);
    }

    /**
     * Decodes the photo at a reduced sample size, then redraws it through the rotation matrix with
     * filtering; file or memory failures show a toast and yield null.
     */
    protected Bitmap getModifiedBitmap() {
        Bitmap bitmap = null;
        try {
            Bitmap resized = this.getResizedBitmap(this.getBitmapSample());
            if (resized == null) {
                return null;
            }
            Matrix transform = this.getRotationTransform();
            bitmap = Bitmap.createBitmap(resized, 0, 0, resized.getWidth(), resized.getHeight(), transform, true);
        } catch (IOException e) {
            Toast.makeText(this, "Nie można odnaleźć pliku!", Toast.LENGTH_SHORT).show();
        } catch (OutOfMemoryError e) {
            Toast.makeText(this, "Twoje zdjęcie jest zbyt duże. Zmniejsz rozdzielczość kamery!", Toast.LENGTH_SHORT).show();
        }

        return bitmap;
    }

    private Bitmap getResizedBitmap(int sample) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // An inSampleSize of 2 decodes every second pixel in each direction, which is a quarter of
        // the pixels.
        options.inSampleSize = sample;

        InputStream stream = this.getContentResolver().openInputStream(this.uri);
        try {
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            stream.close();
        }
    }

    protected Matrix getRotationTransform() throws IOException {
        Matrix transform = new Matrix();
        // EXIF orientation is read from the file path behind the uri, so this relies on a file
        // uri.
        ExifInterface ei = new ExifInterface(this.uri.getPath());
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        // Only the three rotation values change the matrix; normal, mirrored or missing
        // orientation leave it as the identity.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                transform.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                transform.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                transform.postRotate(270);
                break;
        }

        return transform;
    }

    protected int getBitmapSample() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(this.uri.getPath(), options);
        int sample = 1;
        int width = options.outWidth;
        int height = options.outHeight;

        // Halves while both sides exceed 2048: 5000x4500 becomes 2500x2250 (sample 2), then
        // 1250x1125 (sample 4), while 4000x1500 stays at sample 1 because its height is already
        // under the limit.
        while (width > MainActivity.TEXTURE_FIXED_MAX_SIZE && height > MainActivity.TEXTURE_FIXED_MAX_SIZE) {
            width /= 2;
            height /= 2;
            sample *= 2;
        }

        return sample;
    }

    protected void delay() {
        // The Handler posts to the current thread's looper, so the reset runs on the UI thread
        // that handled the back press.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.exit = false;
            }
        }, 3000L);
    }

    protected void assertPermissions() {
        // Asks for one permission at a time: storage is requested only once camera is granted.
        if (!this.checkPermissions(Manifest.permission.CAMERA)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MainActivity.PERMISSIONS_CODE_CAMERA);
        } else if (!this.checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MainActivity.PERMISSIONS_CODE_WRITE_EXTERNAL_STORAGE);
        }
    }

    protected boolean checkPermissions(String name) {
        return ContextCompat.checkSelfPermission(this, name) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        if (this.exit) {
            this.finish();
        } else {
            Toast.makeText(this, "Naciśnij ponownie, aby wyjść ...",
                    Toast.LENGTH_SHORT).show();
            this.exit = true;
            this.delay();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MainActivity.ACTION_TAKE_PHOTO:
                // A cancelled or failed capture leaves the current image unchanged.
                if (Activity.RESULT_OK == resultCode) {
                    this.handlePhoto(data);
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the capture uri so a result delivered after recreation can still find the file.
        outState.putParcelable(MainActivity.STORAGE_KEY, this.uri);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.uri = savedInstanceState.getParcelable(MainActivity.STORAGE_KEY);
        // Shows the saved file directly, without the sampling and rotation that handlePhoto
        // applies.
        this.view.setImageURI(this.uri);
        this.view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        if (this.media != null) {
            this.media.release();
        }
        super.onDestroy();
    }
}
