/*
 * Hosts the widgets in Robolectric's AppWidgetManager shadow and checks what their applied views
 * show: the calendar widgets' drawn month, the date widget's weather before and after a city
 * change, and the time widget's refresh by ClockService. The static helpers bind a widget, reach
 * its provider, and read or write text and bitmaps in its applied views, all through the
 * application's one manager, so an id from create works with every other helper;
 * WidgetConfigureTest imports them too. saveEvent stores events the widgets read, so it runs
 * before the widget under test draws or is told of a change. count is the pixel test used on the
 * drawn bitmaps.
 */
package com.solrabex.calendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.TestSupport;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The widgets as a launcher hosts them: bound through AppWidgetManager, their RemoteViews applied and read back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void calendarWidgetsDrawTodayLabelsAndEventMarksInTheirEventsColour() {
        // One event today in green; each of the three calendar widgets must draw its mark.
        saveEvent("会议", 0, 0xFF00C853);
        Class<?>[] types = {CalendarAppWidget.class, BiggerCalendarWidget.class, CalendarWithPictureWidget.class};
        for (Class<?> type : types) {
            // The picture widget has its own layout and draws its month into a different view.
            boolean picture = type == CalendarWithPictureWidget.class;
            int id = create(type, picture ? R.layout.widget_calendar_with_picture : R.layout.widget_calendar_app);
            Bitmap month = bitmap(id, picture ? R.id.calendar : R.id.appwidget_text);
            // the event's mark (a thin anti-aliased line: its hue), today's outline, the solar terms and the holidays
            assertTrue(type.getSimpleName(), count(month, 0xFF00C853, true) > 0);
            // Apart from the mark, each colour must occur as an exact pixel in every widget type;
            // the message names the type and colour so a failure shows which.
            for (int colour : new int[]{0xFFCCCCCC, CalendarAppWidget.termColor, CalendarAppWidget.themeColor})
                assertTrue(type.getSimpleName() + " " + Integer.toHexString(colour), count(month, colour, false) > 0);
        }
    }

    @Test
    public void dateWidgetShowsTheSavedCitysWeatherAndAsksAgainWhenTheCityChanges() throws Exception {
        HttpServer server = TestSupport.startServer(context);
        // The city is saved before the widget is created, so the first weather text belongs to id
        // 110000.
        Settings.saveLoc(context, new LocationItem().setId("110000").setName("北京"));
        int id = create(DateWidget.class, R.layout.widget_date);
        // The weather comes from another thread, so the text is polled rather than read once.
        awaitText(id, R.id.tv_weather, "晴 26℃");
        Date today = new Date().setDateNow();
        // The date line is month, day and weekday and ends in the " | " separator.
        assertEquals(today.getMonth() + "月" + today.getDay() + "日 " + today.getWeekDay() + " | ", text(id, R.id.tv_date));

        Settings.saveLoc(context, new LocationItem().setId("310000").setName("上海"));
        // The provider is sent the city-changed broadcast after the new city is saved; the next
        // wait passes only when the weather text changes to the second city's.
        provider(id).onReceive(context, new Intent("com.solrabex.calendar.client.CityPickerActivity.CITY_CHANGED"));
        awaitText(id, R.id.tv_weather, "多云 22℃");
        server.stop(0);
    }

    @Test
    public void timeWidgetIsRefreshedEachMinuteByClockServiceWhileItExists() {
        int id = create(TimeWidget.class, R.layout.time_widget);
        Date today = new Date().setDateNow();
        // The date line must end with today's lunar month and day, after the day marker.
        assertTrue(text(id, R.id.tv_date).endsWith("日 " + today.getLunarMonth() + today.getLunarDay()));

        provider(id).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        // The enabled broadcast must start ClockService; Robolectric only records the start, so
        // the service is built and started by hand from that same intent.
        Intent start = shadowOf(context).getNextStartedService();
        assertEquals(ClockService.class.getName(), start.getComponent().getClassName());
        ServiceController<ClockService> clock = Robolectric.buildService(ClockService.class, start).create()
                .startCommand(0, 1);
        // Blanking the time first means the next check proves the service wrote it again.
        setText(id, R.id.tv_time, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(text(id, R.id.tv_time).matches("\\d\\d:\\d\\d"));

        provider(id).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // The disabled broadcast must stop the service; the controller then destroys it as the
        // system would.
        assertEquals(ClockService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        clock.destroy();
        setText(id, R.id.tv_time, "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        // With the service gone, two minutes pass and the blanked time stays empty, so nothing
        // else refreshes it.
        assertEquals("", text(id, R.id.tv_time));
    }

    /** A one-off event "days" days from today, stored in the database. */
    static EventItem saveEvent(String name, int days, int colour) {
        EventItem event = new EventItem();
        event.setEvent(name);
        // The product is a long, so negative or large counts do not overflow int: 3 gives now +
        // 259,200,000 ms, -2 a date two days ago.
        event.setDate(new Date().setDate(System.currentTimeMillis() + days * 86400000L).getDate());
        event.setColor(colour);
        event.save();
        return event;
    }

    @SuppressWarnings("unchecked")
    static int create(Class<?> type, int layout) {
        // The unchecked cast lets callers pass a plain Class<?>, such as a loop variable; the
        // returned id is what every other helper takes.
        return shadowOf(manager()).createWidget((Class<? extends AppWidgetProvider>) type, layout);
    }

    static AppWidgetProvider provider(int id) {
        // The bound provider instance, so tests can deliver broadcasts straight to its onReceive.
        return shadowOf(manager()).getAppWidgetProviderFor(id);
    }

    static String text(int id, int viewId) {
        // The view must be a TextView inside the widget's applied views.
        return ((TextView) shadowOf(manager()).getViewFor(id).findViewById(viewId)).getText().toString();
    }

    static Bitmap bitmap(int id, int viewId) {
        ImageView view = shadowOf(manager()).getViewFor(id).findViewById(viewId);
        // The cast needs the ImageView to hold a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** How many pixels have exactly this colour or, with sameHue, its hue (anti-aliasing mixes it with grey). */
    static int count(Bitmap bitmap, int colour, boolean sameHue) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // Row by row, with a stride equal to the width.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        float[] wanted = new float[3], hsv = new float[3];
        // Hue, saturation and value of the target; hue is in degrees from 0 to 360.
        Color.colorToHSV(colour, wanted);
        int n = 0;
        for (int pixel : pixels) {
            Color.colorToHSV(pixel, hsv);
            // && binds before ||, so an exact match always counts and the hue test runs only with
            // sameHue; saturation above 0.2 leaves out greys. For 0xFF00C853 the hue is about 145
            // degrees, so pixels from about 137 to 153 degrees count.
            if (pixel == colour || sameHue && hsv[1] > 0.2f && Math.abs(hsv[0] - wanted[0]) < 8) n++;
        }
        return n;
    }

    private static AppWidgetManager manager() {
        return AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static void setText(int id, int viewId, String text) {
        ((TextView) shadowOf(manager()).getViewFor(id).findViewById(viewId)).setText(text);
    }

    /** Waits for the widget's weather thread to push its update. */
    private static void awaitText(int id, int viewId, String expected) throws InterruptedException {
        // At most 100 rounds of TestSupport.idle, ending early once the text matches; the assert
        // after it reports the last text seen if it never did.
        for (int i = 0; i < 100 && !expected.equals(text(id, viewId)); i++)
            TestSupport.idle(500);
        assertEquals(expected, text(id, viewId));
    }
}
