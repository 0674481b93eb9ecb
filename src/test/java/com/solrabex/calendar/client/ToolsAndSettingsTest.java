package com.solrabex.calendar.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.widget.DatePicker;
import com.solrabex.calendar.widget.Picker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ToolsAndSettingsTest {

    private DateTransformActivity openTools() {
        DateTransformActivity activity = Robolectric.buildActivity(DateTransformActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the row that opens the date picker, picks the solar date and confirms. */
    private static void pick(View root, int row, int year, int month, int day) {
        root.findViewById(row).performClick();
        DatePicker picker = (DatePicker) ShadowDialog.getLatestDialog();
        picker.setSelDate(new Date().setDate(year, month, day)).findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void tabTitlesSwitchTheThreePages() {
        DateTransformActivity activity = openTools();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(3, pager.getAdapter().getCount());
        View indicator = activity.findViewById(R.id.magic_indicator);
        String[] titles = {"日期互转", "日期间隔", "日期推算"};
        int[] pageViews = {R.id.text_lunar, R.id.interval, R.id.res_date_lunar};
        for (int i = 2; i >= 0; i--) {
            ArrayList<View> found = new ArrayList<>();
            indicator.findViewsWithText(found, titles[i], View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(found.get(0).isSelected());
            assertEquals(0xFFF38282, ((TextView) found.get(0)).getCurrentTextColor());
            assertTrue(pager.findViewById(pageViews[i]).isShown());
        }
    }

    @Test
    public void solarToLunarAndBackThroughThePicker() {
        DateTransformActivity activity = openTools();
        pick(activity.findViewById(R.id.view_pager), R.id.btn_normal, 2020, 5, 23);
        assertEquals("2020年闰四月初一", text(activity, R.id.text_lunar));
        assertEquals("2020-5-23", text(activity, R.id.text_normal));
        // 农历：选择器换成农历显示，拨到闰四月十五
        activity.findViewById(R.id.btn_lunar).performClick();
        DatePicker picker = (DatePicker) ShadowDialog.getLatestDialog();
        ((Picker) picker.findViewById(R.id.day_picker)).setSelectNum(15, true);
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals("2020-6-6", text(activity, R.id.text_normal));
        assertEquals("2020年闰四月十五", text(activity, R.id.text_lunar));
    }

    @Test
    public void daysBetweenTwoDatesInBothOrders() {
        DateTransformActivity activity = openTools();
        View root = activity.findViewById(R.id.view_pager);
        pick(root, R.id.btn_first, 2018, 2, 16);
        pick(root, R.id.btn_second, 2018, 2, 26);
        assertEquals("2018-2-16在2018-2-26前10天", text(root, R.id.interval));
        pick(root, R.id.btn_first, 2018, 3, 8);
        assertEquals("2018-3-8在2018-2-26后10天", text(root, R.id.interval));
        pick(root, R.id.btn_second, 2018, 3, 8);
        assertEquals("2018-3-8和2018-3-8是同一天", text(root, R.id.interval));
    }

    @Test
    public void dateMinusAndPlusDays() {
        DateTransformActivity activity = openTools();
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.findViewById(R.id.view_pager);
        pick(root, R.id.btn_date, 2020, 5, 23);
        assertEquals("2020-5-23", text(root, R.id.btn_date_text));
        TextView days = (TextView) root.findViewById(R.id.text_interval);
        days.setText("10");
        assertEquals("2020-5-13", text(root, R.id.res_date_normal));
        assertEquals("2020年四月廿一", text(root, R.id.res_date_lunar));
        root.findViewById(R.id.btn_after).performClick();
        assertEquals("2020-6-2", text(root, R.id.res_date_normal));
        assertEquals("2020年闰四月十一", text(root, R.id.res_date_lunar));
        // 不是数字：保留上次结果
        days.setText("");
        assertEquals("2020-6-2", text(root, R.id.res_date_normal));
        // 超出农历表（2099年以后）
        days.setText("30000");
        assertEquals("2102-7-13", text(root, R.id.res_date_normal));
        assertEquals("Error", text(root, R.id.res_date_lunar));
        assertEquals("超出农历计算范围", ShadowToast.getTextOfLatestToast());
    }
}
