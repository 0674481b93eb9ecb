/*
 * Home-screen widget that shows the event list; every placed instance is refreshed when the date
 * changes, the device boots or an event changes. updateAppWidget is where the widget gets built.
 * It binds the list to RemoteAdapter and paints the title and body backgrounds from the colors
 * saved by EventListWidgetConfigureActivity and the app color from Settings. It then pushes the
 * views to AppWidgetManager. onDeleted clears each removed widget's saved colors.
 */
package com.solrabex.calendar.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.solrabex.calendar.R;
import com.solrabex.calendar.client.AddEventActivity;
import com.solrabex.calendar.client.MainActivity;

public class EventListWidget extends AppWidgetProvider {
    /**
     * Looks up every instance of this provider, so it can be called from anywhere that has a
     * context, not only from widget callbacks.
     */
    public static void updateWidget(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, EventListWidget.class));
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Construct the RemoteViews object
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.event_list_widget);

        int backgroundColor = EventListWidgetConfigureActivity.loadBackgroundPref(context, appWidgetId);
        EventListWidgetConfigureActivity.loadTextPref(context, appWidgetId);
        Intent intent = new Intent(context, RemoteAdapter.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The intent is written into its own data URI so that intents for different widget ids do
        // not compare equal, since intent comparison ignores extras.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        Log.e("debug", "send : " + context.getPackageName());
        view.setRemoteAdapter(R.id.event_list, intent);


        // 设置背景图
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color = Settings.getColor(context);
        // The title strip takes the app color from Settings but the alpha of the saved background
        // color, so the transparency chosen on the configure screen applies to both backgrounds.
        paint.setColor(Color.argb(Color.alpha(backgroundColor), Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawRect(0, 0,300, 300, paint);
        canvas.save();
        view.setImageViewBitmap(R.id.img_title_background, bitmap);

        Date dateNow = new Date().setDateNow();
        view.setTextViewText(R.id.tv_date, dateNow.getMonth() + "月" + dateNow.getDay() + "日");

        // Clicks on list items are merged into this template, which opens MainActivity; request
        // code 1 with FLAG_UPDATE_CURRENT reuses one PendingIntent.
        view.setPendingIntentTemplate(R.id.event_list, PendingIntent.getActivity(context, 1, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));

        bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0,300, 300, paint);
        canvas.save();
        view.setImageViewBitmap(R.id.img_background, bitmap);


        // Makes the list adapter reload its data so new or changed events appear.
        AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(appWidgetId, R.id.event_list);
        // 更新widget
        appWidgetManager.updateAppWidget(appWidgetId, view);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            EventListWidgetConfigureActivity.deleteThemePref(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("debug", "onReceive : " + intent.getAction());
        // EVENT_CHANGED is the app's own broadcast. All three actions refresh every instance
        // before the base class dispatches the standard widget broadcasts to onUpdate and the
        // other callbacks.
        if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED)
            || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
            || intent.getAction().equals(AddEventActivity.EVENT_CHANGED)) {
            updateWidget(context.getApplicationContext());
        }
        super.onReceive(context, intent);
    }
}
