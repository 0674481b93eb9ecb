package com.solrabex.calendar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.solrabex.calendar.service.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.CalendarServer;

/** Shared by the tests: the stub server, and waiting for work on other threads. */
public class TestSupport {
    /** Starts the stub server on a free port and points both of the app's server settings at it. */
    public static HttpServer startServer(Context context) throws IOException {
        HttpServer server = CalendarServer.start(0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Settings.saveServerUrl(context, base + "/calendar02");
        Settings.saveWeatherUrl(context, base);
        return server;
    }

    /** Runs the looper and background threads until done holds, for at most 10 s. */
    public static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100 && !done.call(); i++) idle(100);
        assertTrue(done.call());
    }

    /** Lets background threads run while the main looper's clock moves on, in steps of 100 ms. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
