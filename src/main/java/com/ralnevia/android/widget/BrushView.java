/*
 * Free-hand drawing surface where each finger gesture becomes one stroked Path and a tap that does
 * not move becomes a filled dot. paths and paints are parallel lists: onDraw draws element i of
 * paths with element i of paints. Every add, remove, undo and setter must therefore keep the two
 * lists the same length and order. onTouchEvent builds strokes in the current color and tells the
 * BrushListener when a gesture starts and ends. undo drops the last entry and reports the same two
 * events with true instead of false.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.ralnevia.android.R;
import com.ralnevia.android.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Brush view.
 */
public class BrushView extends View {

    // Brush listener.
    public interface BrushListener {
        /**
         * Called when a touch begins or an undo starts; the argument is false from touch and true
         * from undo.
         */
        void onBusyChanged(boolean showGoImageView);
        void onIdleChanged(boolean showGoImageView);
    }

    // Constants.

    private static final String TAG = BrushView.class.getSimpleName();

    // Fields.

    private Paint paint;
    /**
     * Path extended by the current gesture; replaced with a fresh Path on each finger lift so the
     * next touch starts a new entry.
     */
    private Path currentPath;
    /**
     * Index-aligned with paints; onDraw calls paints.get(i) for every path, so a shorter paints
     * list throws IndexOutOfBoundsException.
     */
    private List<Path> paths = new ArrayList<>();
    private List<Paint> paints = new ArrayList<>();

    private BrushListener brushListener;

    private int themeDimen;
    private float strokeWidth;
    private float dotRadius;
    /**
     * Where the current gesture went down, compared on lift to detect a tap.
     */
    private float touchDownX;
    private float touchDownY;
    /**
     * Color given to new strokes and dots; each stroke keeps its own Paint, so changing this does
     * not recolor earlier ones.
     */
    private int color;

    public BrushView(Context context) {
        super(context);
        initView(context, null, 0);
    }

