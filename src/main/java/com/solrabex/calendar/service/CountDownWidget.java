/*
 * Renders the countdown home-screen widget from the text color, background color and event id that
 * CountDownWidgetConfigureActivity stores for each widget id. updateAppWidget builds and pushes
 * the RemoteViews for one instance. onUpdate calls it for every instance, and onReceive does the
 * same on date change, boot and the app's event-changed broadcast. onDeleted clears a removed
 * instance's preferences.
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
import android.graphics.Paint;
import android.widget.RemoteViews;

import com.solrabex.calendar.R;
import com.solrabex.calendar.client.AddEventActivity;
import com.solrabex.calendar.client.MainActivity;

public class CountDownWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {
        int textColor = CountDownWidgetConfigureActivity.loadTextPref(context, appWidgetId);
        int bgColor = CountDownWidgetConfigureActivity.loadBackgroundPref(context, appWidgetId);
        // loadEventPref returns null when no event was saved, which selects the placeholder text
        // below.
        EventItem eventItem = CountDownWidgetConfigureActivity.loadEventPref(context, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.count_down_widget);
        views.setOnClickPendingIntent(R.id.item, getPendingIntent(context));

        // The background color, alpha included, is painted into a 300 by 300 bitmap and given to
        // the background ImageView as its image.
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(bgColor);
        canvas.drawRect(0, 0, 300, 300, paint);
        canvas.save();
        views.setImageViewBitmap(R.id.background, bitmap);

        views.setTextColor(R.id.tv_event, textColor);
        views.setTextColor(R.id.tv_detail, textColor);
        views.setTextColor(R.id.tv_interval, textColor);
        views.setTextColor(R.id.interval, textColor);

        if (eventItem != null) {
            views.setTextViewText(R.id.tv_event, eventItem.getEvent());
            views.setTextViewText(R.id.tv_detail, eventItem.getDate() + " " + eventItem.getLocation());
            // The interval comes from EventItemHelper.calculateIntervalWithRepeatType and is
            // turned into text by concatenation with an empty string.
            views.setTextViewText(R.id.tv_interval, EventItemHelper.calculateIntervalWithRepeatType(eventItem) + "");
        } else {
            views.setTextViewText(R.id.tv_event, "无");
            views.setTextViewText(R.id.tv_detail, "无");
            views.setTextViewText(R.id.tv_interval, "无");
        }

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Tapping the widget opens MainActivity.
     */
    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, id);
        }
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int id : appWidgetIds) {
            CountDownWidgetConfigureActivity.deleteThemePref(context, id);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // These three actions redraw every placed instance of this provider so the shown interval
        // stays current; any other action only reaches super.
        if (intent.getAction().equals(Intent.ACTION_DATE_CHANGED) ||
                intent.getAction().equals(AddEventActivity.EVENT_CHANGED) ||
                intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Context appContext = context.getApplicationContext();
            AppWidgetManager mgr = AppWidgetManager.getInstance(appContext);
            int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(appContext,
                    CountDownWidget.class));
            for (int id : appWidgetIds) {
                updateAppWidget(context, mgr, id);
            }
        }
        // Lets AppWidgetProvider route the standard widget broadcasts to onUpdate, onDeleted and
        // the other callbacks.
        super.onReceive(context, intent);
    }
}
