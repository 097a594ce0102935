/*
 * Shows a duration in whole seconds beside a wave icon that flips between two frames while
 * animating. An infinitely repeating 600 ms animator over 1 to 5 picks the frame by whether its
 * value is even. The inverted flag chooses the other frame pair and places the icon before the
 * text. The public methods post their view changes to the main thread, so they can be called from
 * other threads.
 */
package com.ralnevia.android.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.ValueAnimator;
import com.ralnevia.android.R;

import java.util.concurrent.TimeUnit;

public class SoundWaveView extends LinearLayout {
    private TextView durationText;
    private ImageView waveIcon;
    private ValueAnimator animator;
    /**
     * Read on every animation update to choose wave3/wave4 instead of wave1/wave2.
     */
    private boolean inverted;

    public SoundWaveView(Context context) {
        super(context);
        init(context, null);
    }

    public SoundWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public SoundWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SoundWaveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.sound_wave_view, this, true);
        durationText = (TextView) findViewById(R.id.wave_text);
        waveIcon = (ImageView) findViewById(R.id.wave_icon);
        // Over each 600 ms pass the value runs 1 to 5 and restarts. Odd values show wave2 and even
        // values show wave1 (wave4 and wave3 when inverted), so the icon alternates.
        animator = ValueAnimator.ofInt(1, 5);
        animator.setDuration(600L);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (((Integer) animation.getAnimatedValue()) % 2 == 0) {
                    waveIcon.setImageResource(inverted ? R.drawable.wave3 : R.drawable.wave1);
                } else {
                    waveIcon.setImageResource(inverted ? R.drawable.wave4 : R.drawable.wave2);
                }
            }
        });
    }

    @SuppressLint("SetTextI18n")
    public void setDuration(final long millis) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Seconds are truncated and followed by a double-quote mark: 2500 ms shows as 2".
                durationText.setText(TimeUnit.MILLISECONDS.toSeconds(millis) + "\"");
            }
        });
    }

    public void startAnimation() {
        if (waveIcon != null && animator != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Starting shows the icon first; stopping makes it invisible rather than gone,
                    // so the layout keeps its space.
                    waveIcon.setVisibility(View.VISIBLE);
                    animator.start();
                }
            });
        }
    }

    public void stopAnimation() {
        if (waveIcon != null && animator != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    waveIcon.setVisibility(View.INVISIBLE);
                    animator.cancel();
                }
            });

        }
    }

    /**
     * Removes both children and re-adds them in the new order. The icon is reset to the odd-value
     * frame of the chosen pair.
     */
    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        removeAllViews();
        if (inverted) {
            addView(waveIcon);
            addView(durationText);
            waveIcon.setImageResource(R.drawable.wave4);
        } else {
            addView(durationText);
            addView(waveIcon);
            waveIcon.setImageResource(R.drawable.wave2);
        }
    }
}