    public BrushView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs, 0);
    }

    public BrushView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BrushView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs, defStyleAttr);
    }

    // Getters and setters for BrushListener.

    public BrushListener getBrushListener() {
        return brushListener;
    }

    public void setBrushListener(BrushListener brushListener) {
        this.brushListener = brushListener;
    }

    private void initView(Context context, AttributeSet attrs, int defStyle) {

        // 5 dp converted to pixels for the display density, for example 10 px at density 2;
        // dotRadius below is 3 dp, which is 6 px at that density.
        strokeWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                5,
                context.getResources().getDisplayMetrics());

        dotRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                3,
                context.getResources().getDisplayMetrics());

        // Set up a default paint object.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // Read a dimension attribute from the theme.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{
                R.attr.brushThemeDimen});
        themeDimen = (int) a.getDimension(0, 0);
        a.recycle();

        setDrawingCacheEnabled(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < paths.size(); i++) {
            canvas.drawPath(paths.get(i), paints.get(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;

        // Disabled views return false for every event, including ACTION_DOWN, so no further events
        // of that gesture are delivered.
        if (isEnabled()) {
            float eventX = event.getX();
            float eventY = event.getY();

            switch (event.getAction()) {
                // Touch down, start a stroke with the current color.
                case MotionEvent.ACTION_DOWN:
                    Logger.debug(TAG, "onTouchEvent, start to draw");
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    if (brushListener != null) {
                        brushListener.onBusyChanged(false);
                    }

                    // Null only before the first gesture; afterwards ACTION_UP has left a new
                    // empty Path here.
                    if (currentPath == null) {
                        currentPath = new Path();
                    }
                    // Adds the stroke and a Paint in the current color as a pair, once per
                    // gesture.
                    if (!paths.contains(currentPath)) {
                        paths.add(currentPath);
                        paints.add(createPaint(color));
                    }
                    currentPath.moveTo(eventX, eventY);

                    // Only ACTION_DOWN returns true; that claims the gesture so its MOVE and UP
                    // events arrive here.
                    result = true;
                    break;
                // Extend the current stroke.
                case MotionEvent.ACTION_MOVE:
                    Logger.debug(TAG, "onTouchEvent, move");
                    // Straight segments join successive touch samples; this relies on ACTION_DOWN
                    // having set currentPath.
                    currentPath.lineTo(eventX, eventY);
                    break;
                // Mark the node, consider the short tap situation.
                case MotionEvent.ACTION_UP:
                    Logger.debug(TAG, "onTouchEvent, up");
                    // Exact float equality: any movement between down and up, even a fraction of a
                    // pixel, keeps the stroke instead of making a dot.
                    if (touchDownX == event.getX() && touchDownY == event.getY()) {
                        Path dotCircle = new Path();
                        dotCircle.addCircle(eventX, eventY, dotRadius, Path.Direction.CCW);
                        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        dotPaint.setStyle(Paint.Style.FILL);
                        dotPaint.setColor(color);
                        // Drops the entry added at ACTION_DOWN, whose path holds only a moveTo and
                        // would draw nothing. A filled circle of dotRadius in the current color
                        // takes its place, so the two lists stay aligned.
                        if (paths.size() >= 1) {
                            paths.remove(paths.size() - 1);
                            paints.remove(paints.size() - 1);
                        }
                        if (!paths.contains(dotCircle)) {
                            paths.add(dotCircle);
                            paints.add(dotPaint);
                        }
                    }
                    // A fresh path is absent from paths, so the next ACTION_DOWN appends a new
                    // entry instead of extending this stroke.
                    currentPath = new Path();
                    if (brushListener != null) {
                        brushListener.onIdleChanged(false);
                    }
                default:
                    break;
            }
            postInvalidate();
        }
        return result;
    }

    /**
     * Get color.
     * @return the rgb color
     */
    public int getColor() {
        return color;
    }

    /**
     * Set color.
     * @param color the rgb color
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Clear.
     */
    public void clear() {
        // Empties both lists and resets the in-progress path; the listener is not notified.
        if (currentPath != null) {
            currentPath.reset();
        }
        if (paths != null) {
            paths.clear();
        }
        if (paints != null) {
            paints.clear();
        }
        postInvalidate();
    }

    /**
     * Undo.
     */
    public void undo() {
        Logger.debug(TAG, "undo " + paths.size());
        if (brushListener != null) {
            brushListener.onBusyChanged(true);
        }

        // Removes the last stroke or dot together with its Paint; on an empty view nothing is
        // removed, but both listener calls still happen.
        if (paths.size() >= 1) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
        }
        postInvalidate();

        if (brushListener != null) {
            brushListener.onIdleChanged(true);
        }
    }

    private Paint createPaint(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStrokeWidth(strokeWidth);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        return p;
    }

    /**
     * Get path list.
     * @return the path list
     */
    public List<Path> getPathList() {
        // Returns the live list rather than a copy, so the caller's changes show on the next draw.
        return paths;
    }

    /**
     * Set path list.
     * @param pathList the path list
     */
    public void setPathList(List<Path> pathList) {
        // Replaces the list object; pair it with setPaintList and a list of equal length, or
        // onDraw reads past the end of one of them.
        this.paths = pathList;
    }

    /**
     * Get paint list.
     * @return the paint list
     */
    public List<Paint> getPaintList() {
        return paints;
    }

    /**
     * Set paint list.
     * @param paintList the paint list
     */
    public void setPaintList(List<Paint> paintList) {
        this.paints = paintList;
    }

    /**
     * Add paths.
     * @param pathList the path list
     */
    public void addPaths(List<Path> pathList) {
        // Appends to the live list; call addPaints with the matching Paints in the same order.
        paths.addAll(pathList);
    }

    /**
     * Add paints.
     * @param paintList the paint list
     */
    public void addPaints(List<Paint> paintList) {
        paints.addAll(paintList);
    }

    /**
     * Check is empty or not.
     * @return true if empty
     */
    public boolean isEmpty() {
        // Dots count as entries, so a single tap makes the view non-empty.
        return paths.size() == 0;
    }
}
