/*
 * Runs LitePal's own setup in super.onCreate first, then installs the process-wide crash handler.
 */
package com.solrabex.calendar.client;

import com.solrabex.calendar.service.CrashHandler;

import org.litepal.LitePalApplication;

public class BaseApplication extends LitePalApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        // 全局捕捉异常
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);
    }
}
