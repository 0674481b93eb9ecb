/*
 * Drives a home-screen clock widget that shows the time plus the solar and lunar date, and opens
 * MainActivity when either text is tapped. Each refresh builds new RemoteViews and pushes them to
 * one widget id. onUpdate loops over the ids it is given, while the static update looks up every
 * instance of this provider itself. ClockService is started when the first instance is enabled and
 * stopped when the last one is removed.
 */
package com.solrabex.calendar.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.solrabex.calendar.R;
import com.solrabex.calendar.client.MainActivity;

public class TimeWidget extends AppWidgetProvider {

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.time_widget);
        Date date = new Date().setDateNow();
        long currentTime = System.currentTimeMillis();

        // The time comes from epoch milliseconds with a fixed eight-hour offset, ignoring the
        // device time zone. At 16:05 UTC, hour = (16 + 8) % 24 = 0 and minute = 5, which is shown
        // as "00:05".
        int hour = (int)(currentTime / (1000 * 60 * 60) + 8) % 24;
        int minute = (int)(currentTime / (1000 * 60) % 60);

        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 and the same Intent give every widget one shared PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes it on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.tv_date, pendingIntent);
        views.setOnClickPendingIntent(R.id.tv_time, pendingIntent);

        views.setTextViewText(R.id.tv_time, (hour< 10 ? "0" + hour : hour) + ":" + (minute < 10? "0" + minute : minute));
        views.setTextViewText(R.id.tv_date, date.getMonth() + "月" + date.getDay() + "日 " + date.getLunarMonth()
                + date.getLunarDay());

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds)
            updateAppWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onEnabled(Context context) {
        context.startService(new Intent(context, ClockService.class));
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        context.stopService(new Intent(context, ClockService.class));
        // Enter relevant functionality for when the last widget is disabled
    }

    /**
     * Needs only a Context, so it can refresh all instances outside the framework's own update
     * calls.
     */
    public static void update(Context context){
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName componentName = new ComponentName(context.getApplicationContext(), TimeWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds)
            updateAppWidget(context, appWidgetManager, appWidgetId);
    }
}
