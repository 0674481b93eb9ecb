/*
 * Shows one date in both lunar and Gregorian form, and lets the user choose another date through a
 * DatePicker dialog opened in lunar or Gregorian mode. The date starts as today. onResume and the
 * picker callback both set the two labels from that shared date field by the same year rule. The
 * dialog is rebuilt on every resume, so it always carries the current themeColor.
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

public class TransformFragment extends BaseFragment implements View.OnClickListener, OnDatePickerResultListener {
    private View layout = null;
    private DatePicker datePickerDialog = null;
    private TextView lunar = null;
    private TextView normal = null;
    private View btnLunar = null;
    private View btnNormal = null;
    private Date date = new Date().setDateNow();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with no parent, so its root's XML layout parameters aren't
        // applied here; the view is kept for the lookups in onResume.
        layout = inflater.inflate(R.layout.fg_transform, null);
        return layout;
    }

    @Override
    public void onResume() {
        lunar = layout.findViewById(R.id.text_lunar);
        normal = layout.findViewById(R.id.text_normal);
        // An interval below 1 (before the lunar new year) labels the date with the previous year number.
        int interval = Date.calculateLunarNewYearInterval(date.getYear(), date.getMonth(), date.getDay());

        if (interval <= 0) {
            lunar.setText(date.getYear() - 1 + "年" + date.getLunarMonth() + date.getLunarDay());
        } else {
            lunar.setText(date.getYear() + "年" + date.getLunarMonth() + date.getLunarDay());
        }
        normal.setText(date.getDate());

        // Rebuilding the dialog on each resume picks up any theme colour changed while this
        // fragment was away.
        initDialog();
        btnLunar = layout.findViewById(R.id.btn_lunar);
        btnLunar.setOnClickListener(this);
        btnNormal = layout.findViewById(R.id.btn_normal);
        btnNormal.setOnClickListener(this);
        super.onResume();
    }

    private void initDialog() {
        datePickerDialog = new DatePicker(layout.getContext())
                .setOnDatePickerResultListener(this)
                .setThemeColor(themeColor)
                .setChangeAble(false);
    }

    @Override
    public void onDatePickerResult(Date date, boolean useLunar) {
        // The pick is written into the existing date field through setDate, and both labels are
        // then set by the same rule as in onResume.
        this.date.setDate(date);
        int interval = Date.calculateLunarNewYearInterval(this.date.getYear(), this.date.getMonth(), this.date.getDay());

        if (interval <= 0) {
            lunar.setText(this.date.getYear() - 1 + "年" + this.date.getLunarMonth() + this.date.getLunarDay());
        } else {
            lunar.setText(this.date.getYear() + "年" + this.date.getLunarMonth() + this.date.getLunarDay());
        }
        normal.setText(this.date.getDate());
    }

    @Override
    public void onClick(View v) {
        // Both buttons open the same dialog; they differ only in the lunar flag, which is passed
        // after show().
        datePickerDialog.show();
        switch (v.getId()) {
            case R.id.btn_lunar:
                datePickerDialog.setLunar(true);
                break;
            case R.id.btn_normal:
                datePickerDialog.setLunar(false);
                break;
        }
    }
}
