/*
 * Date calculator: from a picked start date it adds or subtracts a typed number of days and shows
 * the result as a Gregorian date and as a lunar date. onResume wires the views and the DatePicker,
 * and the before/after buttons set the sign. Every change of date, sign or number calls setResult.
 * startDate and ifBefore are the state kept across resumes.
 */
package com.solrabex.calendar.client;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.OnDatePickerResultListener;
import com.solrabex.calendar.widget.DatePicker;
import com.solrabex.calendar.widget.RoundCornerDrawable;

public class CalculateFragment extends BaseFragment
        implements View.OnClickListener, OnDatePickerResultListener {
    private View layout = null;
    private DatePicker datePickerDialog = null;
    private TextView date = null;                     //日期
    private EditText interval = null;                 //时间间隔
    private TextView resNormal = null;                //结果
    private TextView resLunar = null;
    private View btnDate = null;
    private View btnInterval = null;
    private TextView btnBefore = null;
    private TextView btnAfter = null;
    /**
     * Starts at today and is updated in place by the date picker.
     */
    private Date startDate = new Date().setDateNow();
    private RoundCornerDrawable bgBefore = null;
    private RoundCornerDrawable bgAfter = null;
    /**
     * true means the interval is subtracted from startDate.
     */
    private boolean ifBefore = true;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        layout = inflater.inflate(R.layout.fg_calculate, null);
        return layout;
    }

    @Override
    public void onResume() {
        // Views, drawables and listeners are looked up and built again on each resume, so a
        // changed theme color is picked up.
        btnDate = layout.findViewById(R.id.btn_date);
        btnDate.setOnClickListener(this);
        date = layout.findViewById(R.id.btn_date_text);
        date.setText(startDate.getDate());
        btnInterval = layout.findViewById(R.id.btn_interval);
        btnInterval.setOnClickListener(this);
        interval = layout.findViewById(R.id.text_interval);
        btnBefore = layout.findViewById(R.id.btn_before);
        btnAfter = layout.findViewById(R.id.btn_after);
        bgBefore = new RoundCornerDrawable(themeColor);
        bgAfter = new RoundCornerDrawable(themeColor);
        bgBefore.setmColor(themeColor);
        bgAfter.setmColor(themeColor);
        bgBefore.setRadius(10);
        bgAfter.setRadius(10);
        // The "before" button starts filled and "after" outlined; onClick swaps the two. The call
        // below marks the mode that ifBefore holds, also after a resume, and shows its result.
        bgAfter.setIfFill(false, 0);
        btnBefore.setBackground(bgBefore);
        btnAfter.setBackground(bgAfter);
        btnBefore.setTextColor(Color.WHITE);
        btnAfter.setTextColor(Color.BLACK);
        btnBefore.setOnClickListener(this);
        btnAfter.setOnClickListener(this);
        resNormal = layout.findViewById(R.id.res_date_normal);
        resLunar = layout.findViewById(R.id.res_date_lunar);
        onClick(ifBefore ? btnBefore : btnAfter);
        initEditText();
        initDialog();
        super.onResume();
    }

    /**
     * An empty or non-numeric interval leaves gap at 0, so the result equals startDate. With "10"
     * and before selected, gap is -10, which gives the date 10 days earlier.
     */
    public void setResult() {
        int gap = 0;
        try {
            if (ifBefore)
                gap = 0 - Integer.parseInt(interval.getText().toString());
            else
                gap = Integer.parseInt(interval.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Date dateInfo = Date.calculateDateFromInterval(startDate, gap);
        resNormal.setText(dateInfo.getDate());
        try {
            // Any exception from the lunar calculation, such as a date outside its range, shows a
            // toast and "Error" instead of a lunar date.
            int nGap = Date.calculateLunarNewYearInterval(dateInfo.getYear(), dateInfo.getMonth(),
                    dateInfo.getDay());
            // An nGap below 1 (before the lunar new year) labels the lunar date with the previous year.
            if (nGap <= 0) {
                resLunar.setText((dateInfo.getYear() - 1) + "年" + dateInfo.getLunarMonth() + dateInfo.getLunarDay());
            }
            else {
                resLunar.setText(dateInfo.getYear() + "年" + dateInfo.getLunarMonth() + dateInfo.getLunarDay());
            }
        } catch (Exception e) {
            Toast.makeText(getContext(), "超出农历计算范围", Toast.LENGTH_SHORT).show();
            resLunar.setText("Error");
        }
    }

    public void initDialog() {
        // Built again on each resume with the current theme color; picked dates come back through
        // onDatePickerResult.
        datePickerDialog = new DatePicker(layout.getContext())
                .setThemeColor(themeColor)
                .setOnDatePickerResultListener(this);
    }

    public void initEditText() {
        interval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Parsing first means setResult runs only for a whole number, so clearing the
                    // field or typing only "-" keeps the last result.
                    Integer.parseInt(interval.getEditableText().toString());
                    setResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDatePickerResult(Date result, boolean ifLunar) {
        // A lunar pick is labeled with the same previous-year rule as setResult. Either way,
        // startDate takes the picked date and the result is recomputed.
        if (ifLunar) {
            int nGap = Date.calculateLunarNewYearInterval(result.getYear(), result.getMonth(),
                    result.getDay());
            if (nGap <= 0) {
                date.setText((result.getYear() - 1) + "年" + result.getLunarMonth() + result.getLunarDay());
            }
            else {
                date.setText(result.getYear() + "年" + result.getLunarMonth() + result.getLunarDay());
            }
        }
        else
            date.setText(result.getDate());
        startDate.setDate(result);
        setResult();
    }

    @Override
    public void onClick(View v) {
        // Before and after swap which button is filled with white text, set the sign through
        // ifBefore and recompute at once.
        switch (v.getId()) {
            case R.id.btn_date:
                datePickerDialog.show();
                break;
            case R.id.btn_before:
                ifBefore = true;
                btnBefore.setTextColor(Color.WHITE);
                btnAfter.setTextColor(Color.BLACK);
                bgBefore.setIfFill(true, 0);
                bgAfter.setIfFill(false, 0);
                setResult();
                break;
            case R.id.btn_after:
                ifBefore = false;
                btnBefore.setTextColor(Color.BLACK);
                btnAfter.setTextColor(Color.WHITE);
                bgBefore.setIfFill(false, 0);
                bgAfter.setIfFill(true, 0);
                setResult();
                break;
        }
    }
}
