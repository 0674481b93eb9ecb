/*
 * Edits the colors and event shown by one CountDownWidget instance and stores them under
 * per-widget keys that CountDownWidget reads back through the static load helpers. Two text fields
 * hold color strings, and the seek bar sets background transparency. Each edit re-parses them
 * through initColor and repaints a local preview with refreshPreview. EventSelectActivity supplies
 * the event. The add button saves everything, renders the widget and returns RESULT_OK, or shows a
 * toast when a color string does not parse.
 */
package com.solrabex.calendar.service;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solrabex.calendar.R;
import com.solrabex.calendar.client.EventSelectActivity;

import org.litepal.crud.DataSupport;

/**
 * The configuration screen for the {@link CountDownWidget CountDownWidget} AppWidget.
 */
public class CountDownWidgetConfigureActivity extends Activity
        implements SeekBar.OnSeekBarChangeListener {

    /**
     * Widget being configured. onCreate finishes when the launching intent carries no valid id.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Request code that ties the EventSelectActivity result to onActivityResult.
     */
    private final static int SELECT_EVENT = 323874;

    EditText backgroundColorText, textColorText;
    SeekBar mSeekBar;
    TextView tvEvent, tvDetail, tvInterval;
    /**
     * Last successfully parsed colors, used only by the preview; the save listener parses the text
     * fields again.
     */
    int textColor = Color.BLACK;
    int bgColor = Color.WHITE;
    /**
     * Event chosen in EventSelectActivity, or null until one is picked.
     */
    EventItem mEventItem;

    /**
     * Parses the string with Color.parseColor, which throws on text it cannot read, then replaces
     * the alpha. For example, "#FF0000" with alpha 200 becomes argb(200, 255, 0, 0), and any alpha
     * written in the string is dropped.
     */
    static int initColor(String color, int alpha) throws Exception {
        int parsedColor = Color.parseColor(color);
        int red = Color.red(parsedColor), green = Color.green(parsedColor), blue = Color.blue(parsedColor);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Each key gets the widget id appended, giving every widget instance its own three entries.
     */
    private static final String PREFS_NAME = "com.solrabex.calendar.service.CountDownWidget";
    private static final String PREF_TEXT_KEY = "appwidget_count_down_text_";
    private static final String PREF_BACKGROUND_KEY = "appwidget_count_down_background_";
    private static final String PREF_EVENT_ID_KEY = "appwidget_event_id_";

    static void saveEventPref(Context context, int appWidgetId, int eventId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.putInt(PREF_EVENT_ID_KEY + appWidgetId, eventId);
        prefs.apply();
    }

    /**
     * Ids of zero or less, including the -1 default and the -1 saved when no event was chosen,
     * give null. Any other id is fetched from the LitePal database.
     */
    static EventItem loadEventPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int id = prefs.getInt(PREF_EVENT_ID_KEY + appWidgetId, -1);
        if (id > 0)
            return DataSupport.find(EventItem.class, id);
        else
            return null;
    }

    static void saveBackgroundPref(Context context, int appWidgetId, int color) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.putInt(PREF_BACKGROUND_KEY + appWidgetId, color);
        prefs.apply();
    }

    /**
     * Falls back to the translucent color resource when no background was saved.
     */
    static int loadBackgroundPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getInt(PREF_BACKGROUND_KEY + appWidgetId, context.getResources().getColor(R.color.translucent));
    }

    static void saveTextPref(Context context, int appWidgetId, int color) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.putInt(PREF_TEXT_KEY + appWidgetId, color);
        prefs.apply();
    }

    static int loadTextPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getInt(PREF_TEXT_KEY + appWidgetId, Color.BLACK);
    }


    /**
     * Called from CountDownWidget.onDeleted to drop all three entries of a removed widget.
     */
    static void deleteThemePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.remove(PREF_TEXT_KEY + appWidgetId);
        prefs.remove(PREF_BACKGROUND_KEY + appWidgetId);
        prefs.remove(PREF_EVENT_ID_KEY + appWidgetId);
        prefs.apply();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Remains the result if the user leaves without saving, so the host drops the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.count_down_widget_configure);
        int themeColor = Settings.getColor(getApplicationContext());
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setBackgroundDrawable(null);
        getWindow().setStatusBarColor(themeColor);
        findViewById(R.id.title).setBackgroundColor(themeColor);
        tvEvent = findViewById(R.id.tv_event);
        tvDetail = findViewById(R.id.tv_detail);
        tvInterval = findViewById(R.id.tv_interval);
        backgroundColorText = findViewById(R.id.appwidget_color);
        mSeekBar = findViewById(R.id.appwidget_seek_bar);
        mSeekBar.setProgressTintList(ColorStateList.valueOf(themeColor));
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.setThumbTintList(ColorStateList.valueOf(themeColor));
        textColorText = findViewById(R.id.appwidget_text_color);
        // Re-parses the background on every keystroke with alpha 255 minus the seek bar progress.
        // Incomplete or invalid text throws and is ignored, so the preview keeps the last valid
        // color.
        backgroundColorText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String color = backgroundColorText.getText().toString();
                    int progress = mSeekBar.getProgress();
                    bgColor = initColor(color, 255 - progress);
                    refreshPreview();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The text color is always parsed as fully opaque.
        textColorText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String color = textColorText.getText().toString();
                    textColor = initColor(color, 255);
                    refreshPreview();
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button btnAdd = findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(mOnClickListener);
        btnAdd.setTextColor(themeColor);
        // Opens the event list, whose selection returns through onActivityResult.
        findViewById(R.id.btn_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(CountDownWidgetConfigureActivity.this, EventSelectActivity.class), SELECT_EVENT);
            }
        });
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // With no widget id there is nothing to configure, so the activity closes with
        // RESULT_CANCELED.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_EVENT) {
            if (resultCode == RESULT_OK && data != null) {
                // The chosen event arrives as a serializable extra under event_result.
                mEventItem = (EventItem) data.getSerializableExtra("event_result");
                refreshPreview();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String color = backgroundColorText.getText().toString();
        // Seek bar progress maps inversely to alpha: progress 0 gives an opaque background, and
        // progress 155 gives alpha 100. An unparsable color leaves bgColor as it was, but the
        // preview is still repainted.
        int alpha = 255 - progress;
        try {
            bgColor = initColor(color, alpha);
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        refreshPreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void refreshPreview() {
        // Tints the preview item and text with the current colors. The event fields are filled
        // only once an event is chosen; until then the layout's own text stays.
        findViewById(R.id.item).setBackgroundTintList(ColorStateList.valueOf(bgColor));
        tvEvent.setTextColor(textColor);
        tvDetail.setTextColor(textColor);
        tvInterval.setTextColor(textColor);
        ((TextView) findViewById(R.id.interval)).setTextColor(textColor);
        if (mEventItem != null) {
            tvEvent.setText(mEventItem.getEvent());
            tvDetail.setText(mEventItem.getDate() + " " + mEventItem.getLocation());
            tvInterval.setText(String.valueOf(EventItemHelper.calculateIntervalWithRepeatType(mEventItem)));
        }
    }

    /**
     * Parses both text fields again instead of using the preview fields. Preferences are written
     * before CountDownWidget.updateAppWidget so the render reads the new values. A bad background
     * string throws before anything is saved, while a bad text color throws after the background
     * is already stored. Either way the toast appears and the activity stays open.
     */
    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = CountDownWidgetConfigureActivity.this;
            String bgColor = backgroundColorText.getText().toString();
            String textColor = textColorText.getText().toString();
            int progress = mSeekBar.getProgress();
            try {
                saveBackgroundPref(context, mAppWidgetId, initColor(bgColor, 255 - progress));
                saveTextPref(context, mAppWidgetId, initColor(textColor, 255));
                // -1 is stored when no event was picked, and loadEventPref reads it as no event.
                saveEventPref(context, mAppWidgetId, mEventItem != null ? (int) mEventItem.getId() : -1);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                CountDownWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
                Intent resultValue = new Intent();
                // Hands the widget id back with RESULT_OK so the host adds the configured widget.
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            } catch (Exception e) {
                Toast.makeText(CountDownWidgetConfigureActivity.this, "颜色格式有误", Toast.LENGTH_SHORT).show();
            }

        }
    };
}
