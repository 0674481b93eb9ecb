/*
 * Checks Date's solar-to-lunar conversion in both directions, its parsing of lunar text, and
 * holiday lookup by lunar date, by solar term and by weekday rule.
 */
package com.solrabex.calendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DateTest {
    @Test
    public void solarToLunarAndBack() {
        // setDate takes a 1-based month, so (2018, 2, 16) is 16 February, the first day of the
        // lunar year.
        assertEquals("2018年正月初一", new Date().setDate(2018, 2, 16).getLunarDate());
        assertEquals("2020年闰四月初一", new Date().setDate(2020, 5, 23).getLunarDate());
        // setDate with lunar text parses it back to the solar date it names.
        Date back = new Date().setDate("2020年闰四月初一");
        assertEquals("2020-5-23", back.getYear() + "-" + back.getMonth() + "-" + back.getDay());
        back = new Date().setDate("2018年正月初一");
        assertEquals("2018-2-16", back.getYear() + "-" + back.getMonth() + "-" + back.getDay());
    }

    @Test
    public void lunarTextBeforeTheLunarNewYearNamesTheSolarYearAndReadsBackToItsDay() {
        // 2027-1-20 lies before the lunar new year, 2018-2-15 and 2025-1-28 are 除夕
        String[][] days = {{"2027-1-20", "2027年腊月十三"}, {"2018-2-15", "2018年腊月三十"}, {"2025-1-28", "2025年腊月廿九"}};
        for (String[] day : days) {
            // The solar text is parsed with the pattern, and getDate prints without zero padding,
            // so "2027-1-20" reads back unchanged.
            Date date = new Date().setDate(day[0], "yyyy-MM-dd");
            assertEquals(day[1], date.getLunarDate());
            assertEquals(day[0], new Date().setDate(day[1]).getDate());
        }
        // getLunarDay returns only the day name.
        assertEquals("二十", new Date().setDate(2018, 3, 7).getLunarDay());
    }

    @Test
    public void lunarTextWithoutMonthGivesNull() {
        // Lunar text with no month, or text that is not a date at all, makes setDate return null
        // instead of a Date.
        assertNull(new Date().setDate("2018年初一"));
        assertNull(new Date().setDate("abc"));
    }

    @Test
    public void holidaysByLunarDateTermAndWeekday() {
        assertEquals("春节", DateHelper.getHolidayInfo(new Date().setDate(2018, 2, 16)));
        assertEquals("清明节", DateHelper.getHolidayInfo(new Date().setDate(2018, 4, 5)));
        // 2018-5-13 is the second Sunday of May; 2018-5-6, the first Sunday, has no holiday.
        assertEquals("母亲节", DateHelper.getHolidayInfo(new Date().setDate(2018, 5, 13)));
        assertNull(DateHelper.getHolidayInfo(new Date().setDate(2018, 5, 6)));
    }
}
