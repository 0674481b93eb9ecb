/*
 * Holds one hourly weather reading: a time parsed from a string, a temperature, a text
 * description, a location and a numeric code derived from the text. Setters return this so calls
 * can be chained, and the code changes only through setText, which looks the text up in
 * Weather.WEATHER_TYPE. Instances can be written out with standard Java serialization.
 */
package com.solrabex.calendar.service;

import com.solrabex.calendar.R;

import java.io.Serializable;

public class WeatherPreHour implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable while the field layout is compatible.
	 */
	private static final long serialVersionUID = 124673478276L;
	public static String[] WEATHER_TYPE = { "晴", "多云", "阴", "阵雨", "雷阵雨",
			"雷阵雨伴有冰雹", "雨夹雪", "小雨", "中雨", "大雨", "暴雨", "大暴雨", "特大暴雨", "阵雪",
			"小雪", "中雪", "大雪", "暴雪", "雾", "冻雨", "沙尘暴", "小雨-中雨", "中雨-大雨",
			"大雨-暴雨", "暴雨-大暴雨", "大暴雨-特大暴雨", "小雪-中雪", "中雪-大雪", "大雪-暴雪", "浮尘",
			"扬沙", "强沙尘暴", "飑", "龙卷风", "弱高吹雪", "轻雾", "霾", "未知" };

	/**
	 * Both arrays have 38 entries in the same order, so an index into WEATHER_TYPE picks the
	 * drawable at the same index here; several descriptions share one icon, for example wt_storm
	 * appears five times.
	 */
	public static int[] WEATHER_ICON = { R.drawable.wt_sunny_day,
			R.drawable.wt_cloudy, R.drawable.wt_overcast,
			R.drawable.wt_shower, R.drawable.wt_thundershower,
			R.drawable.wt_thundershower, R.drawable.wt_sleet,
			R.drawable.wt_light_rain, R.drawable.wt_moderate_rain,
			R.drawable.wt_heavy_rain, R.drawable.wt_storm, R.drawable.wt_storm,
			R.drawable.wt_storm, R.drawable.wt_light_snow,
			R.drawable.wt_light_snow, R.drawable.wt_moderate_snow,
			R.drawable.wt_heavy_snow, R.drawable.wt_snowstorm,
			R.drawable.wt_fog, R.drawable.wt_ice_rain, R.drawable.wt_dust,
			R.drawable.wt_light_rain, R.drawable.wt_moderate_rain,
			R.drawable.wt_heavy_rain, R.drawable.wt_storm, R.drawable.wt_storm,
			R.drawable.wt_light_snow, R.drawable.wt_light_snow,
			R.drawable.wt_moderate_snow, R.drawable.wt_sand_dust,
			R.drawable.wt_blowing_sand, R.drawable.wt_sand_storm,
			R.drawable.wt_hurricane, R.drawable.wt_tornado,
			R.drawable.wt_weather_unknown, R.drawable.wt_fog,
			R.drawable.wt_haze, R.drawable.wt_weather_unknown };

	private long time = 0;
	private int code = 0;
	private int temperature = 0;
	/**
	 * Text starts as the first WEATHER_TYPE entry of this class, and code starts as 0, its index.
	 */
	private String text = "晴";
	private LocationItem locationItem = null;

	public long getTime() {
		return time;
	}

	public WeatherPreHour setTime(String time) {
		// Keeps the long that DateHelper.format derives from the string, not the string itself.
		this.time = DateHelper.format(time);
		return this;
	}

	public int getCode() {
		return code;
	}

	/**
	 * Private, so the code can only be set together with the text it is derived from.
	 */
	private WeatherPreHour setCode(int code) {
		this.code = code;
		return this;
	}

	public int getTemperature() {
		return temperature;
	}

	public WeatherPreHour setTemperature(int temperature) {
		this.temperature = temperature;
		return this;
	}

	public String getText() {
		return text;
	}

	public WeatherPreHour setText(String text) {
		this.text = text;
		setCode(findCode(text));
		return this;
	}

	/**
	 * Linear search that returns the index of the first exact match in Weather.WEATHER_TYPE, or 99
	 * when nothing matches; text must not be null, because equals is called on it.
	 */
	private int findCode(String text) {
		int i = 0;
		for (String str : Weather.WEATHER_TYPE) {
			if (text.equals(str)) {
				return i;
			}
			i++;
		}
		return 99;
	}

	public LocationItem getLocationItem() {
		return locationItem;
	}

	public WeatherPreHour setLocationItem(LocationItem locationItem) {
		this.locationItem = locationItem;
		return this;
	}

	@Override
	public String toString() {
		return "temperature : " + temperature + "        " + "text : " + text
				+ "        " + "code : " + code + "        " + "time : " + time
				+ "        " + locationItem.toString();
	}
}
