/*
 * Adds a finger-drawing layer over the photo screen, with buttons to take a photo, clear the
 * drawing, pick a stroke colour and lock the screen. One Paint is built in onCreate and shared
 * with the DrawingView. Colour changes mutate that Paint and hand it back to the view. Locking
 * hides all four buttons, ignores the back button and tells the drawing view to lock. The only way
 * out is a long horizontal swipe on the lock container, whose touch listener calls unlock.
 */
package com.cyrerex.camera.activities.main;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyrerex.camera.R;
import com.cyrerex.camera.dialog.ColorPickerDialog;
import com.cyrerex.camera.view.DrawingView;

public class DiscloseMainActivity extends MainActivity {
    /**
     * Owned here and handed to the drawing view; setDrawingColor mutates this same object rather
     * than creating a new one.
     */
    protected Paint drawingPaint;
    protected DrawingView drawing;
    /**
     * True between lock() and unlock(); while it is set, onBackPressed does nothing.
     */
    protected boolean locked;

    /**
     * Fraction of the screen width a swipe must exceed to unlock; on a 1080-pixel-wide screen the
     * finger must travel more than 432 pixels.
     */
    protected static final float LOCK_SWIPE_OFFSET = 0.4f;
    /**
     * Column count for the colour picker grid; with the eight palette colours this gives two rows.
     */
    protected static final int COLORS_COLUMNS = 4;
    protected static final int[] COLORS = new int[]{
            Color.rgb(255, 51, 51),
            Color.rgb(255, 151, 0),
            Color.rgb(255, 226, 12),
            Color.rgb(53, 184, 46),
            Color.rgb(16, 66, 179),
            Color.rgb(192, 32, 202),
            Color.rgb(0, 0, 0),
            Color.rgb(240, 240, 240)
    };
    /**
     * Current stroke colour, also passed to the picker as its selected entry.
     */
    protected int drawingColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locked = false;
        this.drawingPaint = new Paint();
        this.drawingPaint.setAntiAlias(true);
        this.drawingPaint.setDither(true);
        // Starts as green, which is not one of the palette entries.
        this.drawingColor = Color.GREEN;
        this.drawingPaint.setColor(this.drawingColor);
        this.drawingPaint.setStyle(Paint.Style.STROKE);
        this.drawingPaint.setStrokeJoin(Paint.Join.ROUND);
        this.drawingPaint.setStrokeCap(Paint.Cap.ROUND);
        this.drawingPaint.setStrokeWidth(30);
        // Constructed with the fully configured paint, then added to the layout's drawing
        // container.
        this.drawing = new DrawingView(this, this.drawingPaint);
        LinearLayout drawingLayout = this.findViewById(R.id.drawing_layout);
        drawingLayout.addView(this.drawing);
        Button photo = this.findViewById(R.id.photo);
        photo.setOnClickListener(this.onPictureClickListener);
        Button clear = this.findViewById(R.id.clear);
        clear.setOnClickListener(this.onClearClickListener);
        Button color = this.findViewById(R.id.color);
        color.setOnClickListener(this.onColorClickListener);
        Button lock = this.findViewById(R.id.lock);
        lock.setOnClickListener(this.onLockClickListener);
        // Installs the unlock swipe listener; without it a locked screen could not be unlocked.
        this.initGestures();
    }

    @Override
    protected void dispatchCaptureIntent() {
        // Wipes the strokes before the camera opens, so the new photo starts with an empty
        // overlay.
        this.clearDrawing();
        super.dispatchCaptureIntent();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while locked, so the parent's press-twice-to-exit logic cannot run.
        if (!this.locked) {
            super.onBackPressed();
        }
    }

    /**
     * Each button listener performs its action first and then plays the shared click sound.
     */
    View.OnClickListener onPictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DiscloseMainActivity.this.dispatchCaptureIntent();
            DiscloseMainActivity.this.playSound(R.raw.click, false);
        }
    };

    View.OnClickListener onClearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DiscloseMainActivity.this.clearDrawing();
            DiscloseMainActivity.this.playSound(R.raw.click, false);
        }
    };

    View.OnClickListener onColorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DiscloseMainActivity.this.openColorDialog();
            DiscloseMainActivity.this.playSound(R.raw.click, false);
        }
    };

    View.OnClickListener onLockClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DiscloseMainActivity.this.lock();
            DiscloseMainActivity.this.playSound(R.raw.click, false);
        }
    };

    /**
     * Called by the picker with the chosen colour, which becomes the new stroke colour.
     */
    ColorPickerDialog.OnColorSelectedListener onColorSelectedListener = new ColorPickerDialog.OnColorSelectedListener() {
        @Override
        public void onColorSelected(int color) {
            DiscloseMainActivity.this.setDrawingColor(color);
        }
    };

    protected void initGestures() {
        LinearLayout lock_container = this.findViewById(R.id.lock_container);
        lock_container.setOnTouchListener(new View.OnTouchListener() {
            // Horizontal positions of the press and the release, kept between the events of one
            // gesture.
            protected float down_x;
            protected float up_x;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean swiped = true;
                switch (event.getAction()) {
                    // Returning true here (swiped stays true) consumes the press, which Android
                    // needs in order to keep delivering the rest of the gesture, including
                    // ACTION_UP, to this listener.
                    case MotionEvent.ACTION_DOWN:
                        down_x = event.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        up_x = event.getX();
                        float swipe = down_x - up_x;
                        // Direction is ignored: pressing at x=900 and releasing at x=300 gives
                        // 600, which passes on a 1080-pixel screen, and so does the same swipe the
                        // other way.
                        if (Math.abs(swipe) > getResources().getDisplayMetrics().widthPixels * LOCK_SWIPE_OFFSET) {
                            if (0 > swipe || 0 < swipe) {
                                this.onSwipe();
                                break;
                            }
                        }
                        // a release that is not a long enough swipe is not consumed
                    default:
                        // Moves, cancels and releases that are too short all report the event as
                        // not handled.
                        swiped = false;
                        break;
                }

                return swiped;
            }

            private void onSwipe() {
                DiscloseMainActivity.this.unlock();
            }
        });
    }

    /**
     * Hides every control so only the drawing stays reachable, then shows a long toast.
     */
    protected void lock() {
        this.locked = true;
        this.drawing.lock();
        this.findViewById(R.id.photo).setVisibility(Button.INVISIBLE);
        this.findViewById(R.id.clear).setVisibility(Button.INVISIBLE);
        this.findViewById(R.id.color).setVisibility(Button.INVISIBLE);
        this.findViewById(R.id.lock).setVisibility(Button.INVISIBLE);
        Toast.makeText(this, "Aby odblokować przeciągnij poziomo u dołu ekranu w lewo lub prawo ...", Toast.LENGTH_LONG).show();
    }

    /**
     * Reverses lock(): clears the flag, unlocks the view and shows the four buttons again.
     */
    protected void unlock() {
        this.locked = false;
        this.drawing.unlock();
        this.findViewById(R.id.photo).setVisibility(Button.VISIBLE);
        this.findViewById(R.id.clear).setVisibility(Button.VISIBLE);
        this.findViewById(R.id.color).setVisibility(Button.VISIBLE);
        this.findViewById(R.id.lock).setVisibility(Button.VISIBLE);
    }

    protected void clearDrawing() {
        this.drawing.clear();
    }

    /**
     * Stores the colour, applies it to the shared paint and passes the paint to the view again so
     * later strokes use it.
     */
    protected void setDrawingColor(int color) {
        this.drawingColor = color;
        this.drawingPaint.setColor(this.drawingColor);
        this.drawing.setContextPaint(this.drawingPaint);
    }

    /**
     * Builds the picker from the fixed palette, marks the current colour and shows it as a
     * fragment tagged "picker"; the chosen colour comes back through onColorSelectedListener.
     */
    protected void openColorDialog() {
        ColorPickerDialog picker = ColorPickerDialog.getInstance(
                DiscloseMainActivity.COLORS,
                this.drawingColor,
                DiscloseMainActivity.COLORS_COLUMNS
        );
        picker.setOnColorSelectedListener(this.onColorSelectedListener);
        picker.show(this.getFragmentManager(), "picker");
    }
}
