/*
 * Draws a vertical wheel of five rows whose middle row is the selection, with values wrapping from
 * maxNum back to minNum and the reverse, shown as numbers or as entries of a string list, plus a
 * suffix. A drag feeds setTextOffset, which splits the distance into whole row steps and a
 * leftover pixel shift: the steps go to selectNum through setSelectNum, and onDraw uses the shift.
 * On release, onTouchEvent either flings with doUp or snaps to a row boundary with
 * completeAnimation. Both animate the "textOffset" property and notify every PickerListener with
 * selectNum when the animation ends. preOffset holds the steps already applied in the current
 * gesture, and each animation end resets it.
 */
package com.solrabex.calendar.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.PickerListener;
import com.solrabex.calendar.service.PixelHelper;

import java.util.ArrayList;

public class Picker extends View {

    /**
     * Sizes in dp, used by onMeasure only when the parent leaves a dimension unspecified.
     */
    private final int DEFAULT_HEIGHT = 280;
    private final int DEFAULT_WIDTH = 120;

    private Context mContext = null;
    /**
     * Starts at 2017 when the view is built without attributes; init replaces it with minNum when
     * attributes are given.
     */
    private int selectNum = 2017;
    /**
     * offset is the step count from the last setSelectNum(…, false) call, and preOffset the count
     * already applied, so each call moves selectNum only by the difference.
     */
    private int offset = 0;
    private int preOffset = 0;
    private int maxNum = 2099;
    private int minNum = 1901;
    private int selTextColor = Color.BLACK;
    private int textBaseLine = 0;
    /**
     * Remainder of the drag within one row height (mViewHeight / 6), so its magnitude stays below
     * one row.
     */
    private int textOffset = 0;
    private int mViewHeight = 0;
    private int mViewWidth = 0;
    private int maxTextSize = 0;
    private int minTextSize = 0;
    /**
     * Raw Y of the press; every drag distance in the gesture is measured from it.
     */
    private float downY = -1;
    private boolean useTextList = false;
    /**
     * Release speed summed across releases in one direction; only the end of a fling resets it.
     */
    private float lastSpeed = 0;
    private ObjectAnimator animator = null;
    private String tail = "";
    private String TAG = "Picker";
    private ArrayList<PickerListener> listenersList = new ArrayList<>();

    private Paint selTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ArrayList<String> textList = new ArrayList<>();
    private VelocityTracker velocityTracker = null;


    public Picker(Context context) {
        super(context);
        mContext = context;
        init(null);
    }

