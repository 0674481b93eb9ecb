/*
 * Drives each widget's configure screen the way a launcher does. A widget is bound first, then its
 * configure activity is started with ACTION_APPWIDGET_CONFIGURE and the widget id. The test fills
 * in the screen's fields, presses its add button and reads back what the bound widget now shows.
 * The helpers create, bitmap, text, count, provider and saveEvent come from WidgetsTest and all go
 * through the application's one AppWidgetManager, so the widget created here is the one the screen
 * updates. assertAdded is the common end of a successful configure, and the picture test installs
 * MediaProvider as the media store so the picked image resolves to a file the test wrote.
 */
package com.solrabex.calendar.service;

import static com.solrabex.calendar.service.WidgetsTest.bitmap;
import static com.solrabex.calendar.service.WidgetsTest.count;
import static com.solrabex.calendar.service.WidgetsTest.create;
import static com.solrabex.calendar.service.WidgetsTest.provider;
import static com.solrabex.calendar.service.WidgetsTest.saveEvent;
import static com.solrabex.calendar.service.WidgetsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.TestSupport;
import com.solrabex.calendar.client.EventSelectActivity;
import com.solrabex.calendar.client.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** The widgets' configure screens, started by the launcher with the new widget's id, and what the widgets then show. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetConfigureTest {
    /**
     * The Robolectric application, used for resources, the cache folder and the broadcasts sent to
     * the providers.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void biggerCalendarSavesItsColoursAndRefusesABadColour() {
        // The widget must exist before its configure screen opens, because the screen is given its
        // id and every later read goes through that id.
        int id = create(BiggerCalendarWidget.class, R.layout.widget_calendar_app);
        Activity screen = configure(BiggerCalendarWidgetConfigureActivity.class, id);
        // Five hex digits is not a colour the screen accepts, so add must show the error toast and
        // leave the screen open instead of finishing.
        setText(screen, R.id.appwidget_color, "#12345");
        screen.findViewById(R.id.add_button).performClick();
        assertEquals("颜色格式有误", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        setText(screen, R.id.appwidget_color, "#0000FF");
        setText(screen, R.id.appwidget_text_color, "#FFFF00");
        ((SeekBar) screen.findViewById(R.id.appwidget_seek_bar)).setProgress(55);
        // With valid colours and seek bar progress 55, add saves the settings and updates the
        // widget.
        screen.findViewById(R.id.add_button).performClick();
        assertAdded(screen, id);
        // bitmap() reads the month image the widget put into the view; 0xC8 is 200, that is 255 -
        // 55, and more than half of all pixels must be that faded blue.
        Bitmap month = bitmap(id, R.id.appwidget_text);
        // the background takes alpha 255 - 55 from the seek bar; the day numbers are in the text colour
        assertTrue(count(month, 0xC80000FF, false) > month.getWidth() * month.getHeight() / 2);
        assertTrue(count(month, 0xFFFFFF00, false) > 0);
    }

    @Test
    public void pictureCalendarShowsTheDefaultOrThePictureChosenThroughMatisse() throws Exception {
        int id = create(CalendarWithPictureWidget.class, R.layout.widget_calendar_with_picture);
        // The check assumes the default drawable's colour at (0, 0) is what the widget shows at
        // (10, 10) of its calendar image.
        int defaultColour = BitmapFactory.decodeResource(context.getResources(), R.drawable.src_default).getPixel(0, 0);
        assertEquals(defaultColour, bitmap(id, R.id.calendar).getPixel(10, 10));

        Activity screen = configure(CalendarWithPictureWidgetConfigureActivity.class, id);
        screen.findViewById(R.id.btn_select).performClick();
        // Robolectric records the request instead of starting a picker, so the picker's result is
        // handed back by hand below.
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.intent.getData());
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // Registering MediaProvider under the media store authority makes the screen's query for
        // the picked URI reach it.
        Robolectric.buildContentProvider(MediaProvider.class).create(info);
        File file = new File(context.getCacheDir(), "picked.png");
        // A single-colour 40 x 30 PNG, so any pixel the widget shows from it is 0xFF3366CC.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Id 7 is arbitrary: MediaProvider ignores the URI and answers with picked.png.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 7)));
        ((SeekBar) screen.findViewById(R.id.img_alpha)).setProgress(100);
        TestSupport.idle(500);
        // Progress 100 on the alpha bar gives the cover an image alpha of 255 - 100 = 155.
        assertEquals(155, ((ImageView) screen.findViewById(R.id.src_img_cover)).getImageAlpha());

        screen.findViewById(R.id.add_button).performClick();
        assertAdded(screen, id);
        // Same pixel as before, now in the chosen picture's colour instead of the default.
        assertEquals(0xFF3366CC, bitmap(id, R.id.calendar).getPixel(10, 10));
    }

    /** The media store: each image's file is picked.png in the cache folder. */
    public static class MediaProvider extends MainActivityTest.CalendarProvider {
        /**
         * Ignores the URI, projection, selection and sort order, so any image id resolves; the
         * cursor has only the DATA column, holding the file's path.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            cursor.addRow(new Object[]{new File(getContext().getCacheDir(), "picked.png").getPath()});
            return cursor;
        }
    }

    @Test
    public void countDownShowsTheEventChosenOnItsConfigureScreenAndFollowsChanges() {
        int id = create(CountDownWidget.class, R.layout.count_down_widget);
        // A new count-down widget with no event chosen shows the placeholder text.
        assertEquals("无", text(id, R.id.tv_event));
        // Three days ahead, so the interval must read 3; the location is added and the event saved
        // a second time after saveEvent stored it.
        EventItem event = saveEvent("生日", 3, 0xFF00C853);
        event.setLocation("家");
        event.save();

        Activity screen = configure(CountDownWidgetConfigureActivity.class, id);
        screen.findViewById(R.id.btn_select).performClick();
        ShadowActivity.IntentForResult select = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(EventSelectActivity.class.getName(), select.intent.getComponent().getClassName());
        // The select button must open EventSelectActivity for a result; the test runs that
        // activity from the same intent, taps the first row and passes its result code and intent
        // back to the configure screen.
        EventSelectActivity list = Robolectric.buildActivity(EventSelectActivity.class, select.intent).setup().get();
        ((RecyclerView) list.findViewById(R.id.event_list)).getChildAt(0).performClick();
        shadowOf(screen).receiveResult(select.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // This screen's add button is btn_add, not add_button.
        screen.findViewById(R.id.btn_add).performClick();
        assertAdded(screen, id);
        assertEquals("生日", text(id, R.id.tv_event));
        // The detail line is the event's date, a space, then its location.
        assertEquals(event.getDate() + " 家", text(id, R.id.tv_detail));
        assertEquals("3", text(id, R.id.tv_interval));

        event.setLocation("公司");
        event.save();
        // The provider gets the event-changed broadcast directly, and the detail must then show
        // the new location.
        provider(id).onReceive(context, new Intent("com.solrabex.calendar.AddEventActivity.EVENT_CHANGED"));
        assertEquals(event.getDate() + " 公司", text(id, R.id.tv_detail));
        // Five days ahead is 5 * 86400000L = 432,000,000 ms, computed in long; after
        // ACTION_DATE_CHANGED the interval must read 5.
        event.setDate(new Date().setDate(System.currentTimeMillis() + 5 * 86400000L).getDate());
        event.save();
        provider(id).onReceive(context, new Intent(Intent.ACTION_DATE_CHANGED));
        assertEquals("5", text(id, R.id.tv_interval));
    }

    @Test
    public void eventListShowsUpcomingEventsInOrderInItsTextColour() {
        // Two days past, five ahead and one ahead, saved out of date order and before the widget
        // exists.
        saveEvent("已过", -2, 0xFF00C853);
        saveEvent("后到", 5, 0xFF00C853);
        saveEvent("先到", 1, 0xFF00C853);
        int id = create(EventListWidget.class, R.layout.event_list_widget);
        Activity screen = configure(EventListWidgetConfigureActivity.class, id);
        ((SeekBar) screen.findViewById(R.id.appwidget_seek_bar)).setProgress(55);
        setText(screen, R.id.appwidget_text_color, "#00FF00");
        // the preview fades the background, as the widget will, and keeps the text opaque
        EditText preview = screen.findViewById(R.id.appwidget_text_color);
        assertEquals(0xFF00FF00, preview.getCurrentTextColor());
        // 0xC8FFFFFF is white at alpha 200, that is 255 - 55, while the text colour keeps alpha
        // 0xFF.
        assertEquals(0xC8FFFFFF, preview.getBackgroundTintList().getDefaultColor());
        screen.findViewById(R.id.add_button).performClick();
        assertAdded(screen, id);

        // The row factory is taken from RemoteAdapter as the launcher's list would get it, keyed
        // by the widget id extra.
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(RemoteAdapter.class).create().get()
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // The past event is left out, so only the two upcoming ones are rows.
        assertEquals(2, rows.getCount());
        // Expected order is by date, one day before five, not the order they were saved in.
        String[] names = {"先到", "后到"};
        for (int i = 0; i < names.length; i++) {
            // Each row's RemoteViews are applied to real views so that the text and its colour can
            // be read.
            TextView name = rows.getViewAt(i).apply(context, null).findViewById(R.id.tv_event);
            assertEquals(names[i], name.getText().toString());
            assertEquals(0xFF00FF00, name.getCurrentTextColor());
        }
    }

    /**
     * setup() takes the activity through create, start and resume, so its views exist and can be
     * found by id.
     */
    private static Activity configure(Class<? extends Activity> type, int id) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * setText notifies any TextWatcher on the field as typed input would.
     */
    private static void setText(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The screen closed with RESULT_OK and the widget's id, so the launcher keeps the widget. */
    private static void assertAdded(Activity screen, int id) {
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The extra is read with default 0, so a missing extra fails unless the widget id is
        // itself 0.
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }
}
