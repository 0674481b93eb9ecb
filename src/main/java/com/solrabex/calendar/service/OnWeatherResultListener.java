/*
 * Receives a WeatherPreHour result once a weather request returns.
 */
package com.solrabex.calendar.service;

/**
 * 当 天气 结果返回后调用的事件
 */
public interface OnWeatherResultListener {

    void onWeatherResult(WeatherPreHour weatherPreHour);
}
