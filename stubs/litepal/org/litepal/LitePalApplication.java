// A small stand-in for the LitePal library (org.litepal), written for this project: the real one is not served by
// any registry here. It holds only what the app calls.
package org.litepal;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context that DataSupport opens its database with.
 */
public class LitePalApplication extends Application {
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    public static Context getContext() {
        if (sContext == null)
            throw new IllegalStateException("LitePalApplication has not been created");
        return sContext;
    }
}
