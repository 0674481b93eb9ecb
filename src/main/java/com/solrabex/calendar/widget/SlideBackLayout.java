/*
 * Wraps an activity's content so that a rightward drag from the left edge slides it off and
 * finishes the activity. bindActivity inserts this layout above the content. onInterceptTouchEvent
 * watches each gesture and takes it over once an edge drag is clearly horizontal. onTouchEvent
 * then moves the content with the finger and, on lift, either animates it out and calls finish or
 * springs it back. downX, downY, fromEdge and the VelocityTracker carry state between these
 * callbacks within one gesture.
 */
package com.solrabex.calendar.widget;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.solrabex.calendar.service.PixelHelper;

/**
 * 右划返回：包住Activity的内容，从左边缘向右拖动超过宽度的三分之一或快速右划时关闭Activity。
 */
public class SlideBackLayout extends FrameLayout {

    private Activity mActivity = null;
    private View mContent = null;
    private VelocityTracker mTracker = null;
    //从左边缘多宽的范围内按下才可拖动
    private final int edgeSize;
    private final int touchSlop;
    private final int minFlingVelocity;
    private float downX, downY;
    private boolean fromEdge = false;

    public SlideBackLayout(Context context) {
        super(context);
        // Only a press within 24 dp of the left edge can start a slide.
        edgeSize = PixelHelper.dip2px(context, 24);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        // Eight times the platform's minimum fling speed, so only a clearly fast flick closes the
        // screen when the drag has not passed the distance threshold.
        minFlingVelocity = config.getScaledMinimumFlingVelocity() * 8;
    }

    /**
     * Moves the decor view's child into this layout and puts this layout in its place, so every
     * touch on the activity passes here first.
     */
    public void bindActivity(Activity activity) {
        mActivity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        mContent = decor.getChildAt(0);
        decor.removeView(mContent);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                // A down is only recorded, not intercepted, so children still get taps that start
                // near the edge.
                fromEdge = downX <= edgeSize;
                break;
            case MotionEvent.ACTION_MOVE:
                // Taken over only for a mainly horizontal rightward move that began at the edge.
                float dx = ev.getX() - downX;
                // Once this returns true, the children get a cancel and the rest of the gesture
                // goes to onTouchEvent.
                if (fromEdge && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                    track(ev);
                    return true;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!fromEdge)
            return super.onTouchEvent(event);
        track(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Clamped at 0, so dragging back past the start point never shifts the content
                // left.
                mContent.setTranslationX(Math.max(0, event.getX() - downX));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTracker.computeCurrentVelocity(1000);
                // computeCurrentVelocity(1000) gives px per second, and a cancel never goes back.
                // With a width of 1080, the content must be past 360 px or moving right faster
                // than minFlingVelocity.
                boolean back = event.getActionMasked() == MotionEvent.ACTION_UP
                        && (mContent.getTranslationX() > getWidth() / 3f
                        || mTracker.getXVelocity() > minFlingVelocity);
                // The tracker and fromEdge are cleared so the next gesture starts fresh.
                mTracker.recycle();
                mTracker = null;
                fromEdge = false;
                if (back) {
                    // Slides the content out, then finishes the activity.
                    mContent.animate().translationX(getWidth()).setDuration(200).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.finish();
                        }
                    }).start();
                } else {
                    mContent.animate().translationX(0).setDuration(200).start();
                }
                break;
        }
        return true;
    }

    private void track(MotionEvent event) {
        if (mTracker == null)
            mTracker = VelocityTracker.obtain();
        mTracker.addMovement(event);
    }
}
