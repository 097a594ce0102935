/*
 * Draws a fixed-size loading indicator: an outlined, shadowed circle with a filled pie wedge
 * inside it that grows clockwise from 12 o'clock as setProgress receives a fraction. Every
 * constructor calls initAttributes, which reads the styled attributes, builds both paints and
 * computes the wedge bounds once. onMeasure and onDraw only read these fields.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.ralnevia.android.R;

public class VideoLoadingProgress extends View {
	private int padding;
	private int radius;
	private int arcRadius;
	private int strokeWidth;
	private int strokeColor;
	private int fillColor;
	private float sweepAngle;
	private Paint fillPaint;
	private Paint strokePaint;
	private RectF arcBounds;

	public VideoLoadingProgress(Context context) {
		super(context);
		initAttributes(context, null, 0);
	}

	public VideoLoadingProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public VideoLoadingProgress(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.VideoLoadingProgress, defStyleAttr, 0);
		strokeColor = ta.getColor(R.styleable.VideoLoadingProgress_vlpStrokeColor, 0xFFFFFFFF);
		// The fallback values are raw pixels: stroke 4, ring radius 48, wedge radius 40.
		strokeWidth = ta.getDimensionPixelSize(R.styleable.VideoLoadingProgress_vlpStrokeWidth, 4);
		radius = ta.getDimensionPixelSize(R.styleable.VideoLoadingProgress_vlpRadius, 48);
		arcRadius = ta.getDimensionPixelSize(R.styleable.VideoLoadingProgress_vlpArcRadius, 40);
		fillColor = ta.getColor(R.styleable.VideoLoadingProgress_vlpFillColor, Color.WHITE);
		// The TypedArray must be recycled after reading, and every value is taken from it before
		// this call.
		ta.recycle();
		this.padding = context.getResources().getInteger(R.integer.video_progress_padding);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(fillColor);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setColor(strokeColor);
		strokePaint.setStrokeWidth(strokeWidth);
		strokePaint.setShadowLayer(padding, context.getResources().getInteger(R.integer.video_progress_shadow_dx),
				context.getResources().getInteger(R.integer.video_progress_shadow_dx), context.getResources().getColor(R.color.video_progress_shadow_color));

		// The wedge square starts at padding plus twice the stroke width. With the defaults and
		// padding P, it spans P+8 to P+88 and is centered at P+48, the same point as the ring's
		// center, because 48 = 2×4 + 40. With other values the wedge and ring share a center only
		// when radius equals 2×strokeWidth + arcRadius.
		arcBounds = new RectF(padding + strokeWidth * 2, padding + strokeWidth * 2, padding + strokeWidth * 2 + arcRadius * 2, padding + strokeWidth * 2 + arcRadius * 2);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public VideoLoadingProgress(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs, defStyleAttr);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(radius + padding, radius + padding, radius, strokePaint);
		// An angle of -90 is 12 o'clock, because 0 points to 3 o'clock and positive sweeps run
		// clockwise; useCenter true closes the arc into a wedge.
		canvas.drawArc(arcBounds, -90, sweepAngle, true, fillPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The size depends only on radius and padding, whatever the parent's measure specs allow.
		setMeasuredDimension(radius * 2 + padding * 2, radius * 2 + padding * 2);
	}

	public void setProgress(double p) {
		// p is a fraction of a full turn, so 0.25 gives a 90-degree wedge; invalidate schedules
		// the redraw.
		sweepAngle = (float) (p * 360);
		invalidate();
	}

}
