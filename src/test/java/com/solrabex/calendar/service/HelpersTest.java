/*
 * Round-trips data through the service helpers: the saved event list file, weather stored and
 * passed through a Parcel, bitmaps through Base64, compression and blur, and the MD5 helper.
 * Native graphics mode makes bitmaps hold real pixels, so colours read back after encoding mean
 * something. The event list and weather tests write real files under external storage.
 */
package com.solrabex.calendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {
    @Before
    public void makeFolder() {
        // 调用方须先建好 calendar 文件夹
        new File(Environment.getExternalStorageDirectory(), "calendar").mkdirs();
    }

    @Test
    public void eventListRoundTripAndOtherClassesRefused() throws Exception {
        EventItem item = new EventItem();
        item.setEvent("开会");
        item.setDate("2018-5-13");
        item.setTime("09:30");
        item.setRepeatType(EventItem.RepeatType.EVERY_WEEK);
        // The single item read back must equal the one saved.
        EventItemHelper.saveEventList(new ArrayList<>(Collections.singletonList(item)));
        ArrayList<EventItem> saved = EventItemHelper.getSavedList();
        assertEquals(1, saved.size());
        assertTrue(item.equals(saved.get(0)));
        // Overwriting event_temp.dat with a list of java.util.Date gives getSavedList a list of
        // the wrong element class, which it must reject by returning null.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(Environment.getExternalStorageDirectory(), "calendar/event_temp.dat")))) {
            out.writeObject(new ArrayList<>(Collections.singletonList(new java.util.Date())));
        }
        assertNull(EventItemHelper.getSavedList());
    }

    @Test
    public void weatherSavedAndParcelled() {
        Weather weather = new Weather();
        weather.city = "上海";
        weather.date = new Date().setDate(2018, 5, 13);
        weather.weather = 16;
        weather.temperature = 25;
        // Only forecast index 2 and its night part are set, so the arrays must already exist after
        // construction.
        weather.forecasts[2].high = 30;
        weather.forecasts[2].night.weather = 7;
        weather.save();
        Weather saved = Weather.getSaved();
        assertEquals("上海", saved.city);
        assertEquals("2018-5-13", saved.date.getDate());
        assertEquals(30, saved.forecasts[2].high);
        Parcel parcel = Parcel.obtain();
        weather.writeToParcel(parcel, 0);
        // The read position is rewound to 0 before reading back what was just written.
        parcel.setDataPosition(0);
        assertParcelled(Weather.CREATOR.createFromParcel(parcel));
        // inside a Bundle, after another extra, as an Intent carries it
        Bundle extras = new Bundle();
        extras.putString("from", "天气页");
        extras.putParcelable("weather", weather);
        parcel = Parcel.obtain();
        parcel.writeBundle(extras);
        parcel.setDataPosition(0);
        // Weather's class loader lets readBundle rebuild the Weather entry. The string written
        // before it must still read back, so the two entries must keep their order and boundaries.
        Bundle read = parcel.readBundle(Weather.class.getClassLoader());
        assertEquals("天气页", read.getString("from"));
        assertParcelled((Weather) read.getParcelable("weather"));
    }

    private static void assertParcelled(Weather back) {
        assertEquals("上海", back.city);
        assertEquals("2018-5-13", back.date.getDate());
        assertEquals(16, back.weather);
        assertEquals(25, back.temperature);
        assertEquals(7, back.forecasts[2].night.weather);
    }

    @Test
    public void bitmapBase64BothWaysCompressAndBlur() {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Bitmap back = BitmapHelper.Str2Bitmap(BitmapHelper.Bitmap2StrByBase64(bitmap));
        assertEquals(40, back.getWidth());
        assertEquals(20, back.getHeight());
        // The centre pixel is checked with a margin, red above 240 and green below 15, instead of
        // an exact colour.
        assertTrue(Color.red(back.getPixel(10, 10)) > 240 && Color.green(back.getPixel(10, 10)) < 15);
        // A ratio of 50 halves each side: 40x20 becomes 20x10.
        Bitmap half = BitmapHelper.BitmapCompress(bitmap, 50);
        assertEquals(20, half.getWidth());
        assertEquals(10, half.getHeight());
        Bitmap blurred = BitmapHelper.blurBitmap(RuntimeEnvironment.getApplication(), bitmap);
        // Robolectric's RenderScript only stubs the native calls: the pixels come back unblurred
        assertEquals(40, blurred.getWidth());
    }

    @Test
    public void md5OfAKnownString() {
        // new BigInteger(1, ...) reads the digest as a positive number, and %032x pads it back to
        // 32 hex digits so a leading zero byte is not dropped. The expected value is the MD5
        // digest of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72",
                String.format("%032x", new BigInteger(1, Encryption.EncryptionStr("abc"))));
    }
}
