/*
 * Shows a month calendar plus a detail panel for one selected date: day number, lunar date with
 * any solar term, the signed day distance from today, the weekday, and the stored events that
 * apply to that date, with an optional weather strip. selDate is the shared state. The calendar
 * view, the date picker, the today button and long presses all change it, and initSelectDay
 * redraws the panel from it. Weather results may arrive off the UI thread, so they are handed over
 * through WeatherHandler. A broadcast receiver registered in onCreateView and unregistered in
 * onDestroyView refreshes the calendar when events change, and calendar callbacks are passed on to
 * an optional outer listener.
 */
package com.solrabex.calendar.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.solrabex.calendar.R;
import com.solrabex.calendar.service.CalendarEventItemAdapter;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.EventItem;
import com.solrabex.calendar.service.EventItemHelper;
import com.solrabex.calendar.service.LocationHelper;
import com.solrabex.calendar.service.LocationItem;
import com.solrabex.calendar.service.OnCalendarInfoChangeListener;
import com.solrabex.calendar.service.OnDatePickerResultListener;
import com.solrabex.calendar.service.OnWeatherResultListener;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.service.WeatherHelper;
import com.solrabex.calendar.service.WeatherPreHour;
import com.solrabex.calendar.widget.CalendarView;
import com.solrabex.calendar.widget.DatePicker;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class CalendarFragment extends BaseFragment implements
        View.OnClickListener, OnCalendarInfoChangeListener,
        OnDatePickerResultListener, OnWeatherResultListener {
    private CalendarView mCalendar;
    private ArrayList<EventItem> mEventList = new ArrayList<EventItem>();
    private DatePicker datePicker = null;
    private View layout = null;
    /**
     * The selected date; after onCreateView it is updated in place with setDate or setDateNow
     * rather than replaced.
     */
    private Date selDate = null;
    /**
     * Optional outer listener; while null, the calendar callbacks are handled here and not
     * forwarded.
     */
    private OnCalendarInfoChangeListener calendarInfoChangeListener = null;
    private WeatherPreHour mWeather = null;
    /**
     * A Handler built with no looper argument binds to the looper of the thread that creates the
     * fragment, so weather messages sent from any thread are handled there.
     */
    private WeatherHandler mWeatherHandler = new WeatherHandler();

    /**
     * Holds the message what-code that onWeatherResult sends and WeatherHandler checks for.
     */
    static class Constants {
        public static final int WEATHER_RESULT = 2343432;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        this.layout = inflater.inflate(R.layout.fg_calendar, null);
        mCalendar = layout.findViewById(R.id.calendar);
        // On recreation the saved date is restored and the detail panel filled before the first
        // resume.
        if (savedInstanceState != null) {
            selDate = (Date) savedInstanceState.getSerializable("date");
            this.initSelectDay();
        }
        // With no saved date the selection starts at today.
        if (selDate == null) selDate = new Date().setDateNow();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AddEventActivity.EVENT_CHANGED);
        // Paired with unregisterReceiver in onDestroyView, using the same receiver instance.
        mContext.registerReceiver(mEventListChangeReceiver, intentFilter);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // initViews runs on every resume, so theme color and the Sunday-first setting are re-read
        // each time the page returns.
        if (Settings.getShowWeather(mContext)) initWeatherInfo();
        initViews();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can be set before onCreateView has run, so mCalendar is checked before the
        // refresh.
        if (isVisibleToUser && mCalendar != null) mCalendar.refreshCalendar();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Same key that onCreateView reads back.
        outState.putSerializable("date", this.selDate);
        super.onSaveInstanceState(outState);
    }

    /**
     * With no saved location id, a one-shot location fix is taken and weather is requested for it.
     * Otherwise weather is requested for the saved location directly. Either way the result
     * arrives through onWeatherResult.
     */
    public void initWeatherInfo() {
        if (Settings.getLoc(mContext).getId() == null) {
            final LocationHelper helper = new LocationHelper().init(mContext);
            helper
                    .setLocationListener(
                            new AMapLocationListener() {
                                public void onLocationChanged(
                                        final AMapLocation aMapLocation) {
                                    // The weather request runs on a new thread, not on the
                                    // location callback, and location is stopped after the
                                    // request.
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            LocationItem item = new LocationItem(aMapLocation);
                                            WeatherHelper.getInstance(mContext)
                                                    .setOnWeatherResultListener(CalendarFragment.this)
                                                    .getWeather(item);
                                            helper.stopLocation();
                                            super.run();
                                        }
                                    }.start();
                                }
                            }).startLocation();
        } else {
            WeatherHelper.getInstance(mContext)
                    .setOnWeatherResultListener(this)
                    .getWeather(Settings.getLoc(mContext));
        }
    }

    @Override
    public void onWeatherResult(WeatherPreHour weatherPreHour) {
        // mWeather is set before the message is sent, so initWeatherView reads the new value when
        // the handler runs.
        mWeather = weatherPreHour;
        mWeatherHandler.sendEmptyMessage(Constants.WEATHER_RESULT);
    }

    public void initWeatherView() {
        layout.findViewById(R.id.weather).setVisibility(View.VISIBLE);
        ImageView imgView = layout.findViewById(R.id.img_weather);
        TextView textWeatherInfo = layout
                .findViewById(R.id.tv_weather);
        TextView textTemperature = layout
                .findViewById(R.id.tv_temperature);
        // Clamped only from above: with 10 icons a code of 12 becomes index 9, while any code
        // below 10 is used as it is.
        int size = WeatherPreHour.WEATHER_ICON.length;
        int weatherId = mWeather.getCode();
        // unknown codes fall back to the last icon
        weatherId = weatherId >= size ? size - 1 : weatherId;
        imgView.setImageResource(WeatherPreHour.WEATHER_ICON[weatherId]);
        textWeatherInfo.setText(mWeather.getText());
        textTemperature.setText(mWeather.getTemperature() + "℃");
    }

    /**
     * The DatePicker is rebuilt on each call so it picks up the current theme color.
     */
    public void initViews() {
        mCalendar = layout.findViewById(R.id.calendar);
        mCalendar.setThemeColor(themeColor)
                .setSunDayFirst(Settings.getSundayFirst(mContext))
                .setSelectDate(selDate)
                .addOnCalendarInfoChangeListener(this);
        layout.findViewById(R.id.background).setBackgroundColor(themeColor);
        ((TextView) layout.findViewById(R.id.select_day)).setTextColor(themeColor);
        layout.findViewById(R.id.btn_title).setOnClickListener(this);
        layout.findViewById(R.id.btn_today).setOnClickListener(this);
        datePicker = new DatePicker(mContext)
                .setOnDatePickerResultListener(this)
                .setThemeColor(themeColor);
        initSelectDay();
    }

    /**
     * Rebuilds the whole detail panel from selDate, including a fresh query of every stored event.
     */
    public void initSelectDay() {
        ((TextView) layout.findViewById(R.id.select_day)).setText(selDate.getDay()
                + "");
        TextView dateLunar = layout.findViewById(R.id.lunar_date);
        String term = selDate.getTerm();
        // The solar term is appended only when getTerm returns non-null.
        if (term != null) {
            dateLunar.setText(selDate.getZodiac() + "年 "
                    + selDate.getLunarMonth() + selDate.getLunarDay()
                    + " " + term);
        } else {
            dateLunar.setText(selDate.getZodiac() + "年 "
                    + selDate.getLunarMonth() + selDate.getLunarDay());
        }
        TextView interval = layout.findViewById(R.id.interval);
        // A positive interval shows the first text with the count. A negative one shows the second
        // text with the count negated, so -3 shows 3. Zero hides the view.
        int intervalDay = Date.calculateDateInterval(new Date().setDateNow(), selDate);
        if (intervalDay > 0) {
            interval.setVisibility(View.VISIBLE);
            interval.setText("距离今天" + intervalDay + "天");
        } else if (intervalDay < 0) {
            interval.setVisibility(View.VISIBLE);
            interval.setText("已经过去" + (-intervalDay) + "天");
        } else {
            interval.setVisibility(View.GONE);
        }
        ((TextView) layout.findViewById(R.id.week_day)).setText(selDate.getWeekDay());
        // Loads every stored event and drops those EventItemHelper.ifNeedShow rejects for selDate.
        // The loop runs backwards so each removal does not shift the indexes still to visit.
        List<EventItem> list = DataSupport.findAll(EventItem.class);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (!EventItemHelper.ifNeedShow(list.get(i), selDate))
                list.remove(i);
        }
        initEventItem(list);
    }

    /**
     * Creates a new adapter and layout manager on each call, replacing whatever the RecyclerView
     * held before.
     */
    public void initEventItem(List<EventItem> items) {
        RecyclerView recyclerView = layout.findViewById(R.id.event_list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        CalendarEventItemAdapter adapter = new CalendarEventItemAdapter(mContext, items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    public void onDatePickerResult(Date date, boolean isLunar) {
        // Passes a copy, so the calendar does not share the picker's Date instance.
        mCalendar.setSelectDate(new Date().setDate(date));
    }

    @Override
    public void onSelectDateChanged(Date date) {
        // Copies into the existing selDate instead of keeping the caller's object.
        selDate.setDate(date);
        initSelectDay();
        if (calendarInfoChangeListener != null)
            calendarInfoChangeListener.onSelectDateChanged(date);
    }

    @Override
    public void onMonthChanged(int year, int month) {
        ((TextView) layout.findViewById(R.id.btn_title)).setText(year + "年" + month
                + "月");
        if (calendarInfoChangeListener != null)
            calendarInfoChangeListener.onMonthChanged(year, month);
    }

    @Override
    public void onLongPressDate(Date date, Rect rect) {
        // Selects the long-pressed date first, then opens AddEventActivity with that date's
        // getDate() value under the "date" extra.
        selDate.setDate(date);
        initSelectDay();
        Intent intent = new Intent(mContext, AddEventActivity.class);
        intent.putExtra("date", date.getDate());
        startActivity(intent);
        if (calendarInfoChangeListener != null)
            calendarInfoChangeListener.onLongPressDate(date, rect);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title:
                datePicker.show();
                break;
            case R.id.btn_today:
                // Resets selDate to today in place and hands the same instance to the calendar.
                selDate.setDateNow();
                mCalendar.setSelectDate(selDate);
                break;
        }
    }

    public void setCalendarInfoChangeListener(
            OnCalendarInfoChangeListener calendarInfoChangeListener) {
        this.calendarInfoChangeListener = calendarInfoChangeListener;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mContext.unregisterReceiver(mEventListChangeReceiver);
    }

    /**
     * Runs initWeatherView on the handler's thread when a WEATHER_RESULT message arrives.
     */
    private class WeatherHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == Constants.WEATHER_RESULT) {
                initWeatherView();
            }
        }
    }

    /**
     * Only refreshes the calendar; the event list in the detail panel is rebuilt by initSelectDay,
     * not here.
     */
    class EventListChangeReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Log.e("debug", "received broadcast");
            mCalendar.refreshCalendar();
        }
    }

    /**
     * Created with the fragment, so the instance registered in onCreateView is the one
     * unregistered in onDestroyView.
     */
    private EventListChangeReceiver mEventListChangeReceiver = new EventListChangeReceiver();
}
