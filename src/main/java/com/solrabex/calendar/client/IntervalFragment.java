/*
 * Shows how many days lie between two chosen dates. Two buttons open the same date picker, and
 * isFirstClicked records which date the next result updates. Each result stores the date, shows it
 * in plain or lunar form and recomputes the interval text from the two Date fields.
 */
package com.solrabex.calendar.client;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.OnDatePickerResultListener;
import com.solrabex.calendar.widget.DatePicker;

public class IntervalFragment extends BaseFragment implements View.OnClickListener, OnDatePickerResultListener {

    private View layout = null;
    private DatePicker datePickerDialog = null;
    private TextView first = null;
    private TextView second = null;
    private View btnFirst = null;
    private View btnSecond = null;
    private TextView interval = null;

    /**
     * Set by onClick before a picker result arrives; decides whether onDatePickerResult updates
     * the first or the second date.
     */
    private boolean isFirstClicked = false;
    /**
     * Both dates start at today, so the first refresh shows the same-day message.
     */
    private Date firstDay = new Date().setDateNow();
    private Date secondDay = new Date().setDateNow();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fg_interval, null);
        return layout;
    }

    @Override
    public void onResume() {
        first = layout.findViewById(R.id.text_first);
        second = layout.findViewById(R.id.text_second);
        interval = layout.findViewById(R.id.interval);
        // The date fields outlive the view, so picked dates survive a resume, but their labels are
        // reset to the getDate form here.
        first.setText(firstDay.getDate());
        second.setText(secondDay.getDate());
        initDialog();

        btnFirst = layout.findViewById(R.id.btn_first);
        btnFirst.setOnClickListener(this);
        btnSecond = layout.findViewById(R.id.btn_second);
        btnSecond.setOnClickListener(this);
        refreshResult();
        super.onResume();
    }

    public void refreshResult() {
        // The sign picks the message: -3 gives the first phrasing with 3, 4 the second with 4, and
        // 0 the same-day phrasing. The labels' current text, plain or lunar, is quoted.
        int days = Date.calculateDateInterval(secondDay, firstDay);
        if (days < 0) {
            interval.setText(first.getText() + "在" + second.getText() + "前" + Math.abs(days) + "天");
        } else if (days > 0) {
            interval.setText(first.getText() + "在" + second.getText() + "后" + days + "天");
        } else {
            interval.setText(first.getText() + "和" + second.getText() + "是同一天");
        }
    }

    public void initDialog() {
        // Rebuilt on every resume so it picks up the current theme color.
        datePickerDialog = new DatePicker(mContext)
                .setThemeColor(themeColor)
                .setOnDatePickerResultListener(this);
    }

    @Override
    public void onDatePickerResult(Date result, boolean toLunar) {
        if (isFirstClicked) {
            firstDay.setDate(result);
            // toLunar only changes how the label shows the date; the stored Date is what
            // refreshResult measures.
            first.setText(toLunar ? firstDay.getLunarDate() : firstDay.getDate());
        } else {
            secondDay.setDate(result);
            second.setText(toLunar ? secondDay.getLunarDate() : secondDay.getDate());
        }
        refreshResult();
    }

    @Override
    public void onClick(View v) {
        // The picker is shown before the flag is set; the flag is read only when a result comes
        // back. Clicks from any other view leave the flag unchanged.
        datePickerDialog.show();
        switch (v.getId()) {
            case R.id.btn_first:
                isFirstClicked = true;
                break;
            case R.id.btn_second:
                isFirstClicked = false;
                break;
            default:
                break;
        }
    }
}
