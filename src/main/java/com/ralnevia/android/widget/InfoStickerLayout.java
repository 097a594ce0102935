/*
 * Shows a small sticker that is hidden, a 24-hour clock drawn in a font from the app's assets, or
 * an icon for today's weekday. Each toggleMode call moves to the next mode in the order week,
 * time, none, then back to week. It can also mark the given button selected, and updateView then
 * shows the matching child. The weekday icon is chosen once, when the view is built, and the time
 * text is set only when time mode is entered, so neither changes while a mode stays on screen.
 */
package com.ralnevia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevia.android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * This is a 2x2 icon used to display info.
 * In case of :
 * 1. time, display a digital text showing the hour and minute.
 * 2. date, display an icon for the current day of the week.
 */
public class InfoStickerLayout extends FrameLayout {
    private TextView timeText;
    private ImageView weekIcon;
    private InfoStickerMode mode;
    /**
     * Off by default, so toggleMode leaves the button's selected state alone until
     * setEnableSelectedHighlight(true) is called.
     */
    private boolean selectedHighlightEnabled = false;

    public enum InfoStickerMode {
        INFO_STICKER_MODE_WEEK,
        INFO_STICKER_MODE_TIME,
        INFO_STICKER_MODE_NONE;
    }

    /**
     * Maps Calendar's DAY_OF_WEEK values to sticker drawables.
     */
    private final static SparseIntArray dayIconMap = new SparseIntArray();

    static {
        dayIconMap.put(Calendar.MONDAY, R.drawable.sticker_monday);
        dayIconMap.put(Calendar.TUESDAY, R.drawable.sticker_tuesday);
        dayIconMap.put(Calendar.WEDNESDAY, R.drawable.sticker_wednesday);
        dayIconMap.put(Calendar.THURSDAY, R.drawable.sticker_thursday);
        dayIconMap.put(Calendar.FRIDAY, R.drawable.sticker_friday);
        dayIconMap.put(Calendar.SATURDAY, R.drawable.sticker_saturday);
        dayIconMap.put(Calendar.SUNDAY, R.drawable.sticker_sunday);
    }

    public InfoStickerLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public InfoStickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public InfoStickerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public InfoStickerLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.info_sticker_layout, this, true);
        timeText = (TextView)findViewById(R.id.info_sticker_time);
        weekIcon = (ImageView)findViewById(R.id.info_sticker_week_day_icon);
        // Starting in NONE means updateView hides the whole sticker at first.
        mode = InfoStickerMode.INFO_STICKER_MODE_NONE;
        timeText.setTypeface(Typeface.createFromAsset(context.getAssets(), "CourierRemark.ttf"), Typeface.NORMAL);
        final Calendar calendar = Calendar.getInstance();
        // Sunday's icon is the fallback if the weekday has no entry.
        weekIcon.setImageResource(dayIconMap.get(calendar.get(Calendar.DAY_OF_WEEK), R.drawable.sticker_sunday));
        updateView();
    }

    public void toggleMode(ImageButton infoStickerToggleButton) {
        int currentModeNum = mode.ordinal() + 1;
        // Past the last constant, NONE at ordinal 2, the cycle wraps. From NONE, 2+1=3 gives WEEK;
        // WEEK 0+1 gives TIME, and TIME 1+1 gives NONE.
        if (currentModeNum > InfoStickerMode.INFO_STICKER_MODE_NONE.ordinal()) {
            mode = InfoStickerMode.INFO_STICKER_MODE_WEEK;
        } else {
            mode = InfoStickerMode.values()[currentModeNum];
        }

        if (infoStickerToggleButton != null && selectedHighlightEnabled) {
            // Selected in WEEK and TIME, cleared in NONE.
            infoStickerToggleButton.setSelected(mode != InfoStickerMode.INFO_STICKER_MODE_NONE);
        }
        updateView();
    }

    private void updateView() {
        switch (mode) {
            case INFO_STICKER_MODE_TIME:
                setVisibility(VISIBLE);
                timeText.setVisibility(VISIBLE);
                // INVISIBLE keeps the icon's space in the layout while the text shows.
                weekIcon.setVisibility(INVISIBLE);
                final Calendar calendar = Calendar.getInstance();
                final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                // Formats the current hour and minute in 24-hour form, so 9:05 pm shows as 21:05.
                final String timeNow = dateFormat.format(calendar.getTime());
                timeText.setText(timeNow);
                break;
            case INFO_STICKER_MODE_WEEK:
                setVisibility(VISIBLE);
                timeText.setVisibility(INVISIBLE);
                weekIcon.setVisibility(VISIBLE);
                break;
            case INFO_STICKER_MODE_NONE:
                // Only the sticker itself is hidden; its children keep their last visibility.
                setVisibility(GONE);
                break;
        }
    }

    public void setEnableSelectedHighlight(boolean enableSelectedHighlight) {
        selectedHighlightEnabled = enableSelectedHighlight;
    }
}
