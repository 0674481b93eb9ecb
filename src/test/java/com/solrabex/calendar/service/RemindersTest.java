/*
 * Checks that saved events lead to reminder notifications: through an AlarmManager alarm normally,
 * and through a delayed main-looper message when keep-alive is on. Expected times are built with
 * at from dates counted from today in the Asia/Shanghai zone. The first test saves through the
 * add-event form after registering the created service's binder for bindService, so the form's
 * binding reaches that service. The second stores the event directly and only then creates the
 * service.
 */
package com.solrabex.calendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.solrabex.calendar.R;
import com.solrabex.calendar.client.AddEventActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private static final ZoneId CHINA = ZoneId.of("Asia/Shanghai");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * today is fixed when the test instance is created, and every event date is counted from it.
     */
    private final LocalDate today = LocalDate.now(CHINA);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void saveSchedulesTheClosestAlertAndTheAlarmPostsTheNotification() {
        // A punctual reminder five days ahead at 9:00 competes with the form's event for the next
        // alarm.
        save("远", today.plusDays(5), "9:00", EventItem.AlertType.ALERT_PUNCTUALLY);
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        // After this, any bindService for BackgroundService inside the app receives this service's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), service.onBind(null));
        LocalDate day = today.plusDays(2);
        // The date extra is unpadded year-month-day, the form the events are saved in.
        Intent intent = new Intent().putExtra("date", day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth());
        View form = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.event)).setText("开会");
        ((EditText) form.findViewById(R.id.location)).setText("三楼");
        click(form, R.id.alert);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(dialog, R.id.alert_type_6);
        click(dialog, R.id.btn_save);
        click(form, R.id.btn_save);

        // 正点提醒 and 提前1天 on day at 9:00: the closest is the day before, before the other event's
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        // With day = today + 2, the one-day-early alert falls on today + 1 at 9:00, earlier than
        // the other event's today + 5 at 9:00, so it is the next alarm.
        assertEquals(at(day.minusDays(1), 9, 0), alarm.triggerAtTime);
        // Earlier service starts are cleared so the next one popped is the alarm's own.
        shadowOf(app).clearStartedServices();
        shadowOf(alarms).fireAlarm(alarm);
        Intent fired = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), fired.getComponent().getClassName());
        // The shadow only records the start, so the fired intent is handed to onStartCommand
        // directly.
        service.onStartCommand(fired, 0, 2);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("开会", shadowOf(notification).getContentTitle());
        // The notification text is the location after the prefix 地点:.
        assertEquals("地点:三楼", shadowOf(notification).getContentText());
    }

    @Test
    public void keepAlivePostsTheNotificationFromTheDelayedHandler() {
        Settings.saveKeepAlive(app, true);
        LocalDate day = today.plusDays(1);
        // Fifteen minutes before 7:30 puts the reminder at 7:15 tomorrow.
        save("晨跑", day, "7:30", EventItem.AlertType.BEFORE_FIFTEEN_MINUTES);
        Robolectric.buildService(BackgroundService.class).create();
        // With keep-alive on, nothing goes to AlarmManager and nothing is posted yet.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
        // This idles from now until one minute past 7:15 tomorrow. At 20:00 today that is 11 h 15
        // min plus 60000 ms, and any delayed messages due in that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(at(day, 7, 15) - System.currentTimeMillis() + 60000));
        assertEquals("晨跑", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
    }

    private static void save(String name, LocalDate day, String time, int alertType) {
        EventItem item = new EventItem();
        item.setEvent(name);
        // The date is saved unpadded, for example 2018-5-3.
        item.setDate(day.getYear() + "-" + day.getMonthValue() + "-" + day.getDayOfMonth());
        item.setTime(time);
        item.setLocation("公园");
        item.setAlertType(alertType);
        item.save();
    }

    /** The moment of a wall-clock time in China, where the app keeps its dates. */
    public static long at(LocalDate day, int hour, int minute) {
        // The zone is fixed, so the JVM's default time zone does not change the result.
        return day.atTime(hour, minute).atZone(CHINA).toInstant().toEpochMilli();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
