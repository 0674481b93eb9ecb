/*
 * Builds per-day calendar data for one month: festival and solar-term labels, bit masks of days
 * that carry stored events or statutory days off and workdays, and the grid column of the month's
 * first day. Festival lookup tries a solar "M月D日" key, then a lunar month-plus-day key, against
 * the parallel arrays in Constants. It then checks the 清明 term and the weekday rules for Mother's
 * and Father's Day. initLunarList calls getHolidayInfo for every day, so both use the same table.
 * Each mask method sets bit (day - 1) for a day number, so day 1 is bit 0.
 */
package com.solrabex.calendar.service;

import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.litepal.crud.DataSupport;

public class DateHelper {

    /**
     * 获取日期对应的节日信息（公历节日、农历节日、清明、母亲节与父亲节）
     * @param date 日期对象
     * @return 节日信息，不是节日时返回null
     */
    public static String getHolidayInfo(Date date) {
        int year = date.getYear();
        int month = date.getMonth();
        int day = date.getDay();
        //比较节日信息里的节日日期，相同则为节日
        String solarHoliday = month + "月" + day + "日";
        // HOLIDAY_DATE and HOLIDAY_INFO are index-aligned, so a match at index i returns
        // HOLIDAY_INFO[i]. Solar keys are tried first, so a day that matches both a solar and a
        // lunar entry gets the solar festival.
        for (int i = 0; i < Constants.HOLIDAY_DATE.length; i++) {
            if (Date.stringEqual(Constants.HOLIDAY_DATE[i], solarHoliday)) {
                return Constants.HOLIDAY_INFO[i];
            }
        }
        //农历节日
        String lunarHoliday = date.getLunarMonth() + date.getLunarDay();
        for (int i = 0; i < Constants.HOLIDAY_DATE.length; i++) {
            if (Date.stringEqual(Constants.HOLIDAY_DATE[i], lunarHoliday)) {
                return Constants.HOLIDAY_INFO[i];
            }
        }
        //节气
        String term = date.getTerm();
        if (term != null) {
            if (Date.stringEqual(term, "清明")) {
                return "清明节";
            }
        }
        //母亲节与父亲节
        int index = new Date().setDate(year, month, 1).getWeekDayIndex() + day - 1;
        if (index % 7 == 0) {
            index = (day - 1) / 7 + 1;//当天是本月的第几个星期日
            if (index == 3) {
                if (month == 6) {
                    return "父亲节";
                }
            } else if (index == 2) {
                if (month == 5) {
                    return "母亲节";
                }
            }
        }
        return null;
    }

