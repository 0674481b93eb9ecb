/*
 * Shows a dialog the user cannot cancel, with a tinted image that spins without end and a line of
 * text. The constructor stores the colour and text before init, because init's setLayoutId calls
 * convertView right away and convertView reads both fields.
 */
package com.solrabex.calendar.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.ViewConvertListener;

/**
 * 加载提示时的窗口界面
 */

public class LoadingDialog extends FSDialog implements ViewConvertListener {

    private int color = 0xff333333;//颜色值
    private String dspString;//描述文本
    private Animation rotateAnimation = null;

    /**
     * 主构造函数
     *
     * @param context 上下文
     */
    public LoadingDialog(@NonNull Context context) {
        // Defaults to dark grey and the 加载中 text.
        this(context, 0xff333333, "加载中......");
    }

    /**
     * 主构造函数
     *
     * @param context   上下文
     * @param color     颜色值
     * @param dspString 文本描述
     */
    public LoadingDialog(@NonNull Context context, @ColorInt int color, String dspString) {
        super(context);
        this.dspString = dspString;
        this.color = color;
        // Must follow the two assignments, because init binds the views at once.
        init();
    }

    private void init() {
        // outCancel is false, so the user cannot dismiss the dialog and the caller has to close
        // it. The size is full width with 40 dp of padding on each side, and 160 dp tall.
        setViewConvertListener(this)
                .setShowBottom(false).setOutCancel(false).setLayoutId(R.layout.dl_loading)
                .setMargin(40).setHeight(160).setWidth(0);
    }

    /**
     * 旋转ImageView
     *
     * @param imageView 须旋转的ImageView控件
     */
    public void rotate(View imageView) {
        // The pivot is at half the view's own width and height, so the image spins about its
        // centre. Each turn takes 1000 ms and eases in and out.
        rotateAnimation = new RotateAnimation(0F, 360F, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);//设置动画持续时间
        // It repeats for as long as the dialog shows.
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        imageView.startAnimation(rotateAnimation);
    }

    @Override
    public void convertView(View view, FSDialog dialog) {
        ImageView imageView = view.findViewById(R.id.img_loading);
        // The tint recolours the image with the one chosen colour for every state.
        imageView.setImageTintList(ColorStateList.valueOf(color));
        rotate(imageView);
        TextView textView = view.findViewById(R.id.text);
        textView.setText(dspString);
    }
}
