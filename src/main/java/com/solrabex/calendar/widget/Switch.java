/*
 * Draws an on/off toggle as a horizontal track with a round knob, and reports state changes to an
 * optional listener. Touch events move the knob with the finger. On release the knob either
 * settles at the end it sits on or animates to the other end through the setCurX property. Drawing
 * reads the track geometry that onMeasure computes from the measured width, so positions mean
 * nothing before the first measure.
 */
package com.solrabex.calendar.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * 一个简单的on/off切换开关
 */
public class Switch extends View {

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    //当前操作模式是否开启
    boolean isOn = false;
    float length;
    float radius;
    float curX = 0;
    float startX;
    float endX;
    float centerY;
    final int SCALE = 4;

    int selectColor = 0xFFF38282;
    OnStateChangedListener onStateChangedListener;
    ObjectAnimator scroller;

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Switch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event, including moves, puts the knob under the finger. onDraw clamps it to the
        // track, so a drag slides the knob.
        curX = event.getX();
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The event x is compared before any clamping, so only a release exactly on startX or
            // endX skips the animation and reports that end directly.
            if (curX == startX) {
                isOn = false;
                if (onStateChangedListener != null) {
                    onStateChangedListener.onStateChanged(isOn);
                }
            } else if (curX == endX) {
                isOn = true;
                if (onStateChangedListener != null) {
                    onStateChangedListener.onStateChanged(isOn);
                }
            } else {
                doUp();
            }
        }
        invalidate();
        return true;
    }

    private void doUp() {
        // The animation always heads to the end opposite the current state, wherever the finger
        // was released. A running one is cancelled first; its end still flips the state.
        if (scroller != null) scroller.cancel();
        scroller = ObjectAnimator.ofFloat(this, "curX", curX, isOn ? startX : endX);
        scroller.setDuration(300);
        scroller.setInterpolator(new DecelerateInterpolator());
        scroller.start();
        scroller.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (onStateChangedListener != null) {
                    onStateChangedListener.onStateChanged(!isOn);
                }
                isOn = !isOn;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Does not notify the listener. If called before measuring, startX and endX are still 0, but
     * onMeasure recomputes curX from isOn, so the state carries over.
     */
    public void setOn(boolean on) {
        isOn = on;
        curX = isOn ? endX : startX;
        invalidate();
    }

    public float getCurX() {
        return curX;
    }

    /**
     * ObjectAnimator.ofFloat(this, "curX", ...) finds this setter and the getter by name. Renaming
     * either stops the animation from moving the knob.
     */
    public void setCurX(float curX) {
        this.curX = curX;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Height is half the width. For a width of 200: height 100, radius 50, lineWidth 60,
        // centerY 50, startX 50, endX 150, so the knob just touches the left, right, top and
        // bottom edges.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * 2 / SCALE);
        length = getMeasuredWidth();
        radius = length / SCALE;
        lineWidth = radius * 1.2f;
        centerY = getMeasuredWidth() / SCALE;
        startX = radius;
        endX = radius * (SCALE - 1);
        curX = isOn ? endX : startX;
    }

    float lineWidth;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Clamps a finger or animator position to [startX, endX] before anything is drawn.
        curX = curX > endX ? endX : curX;
        curX = curX < startX ? startX : curX;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lineWidth);
        mPaint.setColor(selectColor);
        // The colored segment runs from the start to the knob and the grey one from the knob to
        // the end, so the color fill tracks the drag.
        canvas.drawLine(startX, centerY, curX, centerY, mPaint);

        mPaint.setColor(0xFFEBEBEB);
        canvas.drawLine(curX, centerY, endX, centerY, mPaint);

        //画背景
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xFFEBEBEB);
        // Circles of half the stroke width round off the two square stroke ends.
        canvas.drawCircle(endX, centerY, lineWidth / 2, mPaint);

        mPaint.setColor(selectColor);
        canvas.drawCircle(startX, centerY, lineWidth / 2, mPaint);

        //画圆
        mPaint.setColor(0xFFCCCCCC);
        // The knob is drawn last so it covers the track beneath it.
        canvas.drawCircle(curX, centerY, radius, mPaint);

    }

    public void setSelectColor(int selectColor) {
        this.selectColor = selectColor;
        invalidate();
    }

    public interface OnStateChangedListener {
        void onStateChanged(boolean isOn);
    }

    public void setOnStateChangedListener(OnStateChangedListener onStateChangedListener) {
        this.onStateChangedListener = onStateChangedListener;
    }
}
