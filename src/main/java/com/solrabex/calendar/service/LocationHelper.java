/*
 * Wraps an AMap location client with preset options: addresses included, high-accuracy mode and a
 * fix every 2000 ms. Calls go init, then setLocationListener, then startLocation. Start and stop
 * both use the client that init creates, and start only logs an error when no listener is set.
 */
package com.solrabex.calendar.service;

import android.content.Context;
import android.util.Log;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationHelper {
    public AMapLocationClientOption mLocationOption = null;
    public AMapLocationClient mLocationClient = null;

    public AMapLocationListener listener = null;


    public LocationHelper init(Context context) {
        mLocationClient = new AMapLocationClient(context);
        mLocationOption = new AMapLocationClientOption();
        mLocationOption.setNeedAddress(true);
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The interval is in milliseconds, so fixes come two seconds apart.
        mLocationOption.setInterval(2000);
        mLocationClient.setLocationOption(mLocationOption);

        return this;
    }

    public void startLocation() {
        if (listener == null) {
            Log.e("AMapError", "need listener");
        } else {
            mLocationClient.setLocationListener(listener);
            mLocationClient.startLocation();
        }
    }

    public void stopLocation() {
        mLocationClient.stopLocation();
    }

    public LocationHelper setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
        return this;
    }


}
