/*
 * Takes the hosting activity as mContext in onCreate and keeps a theme color loaded from Settings,
 * painting it on the view with id title once that view exists.
 */
package com.solrabex.calendar.client;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Settings;

public class BaseFragment extends Fragment {
    private final String TAG = "BaseFragment";
    protected Context mContext = null;
    protected int themeColor = 0xFFF38282;
    public void setThemeColor(int themeColor) {
        try {
            // Before onCreateView, getView() is null and the lookup throws. The error is only
            // logged, the color stays stored, and onResume paints it once the view exists.
            this.themeColor = themeColor;
            getView().findViewById(R.id.title).setBackgroundColor(this.themeColor);
        } catch (Exception e){
            Log.e(TAG, "error : " + e.getMessage());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        mContext = getActivity();
        setThemeColor(Settings.getColor(mContext));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        setThemeColor(themeColor);
        super.onResume();
    }
}
