/*
 * Shows a one-time hint overlay made of a text label and a pointer image. It starts hidden and
 * becomes visible only when setWizardKey finds no stored true value for its key. Clicking it saves
 * true under that key and hides the view when the save reports onStop, so later setWizardKey calls
 * with that key keep it hidden.
 */
package com.ralnevia.android.widget;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevia.android.R;
import com.ralnevia.android.util.Logger;
import com.ralnevia.android.util.RemarkDbHelper;
import com.ralnevia.android.util.TaskCallback;

public class UserWizardView extends FrameLayout implements View.OnClickListener {
	private static final String TAG = UserWizardView.class.getSimpleName();
	private ImageView anchorView;
	private TextView textView;
	private String wizardKey;

	public UserWizardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	public UserWizardView(Context context) {
		super(context);
		initView(context, null, 0);
	}

	private void initView(Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater.from(context).inflate(R.layout.view_wizard_frame, this, true);
		this.textView = (TextView) findViewById(R.id.text_view);
		this.anchorView = (ImageView) findViewById(R.id.anchor_view);
		setOnClickListener(this);
		setVisibility(View.GONE);
	}

	public void setAnchorVisibility(int visibility) {
		anchorView.setVisibility(visibility);
	}

	/**
	 * Sets the pointer's bottom and right margins from the target's top edge and horizontal
	 * center, measured against the full display size. With a 1920x1080 display, a target whose top
	 * is 1500, left is 100 and width is 200, and zero deltas, bottomMargin is 420 and rightMargin
	 * is 880.
	 */
	public void anchorTo(View v, int bottomDeltaPx, int rightDeltaPx) {
		Rect loc = new Rect();
		v.getGlobalVisibleRect(loc);
		Logger.debug(TAG, loc.flattenToString() + " " + v.getWidth());
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) anchorView.getLayoutParams();
		params.bottomMargin = getContext().getResources().getDisplayMetrics().heightPixels - loc.top + bottomDeltaPx;
		params.rightMargin = getContext().getResources().getDisplayMetrics().widthPixels - loc.left - v.getWidth() / 2 + rightDeltaPx;
		anchorView.setLayoutParams(params);
	}

	public void setTextRule(int rule, int margin) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
		// Only the four ALIGN_PARENT rules set a margin, each on its matching side; any other rule
		// is still added, with the margins left unchanged.
		switch (rule) {
		case RelativeLayout.ALIGN_PARENT_LEFT:
			params.leftMargin = margin;
			break;
		case RelativeLayout.ALIGN_PARENT_RIGHT:
			params.rightMargin = margin;
			break;
		case RelativeLayout.ALIGN_PARENT_TOP:
			params.topMargin = margin;
			break;
		case RelativeLayout.ALIGN_PARENT_BOTTOM:
			params.bottomMargin = margin;
			break;
		}
		params.addRule(rule);
		textView.setLayoutParams(params);
	}

	public void setText(int strId) {
		textView.setText(strId);
	}

	public void setWizardKey(String key) {
		this.wizardKey = key;
		// A null key is stored but leaves visibility unchanged. getAsBoolean reads the string
		// "true" that onClick saves as true.
		if (key != null) {
			ContentValues cv = RemarkDbHelper.loadAllSettings(getContext());
			Boolean value = cv.getAsBoolean(key);
			if (value != null && value)
				setVisibility(View.GONE);
			else
				setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Logger.debug(TAG, "onClick prepare to dismiss");
		RemarkDbHelper.saveSettingAsync(getContext(), wizardKey, Boolean.TRUE.toString(), new TaskCallback() {

			@Override
			public void onStop() {
				setVisibility(View.GONE);
			}

			@Override
			public void onStart() {
				// skip
			}
		});
	}
}
