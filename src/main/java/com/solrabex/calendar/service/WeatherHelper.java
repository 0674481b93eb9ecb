/*
 * Fetches the current weather for a location on a background thread and keeps one cached result in
 * the app's external cache directory. getWeather reads the serialized cache and calls the weather
 * service only when the cache is absent, older than an hour or for another location id. It then
 * parses the first live report from the JSON reply and rewrites the cache. The listener, if set,
 * gets the result on that worker thread, and socket timeouts are retried up to three times, each
 * retry on a new thread.
 */
package com.solrabex.calendar.service;

import android.content.Context;
import android.util.Log;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeatherHelper {
    private OnWeatherResultListener listener = null;
    private int retryCount = 0;
    private Context mContext = null;

    private WeatherHelper(){}

    /**
     * Each call makes a new helper, so the listener and retry count belong to that instance alone.
     */
    public static WeatherHelper getInstance(Context context){
        return new WeatherHelper().setContext(context);
    }

    private WeatherHelper setContext(Context context) {
        this.mContext = context;
        return this;
    }

    public void getWeather(final LocationItem locationItem){
        new Thread(){
        @Override
        public void run() {
            try{
                File file = new File(mContext.getExternalCacheDir().toString(), "weather_cache");
                WeatherPreHour weatherPreHour = null;
                // An empty cache file makes the stream's header read throw EOFException. The inner
                // catch prints it and weatherPreHour stays null, so a request follows.
                if (!file.exists())
                    file.createNewFile();
                else
                    try (FileInputStream in = new FileInputStream(file)) {
                        // A class rejected by the filter raises InvalidClassException, which is
                        // not an EOFException, so it skips the request and ends in the outer
                        // catch.
                        ObjectInputStream objectInputStream = openCacheStream(in);
                        weatherPreHour = (WeatherPreHour)objectInputStream.readObject();
                    } catch (EOFException e){
                        e.printStackTrace(System.err);
                    }

                // 缓存超过一小时或地点变化时重新请求
                if (weatherPreHour == null || weatherPreHour.getTime() + 3600000 < System.currentTimeMillis()
                        || !weatherPreHour.getLocationItem().getId().equals(locationItem.getId())){
                    OkHttpClient client = new OkHttpClient.Builder().build();

                    Call call = client.newCall(
                            new Request.Builder()
                                .url(Settings.getWeatherUrl(mContext) + "/v3/weather/weatherInfo?key=YOUR_AMAP_KEY&city="
                                        + locationItem.getId() + "&extensions=base&output=json")
                                .build()
                    );

                    // execute() is synchronous, so the worker thread waits here for the reply.
                    Response response = call.execute();

                    // If initWeather returns null, the chained setLocationItem throws
                    // NullPointerException; the outer catch logs it, and neither the cache nor the
                    // listener is touched.
                    weatherPreHour = initWeather(response.body().string()).setLocationItem(locationItem);
                    FileOutputStream outputStream = new FileOutputStream(file);
                    ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
                    objectOutputStream.writeObject(weatherPreHour);
                    objectOutputStream.close();
                }

                if(listener != null)
                    listener.onWeatherResult(weatherPreHour);

            } catch (SocketTimeoutException e) {
                // retryCount lives on the helper and is reset to 0 only when the limit is reached.
                // Each retry sleeps 10 seconds, then calls getWeather, which starts another thread
                // while this one ends.
                if (retryCount < 3){
                    retryCount++;
                    try {
                        sleep(10000);
                        getWeather(locationItem);
                    } catch (InterruptedException e1) {
                        Log.e("WeatherHelper", "error : " + e.getMessage());
                        e.printStackTrace(System.err);
                    }
                }else {
                    retryCount = 0;
                    Log.e("WeatherHelper", "error : no internet connect");
                }
            } catch (Exception e) {
                Log.e("WeatherHelper", System.currentTimeMillis() + "  error : " + e.getMessage());
                e.printStackTrace(System.err);
            }

            super.run();
        }
        }.start();
    }

    /**
     * Takes the first element of the "lives" array and reads temperature as an int, plus
     * reporttime and weather as strings. A missing key, an empty array or malformed JSON is logged
     * and yields null.
     */
    private static WeatherPreHour initWeather(String json){
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray arr = jsonObject.getJSONArray("lives");
            jsonObject = arr.getJSONObject(0);
            return new WeatherPreHour().setTemperature(jsonObject.getInt("temperature"))
                    .setTime(jsonObject.getString("reporttime"))
                    .setText(jsonObject.getString("weather"));
        } catch (Exception e) {
            Log.e("initWeather", e.getMessage());
            e.printStackTrace(System.err);
            return null;
        }
    }

    public WeatherHelper setOnWeatherResultListener(OnWeatherResultListener listener) {
        this.listener = listener;

        return this;
    }

    private static ObjectInputStream openCacheStream(InputStream in) throws IOException {
        // Same filter as Weather's saved-file reader: only com.solrabex.calendar., java.lang.,
        // java.util. and java.math. classes, arrays of them, and primitives are accepted.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                Class<?> type = super.resolveClass(desc);
                Class<?> base = type;
                while (base.isArray())
                    base = base.getComponentType();
                String name = base.getName();
                if (!base.isPrimitive() && !name.startsWith("com.solrabex.calendar.")
                        && !name.startsWith("java.lang.") && !name.startsWith("java.util.")
                        && !name.startsWith("java.math."))
                    throw new InvalidClassException(name, "unexpected class in cached data");
                return type;
            }
        };
    }
}
