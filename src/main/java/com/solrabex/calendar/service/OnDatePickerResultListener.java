/*
 * Hands back the picked date and whether it was picked as a lunar date.
 */
package com.solrabex.calendar.service;

/**
 * 当DatePicker的结果关闭时，返回选择结果
 */
public interface OnDatePickerResultListener {
    void onDatePickerResult(Date date, boolean isLunar);
}
