/*
 * Holds a mutable Gregorian date and converts it to and from the Chinese lunar calendar for
 * 1901–2099, using a packed table with one entry per year. It also gives the weekday, zodiac
 * animal and solar term. Day arithmetic runs through calculateDateInterval, which turns each date
 * into an ordinal day count. calculateDateFromInterval goes the other way: it estimates a date,
 * then steps it with addSelf/reduceSelf until it matches. Every setter stores the fields and then
 * calls checkDate, which carries overflowing or non-positive days into neighbouring months. Lunar
 * strings use a fixed layout (four-digit year, 年, optional 闰, two-character month and day names),
 * and the parsers read them by position.
 */
package com.solrabex.calendar.service;

import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * <p>公历日期类</p>
 */
public class Date implements Serializable {

    private static final long serialVersionUID = 28388529395L;

    private static final String TAG = "Date";

    /*年，月，日*/
    private int Year = 1901;
    /**
     * With Year, a new instance starts at 1901-1-1. The setters and addSelf/reduceSelf change
     * these fields in place, so every holder of a reference sees the change.
     */
    private int Month = 1;
    private int Day = 1;

    /**
     * 以当前时间设置日期
     *
     * @return this
     */
    public Date setDateNow() {
        // The day boundary comes from the fixed UTC+8 offset in setDate(long), not from the device
        // time zone.
        return setDate(System.currentTimeMillis());
    }

    /**
     * 以毫秒时间设置日期
     *
     * @param ms 毫秒
     * @return this
     */
    @Nullable
    public Date setDate(long ms) {
        final int millisPerDay = 1000 * 60 * 60 * 24;
        // Adding eight hours before dividing puts day boundaries at midnight UTC+8. For example,
        // ms = 57,600,000 (16:00 UTC on 1970-1-1) becomes 86,400,000, exactly one day, so the
        // result is 1970-1-2.
        final int timeZone = 1000 * 60 * 60 * 8; //东八区, 时区
        //这里距离1970年份的时间天数
        int dayPassed1970 = (int) ((ms + timeZone) / millisPerDay);
        // The day count is added to a fresh 1970-1-1, and the result is copied into this instance
        // through setDate(Date).
        return setDate(calculateDateFromInterval(
                //从1970-1-1开始的Date间隔dayPassed1970天数计算出来的Date
                new Date().setDate(1970, 1, 1), dayPassed1970));
    }

    /**
     * 以年月日来设置
     *
     * @param year  年
     * @param month 月
     * @param day   日
     * @return this
     */
    @Nullable
    public Date setDate(int year, int month, int day) {
        // Fields are assigned raw and then normalised by checkDate. So setDate(2017, 2, 30) ends
        // as 2017-3-2, and setDate(2017, 3, 0) ends as 2017-2-28.
        Year = year;
        Month = month;
        Day = day;
        checkDate();
        return this;
    }

    /**
     * 用date设置
     *
     * @param date date
     * @return this
     */
    public Date setDate(Date date) {
        return setDate(date.getYear(), date.getMonth(), date.getDay());
    }

    /**
     * 以字符串和格式来设置
     *
     * @param str    字符串
     * @param format 格式，e.g."yyyy/MM/dd"
     * @return this
     */
    @Nullable
    public Date setDate(String str, String format) {
        // Field positions are taken from the markers yyyy, MM and dd in format and read at the
        // same offsets in str. The year must be exactly four digits.
        int yearPos = format.indexOf("yyyy");
        int monthPos = format.indexOf("MM");
        int dayPos = format.indexOf("dd");
        int year = Integer.parseInt(str.substring(yearPos, yearPos + 4));
        int month;
        int day;
        boolean monthIsOneDigit = false;
        // A two-digit read fails when the month has one digit: "2017/9/10" yields "9/". Only the
        // single character is then parsed.
        try {
            month = Integer.parseInt(str.substring(monthPos, monthPos + 2));
        } catch (Exception e) {
            month = Integer.parseInt(str.substring(monthPos, monthPos + 1));
            monthIsOneDigit = true;
        }
        if (!monthIsOneDigit) {
            try {
                // The same two-then-one fallback handles a one-digit day after a two-digit month,
                // as in "2017/09/5", where the two-character read runs past the end.
                day = Integer.parseInt(str.substring(dayPos, dayPos + 2));
            } catch (Exception e) {
                day = Integer.parseInt(str.substring(dayPos, dayPos + 1));
            }
        } else {
            //月份只有一位，日的位置前移一位
            try {
                // With format yyyy/MM/dd and str 2017/9/10, dayPos is 8, so the day is read from
                // offsets 7 to 9 and gives 10. For 2017/9/5 that read runs past the end, and the
                // one-character read at offset 7 gives 5. The shift assumes the month field comes
                // before the day field.
                day = Integer.parseInt(str.substring(dayPos - 1, dayPos + 1));
            } catch (Exception e) {
                day = Integer.parseInt(str.substring(dayPos - 1, dayPos));
            }
        }
        return setDate(year, month, day);
    }

