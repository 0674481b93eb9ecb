/*
 * Represents a calendar event saved through LitePal's DataSupport, which can also be serialized,
 * compared and converted to and from JSON. Its interval packs a day count times 10000 plus minutes
 * of the day: calculateInterval builds it and calculateTime reads it back. compareTo orders events
 * by the minute part plus a repeat-aware day count from EventItemHelper. Lists travel as
 * {"events":[...]} through EventListToJson and JsonToEventList, with each element going through
 * toJson and JsonToEventItem.
 */
package com.solrabex.calendar.service;

import android.graphics.Color;
import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class EventItem extends DataSupport implements Serializable, Comparable<EventItem> {
    private static final long serialVersionUID = 1L;

    /**
     * Set from JSON and written by toJson, but neither compared in equals nor copied by clone.
     */
    private long id;
    //日期
    private String Date_2 = null;
    //是否是农历
    private boolean IsLunarDate = false;
    //提前提醒方式
    private int alertType = 0;
    //时间重复类型
    private int repeatType = 0;
    //事件内容
    private String Event = null;
    //提醒提前时间
    private int AlertTime = 0;
    //事件类型
    private String EventType = null;
    //地点
    private String Location = null;
    //时间
    private String time = null;
    //排序计算出来的时间差
    private int interval = 0;
    //事件的颜色
    private int color = Color.parseColor("#F38282");

    /**
     * A stored colour of 0 reads back as 0xFFF38282, the same value the field initializer parses.
     */
    public int getColor() {
        return color == 0 ? 0xFFF38282 : color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getDate() {
        return Date_2;
    }

    /**
     * Marks the event lunar exactly when the one-argument Date.setDate returns non-null for the
     * text. The text itself is stored unchanged.
     */
    public void setDate(String date) {
        this.IsLunarDate = new Date().setDate(date) != null;
        this.Date_2 = date;
    }

    public String getEvent() {
        return Event;
    }

    public void setEvent(String Event) {
        this.Event = Event;
    }

    public int getAlertTime() {
        return AlertTime;
    }

    public void setAlertTime(int AlertTime) {
        this.AlertTime = AlertTime;
    }

    public String getEventType() {
        return EventType;
    }

    public void setEventType(String EventType) {
        this.EventType = EventType;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String Location) {
        this.Location = Location;
    }

    public void setAlertType(int alertType) {
        this.alertType = alertType;
    }

    public int getInterval() {
        return interval;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isLunarDate() {
        return IsLunarDate;
    }

    public void setLunarDate(boolean lunarDate) {
        IsLunarDate = lunarDate;
    }

    public int getAlertType() {
        return alertType;
    }

    public int getRepeatType() {
        return repeatType;
    }

    public void setRepeatType(int repeatType) {
        this.repeatType = repeatType;
    }

    public static int calculateInterval(Date date, String time) {
        // Day part is the negated day count from Date.calculateDateInterval against the reference
        // day built here, times 10000. Minutes of a day stay below 1440, so they never spill into
        // the day part. Example: the reference day with "08:30" gives 0 + 8 * 60 + 30 = 510.
        int interval = -Date.calculateDateInterval(date, new Date().setDate(1901, 1, 1)) * 10000;
        int hour = 0, minute;
        String[] parts = time.split(":");
        try {
            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
        } catch (Exception e) {
            minute = 0;
            e.printStackTrace();
        }
        return interval + hour * 60 + minute;
    }

    public static String calculateTime(Date date, String time, int interval) {
        // Subtracts the stored interval from the date's day key, splits the difference into whole
        // days and a remainder, then subtracts the given time. Example: an interval of key - 20600
        // with time "01:00" gives 20600, so day 2 and remainder 600, minus 60 is 540, which
        // returns "2-9-0".
        int dateKey = -Date.calculateDateInterval(date, new Date().setDate(1901, 1, 1)) * 10000;
        interval = dateKey - interval;
        int day = interval / 10000;
        interval = interval % 10000;
        String[] parts = time.split(":");
        int hour = 0, minute;
        try {
            hour = Integer.parseInt(parts[0]);
            minute = Integer.parseInt(parts[1]);
        } catch (Exception e) {
            minute = 0;
            e.printStackTrace();
        }
        interval -= hour * 60 + minute;
        return day + "-" + interval / 60 + "-" + interval % 60;
    }

    @Override
    public int compareTo(@NonNull EventItem item) {
        // The helper's repeat-aware day count replaces the stored day part, while interval % 10000
        // keeps only the minute of the day.
        return (interval % 10000 + EventItemHelper.calculateIntervalWithRepeatType(this) * 10000) - (item.getInterval() % 10000 + EventItemHelper.calculateIntervalWithRepeatType(item) * 10000);
    }

    /**
     * Compares every field except id. Because it takes an EventItem, it overloads rather than
     * overrides Object.equals, so collections calling equals(Object) never reach it.
     */
    public boolean equals(EventItem item) {
        return Date.stringEqual(item.getDate(), Date_2)
                && Date.stringEqual(item.getEvent(), Event)
                && Date.stringEqual(item.getEventType(), EventType)
                && Date.stringEqual(item.getLocation(), Location)
                && Date.stringEqual(item.getTime(), time)
                && item.isLunarDate() == isLunarDate()
                && item.getAlertType() == alertType
                && item.getRepeatType() == repeatType
                && item.getAlertTime() == AlertTime
                && item.getInterval() == interval
                && item.getColor() == color
                ;
    }

    /**
     * Copies the descriptive fields only; id, date, lunar flag and time keep this object's values.
     */
    public void clone(EventItem item) {
        this.setEvent(item.getEvent());
        this.setEventType(item.getEventType());
        this.setLocation(item.getLocation());
        this.setAlertType(item.getAlertType());
        this.setRepeatType(item.getRepeatType());
        this.setAlertTime(item.getAlertTime());
        this.setInterval(item.getInterval());
        this.setColor(item.getColor());
    }

    /**
     * Expects an object whose "events" array holds event objects. Each element is turned back into
     * text and parsed by JsonToEventItem, and a missing key throws JSONException.
     */
    public static List<EventItem> JsonToEventList(String json) throws JSONException {
        List<EventItem> list = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(json);
        JSONArray jsonArray = jsonObject.getJSONArray("events");
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(JsonToEventItem(jsonArray.getJSONObject(i).toString()));
        }
        return list;
    }

    public static EventItem JsonToEventItem(String json) throws JSONException {
        EventItem item = new EventItem();
        JSONObject jsonObject = new JSONObject(json);
        item.setId(jsonObject.getLong("id"));
        // setDate derives the lunar flag from the text, then the next line overwrites it, so the
        // flag in the JSON wins. The order of these two calls must stay.
        item.setDate(jsonObject.getString("Date"));
        item.setLunarDate(jsonObject.getBoolean("IsLunarDate"));
        item.setAlertType(jsonObject.getInt("alertType"));
        item.setRepeatType(jsonObject.getInt("repeatType"));
        item.setEvent(jsonObject.getString("Event"));
        item.setAlertTime(jsonObject.getInt("AlertTime"));
        item.setEventType(jsonObject.getString("EventType"));
        item.setLocation(jsonObject.getString("Location"));
        item.setTime(jsonObject.getString("time"));
        item.setInterval(jsonObject.getInt("interval"));
        item.setColor(jsonObject.getInt("color"));
        return item;
    }

    public static String EventListToJson(List<EventItem> list) {
        // Each item is followed by a comma, and the last character is dropped before closing. One
        // item gives " X," then " X]}" and finally {"events":[ X]}. An empty list drops the lone
        // space instead, giving {"events":[]}.
        String json = " ";
        for (EventItem item : list) {
            json += item.toJson() + ",";
        }
        json = json.substring(0, json.length() - 1) + "]}";
        return "{\"events\":[" + json;
    }

    public String toJson() {
        // Every value, numbers and booleans included, is written as a quoted string; the typed
        // getters in JsonToEventItem accept such strings. The texts a user types are escaped, and a
        // null one is written as "null".
        return "{\"id\":\"" + id + "\",\"Date\":\"" + Date_2 + "\",\"IsLunarDate\":\"" + IsLunarDate +
                "\",\"alertType\":\"" + alertType + "\",\"repeatType\":\"" + repeatType + "\",\"Event\":" +
                JSONObject.quote("" + Event) + ",\"AlertTime\":\"" + AlertTime + "\",\"EventType\":" +
                JSONObject.quote("" + EventType) + ",\"Location\":" + JSONObject.quote("" + Location) +
                ",\"time\":\"" + time + "\",\"interval\":\"" + interval + "\",\"color\":\"" + color + "\"}";
    }

    @Override
    public String toString() {
        return toJson();
    }

    public static class RepeatType {
        //不重复，每年，每月，每周，每天
        public final static int NO_REPEAT = 0, EVERY_YEAR = 1, EVERY_MONTH = 2, EVERY_WEEK = 3, EVERY_DAY = 4;
        public final static String[] REPEAT_TYPE_STRING = {"不重复", "每年", "每月", "每周", "每天"};
        public final static int[] REPEAT_TYPE = {0, 1, 2, 3, 4};
    }

    public static class AlertType {
        //不提醒，正点提醒，提前5分钟，提前15分钟，提前30分钟，提前1小时，提前1天，提前3天，自定义
        public final static int NO_ALERT = 0, ALERT_PUNCTUALLY = 1, BEFORE_FIVE_MINUTES = 2, BEFORE_FIFTEEN_MINUTES = 4,
                BEFORE_THIRTY_MINUTES = 8, BEFORE_ONE_HOUR = 16, BEFORE_ONE_DAY = 32, BEFORE_THREE_DAY = 64, USER_DEFINED = 128;
        public final static String[] ALERT_TYPE_STRING = {"不提醒", "正点提醒", "提前5分钟", "提前15分钟", "提前30分钟", "提前1小时", "提前1天", "提前3天", "自定义"};
        public final static int[] ALERT_TYPE = {0, 1, 2, 4, 8, 16, 32, 64, 128};
    }

    public static int calculateAlertTime(int day, int hour, int minute) {
        // Converts an offset to minutes. For example, 1 day, 2 hours and 30 minutes give 1440 +
        // 120 + 30 = 1590.
        return day * 24 * 60 + hour * 60 + minute;
    }
}
