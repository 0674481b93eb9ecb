/*
 * Exercises the date tools screen and the theme, font size and week-start settings screens, and
 * checks that a saved choice reaches the next screen that is built. The helpers open the tools,
 * read a text view, and drive the date picker dialog. pick clicks a row, takes the newest dialog
 * as a DatePicker, sets a solar date and presses OK, so every picked date goes through the same
 * confirm path a user takes. Results are compared as the exact strings the screens show, so each
 * expected text fixes both the arithmetic and the format. firstWeekLabel reads the calendar's week
 * bar by capturing the text a page draws.
 */
package com.solrabex.calendar.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.widget.CircleDrawable;
import com.solrabex.calendar.widget.DatePicker;
import com.solrabex.calendar.widget.Picker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsAndSettingsTest {

    /** Opens the date tools; returns their pager. */
    private static ViewPager openTools() {
        // The main looper is idled after setup, so work posted during creation has run before the
        // pager is used.
        DateTransformActivity activity = Robolectric.buildActivity(DateTransformActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewPager) activity.findViewById(R.id.view_pager);
    }

    private static String text(View root, int id) {
        // The id must name a TextView inside root; a missing view ends in a NullPointerException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the row that opens the date picker, picks the solar date and confirms. */
    private static void pick(View root, int row, int year, int month, int day) {
        root.findViewById(row).performClick();
        // The row click must have opened the picker as the newest dialog; any other kind of dialog
        // would fail the cast.
        DatePicker picker = (DatePicker) ShadowDialog.getLatestDialog();
        // setSelDate returns the picker, so its OK button can be found and clicked in the same
        // expression. The month is 1-based: (2020, 5, 23) is 23 May.
        picker.setSelDate(new Date().setDate(year, month, day)).findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void tabTitlesSwitchTheThreePages() {
        ViewPager pager = openTools();
        assertEquals(3, pager.getAdapter().getCount());
        View indicator = pager.getRootView().findViewById(R.id.magic_indicator);
        String[] titles = {"日期互转", "日期间隔", "日期推算"};
        int[] pageViews = {R.id.text_lunar, R.id.interval, R.id.res_date_lunar};
        // Titles are clicked from the last page down to the first, so each click moves the pager
        // off the page it is on. Clicking index 0 first would only re-select the page already
        // showing.
        for (int i = 2; i >= 0; i--) {
            ArrayList<View> found = new ArrayList<>();
            // The indicator's tab views are found by their visible title text, and the first match
            // is clicked.
            indicator.findViewsWithText(found, titles[i], View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            assertTrue(found.get(0).isSelected());
            assertEquals(0xFFF38282, ((TextView) found.get(0)).getCurrentTextColor());
            // Each page is identified by a view only it holds, and that view must be shown once
            // its tab is picked.
            assertTrue(pager.findViewById(pageViews[i]).isShown());
        }
    }

    @Test
    public void solarToLunarAndBackThroughThePicker() {
        ViewPager root = openTools();
        // 2020-5-23 is the first day of the leap fourth lunar month.
        pick(root, R.id.btn_normal, 2020, 5, 23);
        assertEquals("2020年闰四月初一", text(root, R.id.text_lunar));
        assertEquals("2020-5-23", text(root, R.id.text_normal));
        // 农历：选择器换成农历显示，拨到闰四月十五
        root.findViewById(R.id.btn_lunar).performClick();
        DatePicker picker = (DatePicker) ShadowDialog.getLatestDialog();
        ((Picker) picker.findViewById(R.id.day_picker)).setSelectNum(15, true);
        // Confirming with the day wheel on 15 moves 14 days on from 初一: 2020-5-23 plus 14 days is
        // 2020-6-6, still in the leap month.
        picker.findViewById(R.id.btn_ok).performClick();
        assertEquals("2020-6-6", text(root, R.id.text_normal));
        assertEquals("2020年闰四月十五", text(root, R.id.text_lunar));
        // 除夕 still belongs to the lunar year before, and the lunar picker keeps the day
        pick(root, R.id.btn_normal, 2025, 1, 28);
        // This screen names the lunar year 2024, while DateTest expects Date.getLunarDate to name
        // 2025 for the same day.
        assertEquals("2024年腊月廿九", text(root, R.id.text_lunar));
        root.findViewById(R.id.btn_lunar).performClick();
        // Opening the lunar picker and confirming without changes must keep the same solar date.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertEquals("2025-1-28", text(root, R.id.text_normal));
    }

    @Test
    public void daysBetweenTwoDatesInBothOrders() {
        ViewPager root = openTools();
        pick(root, R.id.btn_first, 2018, 2, 16);
        pick(root, R.id.btn_second, 2018, 2, 26);
        // 2018-2-16 is 10 days before 2018-2-26.
        assertEquals("2018-2-16在2018-2-26前10天", text(root, R.id.interval));
        pick(root, R.id.btn_first, 2018, 3, 8);
        // February 2018 has 28 days, so 2-26 to 3-8 is 2 + 8 = 10 days; the first date is now the
        // later one.
        assertEquals("2018-3-8在2018-2-26后10天", text(root, R.id.interval));
        pick(root, R.id.btn_second, 2018, 3, 8);
        // Equal dates get the same-day text instead of a count of 0.
        assertEquals("2018-3-8和2018-3-8是同一天", text(root, R.id.interval));
    }

    @Test
    public void dateMinusAndPlusDays() {
        // The controller is kept so the screen can be paused and resumed at the end.
        ActivityController<DateTransformActivity> tools = Robolectric.buildActivity(DateTransformActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager root = (ViewPager) tools.get().findViewById(R.id.view_pager);
        // Page 2 holds the add and subtract tool; idling lets the page change finish before its
        // views are used.
        root.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        pick(root, R.id.btn_date, 2020, 5, 23);
        assertEquals("2020-5-23", text(root, R.id.btn_date_text));
        TextView days = (TextView) root.findViewById(R.id.text_interval);
        // Changing the text alone recomputes the result, with no button press. The mode in effect
        // at first subtracts: 2020-5-23 minus 10 days is 2020-5-13, which is 四月廿一.
        days.setText("10");
        assertEquals("2020-5-13", text(root, R.id.res_date_normal));
        assertEquals("2020年四月廿一", text(root, R.id.res_date_lunar));
        // The "after" button recomputes with the same count: 2020-5-23 plus 10 days is 2020-6-2,
        // ten days after 闰四月初一.
        root.findViewById(R.id.btn_after).performClick();
        assertEquals("2020-6-2", text(root, R.id.res_date_normal));
        assertEquals("2020年闰四月十一", text(root, R.id.res_date_lunar));
        // 不是数字：保留上次结果
        days.setText("");
        assertEquals("2020-6-2", text(root, R.id.res_date_normal));
        // 超出农历表（2099年以后）
        days.setText("30000");
        // The solar result is still computed, 2102-7-13; only the lunar field fails, showing Error
        // together with a toast.
        assertEquals("2102-7-13", text(root, R.id.res_date_normal));
        assertEquals("Error", text(root, R.id.res_date_lunar));
        assertEquals("超出农历计算范围", ShadowToast.getTextOfLatestToast());
        // 除夕 still belongs to the lunar year before
        days.setText("10");
        // In "after" mode with 10 days, 2025-1-18 plus 10 is 2025-1-28.
        pick(root, R.id.btn_date, 2025, 1, 18);
        assertEquals("2024年腊月廿九", text(root, R.id.res_date_lunar));
        // back on the screen, "after" is still the mode shown
        tools.pause().resume();
        root.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.WHITE, ((TextView) root.findViewById(R.id.btn_after)).getCurrentTextColor());
    }

    @Test
    public void themeColourIsPreviewedSavedAndTakenByOtherScreens() {
        // The tools screen is set up and then paused, so its later resume shows whether it picks
        // up a colour saved in the meantime.
        ActivityController<DateTransformActivity> tools = Robolectric.buildActivity(DateTransformActivity.class).setup().pause();
        ActivityController<ThemeActivity> themeController = Robolectric.buildActivity(ThemeActivity.class).setup();
        ThemeActivity theme = themeController.get();
        shadowOf(Looper.getMainLooper()).idle();
        ((SeekBar) theme.findViewById(R.id.sb_red)).setProgress(0);
        // Only the red byte changes: 0xFF008282 keeps green and blue at 0x82 = 130, which matches
        // the 243,130,130 that later appears as the replaced colour.
        assertEquals(0xFF008282, ((CircleDrawable) theme.findViewById(R.id.dsp).getBackground()).getColor());
        assertEquals("0", text(theme.getWindow().getDecorView(), R.id.tv_red));
        // 推荐颜色按数值排序，第一个是 0xFF003366
        View swatch = ((RecyclerView) theme.findViewById(R.id.theme_recommend)).getChildAt(0);
        // The swatch shows 0xFF003366 as decimal bytes: 0x00 = 0, 0x33 = 51, 0x66 = 102.
        assertEquals("0,51,102", text(swatch, R.id.tv_color));
        // Clicking a swatch updates the preview circle and the title bar at once, before anything
        // is saved.
        swatch.findViewById(R.id.item_color).performClick();
        assertEquals(0xFF003366, ((CircleDrawable) theme.findViewById(R.id.dsp).getBackground()).getColor());
        assertEquals(0xFF003366, ((ColorDrawable) theme.findViewById(R.id.title).getBackground()).getColor());
        // a picked colour outlives the screen being built again, as on a rotation
        theme = themeController.recreate().get();
        assertEquals(0xFF003366, ((CircleDrawable) theme.findViewById(R.id.dsp).getBackground()).getColor());
        theme.findViewById(R.id.btn_save).performClick();
        assertEquals(0xFF003366, Settings.getColor(theme));
        // Saving stores the colour, kills the app's process and finishes the screen.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(theme.isFinishing());
        // Resuming the paused tools screen must repaint its title with the saved colour.
        tools.resume();
        assertEquals(0xFF003366, ((ColorDrawable) tools.get().findViewById(R.id.title).getBackground()).getColor());
        // 旧颜色进入“最近使用”
        ThemeActivity again = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View recent = ((RecyclerView) again.findViewById(R.id.theme_recent)).getChildAt(0);
        // The replaced colour, 243,130,130, heads the recent list on the next theme screen.
        assertEquals("243,130,130", text(recent, R.id.tv_color));
    }

    @Test
    public void fontSizeIsSavedOrDiscardedAndUsedByTheNextScreen() {
        FontSizeActivity font = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        SeekBar bar = (SeekBar) font.findViewById(R.id.sb_font_size);
        // The bar opens at the stored level, 1.
        assertEquals(1, bar.getProgress());
        bar.setProgress(0);
        // Going back discards the change to 0, so the stored level stays 1.
        font.findViewById(R.id.btn_back).performClick();
        assertTrue(font.isFinishing());
        assertEquals(1, Settings.getFontSize(font));
        font = Robolectric.buildActivity(FontSizeActivity.class).setup().get();
        ((SeekBar) font.findViewById(R.id.sb_font_size)).setProgress(3);
        // Saving level 3 stores it and kills the process.
        font.findViewById(R.id.btn_save).performClick();
        assertEquals(3, Settings.getFontSize(font));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Level 3 must give the next screen's text 20 sp. The expected pixel size is 20 sp
        // converted with that screen's display metrics and compared within 0.01.
        WeekdayFirstActivity next = Robolectric.buildActivity(WeekdayFirstActivity.class).setup().get();
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, next.getResources().getDisplayMetrics()),
                ((TextView) next.findViewById(R.id.btn_save)).getTextSize(), 0.01f);
    }

    /** The week bar's first label on the calendar page shown. */
    private static String firstWeekLabel(MainActivity main) {
        ViewGroup calendar = (ViewGroup) main.findViewById(R.id.calendar);
        View page = null;
        // The child whose left edge equals the container's scroll offset is the page scrolled into
        // view. If no child matches, page stays null and draw throws.
        for (int i = 0; i < calendar.getChildCount(); i++) {
            if (calendar.getChildAt(i).getLeft() == calendar.getScrollX()) page = calendar.getChildAt(i);
        }
        final List<String> texts = new ArrayList<>();
        // The Canvas subclass records each string passed to drawText, in draw order, instead of
        // drawing it, so entry 0 is the first label the page draws.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        // This throws if the page drew no text.
        return texts.get(0);
    }

    @Test
    public void weekStartIsSavedOrDiscardedAndTheCalendarFollowsIt() {
        Settings.saveShowWeather(RuntimeEnvironment.getApplication(), false);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Monday comes first by default.
        assertEquals("周一", firstWeekLabel(main.get()));
        // Main is paused here so its later resume shows whether it follows the saved week start.
        main.pause();
        WeekdayFirstActivity week = Robolectric.buildActivity(WeekdayFirstActivity.class).setup().get();
        assertTrue(((RadioButton) week.findViewById(R.id.monday)).isChecked());
        week.findViewById(R.id.sunday).performClick();
        // Going back discards the Sunday choice, so the stored setting stays false.
        week.findViewById(R.id.btn_back).performClick();
        assertFalse(Settings.getSundayFirst(week));
        week = Robolectric.buildActivity(WeekdayFirstActivity.class).setup().get();
        week.findViewById(R.id.sunday).performClick();
        // Saving stores Sunday-first and finishes the screen.
        week.findViewById(R.id.btn_save).performClick();
        assertTrue(week.isFinishing());
        assertTrue(Settings.getSundayFirst(week));
        main.resume();
        // Idling lets the resumed calendar redraw before its first week label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("周日", firstWeekLabel(main.get()));
    }
}