    /**
     * Returns true only when the year equals the single hard-coded year and the day's "M月D日" key
     * is in STATUTORY_HOLIDAY. Every other year yields false.
     */
    public static boolean checkIsStatutoryHoliday(Date date) {
        int year = date.getYear();
        int month = date.getMonth();
        int day = date.getDay();
        if (year == 2018) {
            String dayKey = month + "月" + day + "日";
            for (String s : Constants.STATUTORY_HOLIDAY) {
                if (Date.stringEqual(dayKey, s)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Loads every stored event ordered by interval ascending. For each day of the target month an
     * event falls on, it puts the event colour at key day - 1 and sets bit day - 1 of the returned
     * mask. A later event overwrites an earlier colour on the same day, so the colour of the last
     * event in that order wins.
     */
    public static int initEventLocationAndColorList(int year, int month, @NonNull SparseIntArray list) {
        int eventLocationFlag = 0;
        List<EventItem> events = DataSupport.order("interval asc").find(EventItem.class);
        Date date;
        int endDay = Date.getDaysOfMonth(year, month);
        for (EventItem event : events) {
            // Lunar events are parsed by the one-argument setDate, while solar ones are parsed
            // with the "yyyy-MM-dd" pattern.
            if (event.isLunarDate()) {//农历
                date = new Date().setDate(event.getDate());
            } else {
                date = new Date().setDate(event.getDate(), "yyyy-MM-dd");
            }
            // Non-repeating and daily events are both marked only on their stored date, and only
            // when it lies in the target year and month.
            if (event.getRepeatType() == EventItem.RepeatType.NO_REPEAT || event.getRepeatType() == EventItem.RepeatType.EVERY_DAY) {//无重复|每天
                if (date.getYear() == year && date.getMonth() == month) {
                    list.put(date.getDay() - 1, event.getColor());
                    eventLocationFlag |= (1 << (date.getDay() - 1));
                }
                continue;
            }
            if (event.getRepeatType() == EventItem.RepeatType.EVERY_YEAR) {//每年
                if (event.isLunarDate()) {
                    // Keeps the lunar date from index 4 onward and prefixes the target year. This
                    // moves a yearly lunar event to that year's matching lunar day before its
                    // solar month is compared.
                    date.setDate(year + date.getLunarDate().substring(4));//将农历日期换到目标年
                }
                // Solar yearly events compare only the month, because the day repeats every year.
                // For example, a stored date on February 14 marks day 14 of February in any year.
                if (date.getMonth() == month) {
                    list.put(date.getDay() - 1, event.getColor());
                    eventLocationFlag |= (1 << (date.getDay() - 1));
                }
                continue;
            }
            if (event.getRepeatType() == EventItem.RepeatType.EVERY_MONTH) {//每月
                if (event.isLunarDate()) {
                    // Walks every day of the target month and marks each day whose lunar day name
                    // equals the stored one. A solar month can therefore get zero, one or more
                    // marks for one event.
                    String lunarDay = date.getLunarDay();
                    date = new Date().setDate(year, month, 1);
                    for (int i = 0; i < endDay; i++) {
                        if (Date.stringEqual(lunarDay, date.getLunarDay())) {
                            list.put(date.getDay() - 1, event.getColor());
                            eventLocationFlag |= (1 << (date.getDay() - 1));
                        }
                        date.addSelf();
                    }
                } else if (date.getDay() <= endDay) {
                    // Solar monthly events reuse the stored day of month in every month that has it.
                    list.put(date.getDay() - 1, event.getColor());
                    eventLocationFlag |= (1 << (date.getDay() - 1));
                }
                continue;
            }
            //每周
            int dayIndex = date.getWeekDayIndex() - new Date().setDate(year, month, 1).getWeekDayIndex();
            if (dayIndex < 0) {
                dayIndex += 7;
            }
            while (dayIndex < endDay) {
                list.put(dayIndex, event.getColor());
                eventLocationFlag |= (1 << dayIndex);
                dayIndex += 7;
            }
        }
        return eventLocationFlag;
    }

    /**
     * Returns one label per day and appends one flag per day to termList and holidayList in day
     * order. The lists are only appended to, so callers must pass empty lists to keep their
     * indexes aligned with the array. The label chosen is the festival first, then the solar term,
     * then the lunar day, where "初一" is replaced by the lunar month name.
     */
    public static String[] initLunarList(int year, int month, ArrayList<Boolean> termList, ArrayList<Boolean> holidayList) {
        Date date = new Date().setDate(year, month, 1);
        String label;
        int dayOfMonth = Date.getDaysOfMonth(year, month);
        String[] list = new String[dayOfMonth];
        for (int i = 0; i < dayOfMonth; i++, date.addSelf()) {
            label = DateHelper.getHolidayInfo(date);
            if (label != null) {//节假日
                list[i] = label;
                termList.add(false);
                holidayList.add(true);
                continue;
            }
            label = date.getTerm();
            if (label != null) {
                list[i] = label;
                termList.add(true);
                holidayList.add(false);
                continue;
            }
            list[i] = date.getLunarDay();
            if (Date.stringEqual(list[i], "初一")) {
                list[i] = date.getLunarMonth();
            }
            termList.add(false);
            holidayList.add(false);
        }
        return list;
    }

    /**
     * Returns the column of the 1st in a 7-column grid. When weeks start on Monday the
     * Sunday-based index is shifted back one: index 0 (Sunday) becomes 6 and index 3 becomes 2.
     */
    public static int calculateStartIndex(int year, int month, boolean isWeekStartWithSunday) {
        int start = new Date().setDate(year, month, 1).getWeekDayIndex();
        if (!isWeekStartWithSunday) {
            if (start == 0) {
                start = 6;
            } else {
                --start;
            }
        }
        return start;
    }

    /**
     * Sets bit i - 1 for each day i whose "M月D日" key is in STATUTORY_HOLIDAY. Any year other than
     * the hard-coded one gives 0. For example, October sets bits 0-6 for days 1-7.
     */
    public static int initStatutoryHolidayList(int year, int month) {
        HashSet<String> days = new HashSet<>();
        for (String s : Constants.STATUTORY_HOLIDAY) {
            days.add(s);
        }
        int result = 0;
        if (year == 2018) {
            int daysOfMonth = Date.getDaysOfMonth(year, month);
            for (int i = 1; i <= daysOfMonth; i++) {
                if (days.contains(month + "月" + i + "日")) {
                    result |= (1 << (i - 1));
                }
            }
        }
        return result;
    }

    /**
     * Uses the same scheme over STATUTORY_WORK. For example, September sets bits 28 and 29 for
     * days 29 and 30.
     */
    public static int initStatutoryWorkList(int year, int month) {
        HashSet<String> days = new HashSet<>();
        for (String s : Constants.STATUTORY_WORK) {
            days.add(s);
        }
        int result = 0;
        if (year == 2018) {
            int daysOfMonth = Date.getDaysOfMonth(year, month);
            for (int i = 1; i <= daysOfMonth; i++) {
                if (days.contains(month + "月" + i + "日")) {
                    result |= (1 << (i - 1));
                }
            }
        }
        return result;
    }

    /**
     * 将"yyyy-MM-dd HH:mm"格式的时间按东八区转换为时间戳
     *
     * @return 时间戳，解析失败时返回0
     */

    public static long format(String timeStr) {
        // Counts days from the Unix epoch day, subtracts 8 hours to go from UTC+8 wall time to
        // UTC, and returns milliseconds. Example: "09:30" on the epoch day gives (0 * 24 + 9 - 8)
        // * 60 = 60 minutes, then (60 + 30) * 60 * 1000 = 5400000. A text without a space makes
        // parts[1] throw, and the outer catch then returns 0.
        try {
            String[] parts = timeStr.split(" ");
            Date date = new Date().setDate(parts[0], "yyyy-MM-dd");//获取日期
            parts = parts[1].split(":");//获取时间
            int hour = 0;
            int minute;
            // If the hour parses but the minute does not, the hour is kept and the minute falls
            // back to 0. If the hour fails, both are 0.
            try {
                hour = Integer.parseInt(parts[0]);
                minute = Integer.parseInt(parts[1]);
            } catch (Exception e) {
                minute = 0;
                e.printStackTrace();
            }
            int daysSince1970 = Date.calculateDateInterval(new Date().setDate(1970, 1, 1), date);
            long interval = (daysSince1970 * 24L + hour - 8L) * 60L;//减去时区之间的时间差
            return (interval + minute) * 60L * 1000L;
        } catch (Exception e) {
            Log.e("dealDateFormat", e.getMessage());
        }
        return 0L;
    }

    //存放节假日信息的常量类
    static class Constants {
        /**
         * Month-day keys without a year; they are consulted only for the single hard-coded year.
         */
        public static String[] STATUTORY_HOLIDAY = {"1月1日", "2月15日", "2月16日", "2月17日", "2月18日", "2月19日", "2月20日", "2月21日", "4月5日", "4月6日", "4月7日", "4月29日", "4月30日", "5月1日", "6月16日", "6月17日", "6月18日", "9月22日", "9月23日", "10月1日", "10月2日", "10月3日", "10月4日", "10月5日", "10月6日", "10月7日"};
        public static String[] STATUTORY_WORK = {"2月11日", "2月24日", "4月8日", "4月28日", "9月29日", "9月30日"};
        /**
         * HOLIDAY_INFO[i] names the festival whose key is HOLIDAY_DATE[i], so both arrays must
         * keep the same length and order. Keys containing 月 and 日 in digits are solar; the others
         * are lunar.
         */
        public static String[] HOLIDAY_INFO = {"春节", "端午节", "中秋节", "国庆节", "元旦节", "腊八节", "北方小年", "南方小年", "情人节", "除夕夜", "元宵节", "龙抬头", "上巳节", "妇女节", "消费者日", "植树节", "愚人节", "劳动节", "青年节", "护士节", "儿童节", "建党日", "建军日", "七夕", "中元节", "教师节", "重阳节", "万圣节", "光棍节", "感恩节", "平安夜", "圣诞节"};
        public static String[] HOLIDAY_DATE = {"正月初一", "五月初五", "八月十五", "10月1日", "1月1日", "腊月初八", "腊月廿三", "腊月廿四", "2月14日", "腊月三十", "正月十五", "二月初二", "三月初三", "3月8日", "3月15日", "3月12日", "4月1日", "5月1日", "5月4日", "5月12日", "6月1日", "7月1日", "8月1日", "七月初七", "七月十五", "9月10日", "九月初九", "10月31日", "11月11日", "11月22日", "12月24日", "12月25日"};
    }
}
