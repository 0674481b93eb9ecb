/*
 * Runs a home-screen widget that shows today's date, weekday and current weather. onUpdate, and
 * onReceive for date change, city change and boot, store the context and widget ids in fields and
 * then call updateAppWidget. updateAppWidget first locates the device when the saved location has
 * no id, then requests weather. The weather helper calls back onWeatherResult, which builds one
 * RemoteViews and pushes it to every stored id. mContext and ids must therefore be set before any
 * request starts.
 */
package com.solrabex.calendar.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.solrabex.calendar.R;
import com.solrabex.calendar.client.CityPickerActivity;
import com.solrabex.calendar.client.MainActivity;

public class DateWidget extends AppWidgetProvider implements OnWeatherResultListener {

    private Context mContext = null;
    private int[] ids = null;

    /**
     * With no saved location id, it starts a location request; the fix is handled on a new thread
     * that fetches weather for it and then stops location updates. Otherwise weather is fetched
     * directly for the saved location.
     */
    void updateAppWidget(final Context context) {
        if (Settings.getLoc(context).getId() == null) {
            final LocationHelper helper = new LocationHelper().init(context);
            helper.setLocationListener(new AMapLocationListener() {
                @Override
                public void onLocationChanged(final AMapLocation aMapLocation) {
                    new Thread() {
                        @Override
                        public void run() {
                            LocationItem locationItem = new LocationItem(aMapLocation);
                            WeatherHelper.getInstance(context).setOnWeatherResultListener(DateWidget.this).getWeather(locationItem);
                            helper.stopLocation();
                            super.run();
                        }
                    }.start();
                }
            }).startLocation();
        } else {
            WeatherHelper.getInstance(context).setOnWeatherResultListener(this).getWeather(Settings.getLoc(context));
        }
    }

    @Override
    public void onWeatherResult(WeatherPreHour weather) {
        Date date = new Date().setDateNow();
        String text = date.getMonth() + "月" + date.getDay() + "日 " + date.getWeekDay() + " | ";
        RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.widget_date);
        views.setTextViewText(R.id.tv_date, text);
        text = weather.getText() + " " + weather.getTemperature() + "℃";
        views.setTextViewText(R.id.tv_weather, text);
        views.setOnClickPendingIntent(R.id.item, getPendingIntent(mContext));
        // A weather code at or beyond the icon table's length uses the last icon. For example,
        // length 10 and code 12 give index 9.
        int length = WeatherPreHour.WEATHER_ICON.length;
        int code = weather.getCode();
        views.setImageViewResource(R.id.img_weather, WeatherPreHour.WEATHER_ICON[code >= length ? length - 1 : code]);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext.getApplicationContext());
        for (int id : ids) {
            appWidgetManager.updateAppWidget(id, views);
        }
    }

    /**
     * The widget item opens MainActivity when tapped.
     */
    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        mContext = context;
        this.ids = appWidgetIds;
        updateAppWidget(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {

        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only these three actions trigger a refresh here. Every action still reaches
        // super.onReceive, which dispatches the standard widget update to onUpdate.
        if (intent.getAction().equals(android.content.Intent.ACTION_DATE_CHANGED)//日期改变
                || intent.getAction().equals(CityPickerActivity.CITY_CHANGED)//城市改变
                || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {//开机
            mContext = context.getApplicationContext();
            // Reads the ids of every placed instance of this widget, because these broadcasts do
            // not carry them.
            ids = AppWidgetManager.getInstance(mContext).getAppWidgetIds(new ComponentName(mContext, DateWidget.class));
            updateAppWidget(context);
        }
        super.onReceive(context, intent);
    }
}
