package com.solrabex.calendar.client;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

//窗口工具
public class WindowUtil {

    /**
     * The bar colour shows only with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and the translucent
     * flag cleared.
     */
    public static void setWindowStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }
}
