/*
 * Reports the newly selected number, together with the Picker that changed, as it is scrolled.
 */
package com.solrabex.calendar.service;

import com.solrabex.calendar.widget.Picker;

/**
 * 滑动picker的事件
 */
public interface PickerListener {

    void onSelNumChanged(int num, Picker picker);
}
