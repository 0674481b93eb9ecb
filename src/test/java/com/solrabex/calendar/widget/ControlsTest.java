/*
 * Exercises the app's own views and dialogs inside a bare Robolectric activity by sending them
 * synthetic touch events and reading their state back. show attaches a view at a fixed size and
 * runs layout, so its width and height are real before any touch; touch sends one event whose
 * screen and view coordinates agree; idle advances the main looper by one second so animations and
 * posted work finish before the checks. Some checks read fields directly, such as curX and isOn,
 * or by reflection, such as Picker's maxNum. The date picker tests drive the Picker wheels with
 * their own timed events, because gesture speed matters there.
 */
package com.solrabex.calendar.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.OnColorSelectListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    private Activity activity;

    @Before
    public void setUp() {
        // A new activity for each test, set up through resume, hosts every view and owns the
        // dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Puts the view on screen at the given size and lets it be laid out. */
    private <T extends View> T show(T view, int width, int height) {
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, width, height);
        activity.setContentView(root);
        // Idling the main looper runs the pending layout pass, so the view has its size before the
        // first touch.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** One touch event at (x, y), the same on the screen and in the view. */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time equals event time, so a lone UP looks like a tap with no duration.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void idle() {
        // One second of virtual time, which the tests rely on to finish the animations they wait
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void switchTogglesAndReportsItsState() {
        // A 200 x 100 switch; each tap is a lone ACTION_UP at the centre with no DOWN before it.
        Switch control = show(new Switch(activity), 200, 100);
        final List<Boolean> states = new ArrayList<>();
        control.setOnStateChangedListener(new Switch.OnStateChangedListener() {
            @Override
            public void onStateChanged(boolean isOn) {
                states.add(isOn);
            }
        });
        touch(control, MotionEvent.ACTION_UP, 100, 50);
        idle();
        // the thumb slid to the "on" end
        assertEquals(150, control.curX, 0.5f);
        touch(control, MotionEvent.ACTION_UP, 100, 50);
        idle();
        // released right at the "on" end: set at once
        touch(control, MotionEvent.ACTION_UP, 150, 50);
        // Each release is reported once, in order.
        assertEquals(Arrays.asList(true, false, true), states);
        // two quick taps: off, then on again, with the thumb at the "on" end
        touch(control, MotionEvent.ACTION_UP, 100, 50);
        // No idle between these taps, yet both are reported and the thumb must still end at the on
        // end.
        touch(control, MotionEvent.ACTION_UP, 100, 50);
        idle();
        assertEquals(Arrays.asList(true, false, true, false, true), states);
        assertTrue(control.isOn);
        assertEquals(150, control.curX, 0.5f);
    }

    @Test
    public void colorPickerReportsTheColourUnderTheTouch() {
        // Large enough to hold the hue bar and the lower bar at the points the touches use.
        ColorPicker picker = show(new ColorPicker(activity, null), 700, 600);
        // A one-element array so the anonymous listener can hand back the last colour.
        final int[] reported = new int[1];
        picker.addOnColorSelectListener(new OnColorSelectListener() {
            @Override
            public void onColorSelected(int color) {
                reported[0] = color;
            }
        });
        // the hue bar runs over x 100..600 at y 200; a third of the way along is blue
        touch(picker, MotionEvent.ACTION_DOWN, 100 + 500 / 3f, 200);
        touch(picker, MotionEvent.ACTION_UP, 100 + 500 / 3f, 200);
        // the frame a screen draws next (Robolectric draws none): the lower bar takes the new hue
        picker.draw(new Canvas(Bitmap.createBitmap(700, 600, Bitmap.Config.ARGB_8888)));
        // the lower bar runs from that hue to black; halfway is half-dark blue
        touch(picker, MotionEvent.ACTION_DOWN, 350, 400);
        touch(picker, MotionEvent.ACTION_UP, 350, 400);
        assertEquals(0xFF000080, reported[0]);
    }

    @Test
    public void colorPickerTakesAGivenColourAndHasASizeWithoutLimits() {
        ColorPicker picker = new ColorPicker(activity, null);
        int unlimited = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // Measured with no limit either way, the picker takes a 300 x 200 size.
        picker.measure(unlimited, unlimited);
        assertEquals(300, picker.getMeasuredWidth());
        assertEquals(200, picker.getMeasuredHeight());
        final int[] reported = new int[1];
        picker.addOnColorSelectListener(new OnColorSelectListener() {
            @Override
            public void onColorSelected(int color) {
                reported[0] = color;
            }
        });
        // drawn with the hue thumb where each colour sits on the bar, so it reports that colour
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        for (int color : new int[] {0xFF00FF00, 0xFF00FFFF, 0xFFFFFF00}) {
            // setSelectColor returns the picker, so the draw follows at once; the colour is
            // checked only after the draw.
            picker.setSelectColor(color).draw(canvas);
            assertEquals(color, reported[0]);
        }
    }

    @Test
    public void calendarViewBuiltInCodeTakesADate() {
        // Constructed with only a context, then given a date; the shown month must follow it.
        CalendarView calendar = new CalendarView(activity).setSelectDate(new Date().setDate(2020, 5, 20));
        assertEquals(5, calendar.getDspDate().getMonth());
    }

    @Test
    public void loadingDialogShowsItsText() {
        new LoadingDialog(activity, Color.BLUE, "同步中").show();
        // ShadowDialog keeps the dialog shown last, so it can be found without a reference from
        // LoadingDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("同步中", ((TextView) dialog.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void dragButtonDocksToTheNearerEdgeAndStillClicksOnATap() {
        // Wrap-content, so the button's own measured width decides where docking at the right
        // ends.
        DragFloatingActionButton button = show(new DragFloatingActionButton(activity),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int[] clicks = new int[1];
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks[0]++;
            }
        });
        // Docking at the right puts the button's x at the display width minus its width.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        touch(button, MotionEvent.ACTION_DOWN, 30, 30);
        touch(button, MotionEvent.ACTION_MOVE, 200, 100);
        // A drag from (30, 30) to (200, 100), 170 px right, must end docked at the right edge.
        touch(button, MotionEvent.ACTION_UP, 200, 100);
        idle();
        assertEquals(screenWidth - button.getWidth(), button.getX(), 0.5f);
        // a finger slowing to a stop: the last move is under 5 px, and the drag still docks
        touch(button, MotionEvent.ACTION_DOWN, 200, 100);
        touch(button, MotionEvent.ACTION_MOVE, 100, 100);
        touch(button, MotionEvent.ACTION_MOVE, 102, 100);
        touch(button, MotionEvent.ACTION_UP, 102, 100);
        idle();
        assertEquals(0, button.getX(), 0.5f);
        // Neither drag may reach the click listener.
        assertEquals(0, clicks[0]);
        // A DOWN and UP at the button's centre with no move between them is a tap and must give
        // exactly one click.
        float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
        touch(button, MotionEvent.ACTION_DOWN, x, y);
        touch(button, MotionEvent.ACTION_UP, x, y);
        idle();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void datePickerDaysFollowAMonthChangedBySlowDrag() throws Exception {
        // January 31, 2027: February lacks that day, so the day wheel must shrink when the month
        // moves.
        DatePicker dialog = new DatePicker(activity).setSelDate(new Date().setDate(2027, 1, 31));
        dialog.show();
        // Idling lets the dialog lay out, so the wheels have a height.
        idle();
        Picker month = (Picker) dialog.findViewById(R.id.month_picker);
        // half a row up, released slowly: the wheel settles on the next month without a fling
        float y = month.getHeight() / 2f, drag = month.getHeight() / 12f;
        long t = SystemClock.uptimeMillis();
        month.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        // The move comes a second after the down and the up a second after that, so the speed at
        // release is far below a fling.
        month.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 10, y - drag, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, y - drag, 0));
        idle();
        assertEquals(2, month.getSelectNum());
        Field maxNum = Picker.class.getDeclaredField("maxNum");
        maxNum.setAccessible(true);
        // maxNum is private to Picker and is read by reflection; 28 is February 2027's length,
        // since 2027 is not a leap year.
        assertEquals(28, maxNum.getInt(dialog.findViewById(R.id.day_picker)));
        // a tap leaves it there
        month.dispatchTouchEvent(MotionEvent.obtain(t + 3000, t + 3000, MotionEvent.ACTION_DOWN, 10, y, 0));
        month.dispatchTouchEvent(MotionEvent.obtain(t + 3000, t + 3100, MotionEvent.ACTION_UP, 10, y, 0));
        idle();
        assertEquals(2, month.getSelectNum());
    }

    @Test
    public void pickerFlingGoesOnFromWhereTheDragLeftIt() {
        DatePicker dialog = new DatePicker(activity).setSelDate(new Date().setDate(2027, 1, 31));
        dialog.show();
        idle();
        Picker year = (Picker) dialog.findViewById(R.id.year_picker);
        // One row is a sixth of the wheel's height.
        int row = year.getHeight() / 6;
        float y = year.getHeight() / 2f;
        // six rows up in 15 ms: a fling at the top speed, 800 px of whole rows
        long t = SystemClock.uptimeMillis();
        year.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        for (int i = 1; i <= 3; i++) {
            // At i = 3 the finger is six rows up at t + 15, the same place and time as the UP.
            year.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, 10, y - 2 * i * row, 0));
        }
        year.dispatchTouchEvent(MotionEvent.obtain(t, t + 15, MotionEvent.ACTION_UP, 10, y - 6 * row, 0));
        idle();
        // The six dragged rows add 6 to the year and the fling adds 800 / row whole rows, by
        // integer division; with 100 px rows that is 2027 + 6 + 8 = 2041.
        assertEquals(2027 + 6 + 800 / row, year.getSelectNum());
    }

    @Test
    public void circleLayoutPlacesItsChildrenEvenlyOnItsCircle() {
        CircleLayout circle = new CircleLayout(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.radius, "50px").build());
        for (int i = 0; i < 4; i++) {
            circle.addView(new View(activity), new ViewGroup.LayoutParams(10, 10));
        }
        // On a 200 x 200 layout the circle's centre is (100, 100).
        show(circle, 200, 200);
        // Centres 50 px from (100, 100) at 90 degree steps, 360 / 4, with y growing downward:
        // right, below, left, above.
        int[][] centres = {{150, 100}, {100, 150}, {50, 100}, {100, 50}};
        for (int i = 0; i < 4; i++) {
            View child = circle.getChildAt(i);
            assertEquals(10, child.getWidth());
            // (left + right) / 2 is integer division: a 10 px child with left 145 and right 155
            // has centre 150.
            assertEquals(centres[i][0], (child.getLeft() + child.getRight()) / 2);
            assertEquals(centres[i][1], (child.getTop() + child.getBottom()) / 2);
        }
    }
}
