/*
 * Carries the current weather for one city plus three daily forecasts, and moves it between
 * processes and to disk. For a Parcel, every field is copied into a nested Bundle made of an
 * "info" bundle and "forecast0" to "forecast2"; init reads the same keys back, so both sides must
 * change together. For disk, Java serialization writes the whole object to
 * calendar/weather_info.dat on external storage, and getSaved reads it through a stream that
 * resolves only expected classes. Static tables turn a weather code into a name and an icon.
 */
package com.solrabex.calendar.service;

import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.solrabex.calendar.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Weather implements Parcelable, Serializable {
    private static final long serialVersionUID = 1128747366L;
    /**
     * Indexed by weather code: entry i names the condition drawn by WEATHER_ICON[i], and the last
     * entry is the unknown condition used for code 99.
     */
    public static String[] WEATHER_TYPE = {"晴", "多云", "阴", "阵雨", "雷阵雨", "雷阵雨伴有冰雹", "雨夹雪", "小雨",
        "中雨", "大雨", "暴雨","大暴雨", "特大暴雨", "阵雪", "小雪", "中雪", "大雪", "暴雪", "雾", "冻雨", "沙尘暴",
        "小雨-中雨", "中雨-大雨", "大雨-暴雨", "暴雨-大暴雨",  "大暴雨-特大暴雨", "小雪-中雪", "中雪-大雪", "大雪-暴雪",
        "浮尘", "扬沙", "强沙尘暴", "飑", "龙卷风", "弱高吹雪", "轻雾", "霾", "未知"
    };

    /**
     * Same order as WEATHER_TYPE; several codes share one drawable, for example codes 4 and 5 both
     * use wt_thundershower and codes 10 to 12 use wt_storm.
     */
    public static int[] WEATHER_ICON = {
        R.drawable.wt_sunny_day, R.drawable.wt_cloudy, R.drawable.wt_overcast, R.drawable.wt_shower, R.drawable.wt_thundershower,
        R.drawable.wt_thundershower, R.drawable.wt_sleet, R.drawable.wt_light_rain, R.drawable.wt_moderate_rain,
        R.drawable.wt_heavy_rain, R.drawable.wt_storm, R.drawable.wt_storm, R.drawable.wt_storm,
        R.drawable.wt_light_snow, R.drawable.wt_light_snow, R.drawable.wt_moderate_snow, R.drawable.wt_heavy_snow,
        R.drawable.wt_snowstorm, R.drawable.wt_fog,R.drawable.wt_ice_rain, R.drawable.wt_dust, R.drawable.wt_light_rain,
        R.drawable.wt_moderate_rain, R.drawable.wt_heavy_rain, R.drawable.wt_storm,             R.drawable.wt_storm,
        R.drawable.wt_light_snow,   R.drawable.wt_light_snow,       R.drawable.wt_moderate_snow,       R.drawable.wt_sand_dust,
        R.drawable.wt_blowing_sand,       R.drawable.wt_sand_storm,   R.drawable.wt_hurricane,       R.drawable.wt_tornado,
        R.drawable.wt_weather_unknown,       R.drawable.wt_fog,   R.drawable.wt_haze,       R.drawable.wt_weather_unknown
    };

    public String city = null;
    public Date date = null;
    public int weather = 0;
    public int temperature = 0;
    public int humidity = 0;
    public float visibility = 0;
    public String windScale = null;
    public String windDirection = null;
    public String windDirectionDegree = null;
    public float windSpeed = 0;
    public String updateTime = null;

    /**
     * Always three entries, matched to the keys forecast0 to forecast2 in init and writeToParcel.
     */
    public Forecast[] forecasts = {
        new Forecast(), new Forecast(), new Forecast()
    };

    public Weather(){}

    public Weather(Bundle bundle){
        init(bundle);
    }

    public Weather(Parcel parcel){
        Log.e("DataSize", "" + parcel.dataSize());
        // Reads the single Bundle that writeToParcel writes.
        init(parcel.readBundle());
    }

    /**
     * Requires an "info" bundle and all of forecast0 to forecast2, or a NullPointerException is
     * thrown; absent scalar keys leave 0, and absent string keys leave null.
     */
    public void init(Bundle bundle) {
        Bundle[] forecastData = new Bundle[3];
        Bundle info = bundle.getBundle("info");
        Log.e("initWeather", "used : " + (bundle != null));
        city = info.getString("city");
        // The string is parsed as yyyy-MM-dd, so the date.getDate() value written by writeToParcel
        // must use that form to survive a round trip.
        date = new Date().setDate(info.getString("date"), "yyyy-MM-dd");
        updateTime = info.getString("updateTime");
        weather = info.getInt("weather", 0);
        temperature = info.getInt("temperature", 0);
        humidity = info.getInt("humidity", 0);
        visibility = info.getFloat("visibility", 0);
        windDirection = info.getString("windDirection", null);
        windScale = info.getString("windScale", null);
        windSpeed = info.getFloat("windSpeed", 0);
        windDirectionDegree = info.getString("windDirectionDegree", null);

        // Fills the existing Forecast objects in place rather than creating new ones.
        for(int i = 0;i < 3; i++){
            forecastData[i] = bundle.getBundle("forecast" + i);
            forecasts[i].high = forecastData[i].getInt("high");
            forecasts[i].low = forecastData[i].getInt("low");
            forecasts[i].date = forecastData[i].getString("date");
            forecasts[i].day.weather = forecastData[i].getInt("day_weather");
            forecasts[i].windDirection = forecastData[i].getString("windDirection");
            forecasts[i].windScale =forecastData[i].getInt("windScale");
            forecasts[i].precip = forecastData[i].getInt("precip");
            forecasts[i].windSpeed = forecastData[i].getFloat("windSpeed");
            forecasts[i].windDirectionDegree =forecastData[i].getString("windDirectionDegree");
            forecasts[i].night.weather = forecastData[i].getInt("night_weather");
        }
    }

    @Override
    public int describeContents() {return 0;}

    public static int getWeatherIconID(int id){
        // Code 99 maps to the last entry. Any other code is used directly as an index, so a code
        // outside 0 to length - 1 throws ArrayIndexOutOfBoundsException.
        if (id == 99){
            return WEATHER_ICON[WEATHER_ICON.length - 1];
        }
        return WEATHER_ICON[id];
    }

    public static String getWeatherName(int id){
        if (id == 99){
            return WEATHER_TYPE[WEATHER_ICON.length - 1];
        }
        return WEATHER_TYPE[id];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these keys travel: a field added to Weather or Forecast is lost across a Parcel
        // unless it is written here and read in init.
        Bundle bundle = new Bundle();
        Bundle info = new Bundle();
        info.putString("city", city);
        info.putString("date", date.getDate());
        info.putString("updateTime", updateTime);
        info.putInt("weather", weather);
        info.putInt("temperature", temperature);
        info.putInt("humidity", humidity);
        info.putFloat("visibility", visibility);
        info.putString("windDirection", windDirection);
        info.putString("windScale", windScale);
        info.putFloat("windSpeed", windSpeed);
        info.putString("windDirectionDegree", windDirectionDegree);
        bundle.putBundle("info", info);
        for (int i = 0; i< 3; i++){
            Bundle forecast = new Bundle();
            forecast.putInt("high", forecasts[i].high);
            forecast.putInt("low", forecasts[i].low);
            forecast.putString("date", forecasts[i].date);
            forecast.putInt("day_weather", forecasts[i].day.weather);
            forecast.putString("windDirection", forecasts[i].windDirection);
            forecast.putInt("windScale", forecasts[i].windScale);
            forecast.putInt("precip", forecasts[i].precip);
            forecast.putFloat("windSpeed", forecasts[i].windSpeed);
            forecast.putString("windDirectionDegree", forecasts[i].windDirectionDegree);
            forecast.putInt("night_weather", forecasts[i].night.weather);
            bundle.putBundle("forecast" + i, forecast);
        }
        dest.writeBundle(bundle);
    }

    /**
     * Required by Parcelable; each instance is rebuilt through the Parcel constructor.
     */
    public static final Creator<Weather> CREATOR = new Creator<Weather>() {
        @Override
        public Weather createFromParcel(Parcel source) {
            return new Weather(source);
        }

        @Override
        public Weather[] newArray(int size) {
            return new Weather[size];
        }
    };

    /**
     * Inner, non-static classes: each Forecast holds a reference to its Weather and each day to
     * its Forecast, so serializing them also serializes those outer objects, which are
     * Serializable.
     */
    public class Forecast implements Serializable{
        public int high = 0;
        public int low = 0;
        public String date = null;
        public int windScale = 0;
        public String windDirection = null;
        public int precip = 0;
        public String windDirectionDegree = null;
        public float windSpeed = 0;
        public day day = new day();
        public day night = new day();

        public class day implements Serializable{
            public int weather = 0;
        }
    }

    public void save(){
        try {
            // The calendar directory must already exist; if createNewFile throws, the old file has
            // already been deleted, and the error is only logged.
            File file = new File(Environment.getExternalStorageDirectory().getPath(), "calendar/weather_info.dat");
            file.delete();
            file.createNewFile();
            // try-with-resources closes the stream, and with it the file, even when writeObject
            // fails.
            try (ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(file))) {
                objectOutputStream.writeObject(this);
                objectOutputStream.flush();
            }
            Log.e("onCreateView", "SAVED");
        } catch (IOException e) {
            Log.e("WeatherSave", "IO_ERROR : " + e.getMessage());
        }
    }

    public static Weather getSaved(){
        String PATH = Environment.getExternalStorageDirectory().getPath()
                + "/calendar/weather_info.dat";
        Weather weather = null;
        // Returns null when the file is missing or unreadable, or when it holds a class the filter
        // rejects, since InvalidClassException is an IOException caught below.
        try (FileInputStream in = new FileInputStream(PATH)) {
            ObjectInputStream objectInputStream = openSavedStream(in);
            weather = (Weather) objectInputStream.readObject();
            objectInputStream.close();
            Log.e("WeatherGet", "used");
        } catch (IOException e) {
            Log.e("WeatherGet", "IO_ERROR : " + e.getMessage());
        } catch (ClassNotFoundException e) {
            Log.e("WeatherGet", "CLASS_NOT_FOUND_EXCEPTION : " + e.getMessage());
        }

        return weather;
    }

    private static ObjectInputStream openSavedStream(InputStream in) throws IOException {
        // Rejects any class, or array element class, outside com.solrabex.calendar., java.lang.,
        // java.util. and java.math. Primitives pass.
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // The class is resolved first and checked afterwards. Arrays are unwrapped, so a
                // Forecast[] is judged by com.solrabex.calendar.service.Weather$Forecast, which
                // passes, while java.io.File would be rejected.
                Class<?> type = super.resolveClass(desc);
                Class<?> base = type;
                while (base.isArray())
                    base = base.getComponentType();
                String name = base.getName();
                if (!base.isPrimitive() && !name.startsWith("com.solrabex.calendar.")
                        && !name.startsWith("java.lang.") && !name.startsWith("java.util.")
                        && !name.startsWith("java.math."))
                    throw new InvalidClassException(name, "unexpected class in saved data");
                return type;
            }
        };
    }
}
