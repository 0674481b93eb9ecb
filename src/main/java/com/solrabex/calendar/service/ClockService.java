package com.solrabex.calendar.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

//时钟服务：运行期间每分钟刷新一次TimeWidget
public class ClockService extends Service {

    private static final long MINUTE = 60 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    //启动时的系统时间与开机时长，之后的时间由开机时长推算
    private final long startTime = System.currentTimeMillis();
    private final long startElapsed = SystemClock.elapsedRealtime();

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            TimeWidget.update(ClockService.this);
            scheduleNextTick();
        }
    };

    /**
     * Posts the next refresh at the start of the next minute, so the shown time changes when the
     * minute does. The time is the start time plus elapsedRealtime, which keeps counting in deep
     * sleep, so a late tick still finds the next boundary.
     */
    private void scheduleNextTick() {
        long now = startTime + SystemClock.elapsedRealtime() - startElapsed;
        mHandler.removeCallbacks(mTick);
        mHandler.postDelayed(mTick, MINUTE - now % MINUTE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TimeWidget.update(this);
        scheduleNextTick();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mTick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
