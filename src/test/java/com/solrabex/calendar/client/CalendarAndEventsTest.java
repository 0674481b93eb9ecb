/*
 * Robolectric tests that drive the calendar app's screens (the month view, the add and edit form,
 * the event list tabs, the detail dialog and the event selector) by clicks, touches and drawing.
 * They check what lands in the LitePal table, what is drawn on canvases, which alarms are
 * scheduled and what an app widget shows. Most tests store their events with save before building
 * MainActivity, so the screen's first load already sees them. The helpers at the end click and
 * then run the main looper, read views from the latest dialog, let the calendar pager settle
 * before picking the month page in view, and read lists by binding each adapter row into a fresh
 * holder.
 */
package com.solrabex.calendar.client;

import static com.solrabex.calendar.service.RemindersTest.at;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.TestSupport;
import com.solrabex.calendar.service.BackgroundService;
import com.solrabex.calendar.service.CalendarEventItemAdapter;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.DateHelper;
import com.solrabex.calendar.service.EventItem;
import com.solrabex.calendar.service.EventItemHelper;
import com.solrabex.calendar.service.EventListWidget;
import com.solrabex.calendar.service.OnCalendarInfoChangeListener;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.widget.CalendarView;
import com.solrabex.calendar.widget.CircleDrawable;
import com.solrabex.calendar.widget.Picker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalendarAndEventsTest {
    /**
     * The Robolectric application, used as the Context for settings, broadcasts, alarms and bound
     * services throughout.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every expected date in these tests is an offset from this day, taken in a fixed zone rather
     * than the machine's default.
     */
    private final LocalDate today = LocalDate.now(ZoneId.of("Asia/Shanghai"));

    @Before
    public void setUp() {
        Settings.saveShowWeather(app, false);
        // Any bindService call for BackgroundService gets the binder of a freshly created service
        // instance, so the screens' bindings reach real service code.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
                Robolectric.buildService(BackgroundService.class).create().get().onBind(null));
    }

    @Test
    public void titlePickerSelectsDayAndTodayButtonReturns() {
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        // Opens the title's date dialog; the three pickers are then set to 2018, 2 and 16 before
        // it is confirmed.
        click(root, R.id.btn_title);
        ((Picker) dialog().findViewById(R.id.year_picker)).setSelectNum(2018, true);
        ((Picker) dialog().findViewById(R.id.month_picker)).setSelectNum(2, true);
        ((Picker) dialog().findViewById(R.id.day_picker)).setSelectNum(16, true);
        click(dialog(), R.id.btn_ok);
        // The header must show the picked month, day, lunar text and weekday for 2018-02-16.
        assertEquals("2018年2月", text(root, R.id.btn_title));
        assertEquals("16", text(root, R.id.select_day));
        assertEquals("狗年 正月初一", text(root, R.id.lunar_date));
        assertEquals("星期五", text(root, R.id.week_day));
        // The picked day lies before today, so the count is positive and the text uses the past
        // form.
        long passed = ChronoUnit.DAYS.between(LocalDate.of(2018, 2, 16), today);
        assertEquals("已经过去" + passed + "天", text(root, R.id.interval));
        ShadowLegacyCanvas drawn = draw(page(root));
        // The festival label must be drawn at the same x as the day number 16, to within half a
        // pixel, so it sits in that day's cell.
        assertEquals(drawnText(drawn, "16").x, drawnText(drawn, "春节").x, 0.5f);

        click(root, R.id.btn_today);
        assertEquals(today.getYear() + "年" + today.getMonthValue() + "月", text(root, R.id.btn_title));
        assertEquals(String.valueOf(today.getDayOfMonth()), text(root, R.id.select_day));
        // With today selected again, the interval line is hidden instead of showing a zero count.
        assertEquals(View.GONE, root.findViewById(R.id.interval).getVisibility());
    }

    @Test
    public void sundayFirstLayoutAndLongPressOpensAddEventForThatDay() {
        // Saved before the activity is built, so the calendar has the Sunday-first setting when it
        // is created.
        Settings.saveSundayFirst(app, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View root = main.getWindow().getDecorView();
        View page = page(root);
        ShadowLegacyCanvas drawn = draw(page);
        assertEquals("周日", drawn.getDrawnTextEvent(0).text);
        LocalDate day = today.withDayOfMonth(15);
        ShadowCanvas.TextHistoryEvent cell = drawnText(drawn, "15");
        // getValue runs from Monday 1 to Sunday 7, so %7 maps Sunday to column 0 and Saturday to
        // column 6; for example, a Wednesday 15th gives 3, and the cell's x must fall in the
        // fourth seventh of the page width.
        assertEquals(day.getDayOfWeek().getValue() % 7, (int) (cell.x * 7 / page.getWidth()));

        // one screen for one press, however long it rests and however often the screen resumed
        CalendarView calendar = root.findViewById(R.id.calendar);
        // A pause and resume before the press, so a listener registered again on resume would show
        // up as a second started screen.
        controller.pause().resume();
        longPress(calendar, cell.x, cell.y);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // After the one intent is taken, the queue must be empty.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(AddEventActivity.class.getName(), intent.getComponent().getClassName());
        String date = day.getYear() + "-" + day.getMonthValue() + "-15";
        View form = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get().getWindow().getDecorView();
        // The long-pressed day reaches the form as an unpadded year-month-15 date.
        assertEquals(date, text(form, R.id.date));
        // on the next month's page, right of this one in the pager: the pressed cell's bounds there
        final Rect[] bounds = new Rect[1];
        // Keeps the rectangle passed on a long press, so it can be checked against the pressed
        // point.
        calendar.addOnCalendarInfoChangeListener(new OnCalendarInfoChangeListener() {
            @Override
            public void onMonthChanged(int year, int month) {
            }

            @Override
            public void onSelectDateChanged(Date date) {
            }

            @Override
            public void onLongPressDate(Date date, Rect rect) {
                bounds[0] = rect;
            }
        });
        // Moves the pager one month on; page() then settles the scroll before drawing the new
        // page.
        calendar.setCurrentItem(calendar.getCurrentItem() + 1);
        View next = page(root);
        // Drawn coordinates are relative to the page, so the 15th is looked up again on the new
        // page.
        cell = drawnText(draw(next), "15");
        longPress(calendar, cell.x, cell.y);
        // The page's left and top are added because the reported bounds must lie in the calendar's
        // coordinates, where the next page sits to the right of the first.
        assertTrue(bounds[0].contains(next.getLeft() + (int) cell.x, next.getTop() + (int) cell.y));
    }

    @Test
    public void daysWithEventsAreMarkedInTheColourOfTheirLatestEvent() {
        // Uses yesterday, or tomorrow on the 1st, so the marked day is in the current month and is
        // never today.
        LocalDate day = today.getDayOfMonth() == 1 ? today.plusDays(1) : today.minusDays(1);
        // The later event is saved first, so its colour winning shows that the time of day
        // decides, not the order of saving.
        save("晚", day, "20:00", 0xff0000ff);
        save("早", day, "8:00", 0xff00ff00);
        View root = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        View page = page(root);
        ShadowLegacyCanvas drawn = draw(page);
        // Two events on one day still give a single circle, centred on that day's number.
        assertEquals(1, drawn.getCirclePaintHistoryCount());
        assertEquals(0xff0000ff, drawn.getDrawnCircle(0).paint.getColor());
        assertEquals(drawnText(drawn, String.valueOf(day.getDayOfMonth())).x, drawn.getDrawnCircle(0).centerX, 0.5f);
        // today, selected at the start, is drawn selected
        assertEquals(0xffffffff, drawnText(drawn, String.valueOf(today.getDayOfMonth())).paint.getColor());
        // a changed event redraws the page
        shadowOf(page).clearWasInvalidated();
        app.sendBroadcast(new Intent(AddEventActivity.EVENT_CHANGED));
        idle();
        assertTrue(shadowOf(page).wasInvalidated());
    }

    @Test
    public void addEventStoresTheFormAndTheScreensShowIt() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // A widget is added and its date text blanked, so the date checked at the end must have
        // been written by the app after the save.
        int widgetId = shadowOf(widgets).createWidget(EventListWidget.class, R.layout.event_list_widget);
        ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.tv_date)).setText("");
        click(main.getWindow().getDecorView(), R.id.fab_add_event);
        // Main is paused before the add screen comes up, as it would be when another screen covers
        // it.
        controller.pause();
        ActivityController<AddEventActivity> adding = Robolectric.buildActivity(AddEventActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        AddEventActivity add = adding.get();
        View form = add.getWindow().getDecorView();
        // Saving with no name shows a toast, keeps the screen open, stores nothing and broadcasts
        // no change.
        click(form, R.id.btn_save);
        assertEquals("请输入事件名称", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertTrue(DataSupport.findAll(EventItem.class).isEmpty());
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            assertFalse(AddEventActivity.EVENT_CHANGED.equals(sent.getAction()));
        }

        ((EditText) form.findViewById(R.id.event)).setText("生日");
        ((EditText) form.findViewById(R.id.location)).setText("家");
        ((EditText) form.findViewById(R.id.notes)).setText("带蛋糕");
        // The date dialog opens on the form's date, is switched to lunar and is confirmed
        // unchanged, so the stored date is today's lunar date.
        click(form, R.id.date);
        click(dialog(), R.id.btn_lunar);
        click(dialog(), R.id.btn_ok);
        click(form, R.id.time);
        ((Picker) dialog().findViewById(R.id.hour_picker)).setSelectNum(14, true);
        ((Picker) dialog().findViewById(R.id.minute_picker)).setSelectNum(5, true);
        click(dialog(), R.id.btn_save);
        click(form, R.id.btn_color);
        // The first colour swatch; its drawable's colour is compared with the stored colour
        // further down.
        View swatch = ((ViewGroup) dialog().findViewById(R.id.color_list)).getChildAt(0);
        swatch.performClick();
        // Two alert types are ticked, then a custom offset of 1 day, 2 h and 30 min is picked;
        // each of the two saves acts on whichever dialog is latest at that moment.
        click(form, R.id.alert);
        click(dialog(), R.id.alert_type_3);
        click(dialog(), R.id.alert_type_8);
        ((Picker) dialog().findViewById(R.id.day_picker)).setSelectNum(1, true);
        ((Picker) dialog().findViewById(R.id.hour_picker)).setSelectNum(2, true);
        ((Picker) dialog().findViewById(R.id.minute_picker)).setSelectNum(30, true);
        click(dialog(), R.id.btn_save);
        click(dialog(), R.id.btn_save);
        click(form, R.id.repeat);
        click(dialog(), R.id.repeat_type_1);
        click(dialog(), R.id.btn_save);
        // leaving the screen a moment keeps what was entered
        adding.pause().resume();
        assertEquals("14:05", text(form, R.id.time));
        assertEquals("多次提醒", text(form, R.id.alert));
        assertEquals("每年", text(form, R.id.repeat));
        click(form, R.id.btn_save);
        assertTrue(add.isFinishing());

        List<EventItem> stored = DataSupport.findAll(EventItem.class);
        assertEquals(1, stored.size());
        EventItem item = stored.get(0);
        assertEquals(new Date().setDateNow().getLunarDate(), item.getDate());
        assertTrue(item.isLunarDate());
        assertEquals(asList("生日", "家", "带蛋糕", "14:05"),
                asList(item.getEvent(), item.getLocation(), item.getEventType(), item.getTime()));
        assertEquals(((CircleDrawable) swatch.getBackground()).getColor(), item.getColor());
        // The alert type is stored as a sum of three bit values, one per choice made in the alert
        // dialog.
        assertEquals(1 + 4 + 128, item.getAlertType());
        // The custom offset is kept in minutes: 1 day 2 h 30 min is 1440 + 120 + 30 = 1590.
        assertEquals(24 * 60 + 2 * 60 + 30, item.getAlertTime());
        assertEquals(EventItem.RepeatType.EVERY_YEAR, item.getRepeatType());

        // On resume, main reloads, so the new event reaches the day list.
        controller.resume();
        idle();
        RecyclerView dayList = main.findViewById(R.id.view_pager).findViewById(R.id.event_list);
        assertEquals("生日", text(dayList.getChildAt(0), R.id.event_name));
        // refilled in place, the day list shows just the new rows
        EventItem other = new EventItem();
        other.setEvent("聚餐");
        ((CalendarEventItemAdapter) dayList.getAdapter()).setmList(asList(other));
        idle();
        assertEquals(1, dayList.getChildCount());
        assertEquals("聚餐", text(dayList.getChildAt(0), R.id.event_name));
        // Tab 2 has its own list, so it still shows the stored event.
        assertEquals(asList("生日"), names(eventPage(main, 2)));
        assertEquals(today.getMonthValue() + "月" + today.getDayOfMonth() + "日",
                text(shadowOf(widgets).getViewFor(widgetId), R.id.tv_date));
    }

    @Test
    public void lunarEventBeforeTheLunarNewYearIsCountedMarkedAndRemindedOnItsDay() {
        // 20 January always comes before the lunar new year: its lunar text names the solar year
        LocalDate day = LocalDate.of(today.getYear() + 1, 1, 20);
        // The form gets a day in January of next year, as an unpadded date string in the intent
        // extra.
        Intent intent = new Intent().putExtra("date", day.getYear() + "-1-20");
        View form = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.event)).setText("年会");
        click(form, R.id.date);
        click(dialog(), R.id.btn_lunar);
        click(dialog(), R.id.btn_ok);
        String lunar = text(form, R.id.date);
        assertTrue(lunar, lunar.startsWith(day.getYear() + "年"));
        click(form, R.id.btn_save);

        EventItem item = DataSupport.findAll(EventItem.class).get(0);
        assertEquals(lunar, item.getDate());
        // The interval is the plain day count from today to the solar day of the lunar date.
        assertEquals(ChronoUnit.DAYS.between(today, day), EventItemHelper.calculateIntervalWithRepeatType(item));
        // In the month's mark mask, bit n-1 stands for day n, so 1 << 19 marks the 20th and no
        // other day.
        assertEquals(1 << 19, DateHelper.initEventLocationAndColorList(day.getYear(), 1, new SparseIntArray()));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // No time was entered, so the reminder is expected at 9:00 on the solar day.
        assertEquals(at(day, 9, 0), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        // the edit screen's picker opens on the lunar year before, and 确定 keeps the day
        Intent edit = new Intent().putExtra("eventItemId", item.getId());
        form = Robolectric.buildActivity(AddEventActivity.class, edit).setup().get().getWindow().getDecorView();
        click(form, R.id.date);
        // On the edit screen, the lunar year of 20 January is the previous solar year, so the year
        // picker opens there.
        assertEquals(day.getYear() - 1, ((Picker) dialog().findViewById(R.id.year_picker)).getSelectNum());
        click(dialog(), R.id.btn_ok);
        assertEquals(lunar, text(form, R.id.date));
    }

    @Test
    public void repeatsMatchZeroPaddedDatesAndWeeklyMarksEndWithTheMonth() {
        EventItem padded = new EventItem();
        // A zero-padded stored date must still match the unpadded date, and with a yearly repeat
        // also the same day a year later.
        padded.setDate("2017-03-05");
        assertTrue(EventItemHelper.ifNeedShow(padded, new Date().setDate(2017, 3, 5)));
        padded.setRepeatType(EventItem.RepeatType.EVERY_YEAR);
        assertTrue(EventItemHelper.ifNeedShow(padded, new Date().setDate(2018, 3, 5)));
        // January 2018 begins on a Monday: its Thursdays are the 4th to the 25th
        EventItem weekly = save("周会", LocalDate.of(2018, 1, 4), "9:00", 0xff0000ff);
        weekly.setRepeatType(EventItem.RepeatType.EVERY_WEEK);
        weekly.save();
        // Bits 3, 10, 17 and 24 are the 4th, 11th, 18th and 25th, one per Thursday, and none spill
        // into February.
        assertEquals(1 << 3 | 1 << 10 | 1 << 17 | 1 << 24,
                DateHelper.initEventLocationAndColorList(2018, 1, new SparseIntArray()));
    }

    @Test
    public void tabsKeepTheirSpanAndPullToRefreshReloads() throws Exception {
        int month = today.lengthOfMonth();
        // Events at day offsets on both sides of each tab's edge: a month ahead and one day less,
        // a week ahead and one day less, today, and yesterday.
        for (int gap : new int[]{month, month - 1, 7, 6, 0, -1}) {
            save("d" + gap, today.plusDays(gap), "9:00", 0xff0000ff);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Tab 0 covers today and the six days after it, so offsets 0 and 6 are in while 7 and
        // yesterday are out.
        assertEquals(asList("d0", "d6"), names(eventPage(main, 0)));
        // Tab 1 reaches month - 1 days ahead, so an event a full month length away is left out.
        assertEquals(asList("d0", "d6", "d7", "d" + (month - 1)), names(eventPage(main, 1)));
        List<String> all = new ArrayList<>(asList("d-1", "d0", "d6", "d7", "d" + (month - 1), "d" + month));
        // Tab 2 keeps past and future events, ordered by date.
        assertEquals(all, names(eventPage(main, 2)));

        // Saved after the lists were loaded, so it can only appear through the refresh.
        save("new", today.plusDays(1), "9:00", 0xff0000ff);
        // what the layout calls once a pull ends (its spinner animation does not run here)
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(eventPage(main, 2).getParent())).onRefresh();
        // a tap while the reloaded list is on its way to the screen opens the event of the row tapped
        Field handler = BaseEventFragment.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        Handler pageHandler = (Handler) handler.get(pages(main).get(2));
        // Polls for up to 5 s until the page's handler has that message queued; the main looper is
        // not run, so the reloaded list has not been applied yet.
        for (int i = 0; i < 100 && !pageHandler.hasMessages(283982983); i++) Thread.sleep(50);
        // The tap lands on row 2 of the old list (d-1, d0, d6), and the dialog must show that
        // row's event, d6.
        click(eventPage(main, 2).getChildAt(2), R.id.item);
        assertEquals("d6", text(dialog(), R.id.dd_event_name));
        // In the reloaded list, the new event for tomorrow falls between d0 and d6.
        all.add(2, "new");
        TestSupport.waitUntil(() -> all.equals(names(eventPage(main, 2))));
        // the pages bind the service on each resume and let it go on each pause
        controller.pause().resume().pause();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void detailDialogEditAndDelete() throws Exception {
        EventItem stored = save("会议", today, "9:00", 0xff0000ff);
        // a custom alert of 2 days 3 h 10 min
        stored.setAlertType(EventItem.AlertType.USER_DEFINED);
        // 2 × 1440 + 3 × 60 + 10 = 3070 minutes.
        stored.setAlertTime(3070);
        stored.save();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        click(eventPage(main, 2).getChildAt(0), R.id.item);
        Dialog detail = ShadowDialog.getLatestDialog();
        // The detail dialog shows the stored fields; the interval is 0 because the event is today.
        assertEquals(asList("会议", stored.getDate(), "9:00", "301室", "带电脑", "0"),
                asList(text(dialog(), R.id.dd_event_name), text(dialog(), R.id.detail_date),
                        text(dialog(), R.id.detail_alert), text(dialog(), R.id.detail_location),
                        text(dialog(), R.id.detail_type), text(dialog(), R.id.detail_interval)));

        // Edit closes the dialog and starts the form with the event's id as an extra.
        click(dialog(), R.id.dd_edit);
        assertFalse(detail.isShowing());
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(stored.getId(), edit.getLongExtra("eventItemId", -1));
        controller.pause();
        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class, edit).setup().get();
        View form = add.getWindow().getDecorView();
        // The edit form opens filled with the stored values.
        assertEquals(asList("会议", stored.getDate(), "9:00", "301室", "带电脑"), asList(text(form, R.id.event),
                text(form, R.id.date), text(form, R.id.time), text(form, R.id.location), text(form, R.id.notes)));
        ((EditText) form.findViewById(R.id.event)).setText("例会");
        click(form, R.id.btn_save);
        List<EventItem> events = DataSupport.findAll(EventItem.class);
        // Saving an edit updates the same row by id; fields left alone, including the custom alert
        // time, keep their values.
        assertEquals(1, events.size());
        assertEquals(stored.getId(), events.get(0).getId());
        assertEquals("例会", events.get(0).getEvent());
        assertEquals("带电脑", events.get(0).getEventType());
        assertEquals(3070, events.get(0).getAlertTime());

        controller.resume();
        idle();
        assertEquals(asList("例会"), names(eventPage(main, 2)));
        View page = page(main.getWindow().getDecorView());
        // After the resume, the renamed event is listed and its day still carries one mark.
        assertEquals(1, draw(page).getCirclePaintHistoryCount());
        // 取消 closes the dialog it is on, also after the screen resumed
        click(eventPage(main, 2).getChildAt(0), R.id.item);
        // The dialog is opened before the pause and resume, so 取消 is pressed on a dialog created
        // before the screen resumed.
        controller.pause().resume();
        click(dialog(), R.id.dd_cancel);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(eventPage(main, 2).getChildAt(0), R.id.item);
        click(dialog(), R.id.dd_delete);
        assertTrue(DataSupport.findAll(EventItem.class).isEmpty());
        // The list empties on a later looper turn, so it is polled; the mark then goes as well.
        TestSupport.waitUntil(() -> names(eventPage(main, 2)).isEmpty());
        assertEquals(0, draw(page).getCirclePaintHistoryCount());
    }

    @Test
    public void deleteLeavesTheAlertOfTheClosestRemainingEventOrNone() throws Exception {
        EventItem bill = save("交电费", today.plusDays(1), "9:00", 0xff0000ff);
        bill.setAlertType(EventItem.AlertType.BEFORE_FIFTEEN_MINUTES);
        bill.save();
        EventItem checkup = save("体检", today.plusDays(3), "8:00", 0xff0000ff);
        checkup.setAlertType(EventItem.AlertType.ALERT_PUNCTUALLY);
        checkup.save();
        // A service instance created now, after both events exist, is bound in place of the one
        // from setUp.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class),
                Robolectric.buildService(BackgroundService.class).create().get().onBind(null));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The closest alert is tomorrow's, 15 minutes before 9:00, which gives 8:45.
        assertEquals(at(today.plusDays(1), 8, 45), alarms.peekNextScheduledAlarm().triggerAtTime);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(eventPage(main, 2).getChildAt(0), R.id.item);
        click(dialog(), R.id.dd_delete);
        // Deleting it leaves a single alarm, the checkup's, at its exact time of 8:00.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(at(today.plusDays(3), 8, 0), alarms.peekNextScheduledAlarm().triggerAtTime);
        TestSupport.waitUntil(() -> asList("体检").equals(names(eventPage(main, 2))));
        click(eventPage(main, 2).getChildAt(0), R.id.item);
        click(dialog(), R.id.dd_delete);
        // Deleting the last event with an alert leaves no alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void eventSelectReturnsTheTappedEvent() {
        // Saved in reverse date order, so the list's date order puts 明天 at row 0 and 后天 at row 1.
        save("后天", today.plusDays(2), "9:00", 0xff0000ff);
        save("明天", today.plusDays(1), "9:00", 0xff0000ff);
        EventSelectActivity select = Robolectric.buildActivity(EventSelectActivity.class).setup().get();
        // Runs the looper so the list's load reaches the screen.
        idle();
        click(((RecyclerView) select.findViewById(R.id.event_list)).getChildAt(1), R.id.item);
        assertTrue(select.isFinishing());
        EventItem result = (EventItem) shadowOf(select).getResultIntent()
                .getSerializableExtra(EventSelectActivity.EVENT_RESULT);
        assertEquals("后天", result.getEvent());
    }

    private static EventItem save(String name, LocalDate day, String time, int color) {
        EventItem item = new EventItem();
        item.setEvent(name);
        // The date is written unpadded, for example 2018-1-4, the way the form writes it.
        item.setDate(day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth());
        item.setTime(time);
        item.setColor(color);
        item.setLocation("301室");
        item.setEventType("带电脑");
        // The interval is derived from the date, parsed with a yyyy-MM-dd pattern, and the time.
        item.setInterval(EventItem.calculateInterval(new Date().setDate(item.getDate(), "yyyy-MM-dd"), time));
        item.save();
        return item;
    }

    /** A finger resting on (x, y): moves that stay put after 600, 700 and 800 ms, then the lift. */
    private static void longPress(View view, float x, float y) {
        // All events share t as their down time, and their event times are offsets from it.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int ms = 600; ms <= 800; ms += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, y, 0));
        // A second of the main looper's clock, so callbacks posted during the press run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        // Runs the main looper so the dialogs or screens the click opens are in place before the
        // next step.
        idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View dialog() {
        // Always the most recently shown dialog, so after a nested dialog opens, calls reach that
        // one.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The list of one tab of the event page: 0 本周, 1 本月, 2 全部. */
    private static RecyclerView eventPage(MainActivity main, int tab) {
        // Goes through the fragment's own view, so the list found belongs to the given tab.
        return pages(main).get(tab).getView().findViewById(R.id.event_list);
    }

    /** The event page's tabs, as fragments. */
    private static List<Fragment> pages(MainActivity main) {
        // The tabs are the child fragments of the first EventFragment the activity holds; their
        // list order gives the tab indices.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventFragment) {
                return fragment.getChildFragmentManager().getFragments();
            }
        }
        throw new AssertionError("no event page");
    }

    /** The event names of a list's rows, as its adapter binds them. */
    private static List<String> names(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder per position, so rows not laid out on screen are counted too; every
            // row uses view type 0.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            names.add(text(holder.itemView, R.id.event_name));
        }
        return names;
    }

    /** The month page the calendar shows, once its scroll has settled. */
    private static View page(View root) {
        CalendarView calendar = root.findViewById(R.id.calendar);
        // a second's frames: the pager's scroll ends (what drawing would call) and it drops the pages it left
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        calendar.computeScroll();
        calendar.computeScroll();
        idle();
        for (int i = 0; i < calendar.getChildCount(); i++) {
            // The child whose left edge equals the pager's scroll offset is the page filling the
            // view.
            if (calendar.getChildAt(i).getLeft() == calendar.getScrollX()) {
                return calendar.getChildAt(i);
            }
        }
        throw new AssertionError("no page in view");
    }

    private static ShadowLegacyCanvas draw(View page) {
        // The bitmap matches the page's size; Robolectric's canvas records the calls made on it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888));
        page.draw(canvas);
        return Shadow.extract(canvas);
    }

    private static ShadowCanvas.TextHistoryEvent drawnText(ShadowLegacyCanvas drawn, String text) {
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            // Returns the earliest draw of that text, so a string drawn twice resolves to its
            // first occurrence.
            if (drawn.getDrawnTextEvent(i).text.equals(text)) {
                return drawn.getDrawnTextEvent(i);
            }
        }
        throw new AssertionError(text + " not drawn");
    }
}
