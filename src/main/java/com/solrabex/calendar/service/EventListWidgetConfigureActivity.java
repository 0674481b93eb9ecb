/*
 * Lets the user pick a background color, its transparency and a text color for one placed list
 * widget, with a live preview on the text field while typing. Colors are stored in
 * SharedPreferences under keys that end with the widget id. EventListWidget reads them back when
 * it draws, and its onDeleted removes them through deleteThemePref. The activity gets the widget
 * id from its intent and stays at RESULT_CANCELED unless the add button saves valid colors. In
 * that case it hands back RESULT_OK with the same id.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import com.solrabex.calendar.R;

/**
 * The configuration screen for the {@link EventListWidget EventListWidget} AppWidget.
 */
public class EventListWidgetConfigureActivity extends Activity {

    /**
     * Any string Color.parseColor accepts, such as #RRGGBB or a color name, is a valid entry.
     */
    EditText backgroundColorText, textColorText;
    /**
     * An intent without extras leaves INVALID_APPWIDGET_ID here, which also ends the activity in
     * onCreate.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Transparency control: progress p gives alpha 255 - p, so 0 means fully opaque.
     */
    SeekBar mSeekBar;

    /**
     * One preferences file serves all widgets. Each key is one of the prefixes below followed by
     * the id, such as appwidget_event_list_text_42.
     */
    private static final String PREFS_NAME = "com.solrabex.calendar.service.EventListWidget";
    private static final String PREF_BACKGROUND_KEY = "appwidget_event_list_background_";
    private static final String PREF_TEXT_KEY = "appwidget_event_list_text_";

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = EventListWidgetConfigureActivity.this;

            String backgroundStr = backgroundColorText.getText().toString();
            String textStr = textColorText.getText().toString();
            int progress = mSeekBar.getProgress();
            // When the button is clicked, store the colors locally

            try {
                // Example: progress 55 gives alpha 200. Text that cannot be parsed makes initColor
                // throw, the toast appears and the activity stays open.
                int alpha = (255 - progress);
                int backgroundColor = initColor(backgroundStr, alpha);
                saveBackgroundPref(context, mAppWidgetId, backgroundColor);

                int textColor = initColor(textStr, 255);
                saveTextPref(context, mAppWidgetId, textColor);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // Draws the widget with the new colors right away, before the id is returned with
                // RESULT_OK so the host keeps the placement.
                EventListWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            } catch (Exception e) {
                Toast.makeText(EventListWidgetConfigureActivity.this, "颜色格式有误", Toast.LENGTH_SHORT).show();
            }


        }
    };

    /**
     * Any alpha in the string is replaced: "#FF0000" with alpha 200 gives ARGB 200, 255, 0, 0.
     * Color.parseColor throws IllegalArgumentException on unknown text, and callers catch it.
     */
    static int initColor(String color, int alpha) throws Exception {
        int parsedColor = Color.parseColor(color);
        return Color.argb(alpha, Color.red(parsedColor), Color.green(parsedColor), Color.blue(parsedColor));
    }

    static void saveBackgroundPref(Context context, int appWidgetId, int color) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.putInt(PREF_BACKGROUND_KEY + appWidgetId, color);
        prefs.apply();
    }

    /**
     * Falls back to the translucent color resource for a widget that was never configured.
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

    /**
     * Falls back to opaque black.
     */
    static int loadTextPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getInt(PREF_TEXT_KEY + appWidgetId, Color.BLACK);
    }

    /**
     * Removes both keys in one edit, and apply writes them in the background.
     */
    static void deleteThemePref(Context context, int appWidgetId) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        editor.remove(PREF_TEXT_KEY + appWidgetId);
        editor.remove(PREF_BACKGROUND_KEY + appWidgetId);
        editor.apply();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.layout_background_configure);
        // The app theme color tints the status bar, title, seek bar and add button.
        int color = Settings.getColor(getApplicationContext());
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // 必须声明这个flag才能调用setStatusBarColor设置颜色
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setBackgroundDrawable(null);
        window.setStatusBarColor(color);

        findViewById(R.id.title).setBackgroundColor(color);
        backgroundColorText = findViewById(R.id.appwidget_color);
        mSeekBar = findViewById(R.id.appwidget_seek_bar);

        mSeekBar.setProgressTintList(ColorStateList.valueOf(color));
        mSeekBar.setThumbTintList(ColorStateList.valueOf(color));

        textColorText = findViewById(R.id.appwidget_text_color);

        // Rebuilds the preview from both fields and the seek bar: the text field takes the
        // background color as its tint and the text color as its text color. Parse errors from
        // half-typed strings are ignored, which leaves the last valid preview.
        backgroundColorText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String backgroundStr = backgroundColorText.getText().toString();
                    String textStr = textColorText.getText().toString();
                    int progress = mSeekBar.getProgress();

                    int alpha = 255 - progress;
                    int backgroundColor = initColor(backgroundStr, alpha);
                    textColorText.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));

                    int textColor = initColor(textStr, 255);
                    textColorText.setTextColor(textColor);
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Builds the same preview as above, run when the text color changes.
        textColorText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {

                    String backgroundStr = backgroundColorText.getText().toString();
                    String textStr = textColorText.getText().toString();
                    int progress = mSeekBar.getProgress();

                    int alpha = 255 - progress;
                    int backgroundColor = initColor(backgroundStr, alpha);
                    textColorText.setBackgroundTintList(ColorStateList.valueOf(backgroundColor));

                    int textColor = initColor(textStr, 255);
                    textColorText.setTextColor(textColor);
                } catch (Exception e) {
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button addButton = findViewById(R.id.add_button);
        addButton.setOnClickListener(mOnClickListener);

        addButton.setTextColor(color);
        // Find the widget id from the intent.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

    }
}
