/*
 * Draws the LETTERS index as equal-height slots down the view and turns touches into letter
 * choices. onTouchEvent maps the finger's y to a slot, stores it in choose, tells the listener,
 * shows the letter in the attached TextView and redraws. onDraw paints the chosen slot bold in
 * selectColor. Lifting or cancelling clears choose and hides the TextView, and both the TextView
 * and the listener may be null.
 */
package com.solrabex.calendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solrabex.calendar.service.PixelHelper;

/**
 * 城市列表右侧的字母索引条。
 * 触摸某个字母时在给定的TextView中显示它并回调监听，松手后隐藏TextView。
 */
public class SideBar extends View {

    // "热" stands for the hot cities at the top of the list, whose en is "热门".
    public static final String[] LETTERS = {"热", "A", "B", "C", "D", "E", "F", "G", "H", "I",
            "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    //当前触摸的字母下标，-1表示没有
    private int choose = -1;
    private TextView mTextView = null;
    private OnTouchingLetterChangedListener listener = null;

    /**
     * Colour of the touched letter; every other letter is drawn in 0xFF666666.
     */
    int selectColor = 0xFFF38282;

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextView(TextView textView) {
        mTextView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each letter gets an equal slice of the height and is centred in it.
        float itemHeight = (float) getHeight() / LETTERS.length;
        // The text is 80% of a slot's height but never larger than 12 sp, so a tall bar keeps
        // small letters and a short bar shrinks them to fit.
        mPaint.setTextSize(Math.min(itemHeight * 0.8f, PixelHelper.sip2px(getContext(), 12)));
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < LETTERS.length; i++) {
            mPaint.setColor(i == choose ? selectColor : 0xFF666666);
            mPaint.setFakeBoldText(i == choose);
            // ascent is negative and descent is positive, so subtracting their half-sum moves the
            // text's vertical middle onto the slot centre. With a height of 560, each of the 28
            // slots is 20 px and slot 0 centres at 10.
            float baseline = itemHeight * i + itemHeight / 2 - (mPaint.ascent() + mPaint.descent()) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            choose = -1;
            if (mTextView != null)
                mTextView.setVisibility(View.INVISIBLE);
            invalidate();
            return true;
        }
        // The letter under the finger; the listener hears only when it changes.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (index != choose && index >= 0 && index < LETTERS.length) {
            choose = index;
            if (listener != null)
                listener.onTouchingLetterChanged(LETTERS[index]);
            if (mTextView != null) {
                mTextView.setText(LETTERS[index]);
                mTextView.setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        // Returning true for every event, the down included, keeps the rest of the gesture coming
        // to this view.
        return true;
    }

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }
}