    public Picker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init(attrs);
    }

    public Picker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init(attrs);
    }

    public Picker(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mContext = context;
        init(attrs);
    }


    /**
     * The sizes are cached because all row geometry and text scaling divide mViewHeight.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mViewHeight = getSuggestHeight(heightMeasureSpec);
        mViewWidth = getSuggestWidth(widthMeasureSpec);
        setMeasuredDimension(mViewWidth, mViewHeight);
    }


    /**
     * AT_MOST and EXACTLY both take the parent's size, so wrap_content fills the space offered;
     * only UNSPECIFIED falls back to the default.
     */
    private int getSuggestWidth(int measureSpec) {
        int result = PixelHelper.dip2px(mContext, DEFAULT_WIDTH);
        int specsize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);

        switch (specMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                result = specsize;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                break;
        }
        return result;
    }

    private int getSuggestHeight(int measureSpec) {
        int result = PixelHelper.dip2px(mContext, DEFAULT_HEIGHT);
        int specsize = MeasureSpec.getSize(measureSpec);
        int specMode = MeasureSpec.getMode(measureSpec);

        switch (specMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                result = specsize;
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                break;
        }
        return result;
    }

    /**
     * Attributes that are absent keep the field defaults: text sizes stay 0 and the range stays
     * 1901..2099. The paints are set up after reading, so they pick up the colour and size.
     * setClickable makes super.onTouchEvent report the events as handled, so MOVE and UP keep
     * arriving.
     */
    public void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray ta = mContext.obtainStyledAttributes(attrs, R.styleable.picker);
            tail = ta.getString(R.styleable.picker_tail);
            TAG = ta.getString(R.styleable.picker_TAG);
            selTextColor = ta.getColor(R.styleable.picker_selTextColor, selTextColor);
            maxTextSize = ta.getDimensionPixelSize(R.styleable.picker_maxTextSize, maxTextSize);
            minTextSize = ta.getDimensionPixelSize(R.styleable.picker_minTextSize, minTextSize);
            maxNum = ta.getInt(R.styleable.picker_maxNum, maxNum);
            minNum = ta.getInt(R.styleable.picker_minNum, minNum);
            selectNum = minNum;

            // getString gives null for an absent attribute, and onDraw concatenates tail, which
            // would then draw "null".
            if (tail == null) tail = "";
            ta.recycle();
        }
        initPaint();
        setClickable(true);

    }


    /**
     * Only the selection paint gets selTextColor; other rows stay black. setPaint overwrites the
     * sizes and alpha for each row during drawing.
     */
    private void initPaint() {
        selTextPaint.setColor(selTextColor);
        selTextPaint.setTextSize(maxTextSize);
        selTextPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);

    }


    /**
     * Row 2 is the middle row and uses the selection paint; the other four share textPaint, so it
     * must be set again just before each drawText.
     */
    private void setPaint(int position) {
        if (position == 2) {
            selTextPaint.setTextSize(getTextSize(position));
            selTextPaint.setAlpha(getTextAlpha(position));
            selTextPaint.setTextAlign(Paint.Align.CENTER);

        } else {
            textPaint.setTextSize(getTextSize(position));
            textPaint.setAlpha(getTextAlpha(position));
            textPaint.setTextAlign(Paint.Align.CENTER);
        }
    }


    private int getTextSize(int position) {
        // distance runs from the row to the view centre. With height 600, row 0 and no drag,
        // distance = |100 - 300| = 200; with sizes 60 and 30 the result is 60 - 60*30*200/30000 = 48.
        int distance = Math.abs(textOffset + (position + 1) * (mViewHeight / 6) - (mViewHeight / 2));

        return (maxTextSize - maxTextSize * (maxTextSize - minTextSize) * distance / (mViewHeight * 50));
    }

    private int getTextAlpha(int position) {
        int distance = Math.abs(textOffset + (position + 1) * (mViewHeight / 6) - (mViewHeight / 2));
        // The middle row at rest gets 255. With height 600 and distance = 200, alpha is 255 -
        // 3264000/24000 = 119.
        return (255 - 255 * 64 * distance / (mViewHeight * 40));
    }


    /**
     * Row i sits at mViewHeight * (i + 1) / 6 and every row is shifted by textOffset, so row 2 is
     * on the vertical centre at rest. checkNum(i) runs for each row and also wraps selectNum if it
     * has left the range.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        Rect targetRect = new Rect(0, 0, mViewWidth, mViewHeight);

        for (int i = 0; i < 5; i++) {

            setPaint(i);
            int num = checkNum(i);
            if (i == 2) {
                textBaseLine = mViewHeight * (i + 1) / 6 + selTextPaint.getFontMetricsInt().bottom / 2;
                // With a list, value v is drawn from index v - minNum, which is v - 1 after
                // setTextList.
                canvas.drawText(useTextList ? (textList.get(num - minNum) + tail) : (selectNum + tail), mViewWidth / 2, textBaseLine + textOffset, selTextPaint);
            } else {
                textBaseLine = mViewHeight * (i + 1) / 6 + textPaint.getFontMetricsInt().bottom / 2;
                canvas.drawText(useTextList ? (textList.get(num - minNum) + tail) : (num + tail), mViewWidth / 2, textBaseLine + textOffset, textPaint);
            }

        }


        super.onDraw(canvas);
    }

    /**
     * The method returns super's result, which keeps the gesture coming because init made the view
     * clickable.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A fresh tracker is obtained on every press and recycled on release or cancel.
                // The press also stops any running settle or fling.
                velocityTracker = VelocityTracker.obtain();
                downY = event.getRawY();
                if (animator != null)
                    animator.cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                // The press itself is never added to the tracker, so the velocity comes from the
                // moves only.
                velocityTracker.addMovement(event);
                setTextOffset(event.getRawY() - downY);
                break;
            case MotionEvent.ACTION_UP:
                // Units of 500 give pixels per half second, divided by 5: 2000 px/s reads 1000 and
                // becomes speed 200.
                velocityTracker.computeCurrentVelocity(500);
                int speed = (int) velocityTracker.getYVelocity() / 5;
                // A reversal or a zero speed restarts the sum. A release in the same direction
                // adds to it, since a snap leaves lastSpeed untouched: 150 then 150 gives 300,
                // which flings.
                if ((speed < 0 && lastSpeed > 0) || (speed > 0 && lastSpeed < 0) || speed == 0)
                    lastSpeed = speed;
                else lastSpeed += speed;
                // Above 200 in magnitude, the speed is clamped to ±800 and used as the fling
                // distance in pixels; otherwise the wheel snaps from where the finger left it.
                if (Math.abs(lastSpeed) > 200) {
                    if (lastSpeed > 800) lastSpeed = 800;
                    else if (lastSpeed < -800) lastSpeed = -800;
                    doUp(lastSpeed);
                } else {
                    // Applies the final position first, so completeAnimation reads the current
                    // remainder for its duration.
                    setTextOffset(event.getRawY() - downY);
                    completeAnimation(event.getRawY() - downY);
                }

                velocityTracker.recycle();

                break;
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.recycle();
                break;
        }


        return super.onTouchEvent(event);
    }


    // Keeps selectNum in range and returns the value shown at the given row, wrapping around the ends.
    private int checkNum(int position) {
        // An out-of-range selection is moved to the opposite end, so a step past maxNum lands on
        // minNum.
        if (selectNum < minNum) {
            setSelectNum(maxNum, true);
        } else if (selectNum > maxNum) {
            setSelectNum(minNum, true);
        }
        // With 1901..2099 and selectNum 1901, row 0 gives 2099 - 1901 + 1901 - 1 + 0 = 2098 and
        // row 1 gives 2099. With selectNum 2099, row 3 gives 2099 + 3 - 3 - 2099 + 1901 = 1901.
        if ((selectNum - 2 + position) < minNum)
            return maxNum - minNum + selectNum - 1 + position;
        else if ((selectNum - 2 + position) > maxNum)
            return selectNum + position - 3 - maxNum + minNum;
        else
            return selectNum - 2 + position;
    }


    /**
     * Returns only the remainder within a row, not the total drag.
     */
    public int getTextOffset() {
        return textOffset;
    }

    /**
     * Takes the total distance from the gesture start, not a per-frame delta, and splits it with
     * truncating integer division. With height 600, 250 gives a shift of 50 and 2 steps, and -250
     * gives -50 and -2. The ObjectAnimator also calls this method as the "textOffset" setter.
     */
    public void setTextOffset(float distance) {
        int totalOffset = (int) distance;
        textOffset = totalOffset % (mViewHeight / 6);
        // Positive steps lower selectNum, so dragging down reveals smaller values.
        setSelectNum(totalOffset / (mViewHeight / 6), false);
        invalidate();
    }


    public int getSelectNum() {
        return this.selectNum;
    }

    /**
     * Zero-based position of the selection counted from minNum; after setTextList it indexes
     * textList.
     */
    public int getSelIndex() {
        return this.selectNum - minNum;
    }

    private void doUp(float speed) {
        // The target is the speed rounded toward zero to whole rows. With height 600 and speed 450
        // it is 400, animated over 300 ms. The fling counts its rows from zero, on from the rows
        // that the drag has already stepped.
        preOffset = 0;
        animator = ObjectAnimator.ofFloat(this, "textOffset", (mViewHeight / 6) * ((int) speed / (mViewHeight / 6)));
        // At the 800 clamp the duration is 533 ms.
        animator.setDuration((int) (Math.abs(speed) / 1.5));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator anim) {
                // Clears the per-gesture state so the next drag counts its steps from zero and the
                // next release starts a new speed sum. checkNum(0) wraps selectNum into range
                // before the listeners see it.
                preOffset = 0;
                offset = 0;
                lastSpeed = 0;
                checkNum(0);
                if (listenersList.size() > 0) {
                    for (PickerListener listener : listenersList) {
                        listener.onSelNumChanged(selectNum, Picker.this);
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

    }

    private void completeAnimation(float distance) {
        // The target is the next row boundary past the drag, away from zero. With height 600, a
        // distance of 250 goes to 300 and -250 goes to -300. A drag ending on a boundary, such as
        // a tap, stays there.
        animator = ObjectAnimator.ofFloat(this, "textOffset", distance, (int) (distance / (mViewHeight / 6)) * (mViewHeight / 6) + (distance % (mViewHeight / 6) == 0 ? 0 : (distance > 0 ? mViewHeight : -mViewHeight) / 6));
        // Five ms per pixel of in-row remainder left by the last setTextOffset: a remainder of 50
        // gives 250 ms, and a drag ending on a boundary gives 0.
        animator.setDuration(Math.abs(getTextOffset() * 5));
        animator.start();
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator anim) {
                // The same reset as at a fling's end, except lastSpeed, which carries into the
                // next release.
                preOffset = 0;
                offset = 0;
                checkNum(0);
                Log.e("SELNUM", selectNum + " ");
                for (PickerListener listener : listenersList) {
                    listener.onSelNumChanged(selectNum, Picker.this);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    /**
     * Read by getTextSize for every row at the next draw.
     */
    public Picker setMaxTextSize(int size) {
        maxTextSize = size;
        invalidate();
        return this;
    }
    public Picker setMinTextSize(int size) {
        minTextSize=size;
        invalidate();
        return this;
    }
    // When change is false, select is a row step count relative to the previous step and moves selectNum by the difference.
    public Picker setSelectNum(int select, boolean change) {
        // An absolute value; the next draw's checkNum wraps it if it is out of range.
        if (change) {
            selectNum = select;
        } else {
            offset = select;
            // With preOffset 2 and select 3, selectNum drops by 1 and preOffset becomes 3.
            selectNum += preOffset - offset;
            checkNum(0);
            preOffset = select;
        }
        invalidate();
        return this;
    }

    /**
     * selectNum is not adjusted here; checkNum wraps it at the next draw if it now lies outside.
     */
    public Picker setMaxNum(int num) {
        maxNum = num;
        invalidate();
        return this;
    }

    public Picker setMinNum(int num) {
        minNum = num;
        invalidate();
        return this;
    }

    public Picker setMaxAndMinNum(int max, int min) {
        setMaxNum(max);
        setMinNum(min);
        invalidate();
        return this;
    }

    /**
     * Switches to list mode with values 1..size, so value v shows texts.get(v - 1). The list is
     * held by reference and selectNum is left as it is.
     */
    public Picker setTextList(ArrayList<String> texts) {
        useTextList = true;
        textList = texts;
        setMaxAndMinNum(texts.size(), 1);
        return this;
    }

    /**
     * initPaint is rerun to push the new colour into the selection paint.
     */
    public Picker setSelTextColor(int color) {
        selTextColor = color;
        initPaint();
        invalidate();
        return this;
    }

    /**
     * Numbers are drawn again, but the 1..size range set by setTextList stays.
     */
    public Picker removeTextList() {
        useTextList = false;
        invalidate();
        return this;
    }

    public Picker setTail(String text) {
        if (text == null) tail = "";
        else tail = text;
        invalidate();
        return this;

    }

    public Picker removeTail() {
        tail = "";
        invalidate();
        return this;

    }

    /**
     * Listeners are called in the order they were added, at every animation end; a listener added
     * twice is called twice.
     */
    public Picker addPickerListener(PickerListener listener) {
        listenersList.add(listener);
        return this;
    }

    /**
     * Stored only; nothing in this class reads it except getTAG.
     */
    public Picker setTAG(String TAG) {
        this.TAG = TAG;
        return this;
    }

    public String getTAG() {
        return TAG;
    }
}
