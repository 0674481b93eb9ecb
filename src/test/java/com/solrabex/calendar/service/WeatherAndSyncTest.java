/*
 * Runs the main screen and the background service against a local HTTP server, checking the
 * weather display and its cache, and event sync driven by messages sent to the service. Most tests
 * start the server from TestSupport, save a city or a user, and then wait with
 * TestSupport.waitUntil for results that arrive asynchronously. serverEvents asks the server
 * directly what it holds for a user. bindService creates one BackgroundService and registers its
 * binder for the app's bindService calls, so the test's messages and the app's own calls reach the
 * same service. The last test runs its own counting server to show that no sync request goes out
 * without a saved user.
 */
package com.solrabex.calendar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.TestSupport;
import com.solrabex.calendar.client.AddEventActivity;
import com.solrabex.calendar.client.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

@RunWith(RobolectricTestRunner.class)
public class WeatherAndSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static View calendarWeather(Activity main) throws Exception {
        final View weather = main.findViewById(R.id.weather);
        // The weather view becomes visible only after a fetch completes, so the helper waits for
        // it instead of asserting right after setup.
        TestSupport.waitUntil(() -> weather.getVisibility() == View.VISIBLE);
        return weather;
    }

    @Test
    public void savedCityShowsTheStubsWeatherAndWithinTheHourItComesFromTheCacheFile() throws Exception {
        HttpServer server = TestSupport.startServer(app);
        Settings.saveLoc(app, new LocationItem().setId("310000").setName("上海"));
        View weather = calendarWeather(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("多云", ((TextView) weather.findViewById(R.id.tv_weather)).getText().toString());
        assertEquals("22℃", ((TextView) weather.findViewById(R.id.tv_temperature)).getText().toString());
        ImageView icon = (ImageView) weather.findViewById(R.id.img_weather);
        // getCreatedFromResId gives the drawable resource the icon was loaded from.
        assertEquals(R.drawable.wt_cloudy, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // With the server stopped, a second main screen still shows the same weather, so it must
        // come from the cache the first fetch wrote.
        server.stop(0);
        weather = calendarWeather(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals("多云", ((TextView) weather.findViewById(R.id.tv_weather)).getText().toString());
    }

    @Test
    public void weatherFetchedThenReadFromTheCacheLeavesNoHandleOnTheCacheFile() throws Exception {
        HttpServer server = TestSupport.startServer(app);
        LocationItem city = new LocationItem().setId("310000").setName("上海");
        for (int i = 0; i < 2; i++) {
            // Each round uses a new counter and must get exactly one result. The first call
            // fetches from the server and the second reads the cache.
            AtomicInteger results = new AtomicInteger();
            WeatherHelper.getInstance(app).setOnWeatherResultListener(w -> results.incrementAndGet()).getWeather(city);
            TestSupport.waitUntil(() -> results.get() == 1);
        }
        // the process's open files (Linux): none is the cache file
        String cache = new File(app.getExternalCacheDir(), "weather_cache").getCanonicalPath();
        // Each entry in /proc/self/fd links to a file the process has open, so a canonical path
        // equal to the cache means a handle on it is still open. This directory exists only on
        // Linux.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(cache.equals(fd.getCanonicalPath()));
        server.stop(0);
    }

    @Test
    public void unknownCityLeavesTheWeatherHidden() throws Exception {
        HttpServer server = TestSupport.startServer(app);
        Settings.saveLoc(app, new LocationItem().setId("999999").setName("无名"));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fixed two-second wait is used because there is no visible change to wait for.
        TestSupport.idle(2000);
        assertEquals(View.GONE, main.findViewById(R.id.weather).getVisibility());
        server.stop(0);
    }

    // --- sync ---

    /** The service as a client binds it; apps that bindService get the same binder. */
    private Messenger bindService() {
        // create() runs onCreate. The returned Messenger wraps another onBind call, so the test's
        // messages reach this same service.
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundService.class), service.onBind(null));
        return new Messenger(service.onBind(null));
    }

    private static void send(Messenger service, int what, String data) throws Exception {
        // what carries the action, and the payload travels in the bundle under "data", which may
        // be null.
        Message msg = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putString("data", data);
        msg.setData(bundle);
        service.send(msg);
    }

    /** What the stub server answers to selectEventServlet for the user. */
    private String serverEvents(String openId) throws Exception {
        // The request is a form POST to the /event path with the action, the open id and an empty
        // data field, and the whole response body is returned as a string.
        Request request = new Request.Builder().url(Settings.getServerUrl(app) + "/event")
                .post(new FormBody.Builder().add("action", "selectEventServlet").add("openId", openId)
                        .add("data", "").build()).build();
        return new OkHttpClient().newCall(request).execute().body().string();
    }

    private static EventItem event(long id, String name) {
        EventItem item = new EventItem();
        item.setId(id);
        item.setEvent(name);
        item.setDate("2030-01-01");
        item.setTime("09:00");
        return item;
    }

    private HttpServer startWithUser() throws Exception {
        HttpServer server = TestSupport.startServer(app);
        // Auto sync is turned on and the user with open id u1 is saved, so the service has an
        // account to sync for.
        Settings.saveAutoSync(app, true);
        new UserInfo().setOpenId("u1").save(app);
        return server;
    }

    @Test
    public void savingAnEventSendsItAndDeletingItFromTheListRemovesIt() throws Exception {
        HttpServer server = startWithUser();
        send(bindService(), BackgroundService.Constants.ACTION_SEND_REGISTER, null);
        // Registration must be confirmed, with "status":true for u1, before any event is sent.
        TestSupport.waitUntil(() -> serverEvents("u1").contains("\"status\":true"));

        AddEventActivity add = Robolectric.buildActivity(AddEventActivity.class).setup().get();
        ((EditText) add.findViewById(R.id.event)).setText("开会");
        // While auto sync is on, saving through the form sends the event to the server.
        add.findViewById(R.id.btn_save).performClick();
        TestSupport.waitUntil(() -> serverEvents("u1").contains("开会"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_event_page).performClick();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.swipeRefreshLayout).findViewById(R.id.event_list);
        // The list fills asynchronously, so the test waits for its first row.
        TestSupport.waitUntil(() -> list.getLayoutManager().findViewByPosition(0) != null);
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.item).performClick();
        // Deleting from the item's dialog must remove the event from both the server and the local
        // database.
        ShadowDialog.getLatestDialog().findViewById(R.id.dd_delete).performClick();
        TestSupport.waitUntil(() -> !serverEvents("u1").contains("开会"));
        assertTrue(DataSupport.findAll(EventItem.class).isEmpty());
        server.stop(0);
    }

    @Test
    public void updateAndQueryMessagesSyncBothWays() throws Exception {
        HttpServer server = startWithUser();
        Messenger service = bindService();
        send(service, BackgroundService.Constants.ACTION_SEND_REGISTER, null);
        TestSupport.waitUntil(() -> serverEvents("u1").contains("\"status\":true"));
        EventItem remote = event(99, "远程");
        // An add carries the JSON list that EventListToJson builds, even for a single event.
        send(service, BackgroundService.Constants.ACTION_SEND_ADD, EventItem.EventListToJson(Arrays.asList(remote)));
        TestSupport.waitUntil(() -> serverEvents("u1").contains("远程"));
        remote.setEvent("改过");
        // The location holds double quotes and a backslash, so the update round-trips only if both
        // survive JSON encoding and decoding.
        remote.setLocation("\"东门\"\\2号");
        send(service, BackgroundService.Constants.ACTION_SEND_UPDATE, remote.toJson());
        TestSupport.waitUntil(() -> serverEvents("u1").contains("改过"));

        // the phone's own event goes up, the server's one it lacks comes down
        assertTrue(event(0, "本地").save());
        send(service, BackgroundService.Constants.ACTION_SEND_QUERY, null);
        // The query must leave two events locally: the phone's own and the server's, which comes
        // second with its updated name and location.
        TestSupport.waitUntil(() -> DataSupport.findAll(EventItem.class).size() == 2);
        assertEquals("改过", DataSupport.findAll(EventItem.class).get(1).getEvent());
        assertEquals("\"东门\"\\2号", DataSupport.findAll(EventItem.class).get(1).getLocation());
        assertTrue(serverEvents("u1").contains("本地"));
        server.stop(0);
    }

    @Test
    public void withNoSavedUserNothingIsSent() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 picks a free port. Every request is counted and answered with 500.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            requests.incrementAndGet();
            ex.sendResponseHeaders(500, -1);
        });
        server.start();
        // The server URL points here, so any sync request would be counted.
        Settings.saveServerUrl(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/calendar02");
        Settings.saveAutoSync(app, true);
        // No UserInfo is saved in this test, though auto sync is on.
        Messenger service = bindService();
        String json = event(1, "开会").toJson();
        send(service, BackgroundService.Constants.ACTION_SEND_REGISTER, null);
        // The add payload is written by hand in the {"events":[...]} form.
        send(service, BackgroundService.Constants.ACTION_SEND_ADD, "{\"events\":[" + json + "]}");
        send(service, BackgroundService.Constants.ACTION_SEND_UPDATE, json);
        send(service, BackgroundService.Constants.ACTION_SEND_DELETE, json);
        send(service, BackgroundService.Constants.ACTION_SEND_QUERY, null);
        // After a fixed wait, none of the five actions may have reached the server.
        TestSupport.idle(1500);
        assertEquals(0, requests.get());
        server.stop(0);
    }
}
