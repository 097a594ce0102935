/*
 * Drawing overlay for editing a remark: it inflates its layout, wires the brush, hue bar, color
 * indicator and undo/confirm/discard buttons, and routes their events. The brush reports busy/idle
 * changes back here, which hide or show the controls and enable the confirm button only once
 * something is drawn. Save and discard are forwarded to the `EditModeListener` set through
 * `setEditEventListener` and then clear the brush. The host can read the brush layer, or the brush
 * plus text layer, as drawing-cache bitmaps.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevia.android.R;
import com.ralnevia.android.ScreenUtils;
import com.ralnevia.android.meta.RemarkPostInfo;
import com.ralnevia.android.util.Logger;

public class RemarkEditModeLayout extends FrameLayout implements View.OnClickListener,
        BrushView.BrushListener, ColorHueBar.OnColorChangedListener {

    public RemarkEditModeLayout(Context context) {
        super(context);

        initView(context, null, 0);
    }

    public RemarkEditModeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context, attrs, 0);
    }

    public RemarkEditModeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RemarkEditModeLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        initView(context, attrs, defStyle);
    }

    private BrushView brushView;
    private RelativeLayout controlsLayout;
    private FloatingActionButton confirmButton;
    private ImageButton undoButton;
    private ImageButton discardButton;
    private FrameLayout brushAndTextLayout;

    private ColorIndicatorView colorIndicator;
    private ColorHueBar hueBar;

    private EditModeListener editEventListener;

    private LinearLayout headerLayout;

    private TextView messageTextView;

    private static final String TAG = RemarkEditModeLayout.class.getSimpleName();

    private void initView(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater.from(context).inflate(R.layout.widget_remark_edit_mode, this, true);

        Logger.debug(TAG, "initView");

        hueBar = (ColorHueBar) findViewById(R.id.hue_bar);

        colorIndicator = (ColorIndicatorView) findViewById(R.id.color_indicator);

        brushView = (BrushView) findViewById(R.id.brush_view);
        undoButton = (ImageButton) findViewById(R.id.undo_button);
        confirmButton = (FloatingActionButton) findViewById(R.id.fab_confirm);
        discardButton = (ImageButton) findViewById(R.id.discard_button);
        controlsLayout = (RelativeLayout) findViewById(R.id.controls_layout);
        brushAndTextLayout = (FrameLayout) findViewById(R.id.brush_and_text_layout);
        headerLayout = (LinearLayout) findViewById(R.id.header_header);
        // The message text view is looked up inside the header, not the whole overlay.
        messageTextView = (TextView) headerLayout.findViewById(R.id.title_text_view);

        // add a margin to better position the relevant remark text view

        MarginLayoutParams lp = (MarginLayoutParams) headerLayout.getLayoutParams();

        // On API 19 and up the status bar height is added to the top margin; below that only the
        // dimension resource is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            lp.topMargin = headerLayout.getContext().getResources().getDimensionPixelSize(R.dimen.remark_text_margin_top) +
                    ScreenUtils.getStatusBarHeight(headerLayout.getContext());
        } else {
            lp.topMargin = headerLayout.getContext().getResources().getDimensionPixelSize(R.dimen.remark_text_margin_top);
        }

        // The changed params must be set back for the new margin to take effect.
        headerLayout.setLayoutParams(lp);
        headerLayout.setBackgroundColor(Color.TRANSPARENT);

        // When the device has no hardware keys, the navigation bar height is added to the
        // controls' existing bottom padding so they sit above the on-screen bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                ScreenUtils.hasNoHardwareKeys(context)) {
            controlsLayout.setPadding(controlsLayout.getPaddingLeft(), controlsLayout.getPaddingTop(), controlsLayout.getPaddingRight(),
                    controlsLayout.getPaddingBottom() + ScreenUtils.getNavigationBarHeight(context));
        }

        //set up listeners

        colorIndicator.setOnClickListener(this);

        hueBar.setOnColorChangedListener(this);
        // Starts the hue bar at the primary light text color.
        hueBar.setPickedColor(getResources().getColor(R.color.text_primary_light));

        // The brush reports drawing start and end through `onBusyChanged` and `onIdleChanged`.
        brushView.setBrushListener(this);

        undoButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        discardButton.setOnClickListener(this);

        // fix brush color

        brushView.setColor(colorIndicator.getColor());

        //enable drawing caches

        brushView.setDrawingCacheEnabled(true);
        // With drawing caches on, `getDrawingCache` can return bitmaps of the brush layer and of
        // the brush plus text layer.
        brushAndTextLayout.setDrawingCacheEnabled(true);

        //disable confirm button on start
        disableConfirmButton();
    }

    @Override
    public void onClick(View v) {
        // Dispatch depends on view ids, so the ids in the inflated layout must match these cases.
        switch (v.getId()) {
            case R.id.undo_button:
                if (brushView != null) {
                    brushView.undo();
                }

                break;
            // The listener runs before the brush is cleared, so it can still read the drawing
            // caches; after `clear()` the cache getters return null once the brush reports empty.
            case R.id.fab_confirm:
                if (editEventListener != null) {
                    editEventListener.onEditSave();
                }

                if (brushView != null) {
                    brushView.clear();
                }
                break;
            case R.id.discard_button:
                if (editEventListener != null) {
                    editEventListener.onEditDiscard();
                }

                if (brushView != null) {
                    brushView.clear();
                }

                break;
            // Tapping the indicator toggles the hue bar; `INVISIBLE` keeps its layout space when
            // hidden.
            case R.id.color_indicator:
                if (hueBar.getVisibility() == VISIBLE) {
                    hueBar.setVisibility(INVISIBLE);
                } else {
                    hueBar.setVisibility(VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onColorChanged(int color) {
        if (colorIndicator != null) {
            colorIndicator.setColor(color);
        }

        // The brush takes the color back from the indicator, so both always use whatever the
        // indicator stored.
        if (brushView != null && colorIndicator != null) {
            brushView.setColor(colorIndicator.getColor());
        }
    }

    /**
     * While a stroke is being drawn, the controls are hidden; undo actions leave them visible.
     */
    @Override
    public void onBusyChanged(boolean isUndoAction) {
        if (controlsLayout != null && !isUndoAction) {
            controlsLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * When drawing stops the controls return, except after undo, and the confirm state follows
     * whether anything is drawn. An undo that removes the last stroke disables confirm again.
     */
    @Override
    public void onIdleChanged(boolean isUndoAction) {
        if (controlsLayout != null && !isUndoAction) {
            controlsLayout.setVisibility(VISIBLE);
        }

        if (brushView.isEmpty()) {
            disableConfirmButton();
        } else {
            enableConfirmButton();
        }
    }

    private void enableConfirmButton() {
        if (confirmButton != null) {
            confirmButton.setEnabled(true);
            // The icon tint shows the enabled state: primary light when enabled, and the
            // `white54a` color when disabled.
            confirmButton.setColorFilter(getResources().getColor(R.color.text_primary_light));
        }
    }

    private void disableConfirmButton() {
        if (confirmButton != null) {
            confirmButton.setEnabled(false);
            confirmButton.setColorFilter(getResources().getColor(R.color.white54a));
        }
    }

    public void setEditEventListener(EditModeListener editEventListener) {
        this.editEventListener = editEventListener;
    }

    public void hideControls() {
        if (controlsLayout != null) {
            controlsLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * Returns null when nothing is drawn, so callers can tell an empty edit from a real one.
     */
    public Bitmap getBrushViewDrawingCache() {
        if (brushView != null && !brushView.isEmpty()) {
            return brushView.getDrawingCache();
        }

        return null;
    }

    /**
     * Returns the combined brush and text bitmap, but it is gated on the brush alone, so text with
     * no strokes yields null.
     */
    public Bitmap getBrushAndTextDrawingCache() {
        if (brushView != null && brushAndTextLayout != null && !brushView.isEmpty()) {
            return brushAndTextLayout.getDrawingCache();
        }

        return null;
    }

    public TextView getMessageTextView() {
        return messageTextView;
    }

    /**
     * The host screen's side of the edit overlay: edit mode was entered or left, and the post
     * built from an edit changed.
     */
    public interface EditModeCallback {
        void onEditModeChanged();

        void onPostInfoChanged(RemarkPostInfo remarkPostInfo);
    }

    /**
     * Receives the user's save or discard choice; both fire before the brush is cleared.
     */
    public interface EditModeListener {
        void onEditSave();

        void onEditDiscard();
    }
}
