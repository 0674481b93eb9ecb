/*
 * Holds window settings for a dialog, applies them when the dialog is shown, and hands each
 * inflated layout to a listener to bind views. Subclasses chain the setters.
 * setViewConvertListener must come before setLayoutId, because setLayoutId inflates at once and
 * calls the listener's convertView. The other settings are only read by initParams after
 * super.show(), so they take effect whenever they are set before show. onSaveInstanceState writes
 * every setting under fixed keys, and onCreate reads them back.
 */
package com.solrabex.calendar.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.PixelHelper;
import com.solrabex.calendar.service.ViewConvertListener;

/**
 * 规范Dialog风格
 */
public class FSDialog extends Dialog {
    //bundle所用key
    private static final String MARGIN = "margin";
    /**
     * These keys, with MARGIN above, are shared by onSaveInstanceState and onCreate. Renaming one
     * means values saved under the old name no longer restore.
     */
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String DIM = "dim_amount";
    private static final String BOTTOM = "show_bottom";
    private static final String CANCEL = "out_cancel";
    private static final String ANIM = "anim_style";
    private static final String LAYOUT = "layout_id";
    private static final String LISTENER = "listener";
    //上下文
    private Context mContext = null;
    //窗口布局
    private int layoutID = -1;
    //窗口背景灰度，默认0~1
    private float dimAmount = 0.5f;
    //窗口显示位置，默认不在底部
    private boolean showBottom = false;
    //窗体宽度，0为全屏
    private int width = 0;
    //窗体高度，0为wrap_content
    private int height = 0;
    //距离屏幕四周边距，单位dp
    private int margin = 0;
    //动画效果ID
    private int animStyle = R.style.EnterExitAnimation;
    //是否可以点击外部取消，默认true
    private boolean outCancel = true;
    //监听器
    private ViewConvertListener listener = null;

    /**
     * 主构造器
     *
     * @param context 上下文
     */
    public FSDialog(@NonNull Context context) {
        // Every instance uses the FSDialog style. The context is kept for inflating layouts and
        // for dp conversion.
        super(context, R.style.FSDialog);
        mContext = context;
    }

    /**
     * 获取布局ID
     */
    public int getLayoutID() {
        // Stays -1 until setLayoutId is called.
        return layoutID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores only when a saved state exists. Keys missing from the bundle read back as
            // 0, false or null.
            margin = savedInstanceState.getInt(MARGIN);
            width = savedInstanceState.getInt(WIDTH);
            height = savedInstanceState.getInt(HEIGHT);
            dimAmount = savedInstanceState.getFloat(DIM);
            showBottom = savedInstanceState.getBoolean(BOTTOM);
            outCancel = savedInstanceState.getBoolean(CANCEL);
            animStyle = savedInstanceState.getInt(ANIM);
            layoutID = savedInstanceState.getInt(LAYOUT);
            // The cast matches what onSaveInstanceState stored. Since putSerializable accepts the
            // listener, ViewConvertListener is a Serializable type.
            listener = (ViewConvertListener) savedInstanceState.getSerializable(LISTENER);
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null root means the layout root's own layout_ attributes are not
        // applied; the window size comes from initParams instead.
        View view = LayoutInflater.from(mContext).inflate(layoutResID, null);
        // The listener binds views on the inflated tree before it becomes the content view.
        convertView(view);
        setContentView(view);
    }

    /**
     * 初使化FSDialog参数
     */
    private void initParams() {
        //获取Window
        Window window = getWindow();
        if (window != null) {
            //设置动画
            window.setWindowAnimations(animStyle);
            //设置属性
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = dimAmount; //设置背景灰度
            // showBottom picks bottom gravity; otherwise the window is centred.
            if (showBottom) {
                params.gravity = Gravity.BOTTOM;
            } else {
                params.gravity = Gravity.CENTER;
            }
            //设置宽度
            if (width == 0) {
                // A width of 0 means full width. Any other value is in dp and is converted to px
                // by PixelHelper.dip2px; height follows the same rule, with 0 meaning wrap
                // content.
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
            } else {
                params.width = PixelHelper.dip2px(mContext, width);
            }
            //设置高度
            if (height == 0) {
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            } else {
                params.height = PixelHelper.dip2px(mContext, height);
            }
            //设置margin
            int marginInPx = PixelHelper.dip2px(mContext, margin);
            // The margin is applied as equal padding on the decor view, so the content stays that
            // many dp from each window edge.
            window.getDecorView().setPadding(marginInPx, marginInPx, marginInPx, marginInPx);
            window.setAttributes(params);
        }
        // setCancelable(false) blocks both back-key and outside-touch cancelling.
        setCancelable(outCancel);
    }

    /**
     * 设置布局ID
     *
     * @param layoutID 布局ID
     */
    public FSDialog setLayoutId(@LayoutRes int layoutID) {
        this.layoutID = layoutID;
        // Inflates and binds immediately, so the listener must already be set.
        setContentView(this.layoutID);
        return this;
    }

    /**
     * 设置背影灰度
     *
     * @param dimAmount (0~1)
     */
    public FSDialog setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    /**
     * 设置窗口显示位置
     *
     * @param showBottom true则显示在底部
     */
    public FSDialog setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
        return this;
    }

    /**
     * 设置宽度
     *
     * @param width 0为全屏，否则为实际所占dp值
     */
    public FSDialog setWidth(int width) {
        this.width = width;
        return this;
    }

    /**
     * 设置高度
     *
     * @param height 0为wrap_content，否则为实际所占dp高度
     */
    public FSDialog setHeight(int height) {
        this.height = height;
        return this;
    }

    /**
     * 设置边距
     *
     * @param margin margin值，dp值
     */
    public FSDialog setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    /**
     * 设置动画效果
     *
     * @param animStyle 样式ID
     */
    public FSDialog setAnimStyle(@StyleRes int animStyle) {
        this.animStyle = animStyle;
        return this;
    }

    /**
     * 设置外部是否可反点
     */
    public FSDialog setOutCancel(boolean outCancel) {
        this.outCancel = outCancel;
        return this;
    }

    /**
     * 设置视图转化监听器
     *
     * @param listener 回调
     */
    public FSDialog setViewConvertListener(ViewConvertListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * 布局视图化
     *
     * @param view 视图View
     * @return FSDialog
     */
    private FSDialog convertView(View view) {
        if (listener != null) {
            listener.convertView(view, this);
        }
        return this;
    }

    @Override
    public void show() {
        super.show();
        // Settings are applied after super.show(), when the window exists. A setter called after
        // show has no effect until the next show.
        initParams();
    }

    @NonNull
    @Override
    public Bundle onSaveInstanceState() {
        // Every setting is saved, so a restored dialog shows with the same window setup.
        Bundle bundle = super.onSaveInstanceState();
        bundle.putInt(MARGIN, margin);
        bundle.putInt(WIDTH, width);
        bundle.putInt(HEIGHT, height);
        bundle.putFloat(DIM, dimAmount);
        bundle.putBoolean(BOTTOM, showBottom);
        bundle.putBoolean(CANCEL, outCancel);
        bundle.putInt(ANIM, animStyle);
        bundle.putInt(LAYOUT, layoutID);
        bundle.putSerializable(LISTENER, listener);
        return bundle;
    }
}
