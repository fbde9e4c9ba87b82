/*
 * Lets the user draw freehand strokes with a caller-supplied paint onto an offscreen bitmap the
 * size of the view. Touch down starts a path. Each move extends it with a quadratic curve and
 * draws a circle at the finger. Lifting draws the path into the bitmap and clears it. onDraw
 * paints the bitmap, the stroke in progress and the circle, in that order. lock makes touches draw
 * nothing.
 */
package com.cyrerex.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;

public class DrawingView extends View {

    protected static final int DRAG_RADIUS = 30;

    /**
     * Moves shorter than this many pixels on both axes are ignored, which smooths jitter.
     */
    protected static final float DRAG_OFFSET = 4f;

    protected Canvas canvas;

    protected Path path;

    protected Path circlePath;

    protected Paint circlePaint;

    protected Bitmap bitmap;

    protected Paint paint;

    protected Paint contextPaint;

    /**
     * Last accepted touch point, used as the next curve's control point.
     */
    protected float drag_x;

    protected float drag_y;

    public DrawingView(final Context context, final Paint contextPaint) {
        super(context);
        this.contextPaint = contextPaint;
        this.locked = false;
        this.path = new Path();
        this.paint = new Paint(Paint.DITHER_FLAG);
        this.circlePath = new Path();
        this.circlePaint = new Paint();
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setColor(Color.BLUE);
        this.circlePaint.setStyle(Paint.Style.STROKE);
        this.circlePaint.setStrokeJoin(Paint.Join.MITER);
        this.circlePaint.setStrokeWidth(4f);
    }

    public void setContextPaint(Paint contextPaint) {
        this.contextPaint = contextPaint;
    }

    protected boolean locked;

    public void lock() {
        this.locked = true;
    }

    public void unlock() {
        this.locked = false;
    }

    /**
     * Relies on onSizeChanged having created the canvas.
     */
    public void clear() {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change makes a new blank bitmap, so earlier strokes are discarded.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.drawPath(path, contextPaint);
        canvas.drawPath(circlePath, circlePaint);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!this.locked) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    up();
                    invalidate();
                    break;
            }
        }
        // Touches are consumed even while locked, so they do not reach views underneath.
        return true;
    }

    private void start(final float x, final float y) {
        path.reset();
        path.moveTo(x, y);
        drag_x = x;
        drag_y = y;
    }

    private void move(final float x, final float y) {
        float dx = Math.abs(x - drag_x);
        float dy = Math.abs(y - drag_y);
        if (dx >= DRAG_OFFSET || dy >= DRAG_OFFSET) {
            // The curve bends through the last point and ends at the midpoint, e.g. from (10,10)
            // to (20,30) it ends at (15,20). The int cast drops fractions.
            path.quadTo(drag_x, drag_y, (int) ((drag_x + x) * 0.5), (int) ((drag_y + y) * 0.5));
            drag_x = x;
            drag_y = y;

            circlePath.reset();
            circlePath.addCircle(drag_x, drag_y, DRAG_RADIUS, Path.Direction.CW);
        }
    }

    private void up() {
        // Extends the stroke from the last midpoint to the last accepted point.
        path.lineTo(drag_x, drag_y);
        circlePath.reset();
        // Commits the stroke with the paint current at lift, so later setContextPaint calls do not
        // change finished strokes.
        canvas.drawPath(path, contextPaint);
        path.reset();
    }

}
