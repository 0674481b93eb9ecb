/*
 * Reports a change of displayed month, a new selected date, and a long-press on a date together
 * with its on-screen rectangle.
 */
package com.solrabex.calendar.service;

import android.graphics.Rect;

public interface OnCalendarInfoChangeListener {
    void onMonthChanged(int year, int month);

    void onSelectDateChanged(Date date);

    void onLongPressDate(Date date, Rect rect);
}
