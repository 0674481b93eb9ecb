package com.solrabex.calendar.service;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrabex.calendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    @Test
    public void probe() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        System.out.println("TIME " + System.currentTimeMillis() + " " + new java.util.Date());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        System.out.println("TIME2 " + System.currentTimeMillis());
        System.out.println("EXT " + c.getExternalCacheDir());
        AppWidgetManager m = AppWidgetManager.getInstance(c);
        int id = shadowOf(m).createWidget(CalendarAppWidget.class, R.layout.widget_calendar_app);
        View v = shadowOf(m).getViewFor(id);
        ImageView iv = v.findViewById(R.id.appwidget_text);
        Bitmap b = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        System.out.println("BMP " + b.getWidth() + "x" + b.getHeight());
        java.util.Map<Integer,Integer> hist = new java.util.HashMap<>();
        for (int x = 0; x < b.getWidth(); x++) for (int y = 0; y < b.getHeight(); y++) hist.merge(b.getPixel(x, y), 1, Integer::sum);
        hist.entrySet().stream().sorted((a, d) -> d.getValue() - a.getValue()).limit(12).forEach(e -> System.out.println(Integer.toHexString(e.getKey()) + " " + e.getValue()));
        b.compress(Bitmap.CompressFormat.PNG, 100, new java.io.FileOutputStream("/tmp/t9-cal.png"));
        System.out.println("IDS " + m.getAppWidgetIds(new android.content.ComponentName(c, CalendarAppWidget.class)).length);
    }
}
