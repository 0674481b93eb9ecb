/*
 * Applies the user's settings to every activity built on it. In onCreate it picks one of four
 * text-size styles by the saved font-size index and, unless slideBackAble is false, attaches a
 * SlideBackLayout to the activity. On each resume it reloads the saved theme color into
 * themeColor, which subclasses share, and paints the status bar with it.
 */
package com.solrabex.calendar.client;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.widget.SlideBackLayout;

public class BaseActivity extends AppCompatActivity {
    /**
     * Indexed by Settings.getFontSize, so that value must lie in 0..3: 0 gives Small and 3 gives
     * XLarge.
     */
    public int[] FONT_SIZE_STYLE = new int[]{
            R.style.Default_TextSize_Small, R.style.Default_TextSize_Middle,
            R.style.Default_TextSize_Large, R.style.Default_TextSize_XLarge
    };
    protected int themeColor = 0xFFF38282;

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    protected boolean slideBackAble = true;          //是否需要右划返回上一页面
    protected SlideBackLayout mSlideBackLayout
            = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(FONT_SIZE_STYLE[Settings.getFontSize(this)]);
        if (slideBackAble) {                // 可右划返回上一页面
            mSlideBackLayout = new SlideBackLayout(this);
            mSlideBackLayout.bindActivity(this);
        }
    }

    @Override
    protected void onResume() {
        setThemeColor(Settings.getColor(this));
        Window window = this.getWindow();
        // Translucent status must be cleared and system-bar background drawing enabled for
        // setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(themeColor);
        WindowUtil.setWindowStatusBarColor(this, themeColor);
        super.onResume();
    }
}
