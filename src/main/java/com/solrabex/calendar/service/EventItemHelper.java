/*
 * Works out, for calendar events, how many days remain until the next occurrence, whether an event
 * falls on a given day, and when its next alert should fire, and it also stores a list of events
 * in a file. calculateClosestAlertTime builds on the day count from
 * calculateIntervalWithRepeatType. It turns each enabled alert offset into an epoch time through
 * calculateTime and keeps the earliest one still in the future. saveEventList and getSavedList
 * share the file calendar/event_temp.dat under external storage. The reader only loads the classes
 * that isAllowedClass lets through.
 */
package com.solrabex.calendar.service;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

/** 此类提供判断是否是当天事件的接口
 *
 */
public class EventItemHelper {
    /**
     * 根据事件的重复类型计算离当天的时间
     * @param eventItem
     * @return
     */
    public static int calculateIntervalWithRepeatType(EventItem eventItem) {
        // 距离当天的时间间隔数
        int interval = 0;
        // 获取当前日期
        Date currentDate = new Date().setDateNow();

        // 事件的日期
        Date eventDate;
        // 判断事件的日期是平日期还是农历日期
        if (eventItem.isLunarDate()) {
            // A lunar date is stored in the text form read by the one-argument setDate, and a
            // solar one as yyyy-MM-dd; ifNeedShow and the week branch of ifNeedShow parse the two
            // the same way.
            eventDate = new Date().setDate(eventItem.getDate());
        } else {
            eventDate = new Date().setDate(eventItem.getDate(), "yyyy-MM-dd");
        }

        // Each branch yields the days from today to the next occurrence, with
        // calculateDateInterval(from, to) read as days from the first date to the second.
        switch (eventItem.getRepeatType()) {
            // 无重复（一锤子事）
            case EventItem.RepeatType.NO_REPEAT:
                // This branch returns a negative value for a one-off date that has already passed,
                // and calculateClosestAlertTime then reports no alert.
                interval = Date.calculateDateInterval(currentDate, eventDate);
                break;

            // 每年重复
            case EventItem.RepeatType.EVERY_YEAR:
                if (eventItem.isLunarDate()) {
                    // 用今年的年份加上事件的农历月日构造日期计算间隔，如果间隔小于0，改用明年再计算
                    Date tempLunarDate = new Date().setDate(currentDate.getYear()
                            + "年" + eventDate.getLunarMonth() + eventDate.getLunarDay());
                    interval = Date.calculateDateInterval(currentDate, tempLunarDate);
                    if (interval < 0) {
                        // Today itself gives 0 and is kept; only a date already past this year
                        // rolls over to next year's same lunar month and day.
                        tempLunarDate.setDate(currentDate.getYear() + 1 + "年" + eventDate.getLunarMonth() + eventDate.getLunarDay());
                        interval = Date.calculateDateInterval(currentDate, tempLunarDate);
                    }
                } else {
                    // 将当前年的月份与天数设置为事件中的月份与天数，如果时间间隔小于0，将设置为明年再计算
                    interval = Date.calculateDateInterval(currentDate, new Date()
                            .setDate(currentDate.getYear(), eventDate.getMonth(), eventDate.getDay()));
                    // Example: today is month 3 day 10 and the event is month 3 day 5, so this
                    // year's copy is -5 days away and next year's copy is used instead.
                    if (interval < 0) {
                        interval = Date.calculateDateInterval(currentDate, new Date()
                                .setDate(currentDate.getYear()+1, eventDate.getMonth(), eventDate.getDay()));
                    }
                }
                break;

            // 每月重复
            case EventItem.RepeatType.EVERY_MONTH:
                // 将当前月的天数设置为事件中的天数，如果时间间隔小于0，将设置为下个月再计算
                interval = Date.calculateDateInterval(currentDate, new Date()
                        .setDate(currentDate.getYear(), currentDate.getMonth(), eventDate.getDay()));
                if(interval < 0) {
                    interval = Date.calculateDateInterval(currentDate, new Date()
                            .setDate(currentDate.getYear(), currentDate.getMonth() + 1, eventDate.getDay()));
                }
                break;

            // 每周重复
            case EventItem.RepeatType.EVERY_WEEK:
                // Here the interval runs from the event date to today, the reverse of the other
                // branches. An event 10 days ago gives 10, then 10 % 7 = 3 and 7 - 3 = 4 days to
                // the same weekday. An event 3 days ahead gives -3, which becomes 7 - 3 = 4 and
                // then 7 - 4 = 3. An exact multiple of 7 ends at 0.
                interval = Date.calculateDateInterval(new Date().setDate(eventDate), currentDate);
                // 每周的时间间隔一定不小于0
                interval = interval < 0 ? 7 - Math.abs(interval) % 7 : interval;
                interval %= 7;
                interval = interval == 0 ? interval : 7 - interval;
                break;

            // 每天重复，间隔为0
            case EventItem.RepeatType.EVERY_DAY:
            // EVERY_DAY falls through to the default, and both keep the initial 0.
            default:
        }

        return interval;
    }


