/*
 * Converts dp and sp to pixels, and reads the screen's width and height, the status bar height and
 * the virtual key bar height from the context's resources and display.
 */
package com.solrabex.calendar.service;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

//尺寸换算与屏幕参数
public class PixelHelper {

    //dp转px，四舍五入
    public static int dip2px(Context context, float dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 is 4.5,
        // plus 0.5 gives 5 px.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    //sp转px，随系统字体缩放
    public static int sip2px(Context context, float spValue) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue,
                context.getResources().getDisplayMetrics()) + 0.5f);
    }

    //屏幕宽度（px）
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    //屏幕高度（px），不含底部虚拟按键
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    //状态栏高度，系统没有给出时为0
    public static int getStatusHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, which is why 0 is the fallback.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The virtual key bar's height is the real display height less the usable height; 0 when the
     * device has no such bar.
     */
    public static int getVirtualBarHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics real = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(real);
        // For example, a real height of 2340 and a usable height of 2214 give 126; Math.max turns
        // any negative difference into 0.
        return Math.max(0, real.heightPixels - getScreenHeight(context));
    }
}
