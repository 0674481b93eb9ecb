/*
 * Configuration screen for the calendar widget. It takes background and text colors as strings,
 * plus an opacity from a slider, and previews them as they are typed. On confirm it saves them per
 * widget in SharedPreferences and redraws the widget. The static helpers store, read and remove
 * keys made from a prefix and the widget id; BiggerCalendarWidget reads colors through them at
 * render time and deletes them when a widget is removed. onCreate sets RESULT_CANCELED first, so
 * the host drops the new widget unless the button handler succeeds.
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
 * The configuration screen for the {@link com.solrabex.calendar.service.BiggerCalendarWidget BiggerCalendarWidget} AppWidget.
 */
public class BiggerCalendarWidgetConfigureActivity extends Activity {

    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries EXTRA_APPWIDGET_ID, in which
     * case onCreate finishes at once.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    EditText backgroundColorText;
    EditText textColorText;
    SeekBar mSeekBar;

    private static final String PREFS_NAME = "com.solrabex.calendar.service.BiggerCalendarWidget";
    /**
     * Keys are the prefix followed by the widget id, such as appwidget_bigger_background_42, so
     * each widget keeps its own colors.
     */
    private static final String PREF_BACKGROUND_KEY = "appwidget_bigger_background_";
    private static final String PREF_TEXT_KEY = "appwidget_bigger_text_";

    /**
     * Keeps the parsed red, green and blue but replaces the alpha. For example, "#80FF0000" with
     * alpha 200 gives 0xC8FF0000. Color.parseColor throws on an unrecognized string, and every
     * caller catches that.
     */
    static int initColor(String colorText, int alpha) throws Exception {
        int parsedColor = Color.parseColor(colorText);
        int red = Color.red(parsedColor), green = Color.green(parsedColor), blue = Color.blue(parsedColor);
        return Color.argb(alpha, red, green, blue);
    }

    static void saveBackgroundPref(Context context, int appWidgetId, int backgroundColor) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.putInt(PREF_BACKGROUND_KEY + appWidgetId, backgroundColor);
        prefs.apply();
    }

    // Read the background color from the SharedPreferences object for this widget.
    // If there is no preference saved, get the default from a resource
    static int loadBackgroundPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // When nothing is saved for this widget, the R.color.translucent resource is used.
        return prefs.getInt(PREF_BACKGROUND_KEY + appWidgetId, context.getResources().getColor(R.color.translucent));
    }

    static void saveTextPref(Context context, int appWidgetId, int textColor) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.putInt(PREF_TEXT_KEY + appWidgetId, textColor);
        prefs.apply();
    }

    static int loadTextPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // When nothing is saved for this widget, the text color defaults to opaque black.
        return prefs.getInt(PREF_TEXT_KEY + appWidgetId, Color.BLACK);
    }

    static void deleteThemePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.remove(PREF_TEXT_KEY + appWidgetId);
        prefs.remove(PREF_BACKGROUND_KEY + appWidgetId);
        prefs.apply();
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Context context = BiggerCalendarWidgetConfigureActivity.this;

            // When the button is clicked, store the chosen colors

            String backgroundColor = backgroundColorText.getText().toString();
            String fontColor = textColorText.getText().toString();
            // A higher slider value means a more transparent background: progress 55 gives alpha
            // 200.
            int progress = mSeekBar.getProgress();

            try {
                // The background is saved before the text color is parsed. A bad text color
                // therefore still leaves the new background stored, shows a format-error toast and
                // keeps the screen open for a retry.
                BiggerCalendarWidgetConfigureActivity.saveBackgroundPref(context, mAppWidgetId,
                        BiggerCalendarWidgetConfigureActivity.initColor(backgroundColor, 255 - progress));
                BiggerCalendarWidgetConfigureActivity.saveTextPref(context, mAppWidgetId,
                        BiggerCalendarWidgetConfigureActivity.initColor(fontColor, 255));

                // It is the responsibility of the configuration activity to update the app widget
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                // apply() updates the in-memory preferences at once, so this redraw already reads
                // the colors just saved.
                BiggerCalendarWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

                // Make sure we pass back the original appWidgetId
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            } catch (Exception e) {
                Toast.makeText(BiggerCalendarWidgetConfigureActivity.this, "颜色格式有误", Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.layout_background_configure);
        // The app's theme color tints the status bar, title, slider and button.
        int color = Settings.getColor(getApplicationContext());
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setBackgroundDrawable(null);
        window.setStatusBarColor(color);
        findViewById(R.id.title).setBackgroundColor(color);
        backgroundColorText = findViewById(R.id.appwidget_color);
        mSeekBar = findViewById(R.id.appwidget_seek_bar);
        mSeekBar.setProgressTintList(ColorStateList.valueOf(color));
        mSeekBar.setThumbTintList(ColorStateList.valueOf(color));
        textColorText = findViewById(R.id.appwidget_text_color);

        backgroundColorText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Live preview: the text field's background tint takes the background color with the
            // chosen alpha, and its text takes the font color. Half-typed input throws and is
            // ignored, leaving the last valid preview. Moving the slider alone does not refresh
            // it.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    String backgroundColor = backgroundColorText.getText().toString();
                    String fontColor = textColorText.getText().toString();
                    int progress = mSeekBar.getProgress();
                    int background = BiggerCalendarWidgetConfigureActivity.initColor(backgroundColor, 255 - progress);
                    textColorText.setBackgroundTintList(ColorStateList.valueOf(background));
                    int font = BiggerCalendarWidgetConfigureActivity.initColor(fontColor, 255);
                    textColorText.setTextColor(font);
                } catch (Exception ignored){
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        textColorText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same preview as the background field's watcher, so editing either field
                // refreshes both colors.
                try {
                    String backgroundColor = backgroundColorText.getText().toString();
                    String fontColor = textColorText.getText().toString();
                    int progress = mSeekBar.getProgress();
                    int background = BiggerCalendarWidgetConfigureActivity.initColor(backgroundColor, 255 - progress);
                    textColorText.setBackgroundTintList(ColorStateList.valueOf(background));
                    int font = BiggerCalendarWidgetConfigureActivity.initColor(fontColor, 255);
                    textColorText.setTextColor(font);
                } catch (Exception ignored){
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        Button button = findViewById(R.id.add_button);
        button.setOnClickListener(mOnClickListener);
        button.setTextColor(color);

        // Find the widget id from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The host passes the new widget's id as an extra; without extras the id stays invalid.
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // With no widget id the activity closes, and the earlier RESULT_CANCELED stands.
            finish();
            return;
        }
    }
}