    /**
     * 根据事件的重复类型计算离当天的时间，以天为单位
     * @param eventItem
     * @param nowDate
     * @return
     */
    public static int calculateIntervalWithRepeatType(EventItem eventItem, Date nowDate) {
        // Moves the count to another reference day: an event 5 days from today, seen from a
        // nowDate 2 days ahead, gives 5 - 2 = 3.
        return calculateIntervalWithRepeatType(eventItem)
                - Date.calculateDateInterval(new Date().setDateNow(), nowDate);
    }


    /**
     * 根据事件的最初创建日期以及重复类型，明确该事件是否需要在某一天显示
     * @param eventItem
     * @param date
     * @return boolean
     */
    public static boolean ifNeedShow(EventItem eventItem, Date date) {
        // Unlike the interval methods, this compares the stored date string against the given day
        // directly, matching only the fields that recur for each repeat type.
        switch (eventItem.getRepeatType()) {
            case EventItem.RepeatType.NO_REPEAT:
                // A one-off event matches either the solar date (read as yyyy-MM-dd) or the lunar
                // "年" form of the same day.
                if ((!eventItem.isLunarDate()
                        && new Date().setDate(eventItem.getDate(), "yyyy-MM-dd").getDate().equals(date.getDate()))
                    || eventItem.getDate().equals(date.getYear() + "年" + date.getLunarMonth() + date.getLunarDay())) {
                    return true;
                } else {
                    return false;
                }

            case EventItem.RepeatType.EVERY_YEAR:
                if (eventItem.isLunarDate()) {
                    // The part after 年 holds the lunar month and day. It is compared as one string
                    // with the day's lunar month plus lunar day, so the year is ignored.
                    if (eventItem.getDate().split("年")[1]
                            .equals(date.getLunarMonth() + date.getLunarDay())) {
                        return true;
                    }
                } else {
                    // The stored form is yyyy-MM-dd, so index 1 is the month and index 2 the day,
                    // with or without a leading zero.
                    String[] dates = eventItem.getDate().split("-");
                    if (Integer.parseInt(dates[1]) == date.getMonth()
                            && Integer.parseInt(dates[2]) == date.getDay()) {
                        return true;
                    }
                }
                return false;

            case EventItem.RepeatType.EVERY_MONTH:
                if (eventItem.isLunarDate()) {
                    // Only the lunar day is compared, so the event shows on that day in every
                    // lunar month.
                    if ((new Date().setDate(eventItem.getDate()).getLunarDay())
                            .equals(date.getLunarDay())) {
                        return true;
                    }
                } else {
                    if ((new Date().setDate(eventItem.getDate(), "yyyy-MM-dd")
                        .getDay()) == date.getDay()) {
                        return true;
                    }
                }
                return false;

            case EventItem.RepeatType.EVERY_WEEK:
                // The order of the dates does not matter here, because Java's % also gives 0 for
                // negative multiples of 7. Any day a whole number of weeks before or after the
                // event therefore matches.
                int interval = Date.calculateDateInterval(date,
                        eventItem.isLunarDate() ? new Date().setDate(eventItem.getDate())
                            : new Date().setDate(eventItem.getDate(), "yyyy-MM-dd"));
                return interval % 7 == 0;

            case EventItem.RepeatType.EVERY_DAY:
                return true;

            default:
                return false;
        }
    }

