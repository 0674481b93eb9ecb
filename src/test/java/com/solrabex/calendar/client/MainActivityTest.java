/*
 * Drives the main screen under Robolectric and checks what it wires up. It covers the two pages
 * and the tab that switches them, the service it starts, the screen each entry opens, the settings
 * its two switches flip, the city result it stores and broadcasts, and the import of system
 * calendar events. setUp builds a new, fully set-up activity before each test, and results are
 * read back through the app's own Settings helpers and LitePal database. The nested provider
 * answers every calendar query with three fixed rows, so the import has something to read and
 * filter.
 */
package com.solrabex.calendar.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.EventItem;
import com.solrabex.calendar.service.LocationItem;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // views found below exist and their click handlers are attached.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensWithCalendarAndEventPagesAndStartsTheService() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // instantiateItem is called on the adapter directly, which gives the fragment at each
        // position without swiping the pager.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof CalendarFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 1) instanceof EventFragment);
        // getNextStartedService pops the oldest service start the shadow has recorded, so this
        // passes only if the background service was the first service the activity started.
        assertEquals("com.solrabex.calendar.service.BackgroundService",
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Tapping the event tab must move the pager from page 0 to page 1.
        activity.findViewById(R.id.tab_event_page).performClick();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void eachEntryOpensItsScreen() {
        // ids and screens are parallel arrays: ids[i] is the view clicked and screens[i] is the
        // activity it must start, so both must keep the same order and length.
        int[] ids = {R.id.fab_add_event, R.id.entry_transform, R.id.entry_theme, R.id.entry_font_size,
                R.id.entry_weekday_first, R.id.entry_city};
        Class<?>[] screens = {AddEventActivity.class, DateTransformActivity.class, ThemeActivity.class,
                FontSizeActivity.class, WeekdayFirstActivity.class, CityPickerActivity.class};
        for (int i = 0; i < ids.length; i++) {
            // Each click queues one started intent, and popping it right away keeps a later entry
            // from being checked against an earlier entry's intent.
            activity.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void switchesChangeTheirSettings() {
        // Only the inversion of the weather setting is asserted, so the test holds whichever value
        // it starts with. The sync setting, by contrast, must start out false.
        boolean before = Settings.getShowWeather(activity);
        Switch weather = (Switch) activity.findViewById(R.id.switch_weather);
        long now = SystemClock.uptimeMillis();
        // The toggle is a single ACTION_UP at the middle of the switch's width, 5 pixels from its
        // top; no ACTION_DOWN is sent before it.
        weather.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, weather.getWidth() / 2f, 5, 0));
        // Idling the main looper for one second runs whatever the switch posted before the setting
        // is read back.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(!before, Settings.getShowWeather(activity));
        assertFalse(Settings.getAutoSync(activity));
        Switch sync = (Switch) activity.findViewById(R.id.switch_sync);
        sync.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, sync.getWidth() / 2f, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(Settings.getAutoSync(activity));
    }

    @Test
    public void chosenCityIsSavedAndAnnounced() {
        activity.findViewById(R.id.entry_city).performClick();
        // The started intent is kept so the result can be delivered as the answer to that very
        // request.
        Intent request = shadowOf(activity).getNextStartedActivity();
        LocationItem city = new LocationItem().setId("310000").setName("上海").setEn("Shanghai")
                .setParent1("上海").setParent2("上海").setParent3("中国");
        // The chosen city comes back with RESULT_OK in the "location" extra.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("location", city));
        assertEquals("310000", Settings.getLoc(activity).getId());
        assertEquals("上海", Settings.getLoc(activity).getName());
        List<Intent> broadcasts = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast is checked, so any broadcasts sent earlier do not affect the
        // result.
        assertEquals(CityPickerActivity.CITY_CHANGED, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    @Test
    public void importsTheSystemCalendarsEvents() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.android.calendar";
        // Registering the provider under the calendar authority makes the import's queries resolve
        // to CalendarProvider.
        Robolectric.buildContentProvider(CalendarProvider.class).create(info);
        // The permission is granted before the click, so the import runs with read access to the
        // calendar.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        activity.findViewById(R.id.entry_import).performClick();
        List<EventItem> saved = DataSupport.findAll(EventItem.class);
        // Of the three rows the provider returns, exactly one must end up stored.
        assertEquals(1, saved.size());
        assertEquals("看电影", saved.get(0).getEvent());
        assertEquals("影院", saved.get(0).getLocation());
        // The import must close the cursor it was handed; last is the cursor from the latest
        // query.
        assertTrue(CalendarProvider.last.isClosed());
        List<Intent> broadcasts = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(AddEventActivity.EVENT_CHANGED, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    /** The system calendar: one event, and one holiday and one untitled event that the import skips. */
    public static class CalendarProvider extends ContentProvider {
        /**
         * Holds the cursor returned by the most recent query so the test can check afterwards that
         * it was closed. It is static and never reset, so it always refers to the latest query
         * from any test.
         */
        static Cursor last;

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"title", "allDay", "dtstart", "eventLocation",
                    "eventColor", "description"});
            // Row values follow the column order: title, all-day flag, start time in milliseconds,
            // location, colour and description. The second row is all-day and the third has a null
            // title.
            cursor.addRow(new Object[]{"看电影", 0, 1545000000000L, "影院", 0xFF3F51B5, "电影"});
            cursor.addRow(new Object[]{"春节", 1, 1549000000000L, "", 0xFFFF0000, "holiday"});
            cursor.addRow(new Object[]{null, 0, 1546000000000L, null, 0, null});
            return last = cursor;
        }

        /**
         * The write and type operations do nothing: they report no type, no inserted row and zero
         * rows changed.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
