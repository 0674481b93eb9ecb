/*
 * Runs the calendar's background work: it syncs events with a server through HTTP form posts and
 * reminds the user of the nearest upcoming event with a notification. Bound clients send Message
 * codes through a Messenger. The handler starts a worker thread for each network action, and
 * worker results come back as toast messages through that same Messenger. Each load of stored
 * events schedules the event with the nearest alert time. With the keep-alive setting on, this is
 * a delayed in-process message; otherwise it is an exact alarm that restarts the service. Posting
 * a reminder reloads the list and schedules the next one.
 */
package com.solrabex.calendar.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.widget.Toast;

import com.solrabex.calendar.R;
import com.solrabex.calendar.client.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class BackgroundService extends Service {

    /**
     * Id of the event whose reminder is currently scheduled, also used as the PendingIntent
     * request code; -1 means nothing has been scheduled yet, so stopClosestNotification has
     * nothing to cancel.
     */
    private int curNotificationID = -1;

    /**
     * Parallel lists: alertTime.get(i) is the computed alert instant, in epoch milliseconds, for
     * eventsToPush.get(i); initEventList rebuilds both together, in the same order.
     */
    private List<EventItem> eventsToPush = new ArrayList<>();
    private List<Long> alertTime = new ArrayList<>();

    /**
     * Messages from bound clients and from this service's own worker threads all land on
     * MessengerHandler; the handler is created with the service on the main thread, so it runs
     * there, which is what lets it show toasts.
     */
    private final Messenger mMessenger = new Messenger(new MessengerHandler());
    /**
     * Carries the delayed reminder message used in keep-alive mode, so it can be withdrawn with
     * removeMessages.
     */
    private final NotificationHandler mNotificationHandler = new NotificationHandler();

    /**
     * Message.what codes accepted by MessengerHandler, plus the keys used for intent extras and
     * reminder bundles.
     */
    public static class Constants {

        public static final int ACTION_SEND_UPDATE = 23678746;
        public static final int ACTION_SEND_ADD = 674377832;
        public static final int ACTION_SEND_DELETE = 673878372;
        public static final int ACTION_SEND_QUERY = 48927355;
        public static final int ACTION_SEND_REGISTER = 23837234;
        public static final int ACTION_RESTART_APPLICATION = 323522541;
        public static final int ACTION_REFRESH_EVENT_LIST = 345672541;

        /**
         * Used for both failure and success texts; worker threads send it to this service's own
         * Messenger so the toast appears on the handler's thread.
         */
        protected static final int ACTION_TOAST_ERROR_INFO = 23787364;

        /**
         * Serves both as the action of the alarm intent and as the value of its ACTION_TYPE extra;
         * onStartCommand checks both before posting a reminder.
         */
        public static final String ACTION_PUSH_NOTIFICATION = "ACTION_PUSH_NOTIFICATION";

        public static final String DATA_EVENT_NAME = "DATA_EVENT_NAME";
        public static final String DATA_EVENT_LOCATION = "DATA_EVENT_LOCATION";
        public static final String DATA_EVENT_ID = "DATA_EVENT_ID";

        public static final String ACTION_TYPE = "ACTION_TYPE";
        public static final String EVENT_INFO = "EVENT_INFO";

        public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Clients talk to the service only by sending Messages to this binder.
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Channels exist only from API 26, and the channel must be in place before
        // pushNotification builds a notification for it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initNotificationChannel(this);
        }

        initEventList();

        // Without keep-alive the service only schedules the next alarm and ends; the alarm
        // restarts it later.
        if (!Settings.isKeepAlive(this)) {
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("debug", "onStartCommand");
        Log.e("debug", "intent != null : " + (intent != null));
        if (intent != null) {
            Log.e("debug", "action : " + intent.getAction());
            // Only the alarm intent built in initNotification passes these checks; any other start
            // just falls through to the return value.
            if ((intent.getAction() != null) && (intent.getAction().equals(Constants.ACTION_PUSH_NOTIFICATION))) {
                if (intent.getStringExtra(Constants.ACTION_TYPE).equals(Constants.ACTION_PUSH_NOTIFICATION)) {
                    pushNotification(intent.getBundleExtra(Constants.EVENT_INFO));
                    initEventList();
                    if (!Settings.isKeepAlive(this)) {
                        stopSelf();
                    }
                }
            }
        }

        // START_STICKY asks the system to recreate the service if it is killed, which keeps the
        // in-process delayed reminder running in keep-alive mode.
        if (Settings.isKeepAlive(this)) {
            return START_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);
        }
    }

    /**
     * Builds the form every server call uses: action name, the saved user's openId and a data
     * string. Returns null when no user is saved, so callers check for a user before calling.
     */
    private FormBody format2FormBody(String action, String data) {
        UserInfo user = UserInfo.getSavedUser(this);
        if (user != null) {
            return new FormBody.Builder()
                    .add("action", action)
                    .add("openId", user.getOpenId())
                    .add("data", data)
                    .build();
        }
        return null;
    }

    /**
     * Performs a blocking POST, so it must run off the main thread; every caller reaches it from a
     * thread started in MessengerHandler. Connect, read and write each time out after 3 seconds,
     * surfacing as an IOException.
     */
    private String post(String url, FormBody formBody) throws IOException {

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        Response response = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        return chain.proceed(chain.request());
                    }
                })
                .connectTimeout(3000, TimeUnit.MILLISECONDS)
                .readTimeout(3000, TimeUnit.MILLISECONDS)
                .writeTimeout(3000, TimeUnit.MILLISECONDS)
                .build().newCall(request).execute();
        // A non-2xx status closes the response and throws; the callers' catch blocks print and
        // swallow it, so no toast is shown for it.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Unexpected code " + response);
        }

        // string() reads the whole body and closes the response.
        return response.body().string();

    }

    /**
     * Sends one event under the given servlet action (update or delete) and reports only failure.
     * The reply must be JSON with a boolean status; otherwise the parse exception is printed and
     * ignored.
     */
    private void edit(String action, EventItem event) {

        if (UserInfo.getSavedUser(this) != null) {

            try {
                String response = post(Settings.getServerUrl(this) + "/event", format2FormBody(action, event.toJson()));
                JSONObject json = new JSONObject(response);
                boolean result = json.getBoolean("status");
                if (!result) {
                    Message message = new Message();
                    message.what = Constants.ACTION_TOAST_ERROR_INFO;
                    // The toast text is the action name followed by a fixed suffix, for example
                    // updateEventServlet plus the suffix.
                    message.obj = action + "方法错误";
                    mMessenger.send(message);
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

        }

    }

    /**
     * Uploads a list of events like add but stays silent on success; the query sync uses it so
     * that only the query result is announced.
     */
    private void addWithoutAlert(List<EventItem> eventList) {

        if (UserInfo.getSavedUser(this) != null) {

            try {
                String data = EventItem.EventListToJson(eventList);
                String postResponse = post(Settings.getServerUrl(this) + "/event", format2FormBody("insertEventServlet", data));
                JSONObject json = new JSONObject(postResponse);
                boolean result = json.getBoolean("status");
                if (!result) {
                    Message message = new Message();
                    message.what = Constants.ACTION_TOAST_ERROR_INFO;
                    message.obj = "导入服务器错误";
                    mMessenger.send(message);
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

        }

    }

    /**
     * Uploads the list and reports the outcome, success or failure, through a toast message.
     */
    private void add(List<EventItem> eventList) {

        if (UserInfo.getSavedUser(this) != null) {

            try {
                String data = EventItem.EventListToJson(eventList);
                String postResponse = post(Settings.getServerUrl(this) + "/event", format2FormBody("insertEventServlet", data));
                JSONObject json = new JSONObject(postResponse);
                boolean result = json.getBoolean("status");
                Message message = new Message();
                message.what = Constants.ACTION_TOAST_ERROR_INFO;
                if (!result) {
                    message.obj = "导入服务器错误";
                } else {
                    message.obj = "导入服务器成功";
                }
                mMessenger.send(message);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

        }

    }

    /**
     * Posts a login action with empty data to the /login path; only a false status is reported.
     */
    private void register() {

        if (UserInfo.getSavedUser(this) != null) {

            try {
                String response = post(Settings.getServerUrl(this) + "/login", format2FormBody("login", ""));
                JSONObject json = new JSONObject(response);
                boolean result = json.getBoolean("status");
                if (!result) {
                    Message message = new Message();
                    message.what = Constants.ACTION_TOAST_ERROR_INFO;
                    message.obj = "注册用户错误";
                    mMessenger.send(message);
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

        }

    }

    /**
     * Returns the server's events on success. Returns null when no user is saved, when the status
     * is false, or when any request or parse step throws. The events are read from the data field,
     * which must be a JSON object.
     */
    private List<EventItem> query() {

        if (UserInfo.getSavedUser(this) != null) {

            try {
                String postResponse = post(Settings.getServerUrl(this) + "/event", format2FormBody("selectEventServlet", ""));
                JSONObject json = new JSONObject(postResponse);
                boolean result = json.getBoolean("status");
                if (result) {
                    Message message = new Message();
                    message.what = Constants.ACTION_TOAST_ERROR_INFO;
                    message.obj = "导入列表成功";
                    mMessenger.send(message);
                    JSONObject eventList = json.getJSONObject("data");
                    return EventItem.JsonToEventList(eventList.toString());
                } else {
                    Message message = new Message();
                    message.what = Constants.ACTION_TOAST_ERROR_INFO;
                    message.obj = "导入列表错误";
                    mMessenger.send(message);
                }
            } catch (Exception e) {
                e.printStackTrace(System.err);
            }

        }

        return null;

    }

    /**
     * Each network action runs on its own new thread because post blocks; the list refresh, toast
     * and restart cases run directly on the handler thread.
     */
    private class MessengerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.ACTION_SEND_QUERY:
                    new Thread() {
                        @Override
                        public void run() {
                            // Syncs both ways: every local event, ordered by interval, is uploaded
                            // first, and then the server's list is fetched. A remote event is
                            // saved locally only if no local event has the same id. For example,
                            // local ids {1, 2} and remote ids {2, 3} save only event 3.
                            List<EventItem> eventList = DataSupport.order("interval asc").find(EventItem.class);
                            addWithoutAlert(eventList);
                            List<EventItem> results = query();
                            if (results != null) {
                                for (EventItem remoteEvent : results) {
                                    boolean unique = true;
                                    for (EventItem localEvent : eventList) {
                                        if (localEvent.getId() == remoteEvent.getId()) {
                                            unique = false;
                                        }
                                    }
                                    if (unique) remoteEvent.save();
                                }
                            }
                            super.run();
                        }
                    }.start();
                    break;
                case Constants.ACTION_SEND_REGISTER:
                    new Thread() {
                        @Override
                        public void run() {
                            register();
                            super.run();
                        }
                    }.start();
                    break;
                case Constants.ACTION_SEND_ADD:
                    // The payload is read from the message's data bundle on the handler thread,
                    // before the worker starts; it is a JSON list for add and a single event for
                    // update and delete.
                    final String addJson = msg.getData().getString("data");
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                add(EventItem.JsonToEventList(addJson));
                            } catch (JSONException e) {
                                e.printStackTrace(System.err);
                            }
                            super.run();
                        }
                    }.start();
                    break;
                case Constants.ACTION_SEND_UPDATE:
                    final String updateJson = msg.getData().getString("data");
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                edit("updateEventServlet", EventItem.JsonToEventItem(updateJson));
                            } catch (JSONException e) {
                                e.printStackTrace(System.err);
                            }
                            super.run();
                        }
                    }.start();
                    break;
                case Constants.ACTION_SEND_DELETE:
                    final String deleteJson = msg.getData().getString("data");
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                edit("deleteEventServlet", EventItem.JsonToEventItem(deleteJson));
                            } catch (JSONException e) {
                                e.printStackTrace(System.err);
                            }
                            super.run();
                        }
                    }.start();
                    break;
                case Constants.ACTION_REFRESH_EVENT_LIST:
                    initEventList();
                    // Rescheduling happens first so that, without keep-alive, the alarm is set
                    // before the service stops.
                    if (!Settings.isKeepAlive(BackgroundService.this)) {
                        stopSelf();
                    }
                    break;
                case Constants.ACTION_TOAST_ERROR_INFO:
                    // Uses the application context, so the toast does not depend on any activity
                    // being open.
                    Toast.makeText(getApplicationContext(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
                case Constants.ACTION_RESTART_APPLICATION:
                    Toast.makeText(getApplicationContext(), "正在重启,请稍后", Toast.LENGTH_SHORT).show();
                    // Starts the app's launcher activity.
                    startActivity(getPackageManager()
                            .getLaunchIntentForPackage(getPackageName()));
                    break;
            }
        }
    }

    private class NotificationHandler extends Handler {
        /**
         * The what code of the delayed reminder; stopClosestNotification removes pending messages
         * by this code.
         */
        public final int PUSH_NOTIFICATION = 123094923;

        @Override
        public void handleMessage(Message msg) {
            Log.e("debug", "PUSH_NOTIFICATION : handleMessage");
            if (msg.what == PUSH_NOTIFICATION) {
                pushNotification(msg.getData());
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Rebuilds the parallel lists from every stored event, then schedules only the nearest alert;
     * with no stored events nothing new is scheduled.
     */
    private void initEventList() {
        Log.e("debug", "initEventList");
        // Drops the alert scheduled before, so that none is left when no event remains to remind.
        stopClosestNotification();
        if (eventsToPush.size() > 0) {
            eventsToPush.clear();
            alertTime.clear();
        }
        // findAll supplies a new list instance; alertTime is then filled in the same order, so the
        // indexes stay aligned.
        eventsToPush = DataSupport.findAll(EventItem.class);
        if (eventsToPush.size() > 0) {
            for (int i = 0; i < eventsToPush.size(); i++) {
                alertTime.add(EventItemHelper.calculateClosestAlertTime(eventsToPush.get(i)));
            }

            initClosestNotification();
        }
    }

    private void initClosestNotification() {
        for (EventItem eventItem : eventsToPush) {
            Log.e("debug", "event detail : " + eventItem.toJson());
        }

        // Starts from the first event and walks all of them. A value replaces the current pick
        // when the pick is non-positive and the value positive, or when the value lies in the
        // future and is earlier than the pick. With current 1000 and times [-1, 5000, 3000], -1 is
        // kept at first, 5000 replaces it, then 3000 replaces 5000.
        long closest = alertTime.get(0);
        EventItem event = eventsToPush.get(0);
        long current = System.currentTimeMillis();

        for (int i = 0; i < eventsToPush.size(); i++) {
            long t = alertTime.get(i);
            Log.e("debug", "time detail : " + t);
            if (((closest < 0) && (t > 0)) || ((t > current) && (t < closest))) {
                closest = t;
                event = eventsToPush.get(i);
            }
        }
        Log.e("debug", "closest time : " + closest);
        Date date = new Date(closest);
        // Hour of day in UTC, derived from epoch milliseconds; it only feeds the log line.
        long hour = closest / (1000 * 60 * 60) % 24;
        long minute = closest % (1000 * 60 * 60);
        Log.e("debug", "closest time : " + date + " " + hour + " : " + minute);
        // A non-positive result means no usable alert time was found, so nothing is scheduled.
        if (closest > 0) {
            date = new Date(closest);
            hour = closest / (1000 * 60 * 60) % 24;
            minute = closest % (1000 * 60 * 60);
            Log.e("debug", "closest time : " + date + " " + hour + " : " + minute);

            Log.e("debug", "");
            Log.e("debug", event.getEvent() + " " + event.getTime() + " " + closest);
            initNotification(event.getEvent(), event.getLocation(), closest, event.getId());
        }
    }

    private void stopClosestNotification() {
        if (curNotificationID >= 0) {
            Intent proxyIntent = new Intent(Constants.ACTION_PUSH_NOTIFICATION, null, this, BackgroundService.class);
            // must match the service PendingIntent scheduled in initNotification
            PendingIntent pendingIntent = PendingIntent.getService(this, curNotificationID, proxyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            mNotificationHandler.removeMessages(mNotificationHandler.PUSH_NOTIFICATION);
        }
    }

    /**
     * Records id as the current reminder and packs name, location and id into the bundle that
     * pushNotification reads. The id is narrowed to int because request codes and notification ids
     * are ints.
     */
    private void initNotification(String name, String location, long time, long id) {
        Bundle bundle = new Bundle();
        curNotificationID = (int) id;
        bundle.putString(Constants.DATA_EVENT_NAME, name);
        bundle.putString(Constants.DATA_EVENT_LOCATION, location);
        bundle.putInt(Constants.DATA_EVENT_ID, curNotificationID);

        if (Settings.isKeepAlive(this)) {
            Log.e("debug", "PUSH_NOTIFICATION : " + name + " time : " + time);
            Date date = new Date(time);
            long hour = time / (1000 * 60 * 60) % 24;
            long minute = time % (1000 * 60 * 60);
            Log.e("debug", "PUSH_NOTIFICATION time : " + date + " " + hour + " : " + minute);
            Log.e("debug", "PUSH_NOTIFICATION delay : " + (time - System.currentTimeMillis()));
            Message message = new Message();
            message.what = mNotificationHandler.PUSH_NOTIFICATION;
            message.setData(bundle);
            // The delay is measured from now; a time already past gives a negative delay, which
            // Handler treats as zero.
            mNotificationHandler.sendMessageDelayed(message, time - System.currentTimeMillis());
        } else {
            // Without keep-alive the process may be gone by then, so an exact wake-up alarm
            // restarts this service with the bundle as an extra, and onStartCommand then posts the
            // reminder.
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent proxyIntent = new Intent(Constants.ACTION_PUSH_NOTIFICATION, null, this, BackgroundService.class);
            proxyIntent.putExtra(Constants.EVENT_INFO, bundle);
            proxyIntent.putExtra(Constants.ACTION_TYPE, Constants.ACTION_PUSH_NOTIFICATION);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
            // request code, action and component. The same match lets stopClosestNotification find
            // it to cancel.
            PendingIntent pendingIntent = PendingIntent.getService(this, curNotificationID, proxyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
    }

    /**
     * Shows the reminder for the event in the bundle, then reloads and reschedules. The bundle is
     * cleared once its fields are read.
     */
    public void pushNotification(Bundle bundle) {
        String name = bundle.getString(Constants.DATA_EVENT_NAME);
        String location = bundle.getString(Constants.DATA_EVENT_LOCATION);
        int id = bundle.getInt(Constants.DATA_EVENT_ID);

        Log.e("debug", "prepare push notification : " + name + " " + location);
        bundle.clear();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Tapping opens MainActivity; using the event id as request code keeps one pending intent
        // per event.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, id, new Intent(
                this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id matches the one created in initNotificationChannel; from API 26 a
            // notification on a channel that does not exist is not shown.
            notification = new Notification.Builder(this, "mCalendar")
                    .setSmallIcon(R.drawable.tab_calendar)
                    .setContentTitle(name)
                    .setContentText("地点:" + location)
                    .build();
        } else {
            notification = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.tab_calendar)
                    .setContentTitle(name)
                    .setContentText("地点:" + location)
                    .setTicker(getPackageName())
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build();
        }

        notification.contentIntent = pendingIntent;
        // Posting with the event id replaces an earlier notification for the same event instead of
        // adding a second one.
        notificationManager.notify(id, notification);

        // Schedules the next nearest reminder.
        initEventList();
    }

    /**
     * Creates the channel group and the mCalendar channel; calling it again with the same ids does
     * not create duplicates.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void initNotificationChannel(Context context) {

        String id = "mCalendar";
        String name = "日程提醒";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        String group_id = "mChannelGroup";
        String group_name = "日历";

        NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        NotificationChannelGroup groupChannel = new NotificationChannelGroup(group_id, group_name);
        manager.createNotificationChannelGroup(groupChannel);

        NotificationChannel channel = new NotificationChannel(id, name, importance);
        channel.enableLights(true);
        channel.setLightColor(Color.RED);
        channel.setShowBadge(true);
        manager.createNotificationChannel(channel);

    }

}
