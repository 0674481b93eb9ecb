/*
 * Reads calendar events through the device calendar content provider and turns each one into an
 * EventItem, then passes the whole list to the listener on the calling thread. When an account
 * name looks like an email address, only events of that account are queried; otherwise all events
 * are. Titles containing holiday keywords are dropped, and each kept event gets the same alert,
 * repeat and lunar settings.
 */
package com.solrabex.calendar.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SystemCalendarHelper {
    private static String calenderEventURL = "content://com.android.calendar/events";

    public static void getSystemCalendarEvent(Context context, OnRemoteActionCompleteListener<List<EventItem>> listener) {
        //日历事件的URI
        Uri eventUri = Uri.parse(calenderEventURL);
        ContentResolver contentResolver = context.getContentResolver();
        //获取安卓手机账号信息
        Account[] accounts = AccountManager.get(context).getAccounts();
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        String googleEmail = null;
        String googleType = null;
        // The last account whose name matches the email pattern wins, because each match
        // overwrites the one before.
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                googleEmail = account.name;
                googleType = account.type;
            }
        }
        Cursor eventCursor = null;
        if (googleEmail != null) {
            eventCursor = contentResolver.query(eventUri,
                    null,
                    "((account_name = ?) AND (account_type = ?) AND (ownerAccount = ?))",
                    new String[]{googleEmail, googleType, googleEmail},
                    null);
        }else{
            eventCursor = contentResolver.query(eventUri, null, null, null, null);
        }

        ArrayList<EventItem> items = new ArrayList<>();
        EventItem item;
        Date curr = null;
        long millisecond;
        int hour, minute;
        while (eventCursor.moveToNext()){
            item = new EventItem();
            int allDayIndex = eventCursor.getColumnIndex("allDay");

            item.setEvent(eventCursor.getString(eventCursor.getColumnIndex("title")));
            // 跳过节假日事件
            if (item.getEvent() == null || item.getEvent().contains("Jie") || item.getEvent().contains("jie") || item.getEvent().contains("holiday")
                || item.getEvent().contains("节") || item.getEvent().contains("Holiday"))
                continue;

            millisecond = eventCursor.getLong(eventCursor.getColumnIndex("dtstart"));
            curr = new Date().setDate(millisecond);

            // 转换为东八区时间
            millisecond += 28800000;
            // Hours and minutes are the offset of the shifted start from curr.getLongTime(). For
            // example, 34,200,000 ms gives 34,200,000 / 3,600,000 = 9 and 34,200,000 % 3,600,000 /
            // 60,000 = 30.
            hour = (int)(millisecond - curr.getLongTime()) / 3600000;
            minute = (int)(millisecond - curr.getLongTime()) % 3600000 / 60000;

            item.setDate(curr.getDate());

            item.setLocation(eventCursor.getString(eventCursor.getColumnIndex("eventLocation")));
            item.setLunarDate(false);
            // Alert offset, interval from today at 00:00, punctual alert and yearly repeat are
            // fixed for every imported event; only title, date, time, location, color and
            // description come from the row.
            item.setAlertTime(EventItem.calculateAlertTime(0, 0, 0));
            item.setInterval(EventItem.calculateInterval(new Date().setDateNow(), "00:00"));
            // Minutes below 10 are zero-padded but hours are not, so 9 and 5 give "9:05".
            item.setTime(hour + ":" + (minute < 10 ? "0" + minute : minute));
            item.setColor(eventCursor.getInt(eventCursor.getColumnIndex("eventColor")));
            item.setAlertType(EventItem.AlertType.ALERT_PUNCTUALLY);
            item.setRepeatType(EventItem.RepeatType.EVERY_YEAR);
            item.setEventType(eventCursor.getString(eventCursor.getColumnIndex("description")));

            items.add(item);
        }
        // The cursor is closed before the listener runs, once every row has been copied into
        // items.
        eventCursor.close();

        listener.OnRemoteActionComplete(items);
    }
}