    /**
     * 计算当前时刻最近的提醒时间
     * @param eventItem
     * @return
     */
    public static long calculateClosestAlertTime(EventItem eventItem) {
        Log.e("debug", eventItem.toJson());
        List<Long> alertTimes = new ArrayList<>();
        int alertType = eventItem.getAlertType();
        // -1 is returned when alerts are off, when the occurrence lies in the past, or when no
        // planned alert is later than now.
        long retval = -1;

        // 无提醒
        if (alertType == EventItem.AlertType.NO_ALERT) {
            return retval;
        }

        // 计算所需间隔天数
        int interval = calculateIntervalWithRepeatType(eventItem);
        Log.e("debug", "interval : " + interval);
        if (interval < 0) {
            return retval;
        }


        // Indexes 1 to 8 of ALERT_TYPE are tested as bit flags against alertType, so several
        // alerts can be on at once. Index 1 keeps an offset of 0 and alerts at the event time.
        // Indexes 2 to 7 give fixed offsets in minutes, and index 8 takes the event's own alert
        // time.
        for (int i = 1; i < 9; i ++) {
            if ((EventItem.AlertType.ALERT_TYPE[i] & alertType) != 0) {
                long alertTime;

                int timeInterval = 0;
                switch (i) {
                    case 2:
                        timeInterval = 5;
                        break;
                    case 3:
                        timeInterval = 15;
                        break;
                    case 4:
                        timeInterval = 30;
                        break;
                    case 5:
                        timeInterval = 60;
                        break;
                    case 6:
                        timeInterval = 60 * 24;
                        break;
                    case 7:
                        timeInterval = 60 * 24 * 3;
                        break;
                    case 8:
                        timeInterval = eventItem.getAlertTime();
                        break;
                }

                // 根据事件的提醒时间计算应该提醒的日期
                alertTime = calculateTime(
                        Date.calculateDateFromInterval(new Date().setDateNow(), interval),
                        eventItem.getTime(),
                        timeInterval);
                Log.e("debug", "temp : " + alertTime);
                Log.e("debug", "temp time : " + new Date().setDate(alertTime) + " " +((alertTime/1000/3600) % 24 + 8) + " : " + ((alertTime/1000/60)%60));
                // Each time is the occurrence day (today plus interval days) at the event's clock
                // time minus the offset in minutes. A large offset can place it before now, and
                // the loop below then drops it.
                alertTimes.add(alertTime);
            }
        }

        // 在多个提醒计划的时间中找到当前时刻之后最早要提醒的时间
        long now = System.currentTimeMillis();
        // A time equal to now is skipped, and the smallest time after now wins. For example,
        // alerts 15 and 60 minutes before an event two hours away both pass, and the 60-minute one
        // is returned.
        for (long time : alertTimes) {
            if (time > now) {
                if (retval < 0 || time < retval) {
                    retval = time;
                }
            }
        }
        Log.e("debug", "return value : "+retval);
        return retval;
    }

