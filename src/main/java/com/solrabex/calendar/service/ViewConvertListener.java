/*
 * Callback that sets up a dialog's content view, given the view and its FSDialog; serializable.
 */
package com.solrabex.calendar.service;

import android.view.View;

import com.solrabex.calendar.widget.FSDialog;

import java.io.Serializable;

public interface ViewConvertListener extends Serializable {
    long serialVersionUID = 2367634L;

    void convertView(View holder, final FSDialog dialog);
}
