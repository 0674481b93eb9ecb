/*
 * Lets the user pick a picture and a transparency level for one CalendarWithPictureWidget
 * instance, then stores both under per-widget SharedPreferences keys that the static load helpers
 * read back. onCreate shows a default drawable, and a picture chosen through Matisse replaces it.
 * Each new bitmap is blurred on a worker thread, and the result reaches the views through
 * RefreshHandler. The seek bar drives a live alpha preview. Saving writes the path and progress,
 * asks CalendarWithPictureWidget to redraw the widget and returns RESULT_OK with the widget id.
 */
package com.solrabex.calendar.service;

import android.annotation.TargetApi;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.solrabex.calendar.R;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.util.EnumSet;
import java.util.List;

public class CalendarWithPictureWidgetConfigureActivity extends Activity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Widget being configured, read from the launching intent's extras. It stays
     * INVALID_APPWIDGET_ID when no id is supplied, and onCreate then finishes.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Each key prefix gets the widget id appended, so widget 7 stores its picture under
     * appwidget_picture_path_7 and the settings of different widget instances never collide.
     */
    private static final String PREFS_NAME = "com.solrabex.calendar.service.CalendarWithPictureWidget";
    private static final String PREF_PICTURE_KEY = "appwidget_picture_path_";
    private static final String PREF_ALPHA_KEY = "appwidget_alpha_";
    /**
     * REQUEST_CODE_CHOOSE matches the Matisse picker result in onActivityResult, and REFRESH_IMG
     * is the only message code RefreshHandler reacts to.
     */
    static final int REQUEST_CODE_CHOOSE = 2384;
    static final int REFRESH_IMG = 238324;

    /**
     * Picture path that Save stores. It stays empty until a picture is chosen, and an empty stored
     * path makes loadImagePref fall back to the default drawable.
     */
    private String path = "";
    /**
     * bitmap is the scaled-down picture shown unblurred in mImageViewCover. blurBitmap is written
     * by the worker threads and read by RefreshHandler on the UI thread.
     */
    Bitmap bitmap = null;
    Bitmap blurBitmap = null;

    /**
     * Created while the activity is constructed on the main thread, so it is bound to the main
     * looper and its handleMessage may touch views.
     */
    private RefreshHandler handler = new RefreshHandler();

    ImageView mImageView, mImageViewCover;
    SeekBar seekBar;
    Button btnSelectPicture, btnSave;

    static void saveImagePref(Context context, int appWidgetId, String path) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.putString(PREF_PICTURE_KEY + appWidgetId, path);
        prefs.apply();
    }

    static void saveAlphaPref(Context context, int appWidgetId, int progress) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.putInt(PREF_ALPHA_KEY + appWidgetId, progress);
        prefs.apply();
    }

    static int loadAlphaPref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        return prefs.getInt(PREF_ALPHA_KEY + appWidgetId, 0);
    }

    /**
     * Decodes the saved file path for this widget, or the bundled default drawable when no path or
     * an empty path is stored.
     */
    static Bitmap loadImagePref(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String path = prefs.getString(PREF_PICTURE_KEY + appWidgetId, "");
        if (!path.equals(""))
            return BitmapFactory.decodeFile(path);
        else
            return BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.src_default);
    }

    /**
     * Removes both of this widget's entries in one apply; the picture file on disk is not touched.
     */
    static void deleteThemePref(Context context, int appWidgetId) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        prefs.remove(PREF_PICTURE_KEY + appWidgetId);
        prefs.remove(PREF_ALPHA_KEY + appWidgetId);
        prefs.apply();
    }

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set first so that leaving without saving reports a cancel and the host does not keep an
        // unconfigured widget. onClick replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.layout_calendar_with_picture_widget_configure);
        int color = Settings.getColor(getApplicationContext());
        // Colors the status bar and title with the theme color from Settings.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(color);
        getWindow().setBackgroundDrawable(null);
        findViewById(R.id.title).setBackgroundColor(color);
        mImageView = findViewById(R.id.src_img);
        mImageViewCover = findViewById(R.id.src_img_cover);
        seekBar = findViewById(R.id.img_alpha);
        btnSelectPicture = findViewById(R.id.btn_select);
        btnSave = findViewById(R.id.add_button);

        ColorStateList themeColor = ColorStateList.valueOf(color);
        // Starts the preview from the same default drawable that loadImagePref falls back to when
        // no path is saved.
        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.src_default);

        // The blurred view stays hidden until the worker thread finishes and RefreshHandler shows
        // it.
        mImageView.setVisibility(View.INVISIBLE);
        new Thread() {
            @Override
            public void run() {
                // Compression and blurring run off the UI thread. The empty message then hands the
                // result back through the main-thread handler.
                bitmap = BitmapHelper.BitmapCompress(bitmap, 70);
                blurBitmap = BitmapHelper.blurBitmap(CalendarWithPictureWidgetConfigureActivity.this, bitmap);
                handler.sendEmptyMessage(REFRESH_IMG);
                super.run();
            }
        }.start();
        seekBar.setOnSeekBarChangeListener(this);
        mImageView.setOnClickListener(this);
        btnSelectPicture.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnSave.setTextColor(color);
        btnSelectPicture.setTextColor(color);
        seekBar.setThumbTintList(themeColor);
        seekBar.setProgressTintList(themeColor);


        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a valid widget id there is nothing to configure, so the activity closes with the
        // RESULT_CANCELED set above.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the picker is handled. Cancelling keeps the current
        // picture and path.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
            handleImageOnKitKat(data);
        }
    }

    @TargetApi(19)
    private void handleImageOnKitKat(Intent data) {
        // maxSelectable(1) in onClick limits the result to one item, so only the first URI is
        // read.
        List<Uri> selected = Matisse.obtainResult(data);
        Uri uri = selected.get(0);
        if (uri != null) {
            String scheme = uri.getScheme();
            // Turns the URI into a file path. A URI without a scheme or with the file scheme gives
            // its own path, and a content URI is looked up in the MediaStore DATA column. Any
            // other scheme, or a failed lookup, leaves path null.
            path = null;
            if (scheme == null)
                path = uri.getPath();
            else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                path = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                Cursor cursor = CalendarWithPictureWidgetConfigureActivity.this.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        if (columnIndex > -1) {
                            path = cursor.getString(columnIndex);
                        }
                    }
                    cursor.close();
                }
            }

            // The chosen file is decoded and then passed with 70 to BitmapHelper.BitmapCompress
            // before it is previewed and blurred.
            bitmap = BitmapFactory.decodeFile(path);
            bitmap = BitmapHelper.BitmapCompress(bitmap, 70);
        }
        // Same hide, blur and show sequence as onCreate, but only the blur runs on the worker
        // thread. The unblurred picture goes to mImageViewCover right away.
        mImageView.setVisibility(View.INVISIBLE);
        new Thread() {
            @Override
            public void run() {
                blurBitmap = BitmapHelper.blurBitmap(CalendarWithPictureWidgetConfigureActivity.this, bitmap);
                handler.sendEmptyMessage(REFRESH_IMG);
                super.run();
            }
        }.start();
        mImageViewCover.setImageBitmap(bitmap);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
        // Progress maps inversely to alpha: progress 0 keeps the image fully opaque at 255, and
        // progress 55 gives 200. The change is posted to the view so it runs on the UI thread.
        mImageViewCover.post(new Runnable() {
            @Override
            public void run() {
                mImageViewCover.setImageAlpha(255 - progress);
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onClick(View v) {
        // The picture view and the select button both open the picker, and the add button commits
        // the settings.
        switch (v.getId()) {
            case R.id.btn_select:
            case R.id.src_img:
                // Opens Matisse for a single image in one of the listed formats. The choice comes
                // back to onActivityResult under REQUEST_CODE_CHOOSE.
                Matisse.from(this)
                        .choose(EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.GIF, MimeType.BMP, MimeType.WEBP))
                        .countable(true)
                        .maxSelectable(1)
                        .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.img_size))
                        .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                        .thumbnailScale(0.85f)
                        .imageEngine(new GlideEngine())
                        .forResult(REQUEST_CODE_CHOOSE);
                break;
            case R.id.add_button:
                final Context context = CalendarWithPictureWidgetConfigureActivity.this;
                // Preferences are written before updateAppWidget so the render can read this
                // instance's new path and alpha.
                saveImagePref(context, mAppWidgetId, path);
                saveAlphaPref(context, mAppWidgetId, seekBar.getProgress());
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                CalendarWithPictureWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);

                // The host expects the widget id back with RESULT_OK before it adds the configured
                // widget.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Applies a finished blur on the UI thread by making the hidden view visible and setting
     * blurBitmap into it.
     */
    private class RefreshHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == REFRESH_IMG) {
                mImageView.setVisibility(View.VISIBLE);
                mImageView.setImageBitmap(blurBitmap);
            }

            super.handleMessage(msg);
        }
    }
}