    /**
     * 计算一个事件的所需要提醒的时间
     * @param date 事件的日期
     * @param time 事件的时间
     * @param minuteInterval 事件提前的时间间隔
     * @return
     */
    public static long calculateTime(Date date, String time, int minuteInterval) {
        String[] times = time.split(":");
        int hour = 0;
        int minute = 0;
        // The time is expected as hour:minute. If a part is missing or not a number, the exception
        // is printed and whatever was already parsed is kept, so "10" alone leaves the minute at
        // 0.
        try {
            hour = Integer.parseInt(times[0]) - 8;
            minute = Integer.parseInt(times[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Days since 1970-01-01 are turned into seconds, then the hour and the minute less the
        // offset are added, and the total is converted to milliseconds. A negative minute simply
        // borrows from the sum. Example: date 1970-01-02, time 09:30 and offset 15 give (86400 +
        // 1*3600 + 15*60) * 1000 = 90,900,000.
        return (Date.calculateDateInterval(new Date().setDate(1970, 1, 1), date) * 24L * 3600L
                + hour*3600 + (minute - minuteInterval) * 60) * 1000L;
    }


    /**
     * 保存事件列表
     * @param eventList
     */
    public static void saveEventList(ArrayList<EventItem> eventList) {
        //指定文件输出流
        try {
            // Any earlier file is deleted and a new one created, so each save replaces the whole
            // list rather than adding to it.
            File file = new File(Environment.getExternalStorageDirectory().getPath(), "calendar/event_temp.dat");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
                oos.writeObject(eventList);
                oos.flush();
            }
        } catch (IOException e) {
            // I/O errors are only logged, and the method returns normally either way.
            Log.e("saveEventList", "IO_ERROR : " + e.getMessage());
        }
    }

    /**
     * 读取保存好的列表
     * @return eventList
     */
    public static ArrayList<EventItem> getSavedList() {
        ArrayList<EventItem> events;
        // This is the same file saveEventList writes. A missing or unreadable file, a rejected
        // class and an unknown class all end in null.
        String eventDataPath =  Environment.getExternalStorageDirectory().getPath() + "/calendar/event_temp.dat";
        try (FileInputStream in = new FileInputStream(eventDataPath)) {
            ObjectInputStream ois = new ObjectInputStream(in) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Every class named in the stream is checked before it is loaded. A stream
                    // holding any other type fails with InvalidClassException, which the
                    // IOException handler below catches.
                    if (!isAllowedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected serialized class");
                    }
                    return super.resolveClass(desc);
                }
            };
            events = (ArrayList<EventItem>) ois.readObject();
            ois.close();
            return events;
        } catch (IOException e) {
            Log.e("getSavedList", "IO_ERROR : " + e.getMessage());
        } catch (ClassNotFoundException e) {
            Log.e("getSavedList", "CLASS_NOT_FOUND_EXCEPTION : " + e.getMessage());
        }
        return null;
    }

    /**
     * 判断保存的列表中出现的类是否为事件列表所用的类型
     * @param name 类名
     * @return boolean
     */
    private static boolean isAllowedClass(String name) {
        String type = name;
        // Array names start with one [ per dimension. After stripping them, a single remaining
        // letter is a primitive element type, as in "[I", and is accepted. "[Ljava.lang.String;"
        // loses its L and ; and is judged as java.lang.String. Other names are matched as they are
        // against the app package prefix, ArrayList, String, Number, the boxed primitives and
        // Enum.
        boolean isArray = type.startsWith("[");
        while (type.startsWith("[")) {
            type = type.substring(1);
        }
        if (isArray) {
            if (type.length() == 1) {
                return true;
            }
            if (type.startsWith("L") && type.endsWith(";")) {
                type = type.substring(1, type.length() - 1);
            }
        }
        return type.startsWith("com.solrabex.calendar.")
                || type.equals("java.util.ArrayList")
                || type.equals("java.lang.String")
                || type.equals("java.lang.Number")
                || type.equals("java.lang.Integer")
                || type.equals("java.lang.Long")
                || type.equals("java.lang.Short")
                || type.equals("java.lang.Byte")
                || type.equals("java.lang.Double")
                || type.equals("java.lang.Float")
                || type.equals("java.lang.Boolean")
                || type.equals("java.lang.Character")
                || type.equals("java.lang.Enum");
    }
}
