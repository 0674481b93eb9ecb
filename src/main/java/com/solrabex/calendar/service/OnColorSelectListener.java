/*
 * A single callback that receives the chosen color as an int.
 */
package com.solrabex.calendar.service;

/**
 * 当颜色选定时调用的事件
 */
public interface OnColorSelectListener {
    void onColorSelected(int color);
}
