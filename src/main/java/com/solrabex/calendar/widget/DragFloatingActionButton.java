/*
 * Lets a floating action button be dragged anywhere on the screen and, when released after a drag,
 * slides it to the nearer side edge. Screen metrics are read once in init and used as the drag
 * bounds. onTouchEvent works on raw screen coordinates: DOWN records the start point, MOVE shifts
 * the view by the distance since the last applied move, and UP picks an edge from the finger's x.
 * A gesture that never moves 5 px is left to FloatingActionButton's own handling, so it still acts
 * as a click. isConsumed tells callers which case the last gesture was.
 */
package com.solrabex.calendar.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;

import com.solrabex.calendar.service.PixelHelper;

/**
 * 扩展一下FloatingActionButton。
 * 要求支持：1、可拖动；2、放手时，停靠到屏幕最左或最右。
 */

public class DragFloatingActionButton extends FloatingActionButton {

    // 用于保存按下时的坐标，便有move跟新位置
    private int lastX, lastY;
    // 用于记录是否被拖动过，还是需要认定为点击事件
    private boolean consumed = false;
    //上下文
    private Context mContext = null;
    //屏宽
    private int screenWidth = 0;
    //屏宽显示一半
    private int screenWidthHalf = 0;
    //屏幕高度
    private int screenHeight = 0;
    //屏幕状态栏高度
    private int statusHeight = 0;
    //底部虚拟按键窗口高度
    private int virtualHeight = 0;

    public DragFloatingActionButton(Context context) {
        super(context);
        init();
    }

    public DragFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DragFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The bounds are read once here; later changes to the screen size are not seen.
     */
    private void init() {
        //初使化参数
        mContext = getContext();
        screenWidth = PixelHelper.getScreenWidth(mContext);
        screenWidthHalf = screenWidth/2;
        screenHeight = PixelHelper.getScreenHeight(mContext);
        statusHeight = PixelHelper.getStatusHeight(mContext);
        virtualHeight = PixelHelper.getVirtualBarHeight(mContext);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // 获取到手指处的横坐标和纵坐标
        int x = (int) event.getRawX();
        // Raw coordinates are relative to the screen, so they do not shift as the view moves under
        // the finger.
        int y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Reset on every new touch. The parent is also told not to intercept, so a
                // scrolling container cannot take over the gesture.
                consumed = false;
                //按下，不允许其容器拦截事件
                getParent().requestDisallowInterceptTouchEvent(true);
                // 记录触摸点坐标
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                //拖动（超过少许，认定为拖动）
                int offsetX = x - lastX;
                int offsetY = y - lastY;
                // Example: moving from a down point at (100, 200) to (103, 204) gives a distance
                // of 5, which is enough to count as a drag.
                int offsetDistance = (int)Math.sqrt(offsetX*offsetX + offsetY*offsetY);
                // lastX and lastY are not updated here. Small jitters therefore add up from the
                // down point until they pass 5 px, and until then the gesture stays a click; a small
                // move after a drag keeps it a drag.
                if(offsetDistance<5){//移动距离过小，认为无效
                    break;
                }
                consumed = true;
                // getX and getY are positions within the parent, moved by the raw finger delta.
                float newX = offsetX + getX();
                float newY = offsetY + getY() ;
                //限制范围
                if (newX < 0) {
                    newX = 0;
                } else if (newX > screenWidth - getWidth()) {
                    newX = screenWidth - getWidth();
                }
                if (newY < 0) {
                    newY = 0;
                }
                // The bottom bound is the screen height minus the status bar and the view's
                // height, so the button's bottom edge never goes below that line.
                if(newY > screenHeight - statusHeight - getHeight() ){
                    newY = screenHeight - statusHeight - getHeight() ;
                }
                //更新位置
                setX(newX);
                setY(newY);
                // The reference point moves only after a move is applied, so each later delta is
                // measured from where the view was last placed.
                lastX = x;
                lastY = y;
                break;
            // When consumed, the method returns true, which swallows UP so no click fires.
            // Otherwise the base class handles UP as a normal press and click.
            case MotionEvent.ACTION_UP:
                //被拖动时
                if (consumed) {
                    //移动到最边上
                    setPressed(false);
                    // Example: on a 1080 px wide screen, releasing at x 540 or more goes right,
                    // and anything below 540 goes left.
                    if (x >= screenWidthHalf) {
                        // xBy adds the gap between the current x and the right edge position,
                        // screenWidth minus getWidth().
                        animate().setInterpolator(new DecelerateInterpolator()).setDuration(500).
                                xBy(screenWidth - getWidth() - getX()).start();
                    } else {
                        //带减速的回弹动画（确保释放后一定会回弹到最边上）
                        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "x", getX(), 0);
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(500);
                        animator.start();
                    }
                }
                break;
            default:
                break;
        }
        //响应拖动事件
        return (consumed) ? true : super.onTouchEvent(event);
    }

    /**
     * Stays true from the first applied drag move until the next DOWN.
     */
    public boolean isConsumed() {
        return consumed;
    }

}
