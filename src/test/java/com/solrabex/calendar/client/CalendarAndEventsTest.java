package com.solrabex.calendar.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarAndEventsTest {
    @Test
    public void probe() throws Exception {
        System.out.println("now " + System.currentTimeMillis() + " app " + new Date().setDateNow() + " clock " + SystemClock.currentThreadTimeMillis());
        Settings.saveShowWeather(RuntimeEnvironment.getApplication(), false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(a.getWindow().getDecorView(), "");
        System.out.println("now " + System.currentTimeMillis() + " app " + new Date().setDateNow());
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 30L * 86400000L);
        System.out.println("after set now " + System.currentTimeMillis() + " app " + new Date().setDateNow());
    }

    static void print(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.isShown();
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
