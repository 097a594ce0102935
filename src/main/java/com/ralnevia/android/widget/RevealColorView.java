package com.ralnevia.android.widget;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.ralnevia.android.R;
import com.ralnevia.android.util.AnimInterpolators;
import com.ralnevia.android.util.UiUtils;

/**
 * Grows a circle from a touch point until it covers the view, then makes that color the
 * background.
 */
public class RevealColorView extends ViewGroup {

    private ShapeDrawable revealDrawable;

    private int lastColor;

    private ViewPropertyAnimator currentAnimator;

    public RevealColorView(Context context) {
        this(context, null);
    }

    public RevealColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            // Create the reveal overlay

            revealView = new View(context);
            addView(revealView);

            revealDrawable = new ShapeDrawable(new OvalShape());

            UiUtils.setBackgroundCompat(revealView, revealDrawable);

            revealView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        revealView.layout(0, 0, revealView.getMeasuredWidth(), revealView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        // The child is one eighth of twice the diagonal and is later scaled by up to 8. For
        // 300x400 the diagonal is 500, the child is 125px, and a scale of 8 gives a 1000px
        // diameter.
        float diameter = 2 * (float) Math.sqrt(width * width + height * height);
        int revealViewSize = (int) (diameter / 8);

        revealViewSize = MeasureSpec.makeMeasureSpec(revealViewSize, MeasureSpec.EXACTLY);
        revealView.measure(revealViewSize, revealViewSize);
    }

    private View revealView;

    public void reveal(int rawX, int rawY, final int color, int startRadius, long duration, final Animator.AnimatorListener listener) {
        // lastColor starts at 0 and hide resets it to 0, so revealing color 0 is always ignored.
        if (color == lastColor) {
            //Trying to reveal the same color, ignore
            return;
        }

        //Set last color and cancel current animation if it's running
        lastColor = color;

        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        //Prepare View for reveal animation
        revealDrawable.getPaint().setColor(color);
        revealView.setVisibility(View.VISIBLE);

        // Converts the radius to a scale of the child's diameter: a radius of 20 on a 125px child
        // gives 0.32.
        float startScale = 2f * startRadius / revealView.getHeight();
        // A scale of 4 to 8 covers the view. A centre touch needs only half the diagonal, while a
        // corner touch needs the full diagonal as its radius.
        float finalScale = 8f * computeScale(rawX, rawY);

        //Set Scale and centerPoint based on where we touched the screen (rawX, rawY)
        applyRevealState(revealView, rawX, rawY, startScale);

        currentAnimator = ViewPropertyAnimator.animate(revealView)
                .scaleX(finalScale)
                .scaleY(finalScale)
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator __) {
                        if (listener != null)
                            listener.onAnimationStart(__);
                    }

                    @Override
                    public void onAnimationEnd(Animator __) {
                        //Once we are finished Revealing, change the background color of the RevealColorView
                        //and hide the reveal overlay
                        setBackgroundColor(color);
                        revealView.setVisibility(View.INVISIBLE);
                        if (listener != null)
                            listener.onAnimationEnd(__);
                    }

                    @Override
                    public void onAnimationCancel(Animator __) {
                        if (listener != null)
                            listener.onAnimationCancel(__);
                    }

                    @Override
                    public void onAnimationRepeat(Animator __) {
                        if (listener != null)
                            listener.onAnimationRepeat(__);
                    }
                });

        configureAnimator(currentAnimator, 0);
        currentAnimator.start();
    }

    /**
     * Hide the revealed color with the default end radius and duration
     *
     * @param rawX     raw X of touch point
     * @param rawY     raw Y of touch point
     * @param color    final color
     * @param listener a listener
     */
    public void revealDefault(int rawX, int rawY, int color, Animator.AnimatorListener listener) {
        hide(rawX, rawY, color, 0, getResources().getInteger(R.integer.reveal_default_duration), listener);
    }

    /**
     * Hide the revealed color, thus going back to the background color
     *
     * @param rawX     raw X of touch point
     * @param rawY     raw Y of touch point
     * @param color    final color
     * @param endRadius will be translated to a scaleFactor = 8 * endRadius / viewWidth
     * @param duration duration
     */
    public void hide(int rawX, int rawY, int color, int endRadius, long duration, final Animator.AnimatorListener listener) {
        lastColor = 0;

        if (currentAnimator != null) {
            currentAnimator.cancel();
        }

        //Prepare View for unreveal animation
        revealView.setVisibility(View.VISIBLE);
        // The final color goes under the overlay first. The overlay keeps its previous paint and
        // shrinks to uncover the new background.
        setBackgroundColor(color);

        float finalScale = 8f * computeScale(rawX, rawY);
        // Width is used here and height in reveal; they are equal because the child is measured
        // square.
        float startScale = 8f * endRadius / revealView.getWidth();

        // Starts fully covering the view, the state where reveal ends.
        applyRevealState(revealView, rawX, rawY, finalScale);

        currentAnimator = ViewPropertyAnimator.animate(revealView)
                .scaleX(startScale)
                .scaleY(startScale)
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (listener != null) {
                            listener.onAnimationStart(animation);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (listener != null) {
                            listener.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (listener != null) {
                            listener.onAnimationCancel(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        if (listener != null) {
                            listener.onAnimationRepeat(animation);
                        }
                    }
                });

        configureAnimator(currentAnimator, 2);
        currentAnimator.start();
    }

    public ViewPropertyAnimator configureAnimator(ViewPropertyAnimator animator, int type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            //Use a hardware layer for the reveal view on API >= 16
            ViewCompat.setLayerType(revealView, ViewCompat.LAYER_TYPE_HARDWARE, null);
        }
        animator.setInterpolator(AnimInterpolators.defaultInterpolator());
        return animator;
    }

    private void applyRevealState(View ring, int rawX, int rawY, float scale) {
        final int halfWidth = ring.getWidth() / 2;
        final int halfHeight = ring.getHeight() / 2;

        //Translate to center
        ViewHelper.setTranslationX(ring, rawX - halfWidth);
        ViewHelper.setTranslationY(ring, rawY - halfHeight);

        //Set centerPoint
        ViewHelper.setPivotX(ring, halfWidth);
        ViewHelper.setPivotY(ring, halfHeight);

        //set scale
        ViewHelper.setScaleX(ring, scale);
        ViewHelper.setScaleY(ring, scale);
    }

    private float computeScale(int rawX, int rawY) {
        //Distance from the center of the view to its corner
        float halfWidth = getWidth() / 2f;
        float halfHeight = getHeight() / 2f;
        float circleRadius = (float) Math.sqrt(halfWidth * halfWidth + halfHeight * halfHeight);

        //Compute pythagorean distance between rawX,rawY and the center of the view
        float xDist = halfWidth - rawX;
        float yDist = halfHeight - rawY;
        float touchRadius = (float) Math.sqrt(xDist * xDist + yDist * yDist);

        //Scale ranges between 0.5 and 1
        float min = 0.5f;
        // A touch at the centre gives 0.5 and a touch at a corner gives 1. Touches outside the
        // view give more than 1.
        return min + (touchRadius / circleRadius) * (1 - min);
    }

}
