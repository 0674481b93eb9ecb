/*
 * Robolectric checks that the app's screens, dialogs and home-screen widgets come up and work. The
 * first test opens every activity declared in the package, taps the add-event and main-screen
 * controls that open dialogs, and reads the saved event back from the event list. The second
 * updates each widget provider and waits until a key view is filled. The third drags from the left
 * edge of a screen to finish it. The first two start TestSupport's server and save a location
 * before anything else, and stop the server at their end.
 */
package com.solrabex.calendar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrabex.calendar.client.AddEventActivity;
import com.solrabex.calendar.client.EventFragment;
import com.solrabex.calendar.client.MainActivity;
import com.solrabex.calendar.client.ThemeActivity;
import com.solrabex.calendar.service.BiggerCalendarWidget;
import com.solrabex.calendar.service.CalendarAppWidget;
import com.solrabex.calendar.service.CalendarWithPictureWidget;
import com.solrabex.calendar.service.CountDownWidget;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.DateWidget;
import com.solrabex.calendar.service.EventItem;
import com.solrabex.calendar.service.EventListWidget;
import com.solrabex.calendar.service.LocationItem;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.service.TimeWidget;
import com.solrabex.calendar.widget.LoadingDialog;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void everyScreenAndDialogOpens() throws Exception {
        HttpServer server = TestSupport.startServer(app);
        Settings.saveLoc(app, new LocationItem().setName("北京").setId("110000"));
        // A single event dated today at 9:00; later, the first row of the event list is expected
        // to show its name.
        EventItem item = new EventItem();
        item.setEvent("开会");
        item.setDate(new Date().setDateNow().getDate());
        item.setTime("9:00");
        item.save();
        // The TimeWidget id goes into every launch intent, so screens that configure a widget find
        // a real one.
        int widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(TimeWidget.class, R.layout.time_widget);
        // Every activity in the package is started in turn; the assertion message names any class
        // that finished itself during setup.
        for (ActivityInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // the widget id is what the configure screens need; the others ignore it
            Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            ActivityController<? extends Activity> screen = Robolectric
                    .buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
            TestSupport.idle(300);
            assertFalse(info.name, screen.get().isFinishing());
            // Each screen is paused, stopped and destroyed before the next one starts.
            screen.pause().stop().destroy();
        }

        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        // Each of these five controls must open exactly one new dialog, which open checks.
        for (int id : new int[]{R.id.btn_color, R.id.date, R.id.time, R.id.repeat, R.id.alert}) {
            open(add.findViewById(id));
        }
        // the last option of the alert dialog swaps it to the interval picker
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_type_8).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.time_interval));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(main.findViewById(R.id.btn_title));
        // Switching to page 1 and idling the looper lets the ViewPager attach EventFragment, which
        // is then found among the attached fragments.
        main.findViewById(R.id.tab_event_page).performClick();
        shadowOf(getMainLooper()).idle();
        View events = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof EventFragment) events = fragment.getView();
        }
        RecyclerView list = (RecyclerView) events.findViewById(R.id.event_list);
        // Tapping the first row opens the event's dialog, whose name field must read the event
        // saved above.
        TextView name = (TextView) open(list.getChildAt(0).findViewById(R.id.item)).findViewById(R.id.dd_event_name);
        assertEquals("开会", name.getText().toString());
        new LoadingDialog(main).show();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        server.stop(0);
    }

    /** Taps the view and returns the dialog it opened. */
    private static Dialog open(View view) {
        // The dialog count is taken before the tap and must grow by exactly one once the looper
        // idles, so a tap that opens no dialog or two dialogs fails.
        int shown = ShadowDialog.getShownDialogs().size();
        view.performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void everyWidgetRenders() throws Exception {
        HttpServer server = TestSupport.startServer(app);
        Settings.saveLoc(app, new LocationItem().setName("北京").setId("110000"));
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        // each update is applied to a new view as a launcher does, so only views RemoteViews allows will do
        manager.setAlwaysRecreateViewsDuringUpdate(true);
        // Each row holds a provider, the layout it is created with, and the id of a view its
        // update must fill.
        Object[][] widgets = {
                {CalendarAppWidget.class, R.layout.widget_calendar_app, R.id.appwidget_text},
                {BiggerCalendarWidget.class, R.layout.widget_calendar_app, R.id.appwidget_text},
                {CalendarWithPictureWidget.class, R.layout.widget_calendar_with_picture, R.id.calendar},
                {CountDownWidget.class, R.layout.count_down_widget, R.id.tv_interval},
                {EventListWidget.class, R.layout.event_list_widget, R.id.img_background},
                {DateWidget.class, R.layout.widget_date, R.id.tv_weather},
                {TimeWidget.class, R.layout.time_widget, R.id.tv_time}};
        for (Object[] widget : widgets) {
            @SuppressWarnings("unchecked")
            int id = manager.createWidget((Class<? extends AppWidgetProvider>) widget[0], (int) widget[1]);
            // the date widget is filled in once the weather comes back on another thread
            for (int wait = 0; wait < 50 && !filled(manager.getViewFor(id).findViewById((int) widget[2])); wait++) {
                // Up to 50 waits of 200 ms, about 10 s in all, before the final check.
                TestSupport.idle(200);
            }
            // The message names the provider whose view stayed empty.
            assertTrue(widget[0].toString(), filled(manager.getViewFor(id).findViewById((int) widget[2])));
        }
        server.stop(0);
    }

    /** Whether the widget's update has set a picture or a text on the view. */
    private static boolean filled(View view) {
        // An ImageView counts as filled when it has a drawable; any other id must name a TextView,
        // which must hold some text.
        return view instanceof ImageView ? ((ImageView) view).getDrawable() != null
                : ((TextView) view).getText().length() > 0;
    }

    @Test
    public void swipeFromLeftEdgeGoesBack() {
        Activity activity = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // The test expects x 150 to lie outside the edge strip, so the screen stays, and x 5 to
        // lie inside it, so the drag closes the screen.
        swipe(activity, 150);
        assertFalse(activity.isFinishing());
        swipe(activity, 5);
        assertTrue(activity.isFinishing());
    }

    /** A slow rightward drag of 240 px starting at x. */
    private static void swipe(Activity activity, float x) {
        View decor = activity.getWindow().getDecorView();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Events arrive 200 ms apart, each 80 px further right, at y 200; starting from x 5
            // they land at 5, 85, 165 and 245.
            MotionEvent event = MotionEvent.obtain(0, i * 200, actions[i], x + 80 * i, 200, 0);
            decor.dispatchTouchEvent(event);
            event.recycle();
        }
        // Idling one second lets the 200 ms slide-out animation end and its finish call run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