    /**
     * 以农历设置
     *
     * @param lunarStr e.g."2017年七月廿九"
     * @return this
     */
    @Nullable
    public Date setDate(String lunarStr) {
        // Expects the layout of "2017年七月廿九". Any unparsable part gives null instead of this, so
        // callers must check the result.
        int year, month, day;
        try {
            year = Integer.parseInt(lunarStr.substring(0, 4));
        } catch (Exception e) {
            return null;
        }
        try {
            // Offset 5 follows the four-digit year and 年. A leading 闰 makes the month name three
            // characters long and moves the day name one place right.
            int subEnd = lunarStr.charAt(5) == '闰' ? 8 : 7;
            // month is a slot index within that lunar year, and a leap month counts as its own
            // slot.
            month = calculateLunarMonthIndex(year, lunarStr.substring(5, subEnd));
            int dayEnd = lunarStr.charAt(5) == '闰' ? 10 : 9;
            // day is 0-based: 初一 is 0 and 三十 is 29.
            day = calculateLunarDayIndex(lunarStr.substring(subEnd, dayEnd));
            // -1 from either lookup means the name was not found in the constant arrays.
            if (month < 0 || day < 0) {
                return null;
            }
            Date date = getDateFromLunarDate(year, month, day);
            // Before the lunar new year the text carries the solar year, so a day that lands in the
            // next solar year was written from the lunar year before.
            if (date.getYear() > year) {
                // The slot index is recomputed for year - 1 because the leap month, and therefore
                // slot numbering, differs from year to year.
                date = getDateFromLunarDate(year - 1, calculateLunarMonthIndex(year - 1, lunarStr.substring(5, subEnd)), day);
            }
            return setDate(date);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 核对日期
     */
    private void checkDate() {
        // Each call carries the day over by one month, so a large Day recurses once for every
        // month it spans.
        if (getDaysOfMonth(Year, Month) < Day) {
            Day -= getDaysOfMonth(Year, Month);
            if (Month < 12) {
                Month += 1;
            } else {
                Year += 1;
                Month = 1;
            }
            checkDate();
        } else if (Day <= 0) {
            if (Month > 1) {
                Month -= 1;
            } else {
                Year -= 1;
                Month = 12;
            }
            Day += getDaysOfMonth(Year, Month);
            checkDate();
        }
    }

    /**
     * 自身加一天
     */
    public void addSelf() {
        // Steps forward by hand. The closing setDate only re-runs checkDate on the already valid
        // fields.
        if (Day < getDaysOfMonth(Year, Month)) {
            Day += 1;
        } else {
            if (Month != 12) {
                Month += 1;
                Day = 1;
            } else {
                Year += 1;
                Month = 1;
                Day = 1;
            }
        }
        setDate(Year, Month, Day);
    }

    /**
     * 自身减一天
     */
    public void reduceSelf() {
        // Mirrors addSelf: January 1 becomes December 31 of the previous year.
        if (Day > 1) {
            Day -= 1;
        } else {
            if (Month != 1) {
                Month -= 1;
                Day = getDaysOfMonth(Year, Month);
            } else {
                Year -= 1;
                Month = 12;
                Day = getDaysOfMonth(Year, Month);
            }
        }
        setDate(Year, Month, Day);
    }

    /**
     * 获取公历年
     *
     * @return 公历年
     */
    public int getYear() {
        return Year;
    }

    /**
     * 获取公历月
     *
     * @return 公历月
     */
    public int getMonth() {
        return Month;
    }

    /**
     * 获取公历日
     *
     * @return 公历日
     */
    public int getDay() {
        return Day;
    }

    /**
     * 获得毫秒时间
     *
     * @return 毫秒时间
     */
    public long getLongTime() {
        final long millisPerSecond = 1000L;
        // Days since 1970-1-1 times 86,400,000. The 3600L makes the product long, so distant dates
        // do not overflow int. The value is midnight UTC without the eight-hour offset. For dates
        // from 1970-1-1 on, setDate(long) of this value gives back the same day, because the added
        // eight hours stay inside it.
        return calculateDateInterval(1970, 1, 1, Year, Month, Day) * 3600L * millisPerSecond * 24;
    }

    /**
     * 获取星期的下标（从0到6）
     *
     * @return 星期的下标（从0到6）,索引和WEEK_DAYS数组相对应
     */
    public int getWeekDayIndex() {
        // interval counts days from Sunday 2017-9-10 to this date and is positive for later dates.
        int interval = calculateDateInterval(
                new Date().setDate(2017, 9, 10), this);//2017-9-10为周日，计算与它的间隔
        // Java's % keeps the dividend's sign, so a negative interval gives -6 to 0. Adding 7 maps
        // -1 (2017-9-9) to 6, Saturday, and exact multiples of 7 map to 0.
        if (interval < 0) {
            int fix = interval % 7;
            if (fix == 0) {
                return 0;
            } else {
                return fix + 7;
            }
        } else {
            return interval % 7;
        }
    }

    /**
     * 获取星期
     *
     * @return 星期，e.g."星期一"
     */
    public String getWeekDay() {
        return Constants.WEEK_DAYS[getWeekDayIndex()];
    }

    /**
     * 获取农历月
     *
     * @return 农历月，e.g."正月", "二月"
     */
    public String getLunarMonth() {
        // Returns null for years calculateLunarDate rejects.
        String lunarDate = calculateLunarDate(Year, Month, Day);
        if (lunarDate != null) {
            // The month name runs from offset 5 and is three characters long when it starts with
            // 闰.
            int monthSubEnd = lunarDate.charAt(5) == '闰' ? 8 : 7;
            return lunarDate.substring(5, monthSubEnd);
        } else {
            return null;
        }
    }

    /**
     * 获取农历日
     *
     * @return 农历日, e.g."初一", "三十"
     */
    public String getLunarDay() {
        String lunarDate = calculateLunarDate(Year, Month, Day);
        if (lunarDate != null) {//闰月多一个"闰"字，日的位置后移一位
            int subBegin = lunarDate.charAt(5) == '闰' ? 8 : 7;
            int subEnd = lunarDate.charAt(5) == '闰' ? 10 : 9;
            return lunarDate.substring(subBegin, subEnd);
        } else {
            return null;
        }
    }

    /**
     * 获取完整的农历日期的字符串
     *
     * @return 农历日期, e.g."2016年七月初五", "2016年闰四月廿九"
     */
    public String getLunarDate() {
        return calculateLunarDate(Year, Month, Day);
    }

    /**
     * 获取在哪个年里生肖
     *
     * @return 生肖
     */
    public String getZodiac() {
        // (Year + 8) % 12 lines up with ZODIAC starting at 鼠: 2017 gives 9, 鸡, and 2020 gives 0,
        // 鼠.
        int index = (Year + 8) % 12;

        // The lunar new year's solar month and day for this year; dates before it still belong to
        // the previous animal.
        int lunarMonth = (Constants.LUNAR_YEARS_TABLE[Year - Constants.BEGIN_YEAR] & 0x60) >> 5;
        int lunarDay = Constants.LUNAR_YEARS_TABLE[Year - Constants.BEGIN_YEAR] & 0x1f;
        int interval = calculateDateInterval(Year, lunarMonth, lunarDay, Year, Month, Day);
        if (interval < 0) {
            index -= 1;
            // Wraps around, so 2020-1-10, which is before that year's new year, goes from 0 to 11,
            // 猪.
            if (index < 0) {
                index = 11;
            }
        }
        return Constants.ZODIAC[index];
    }

    /**
     * 获取"2017-1-5"形式的日期
     *
     * @return 日期字符串，e.g."2017-1-5"
     */
    public String getDate() {
        return Year + "-" + Month + "-" + Day;
    }

    /**
     * 获取节气
     *
     * @return 若有，直接返回节气，若没有则返回空
     */
    @Nullable
    public String getTerm() {
        // getTermsOf returns null for years up to 2000, and the loop's null check then falls
        // through to null.
        int[][] terms = getTermsOf(Year);
        for (int i = 0; terms != null && i < terms.length; i++) {
            if (Month == terms[i][0] && Day == terms[i][1]) {
                // Row i of terms and Terms[i] refer to the same solar term.
                return Constants.Terms[i];
            }
        }
        return null;
    }

    /**
     * 比较两个字符串
     *
     * @param a 要比较的对象a
     * @param b 要比较的对象b
     * @return 两个字符串是否相等
     */
    public static boolean stringEqual(String a, String b) {
        // Two nulls are equal and one null is unequal; otherwise the strings are compared
        // character by character.
        if (a == null) {
            return b == null;
        } else if (b == null) {
            return false;
        }
        int aLength = a.length();
        int bLength = b.length();
        if (aLength == bLength) {
            for (int i = 0; i < aLength; i++) {
                if (a.charAt(i) != b.charAt(i)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // lunarDate is null outside the table's range and is concatenated as the text "null".
        String date = Year + "-" + Month + "-" + Day;
        String lunarDate = getLunarDate();
        String zodiac = getZodiac();
        return date + " " + lunarDate + " " + getWeekDay() + " " + zodiac + "年";
    }

    /**
     * 从公历的年、月、日来计算农历
     *
     * @param year  公历年
     * @param month 公历月
     * @param day   公历日
     * @return 农历字符串
     */
    public static String calculateLunarDate(int year, int month, int day) {
        // Accepts solar years 1902 to 2099. BEGIN_YEAR itself is excluded, and 1901 + 199 - 1 is
        // the upper bound.
        if (year <= Constants.BEGIN_YEAR || year > Constants.BEGIN_YEAR + Constants.NUMBER_OF_YEAR - 1) {
            return null;
        }
        int beginYearTableIndex = year - Constants.BEGIN_YEAR;
        // Bits 5–6 hold the solar month and bits 0–4 the solar day of the lunar new year in this
        // solar year.
        int newYearMonth = (Constants.LUNAR_YEARS_TABLE[beginYearTableIndex] & 0x60) >> 5;
        int newYearDay = Constants.LUNAR_YEARS_TABLE[beginYearTableIndex] & 0x1f;
        //获取距离农历新年的天数
        int daysSinceNewYear = calculateDateInterval(year, newYearMonth, newYearDay,
                year, month, day);
        if (daysSinceNewYear < 0) {//在本年农历新年之前，按上一个农历年计算
            // Switches to the previous year's table entry. If that is index 0 (the 1901 entry),
            // the method returns null, so dates in 1902 before its new year are not converted.
            beginYearTableIndex -= 1;
            if (beginYearTableIndex <= 0) {
                return null;
            }
            newYearMonth = (Constants.LUNAR_YEARS_TABLE[beginYearTableIndex] & 0x60) >> 5;
            newYearDay = Constants.LUNAR_YEARS_TABLE[beginYearTableIndex] & 0x1f;
            //重新计算，到上一个年
            daysSinceNewYear = calculateDateInterval(year - 1, newYearMonth, newYearDay,
                    year, month, day);
        } else if (daysSinceNewYear == 0) {
            // The new year's day itself is answered directly without the month loop.
            return year + "年正月初一";
        }
        daysSinceNewYear += 1;//加上新年这一天
        // A 1-based month number that is repeated as a leap month; 0 means the year has none.
        int leapMonth = (Constants.LUNAR_YEARS_TABLE[beginYearTableIndex] >> 20) & 0xf;//获取闰的月份
        int i, month_day = 0;
        // Bit 19 - i gives the length of slot i, leap slot included, up to 13 slots. Example: a
        // date 40 days after new year becomes 41. If slot 0 has 30 days, 11 remain in slot 1,
        // giving 二月十一.
        for (i = 0; i < 13; i++) {//逐月减去每月的天数，找出所在的月
            if ((Constants.LUNAR_YEARS_TABLE[beginYearTableIndex] >> (19 - i) & 0x1) == 1) {
                month_day = 30;
            } else {
                month_day = 29;
            }
            if (daysSinceNewYear <= month_day) {//若新年后天数小于本月的天数
                break;
            }
            daysSinceNewYear -= month_day;
        }
        String[] lunarMonths = Constants.LUNAR_MONTH;
        boolean isLeapMonth = false;
        // Slots at or after the leap month shift down by one name. With leapMonth 4, slot 4
        // becomes 闰四月 and slot 5 becomes 五月.
        if (leapMonth > 0 && leapMonth <= i) {//有闰月且已经过了闰月
            if (i == leapMonth) {//正好在闰月里
                isLeapMonth = true;
            }
            i -= 1;
        }
        // The year printed is the solar year passed in, even when the day was counted from the
        // previous lunar new year; setDate(String) depends on this.
        return year + "年" + (isLeapMonth ? "闰" + lunarMonths[i] : lunarMonths[i])
                + Constants.LUNAR_DAY[daysSinceNewYear - 1];
    }

    /**
     * 从农历的年、月、日来计算公历
     *
     * @param year  农历年
     * @param month 农历月索引
     * @param day   农历日索引
     * @return 公历日期
     */
    public static Date getDateFromLunarDate(int year, int month, int day) {
        // month is a slot index (leap slot counted) and day is 0-based. The result is the new-year
        // date plus the lengths of all earlier slots plus day. For example, month 1, day 4 after a
        // 29-day first month is new year + 33 days.
        int beginYearTableIndex = year - Constants.BEGIN_YEAR;
        int newYearMonth = (Constants.LUNAR_YEARS_TABLE[beginYearTableIndex] & 0x60) >> 5;
        int newYearDay = Constants.LUNAR_YEARS_TABLE[beginYearTableIndex] & 0x1f;
        calculatePassedDay(year, newYearMonth, newYearDay);
        for (int i = 0; i < month; i++) {
            int monthDay = 29;
            if ((Constants.LUNAR_YEARS_TABLE[beginYearTableIndex] >> (19 - i) & 0x1) == 1) {
                monthDay = 30;
            }
            day += monthDay;
        }
        return calculateDateFromInterval(
                new Date().setDate(year, newYearMonth, newYearDay), day);
    }

    /**
     * 计算农历月索引
     *
     * @param year 农历年
     * @param monthName 月份
     * @return 月份代表的索引，找不到则返回-1
     */
    public static int calculateLunarMonthIndex(int year, String monthName) {
        int i = 0;
        boolean isLeap = false;
        // A 闰 prefix marks the leap month. substring(1, 3) keeps the two-character base name for
        // the search.
        if (monthName.charAt(0) == '闰') {
            isLeap = true;
        }
        int leapMonth = (Constants.LUNAR_YEARS_TABLE[year - Constants.BEGIN_YEAR] >> 20)
                & 0xf;//闰月月份
        String queryStr = monthName;
        if (isLeap) {
            queryStr = monthName.substring(1, 3);
        }
        // Linear search over the twelve names, returning -1 once the last one fails to match.
        while (!stringEqual(queryStr, Constants.LUNAR_MONTH[i])) {
            if (i == Constants.LUNAR_MONTH.length - 1) {
                return -1;
            }
            i += 1;
        }
        // Converts the name index to a slot index. With leap month 4, 四月 stays 3, 闰四月 becomes 4
        // and 五月 becomes 5.
        if (leapMonth != 0 && (i >= leapMonth || isLeap)) {
            i += 1;
        }
        return i;
    }

    /**
     * 计算农历日索引
     *
     * @param dayName 日
     * @return 日代表的索引，找不到则返回-1
     */
    public static int calculateLunarDayIndex(String dayName) {
        // Returns the 0-based day index, so 三十 gives 29, or -1 if no name matches.
        int i = 0;
        while (!stringEqual(dayName, Constants.LUNAR_DAY[i])) {
            if (i == Constants.LUNAR_DAY.length - 1) {
                return -1;
            }
            i += 1;
        }
        return i;
    }

    /*根据提供的公历年，查询相对应24节气的日期*/

    /**
     * 查询年的节气
     *
     * @param year 公历年
     * @return 若没有查找到该年份，则返回空, 若有特例，改变了年的中的某个节气日期，修正
     */
    public static int[][] getTermsOf(int year) {
        // Each term day is (int)(Y × 0.2422 + C) − Y / 4, where Y = year − 2000 and C comes from
        // TERM_CONSTANTS. Two terms fall in each month, so term i is in month i / 2 + 1.
        final int beginYear = 2000;
        final int leapYearCycle = 4;
        //只计算2000年之后的年份
        if (year <= beginYear) {
            return null;
        }
        final int termTypeNum = 24;
        //特别的年份的特别的几个节气
        int[][] terms_day_special = checkHasSpecialTerm(year);
        // Each row is {month, day} for one of the 24 terms, in the same order as Terms.
        int[][] terms = new int[termTypeNum][2];
        for (int i = 0; i < termTypeNum; i++) {
            int month = -1;
            int day = -1;
            //如果有特殊的节气情况
            if (terms_day_special != null) {
                //顺序遍历特殊的节气列表
                for (int j = 0; j < terms_day_special.length; j++) {
                    // A listed correction is added. For 2019, term 0 gives (int)(19 × 0.2422 +
                    // 5.4055) = 10, minus 19 / 4 = 4 gives 6, and the −1 correction gives January
                    // 5.
                    if (i == terms_day_special[j][0]) {
                        month = i / 2 + 1;
                        //计算一年有多少天，减掉闰年造成的差值, 再加上年节气的特殊情况的差值
                        day = (int) ((year - beginYear) * 0.2422 + Constants.TERM_CONSTANTS[i])
                                - (year - beginYear) / leapYearCycle
                                + terms_day_special[j][1];
                        break;
                    } else {
                        // Non-matching entries recompute the uncorrected value; a match breaks out
                        // first, so a later entry cannot overwrite the correction.
                        month = i / 2 + 1;
                        //计算一年有多少天，减掉闰年造成的差值
                        day = (int) ((year - beginYear) * 0.2422 + Constants.TERM_CONSTANTS[i])
                                - (year - beginYear) / leapYearCycle;
                    }
                }
            } else {
                // Example for 2017, term 0: (int)(17 × 0.2422 + 5.4055) = 9, minus 17 / 4 = 4,
                // gives 小寒 on January 5.
                month = i / 2 + 1;
                //计算一年有多少天，减掉闰年造成的差值
                day = (int) ((year - beginYear) * 0.2422 + Constants.TERM_CONSTANTS[i])
                        - (year - beginYear) / leapYearCycle;
            }
            terms[i][0] = month;
            terms[i][1] = day;
        }
        return terms;
    }

    /**
     * 查看该公历年是否有特殊的节气
     *
     * @param year 公历年份
     * @return 返回这年有哪几个节气，它是特殊的
     */
    private static int[][] checkHasSpecialTerm(int year) {
        // Starts with one row that is filled only if a SPECIAL_YEAR entry for this year is found;
        // otherwise the method returns null.
        int[][] terms_day_special = new int[1][2];
        boolean hasSpecialTerm = false;
        for (int i = 0; i < Constants.SPECIAL_YEAR.length; i++) {
            if (year == Constants.SPECIAL_YEAR[i][0] && !hasSpecialTerm) {
                terms_day_special[0][0] = Constants.SPECIAL_YEAR[i][1];
                terms_day_special[0][1] = Constants.SPECIAL_YEAR[i][2];
                hasSpecialTerm = true;
            }
            // Also fires in the same iteration as the first match, so a year with one entry comes
            // back as two identical rows. A second entry, as for 2089, replaces row 1. getTermsOf
            // stops at the first matching row.
            if (year == Constants.SPECIAL_YEAR[i][0] && hasSpecialTerm) {
                int[][] tmpArray = new int[2][2];
                tmpArray[0][0] = terms_day_special[0][0];
                tmpArray[0][1] = terms_day_special[0][1];
                tmpArray[1][0] = Constants.SPECIAL_YEAR[i][1];
                tmpArray[1][1] = Constants.SPECIAL_YEAR[i][2];
                terms_day_special = tmpArray;
            }
        }
        if (!hasSpecialTerm) {
            return null;
        }
        return terms_day_special;
    }

    /**
     * 计算农历新年从公历年初开始计算开始的天数
     *
     * @param year  公历年
     * @param month 公历月
     * @param day   公历日
     * @return 新年从公历年初开始计算开始的天数
     */
    public static int calculateLunarNewYearInterval(int year, int month, int day) {
        // Both counts are 0-based days since January 1, so the new year itself gives 1 and the day
        // before it gives 0.
        int daysPassedFirstOfYear = calculatePassedDay(year, month, day);
        int daysPassedNewYear = calculatePassedDay(year,
                (Constants.LUNAR_YEARS_TABLE[year - Constants.BEGIN_YEAR] & 0x60) >> 5,
                Constants.LUNAR_YEARS_TABLE[year - Constants.BEGIN_YEAR] & 0x1f);
        return daysPassedFirstOfYear - daysPassedNewYear + 1;
    }

    /**
     * 计算公历年有没有闰月，有的话是那个月
     *
     * @param year 公历年
     * @return 闰月是那个月，若没有闰月，则返回0
     */
    public static int calculateLeapMonth(int year) {
        // For example, 4 means a 闰四月 follows 四月 and takes slot 4 in the month loops.
        return (Constants.LUNAR_YEARS_TABLE[year - Constants.BEGIN_YEAR] >> 20) & 0xf;
    }

    /**
     * 获取农历月的天数
     *
     * @param year  农历年
     * @param month 一年中的月索引
     * @return 农历月的天数
     */
    public static int getDaysOfLunarMonth(int year, int month) {
        // month is a slot index counting the leap slot, matching the bit order used by
        // calculateLunarDate.
        return (Constants.LUNAR_YEARS_TABLE[year - Constants.BEGIN_YEAR] >>
                (19 - month) & 0x1) == 1 ? 30 : 29;
    }

    /**
     * 获取公历月的天数
     *
     * @param year  公历年
     * @param month 公历月
     * @return 月的天数
     */
    public static int getDaysOfMonth(int year, int month) {
        // Months 1–7 alternate 31/30 from January, and months 8–12 alternate 31/30 from August.
        // February is handled separately.
        if (month == 2) {//二月
            return checkIsLeapYear(year) ? 29 : 28;
        } else if (month <= 7) {//一月到七月, 单数月是31天，双数月是30天，2月除外
            return (month % 2 == 1) ? 31 : 30;
        } else {//八月到十二月，单数月是30天，双数月是31天
            return (month % 2 == 1) ? 30 : 31;
        }
    }

    /**
     * 算出是那个公历年的那个公历月里的第几天
     *
     * @param year  公历年
     * @param month 公历月
     * @param day   公历日
     * @return 离该年1月1日经过的天数
     */
    public static int calculatePassedDay(int year, int month, int day) {
        // The tables give the 1-based day of the year for each month's first day, and subtracting
        // 2 makes the result 0-based. January 1 gives 0, and March 1 in a leap year gives 61 + 1 −
        // 2 = 60.
        if (checkIsLeapYear(year)) {
            return Constants.LEAP_YEAR_DAY[month - 1] + day - 2;
        }
        return Constants.NORMAL_YEAR_DAY[month - 1] + day - 2;
    }

    /**
     * 核对是否闰年
     *
     * @param year 公历年
     * @return 是否闰年
     */
    public static boolean checkIsLeapYear(int year) {
        // Gregorian rule: 2016 and 2000 are leap years, 1900 is not.
        return ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
    }

    /**
     * 计算从公元1年到所给的公历年（含）的闰年数目
     *
     * @param year 公历年
     * @return 闰年数量
     */
    public static int calculateLeapYearCountFrom(int year) {
        // For example, 2000 gives 500 − 20 + 5 = 485.
        return year / 4 - year / 100 + year / 400;
    }

    /**
     * 返回从间隔了的天数算起的公历日期
     *
     * @param startDate    开始的日期
     * @param daysInterval 间隔的天数
     * @return startDate加上daysInterval之后的日期
     */
    public static Date calculateDateFromInterval(Date startDate, int daysInterval) {
        // The target is expressed as a day count from 0-1-1, the same reference used by the
        // correction loop below.
        int totalDaysPassed = calculateDateInterval(new Date().setDate(0, 1, 1), startDate)
                + daysInterval;
        // year and dayInThisYear are only a first estimate; the stepping loop below corrects any
        // error.
        int yearTotal = totalDaysPassed / 550420;
        int year = totalDaysPassed / 365 - yearTotal;
        int dayInThisYear = totalDaysPassed - (365 * (year - 1) + calculateLeapYearCountFrom(year));
        int month = 0;
        int day = 0;
        //先粗略估算出日期，后面再逐天修正
        if (checkIsLeapYear(year)) {
            // The scan runs upward and stops at the first entry not above dayInThisYear, so any
            // positive count matches January. The excess days are then carried into later months
            // by checkDate inside setDate.
            for (int i = 0; i < Constants.LEAP_YEAR_DAY.length; i++) {
                if (dayInThisYear >= Constants.LEAP_YEAR_DAY[i]) {
                    day = dayInThisYear - Constants.LEAP_YEAR_DAY[i];
                    month = i + 1;
                    break;
                }
            }
        } else {
            for (int i = 0; i < Constants.NORMAL_YEAR_DAY.length; i++) {
                if (dayInThisYear >= Constants.NORMAL_YEAR_DAY[i]) {
                    day = dayInThisYear - Constants.NORMAL_YEAR_DAY[i];
                    month = i + 1;
                    break;
                }
            }
        }
        // setDate normalises the estimate. A month and day left at 0 roll back into the previous
        // December.
        Date destDate = new Date().setDate(year, month, day);
        // Steps one day at a time until the counts agree, so the cost grows with the error of the
        // estimate.
        while (calculateDateInterval(new Date().setDate(0, 1, 1), destDate) != totalDaysPassed) {
            if (calculateDateInterval(new Date().setDate(0, 1, 1),
                    destDate) > totalDaysPassed) {
                destDate.reduceSelf();
            } else {
                destDate.addSelf();
            }
        }
        return destDate;
    }

    /**
     * 计算从A到B的间隔天数
     *
     * @param dateA A日期
     * @param dateB B日期
     * @return B日期与A日期的间隔天数
     */
    public static int calculateDateInterval(Date dateA, Date dateB) {
        // The result is positive when dateB is later than dateA.
        return calculateDateInterval(dateA.getYear(), dateA.getMonth(), dateA.getDay(),
                dateB.getYear(), dateB.getMonth(), dateB.getDay());
    }

    /**
     * 计算从A到B的间隔天数
     *
     * @param year1  A年
     * @param month1 A月
     * @param day1   A日
     * @param year2  B年
     * @param month2 B月
     * @param day2   B日
     * @return B日期与A日期的间隔天数
     */
    public static int calculateDateInterval(int year1, int month1, int day1,
                                            int year2, int month2, int day2) {
        // Each date becomes a day ordinal: its 0-based day of year, plus 365 per earlier year,
        // plus the leap years before it. For example, 2016-12-31 and 2017-1-1 differ by 1, because
        // 2016's extra day appears in its own day of year rather than in the leap count.
        int passedDay1 = calculatePassedDay(year1, month1, day1) + (365 * (year1 - 1))
                + calculateLeapYearCountFrom(year1 - 1);
        int passedDay2 = calculatePassedDay(year2, month2, day2) + (365 * (year2 - 1))
                + calculateLeapYearCountFrom(year2 - 1);
        return passedDay2 - passedDay1;
    }

    /**
     * Lookup tables used by the conversions. Several array orders are tied to formulas in Date, so
     * reordering any of them changes results.
     */
    public static class Constants {

        /*农历从1901年开始*/
        private static final int BEGIN_YEAR = 1901;
        /*有效数据199年*/
        private static final int NUMBER_OF_YEAR = 199;

        /*记录平年在月份过去的天数*/
        public static final int[] NORMAL_YEAR_DAY = {1, 32, 60, 91, 121, 152, 182,
                213, 244, 274, 305, 335};

        /*记录闰年在月份过去的天数*/
        public static final int[] LEAP_YEAR_DAY = {1, 32, 61, 92, 122, 153, 183,
                214, 245, 275, 306, 336};

        /**
         * Twelve names. A leap month reuses the name of the month it follows, with a 闰 prefix, and
         * the lookups map names to slots through the year's leap month.
         */
        public static final String[] LUNAR_MONTH = {"正月", "二月", "三月", "四月", "五月",
                "六月", "七月", "八月", "九月", "十月", "冬月", "腊月"};

        /**
         * The index is the lunar day minus one. The parsers rely on every name being exactly two
         * characters long.
         */
        public static final String[] LUNAR_DAY = {
                "初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
                "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
                "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"
        };

        /**
         * The order lines up with the (Year + 8) % 12 index in getZodiac.
         */
        public static final String[] ZODIAC = {"鼠", "牛", "虎",
                "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};

        public static final String[] HeavenlyStem = {"癸", "甲", "乙", "丙", "丁",
                "戊", "己", "庚", "辛", "壬"};

        public static final String[] TerrestrialBranch = {"亥", "子", "丑",
                "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌"};

        /**
         * Index i is the term in month i / 2 + 1. The same index selects TERM_CONSTANTS and the
         * term index in SPECIAL_YEAR.
         */
        public static String[] Terms = {"小寒", "大寒", "立春", "雨水", "惊蛰", "春分",
                "清明", "谷雨", "立夏", "小满", "芒种", "夏至", "小暑", "大暑", "立秋",
                "处暑", "白露", "秋分", "寒露", "霜降", "立冬", "小雪", "大雪", "冬至"};

        /*各节气的计算常数*/
        public static float[] TERM_CONSTANTS = {
                5.4055F, 20.12F, 3.87F, 18.73F, 5.63F, 20.646F, 4.81F,
                20.1F, 5.52F, 21.04F, 5.678F, 21.37F, 7.108F, 22.83F,
                7.5F, 23.13F, 7.646F, 23.042F, 8.318F, 23.438F, 7.438F,
                22.36F, 7.18F, 21.94F
        };

        /*特殊年份的节气日期修正：{公历年, 节气索引, 修正天数}*/
        public static final int[][] SPECIAL_YEAR = {
                {2019, 0, -1},
                {2082, 1, 1},
                {2026, 3, -1},
                {2084, 5, 1},
                {2008, 9, 1},
                {2016, 12, 1},
                {2002, 14, 1},
                {2089, 19, 1},
                {2089, 20, 1},
                {2021, 23, -1},
        };

        /**
         * Starts at Sunday so that getWeekDayIndex, counted from a Sunday, indexes it directly.
         */
        public static final String[] WEEK_DAYS = {
                "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"
        };

        /** 1901--2099年的农历记录信息
         * 第20-23位：闰月月份，0表示没有闰月
         * 第19位往下每一位：依次表示各个农历月的大小，1表示大月30天，0表示小月29天
         * 第5-6位：春节所在的公历月
         * 第0-4位：春节所在的公历日
         */
        private static final int[] LUNAR_YEARS_TABLE = {
                306771, 677704, 5580477, 861776, /* 1901 --1904 */
                890180, 4631225, 354893, 634178, /* 1905 --1908 */
                2404022, 306762, 6966718, 675154, /* 1909 --1912 */
                861510, 6116026, 742478, 879171, /* 1913 --1916 */
                2714935, 613195, 7642049, 300884, /* 1917 --1920 */
                674632, 5973436, 435536, 447557, /* 1921 --1924 */
                4905656, 177741, 612162, 2398135, /* 1925 --1928 */
                300874, 6703934, 870993, 959814, /* 1929 --1932 */
                5690554, 372046, 177732, 3749688, /* 1933 --1936 */
                601675, 8165055, 824659, 870984, /* 1937 --1940 */
                7185723, 742735, 354885, 4894137, /* 1941 --1944 */
                154957, 601410, 2921910, 693578, /* 1945 --1948 */
                8080061, 445009, 742726, 5593787, /* 1949 --1952 */
                318030, 678723, 3484600, 338764, /* 1953 --1956 */
                9082175, 955730, 436808, 7001404, /* 1957 --1960 */
                701775, 308805, 4871993, 677709, /* 1961 --1964 */
                337474, 4100917, 890185, 7711422, /* 1965 --1968 */
                354897, 617798, 5549755, 306511, /* 1969 --1972 */
                675139, 5056183, 861515, 9261759, /* 1973 --1976 */
                742482, 748103, 6909244, 613200, /* 1977 --1980 */
                301893, 4869049, 674637, 11216322, /* 1981 --1984 */
                435540, 447561, 7002685, 702033, /* 1985 --1988 */
                603974, 5543867, 300879, 412484, /* 1989 --1992 */
                3581239, 959818, 8827583, 371795, /* 1993 --1996 */
                702023, 5846716, 601680, 824901, /* 1997 --2000 */
                5065400, 870988, 894273, 2468534, /* 2001 --2004 */
                354889, 8039869, 154962, 601415, /* 2005 --2008 */
                6067642, 693582, 739907, 4937015, /* 2009 --2012 */
                709962, 9788095, 309843, 678728, /* 2013 --2016 */
                6630332, 338768, 693061, 4672185, /* 2017 --2020 */
                436812, 709953, 2415286, 308810, /* 2021 --2024 */
                6903613, 675409, 861766, 6198074, /* 2025 --2028 */
                873293, 371267, 3585335, 617803, /* 2029 --2032 */
                11841215, 306515, 675144, 7153084, /* 2033 --2036 */
                861519, 873028, 6138424, 744012, /* 2037 --2040 */
                355649, 2403766, 301898, 8014782, /* 2041 --2044 */
                674641, 697670, 5984954, 447054, /* 2045 --2048 */
                711234, 3496759, 603979, 8689601, /* 2049 --2052 */
                300883, 412488, 6726972, 959823, /* 2053 --2056 */
                438852, 4896312, 699980, 601666, /* 2057 --2060 */
                3970869, 824905, 8211133, 870993, /* 2061 --2064 */
                894277, 5614266, 354894, 683331, /* 2065 --2068 */
                4533943, 339275, 9082303, 693587, /* 2069 --2072 */
                739911, 7034171, 709967, 350789, /* 2073 --2076 */
                4873528, 678732, 338754, 3838902, /* 2077 --2080 */
                430921, 7809469, 436817, 709958, /* 2081 --2084 */
                5561018, 308814, 677699, 4532024, /* 2085 --2088 */
                861770, 9343806, 873042, 895559, /* 2089 --2092 */
                6731067, 355663, 306757, 4869817, /* 2093 --2096 */
                675148, 857409, 2986677,};  /* 2097 --2099 */
    }
}
