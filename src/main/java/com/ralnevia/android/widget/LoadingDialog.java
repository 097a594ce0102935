/*
 * Shows a title-less dialog with a transparent window whose content is an inflated layout holding
 * a spinning circular drawable and a text label that setProgress can fill.
 */
package com.ralnevia.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralnevia.android.R;

public class LoadingDialog extends Dialog {
	private TextView progressText;
	private View contentView;
	private boolean progressTextEnabled = false;

	public LoadingDialog(Context context) {
		super(context);
		setupView(context, 0);
	}

	private void setupView(Context context, int theme) {
		// Requesting the no-title feature has to happen before setContentView adds content to the
		// window.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		contentView = LayoutInflater.from(context).inflate(R.layout.view_progress, null);
		CircleImageView wheel = (CircleImageView) contentView.findViewById(R.id.wheel);
		progressText = (TextView) contentView.findViewById(R.id.progress_text);
		CircularProgressDrawable progressDrawable = new CircularProgressDrawable(context, contentView);
		progressDrawable.setColors(new int[] { context.getResources().getColor(R.color.progress_stroke) });
		progressDrawable.setBackgroundColor(0xFFFAFAFA);
		progressDrawable.setAlpha(0xFF);
		progressDrawable.start();
		wheel.setImageDrawable(progressDrawable);
		setContentView(contentView);
		// The transparent background replaces the default dialog frame, so only the inflated
		// layout shows.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setProgress(int p) {
		// The label changes only while progressTextEnabled is set; 42 is shown as "42%".
		if (progressTextEnabled)
			progressText.setText(String.format("%d%%", p));
	}
}
