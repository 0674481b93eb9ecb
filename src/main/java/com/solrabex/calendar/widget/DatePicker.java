/*
 * Shows a bottom dialog with year, month and day pickers that can switch between solar and lunar
 * (阴历) display, and reports the chosen date in solar form. Construction sets itself as FSDialog's
 * view listener and then sets the layout, so convertView binds the views and seeds the pickers
 * from selDate before the constructor returns. Every picker change calls refreshPicker, which
 * rebuilds the month and day labels and ranges for the current mode. Checking rbLunar converts the
 * picked values between the two calendars in onCheckedChanged. OK turns the picker values into a
 * solar date, hands a new Date to the listener and closes the dialog.
 */
package com.solrabex.calendar.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.OnDatePickerResultListener;
import com.solrabex.calendar.service.PickerListener;
import com.solrabex.calendar.service.ViewConvertListener;

import java.util.ArrayList;

/**
 * 日期选取器
 */

public class DatePicker  extends FSDialog implements PickerListener,
        ViewConvertListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Starts as today. OK overwrites it with the picked date, always in solar form.
     */
    private Date selDate = new Date().setDateNow();
    private Picker yearPicker = null, monthPicker = null, dayPicker = null;
    private RadioButton rbLunar = null;
    private TextView btnLunar = null;
    private TextView btnOK = null, btnCancel = null;
    private boolean isLunar = false;
    /**
     * Day labels for the lunar day picker. They are seeded with all of LUNAR_DAY, and
     * refreshPicker grows the list toward the selected lunar month's length.
     */
    private ArrayList<String> lunarDays = new ArrayList<>();
    private boolean changeAble = true;
    private int themeColor = Color.BLACK;
    private OnDatePickerResultListener listener = null;

    public DatePicker(Context context) {
        super(context);
        init();
    }

    private void init() {
        // The listener is set before setLayoutId because setLayoutId inflates the layout at once
        // and calls convertView. With the order swapped, convertView would not run and the picker
        // fields would stay null. In FSDialog, width 0 means full width and height 0 means wrap
        // content.
        setViewConvertListener(this)
                .setWidth(0).setLayoutId(R.layout.widget_date_picker).setOutCancel(true).setShowBottom(true).setHeight(0);

        for (String label : Date.Constants.LUNAR_DAY) {
            lunarDays.add(label);
        }
    }

    @Override
    public void convertView(View view, FSDialog dialog) {
        // Runs from setLayoutId during construction, so isLunar and changeAble still hold their
        // field initial values here.
        rbLunar = view.findViewById(R.id.rb_lunar);
        yearPicker = view.findViewById(R.id.year_picker);
        monthPicker = view.findViewById(R.id.month_picker);
        dayPicker = view.findViewById(R.id.day_picker);
        btnLunar = view.findViewById(R.id.btn_lunar);
        //初使化阴阳历选项
        rbLunar.setChecked(isLunar);
        rbLunar.setEnabled(changeAble);
        //初使化按钮
        btnCancel = view.findViewById(R.id.btn_cancel);
        btnOK = view.findViewById(R.id.btn_ok);
        //设置监听器
        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        rbLunar.setOnClickListener(this);
        btnLunar.setOnClickListener(this);
        rbLunar.setOnCheckedChangeListener(this);
        // Each picker change calls onSelNumChanged, which reruns refreshPicker, so the month and
        // day ranges follow the selected year and month.
        yearPicker.addPickerListener(this);
        monthPicker.addPickerListener(this);
        dayPicker.addPickerListener(this);

        //更新控件状态
        yearPicker.setSelectNum(selDate.getYear(), true);
        monthPicker.setSelectNum(selDate.getMonth(), true);
        dayPicker.setSelectNum(selDate.getDay(), true);
        refreshPicker();

    }

    /**
     * 根据阴阳历化更新各Picker
     */
    private void refreshPicker() {
        // The pickers stay null until convertView has run, so a call made before the layout is
        // bound does nothing.
        if (yearPicker != null) {
            if (isLunar) {//阴历处理
                //准备阴历月份文本
                ArrayList<String> lunarMonth = new ArrayList<>();
                //需要加闰月标志
                int leapMonth = Date.calculateLeapMonth(yearPicker.getSelectNum()) - 1;
                // Worked example: if calculateLeapMonth returns 4, leapMonth is 3. The loop adds
                // the fourth month label, then 闰 plus that same label, and bumps i twice so that
                // no later label matches. A result of 0 gives -1, which no index matches, so no
                // extra entry is added.
                int i = 0;
                for (String m : Date.Constants.LUNAR_MONTH) {
                    lunarMonth.add(m);
                    if (i == leapMonth) {
                        lunarMonth.add("闰" + m);
                        i++;
                    }
                    i++;
                }

                // getSelIndex is the position in the label list built above, leap entry included,
                // so the day count comes from the list position rather than from a month number.
                int nDay = Date.getDaysOfLunarMonth(yearPicker.getSelectNum(), monthPicker.getSelIndex());

                // Only the labels the list lacks are appended, taken from LUNAR_DAY at the same
                // index.
                if (nDay > lunarDays.size()) {//月份更改，所需文本增加
                    for (int j = lunarDays.size(); j < nDay; j++) {
                        lunarDays.add(Date.Constants.LUNAR_DAY[j]);
                    }
                } else {
                    for (int j = nDay; j < lunarDays.size(); j++) {
                        lunarDays.remove(j);
                    }
                }

                //更新月份、日历
                monthPicker.setTextList(lunarMonth).removeTail();
                // In lunar mode, month and day show their label text with no tail, while the year
                // picker keeps whatever tail it already had.
                dayPicker.setTextList(lunarDays).removeTail();

            } else {//阳历处理
                //更新文本
                yearPicker.setTail("年");//年
                // In solar mode the label lists are dropped and plain numbers are shown. The day
                // maximum is taken from the selected year and month, so changing the month
                // reshapes the day range.
                monthPicker.setTail("月").removeTextList().setMaxAndMinNum(12, 1);//月
                dayPicker.setTail("日").removeTextList().setMaxAndMinNum(
                        Date.getDaysOfMonth(yearPicker.getSelectNum(), monthPicker.getSelectNum()), 1);//日
            }
        }
    }

    /**
     * 设置日期。设置选择日期前，先设置为阳历。
     */
    public DatePicker setSelDate(Date selDate) {
        // setLunar(false) runs before the numbers are set because these are solar values. It needs
        // convertView to have run, since it touches rbLunar and the pre_rb_lunar view.
        this.selDate.setDate(selDate);
        this.setLunar(false);
        yearPicker.setSelectNum(this.selDate.getYear(), true);
        monthPicker.setSelectNum(this.selDate.getMonth(), true);
        dayPicker.setSelectNum(this.selDate.getDay(), true);
        refreshPicker();
        return this;
    }

    /**
     * 设置是否阴历
     */
    public DatePicker setLunar(boolean lunar) {
        // If this changes rbLunar's state, setChecked fires onCheckedChanged, which converts the
        // picked date to the other calendar before refreshPicker runs here.
        isLunar = lunar;
        rbLunar.setChecked(isLunar);
        // pre_rb_lunar holds the last confirmed mode, so the rb_lunar click handler can tell
        // whether a click should turn lunar mode off.
        RadioButton preRb = findViewById(R.id.pre_rb_lunar);
        preRb.setChecked(isLunar);
        refreshPicker();
        return this;
    }

    /**
     * 设置主题色
     */
    public DatePicker setThemeColor(@ColorInt int color) {
        // The colour is applied to the views only once they exist; before that it is just stored.
        themeColor = color;
        if (dayPicker != null) {
            yearPicker.setSelTextColor(themeColor);
            monthPicker.setSelTextColor(themeColor);
            dayPicker.setSelTextColor(themeColor);
            btnLunar.setTextColor(themeColor);
            btnCancel.setTextColor(themeColor);
            btnOK.setTextColor(themeColor);
            //设置RadioButton颜色
            rbLunar.setButtonTintList(ColorStateList.valueOf(themeColor));
        }
        return this;
    }

    /**
     * 设置日期改变监听器
     */
    public DatePicker setOnDatePickerResultListener(OnDatePickerResultListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 设置是否可以修改阴阳历
     */
    public DatePicker setChangeAble(boolean changeAble) {
        this.changeAble = changeAble;
        if (rbLunar != null) {
            rbLunar.setEnabled(changeAble);
        }
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel breaks to the cancel() call at the end without saving anything.
            case R.id.btn_cancel:
                break;
            case R.id.btn_ok:
                //保存结果
                if (isLunar) {
                    // A lunar pick is turned back into a solar date from the year and the list
                    // positions of month and day, the same indexes refreshPicker used.
                    selDate.setDate(Date.getDateFromLunarDate(yearPicker.getSelectNum(), monthPicker.getSelIndex(), dayPicker.getSelIndex()));
                } else {
                    selDate.setDate(yearPicker.getSelectNum(), monthPicker.getSelectNum(), dayPicker.getSelectNum());
                }
                if (listener != null) {
                    // The listener gets a separate Date built from selDate, together with the mode
                    // the date was picked in.
                    listener.onDatePickerResult(new Date().setDate(selDate), isLunar);
                }
                break;
            // setChecked fires onCheckedChanged, which updates isLunar first, so the following
            // line copies the new mode into pre_rb_lunar. The return skips cancel(), so the dialog
            // stays open.
            case R.id.btn_lunar:
                //切换阴阳
                rbLunar.setChecked(!isLunar);
                ((RadioButton) findViewById(R.id.pre_rb_lunar)).setChecked(isLunar);
                return;
            case R.id.rb_lunar:
                RadioButton preRb = findViewById(R.id.pre_rb_lunar);
                // A RadioButton checks itself on click before this runs but never unchecks itself,
                // so pre_rb_lunar stands for the state before the click. If it was already on,
                // this click turns lunar mode off. Otherwise the click has just turned it on, and
                // both buttons are kept checked.
                if (preRb.isChecked()) {//先恢复原值
                    rbLunar.setChecked(false);
                    preRb.setChecked(false);
                } else {//再确定新的值
                    rbLunar.setChecked(true);
                    preRb.setChecked(true);
                }
                return;
            default:
                return;
        }
        //关闭界面
        cancel();
    }

    @Override
    public void onSelNumChanged(int selNum, Picker picker) {
        refreshPicker();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // isLunar is set first, so any refresh during the conversion already uses the new mode.
        isLunar = isChecked;
        if (isLunar) {//阴历处理,基于阳历计算
            //记录当前选择的日、月、年
            int year = yearPicker.getSelectNum();
            // Worked rule for the year below: when calculateLunarNewYearInterval gives 0 or less,
            // the lunar year is the solar year minus one; above 0 it stays the same.
            int month = monthPicker.getSelectNum();
            int day = dayPicker.getSelectNum();

            //基于阳历计算阴历日期
            Date lunarDate = new Date().setDate(year, month, day);

            //重新计算年份（阳历新年的时间及以后都算同年，否则为上一年）
            year = Date.calculateLunarNewYearInterval(year, month, day)<=0 ? year-1:year;

            //转换Picker记录的日期
            monthPicker.setSelectNum(Date.calculateLunarMonthIndex(year, lunarDate.getLunarMonth()) + 1, true);//更新月份
            // The +1 turns the zero-based indexes from calculateLunarMonthIndex and
            // calculateLunarDayIndex into picker numbers, which count from 1, as the solar range
            // set to 1..12 shows.
            dayPicker.setSelectNum(Date.calculateLunarDayIndex(lunarDate.getLunarDay()) + 1, true);//更新日期

            yearPicker.setSelectNum(year, true);//更新年份
        } else {//阳历处理，基于阴历
            //记录当前选择的日、月、年
            int year = yearPicker.getSelectNum();

            //基于阴历计算阳历日期
            Date solarDate = Date.getDateFromLunarDate(year, monthPicker.getSelIndex(), dayPicker.getSelIndex());

            //转换Picker记录的日期
            monthPicker.setSelectNum(solarDate.getMonth(), true);//更新月份
            // Month and day come from the solar date found through the list positions, so a leap
            // month entry maps to its own solar dates.
            dayPicker.setSelectNum(solarDate.getDay(), true);//更新日期

            //重新计算年份（阳历新年的时间及以后都算同年，否则为下一年）
            year = Date.calculateLunarNewYearInterval(solarDate.getYear(), solarDate.getMonth(), solarDate.getDay())<=0?year+1:year;
            // This is the opposite adjustment: if the converted solar date gives an interval of 0
            // or less, the year goes up by one; otherwise it stays.
            yearPicker.setSelectNum(year, true);//更新年份
        }
        // Labels and ranges are rebuilt for the new mode once all three pickers hold converted
        // values.
        refreshPicker();//更新Picker
    }
}
