/*
 * Draws two horizontal gradient bars with a round thumb on each and reports the color the user
 * picks. The first bar cycles through hues, and the second runs from the hue under the first thumb
 * to black. Touches set firstPercent and secondPercent. Each draw turns those positions into
 * colors, copies the hue into secondColors[0] and notifies listeners with the color under the
 * second thumb. setSelectColor works the other way and maps a color back to the two positions.
 * onMeasure must run before drawing or touching, because it builds the bar rectangles and shaders.
 */
package com.solrabex.calendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solrabex.calendar.service.OnColorSelectListener;
import com.solrabex.calendar.service.PixelHelper;

import java.util.ArrayList;

public class ColorPicker extends View implements View.OnTouchListener {

    /**
     * Seven stops, red, magenta, blue, cyan, green, yellow, then red again, so each of the six
     * spans covers one sixth of the bar.
     */
    private int[] colors = {0XFFFF0000,0xFFFF00FF,0xFF0000FF,0xFF00FFFF,0xFF00FF00,0xFFFFFF00,0XFFFF0000};
    /**
     * Index 0 is overwritten with the current hue; index 1 stays black, the right end of the
     * second bar.
     */
    private int[] secondColors = {0XFFFF0000,0xFF000000};
    private Paint firstCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint secondCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint secondShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The color last passed to setSelectColor; the default 0 is black with zero alpha.
     */
    private int selectColor = 0;

    private int width = 0;
    private int height = 0;
    private int itemHeight = 0;

    /**
     * Both stay null until the first onMeasure.
     */
    private RectF rectF = null;
    private RectF rectS = null;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP, so a drag moves only the bar it began on.
     */
    private boolean touchFirst = false;
    private boolean touchSecond = false;
    /**
     * Fractions from 0 to 1 along their bars.
     */
    private float firstPercent = 0;
    private float secondPercent = 0;

    /**
     * Called in the order they were added; a listener added twice is called twice.
     */
    private ArrayList<OnColorSelectListener> listeners = new ArrayList<>();

    /**
     * Uses the four-argument View constructor, which needs API level 21 or higher.
     */
    public ColorPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ColorPicker(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPicker(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * firstPercent must be computed before secondColors[0] is taken from it. The default
     * selectColor 0 places the hue thumb at 4/6 (green) and the brightness thumb at 1 (black).
     */
    public void init(){
        // Clickable, so that once the listener returns false the view's own touch handling
        // consumes ACTION_DOWN and the following MOVE and UP events still arrive.
        setClickable(true);
        setOnTouchListener(this);
        firstPercent = calculateFirstPercent(selectColor);
        secondColors[0] = calculateLoc(colors, firstPercent);
        secondPercent = calculateSecondPercent(selectColor);
        firstCirclePaint.setColor(selectColor);
    }

    /**
     * Re-derives both thumb positions from the color and redraws; returns this for chaining.
     */
    public ColorPicker setSelectColor(int color){
        selectColor = color;
        init();
        invalidate();
        return this;
    }

    /**
     * Both gradients start 2 px left of their bars and end at the right edge; the second reads
     * secondColors when it is built.
     */
    private void  setShaders(){
        shapePaint.setShader(new LinearGradient(rectF.left - 2,
                0f,
                rectF.right,
                0f,
                colors,
                null,
                Shader.TileMode.REPEAT));

        secondShapePaint.setShader(new LinearGradient(rectS.left - 2,
                0f, rectS.right,
                0f, secondColors,
                null,
                Shader.TileMode.REPEAT));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean unspecifiedWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        boolean unspecifiedHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;
        // An UNSPECIFIED dimension becomes an exact 300 dp wide or 200 dp high; AT_MOST and
        // EXACTLY sizes are used as given.
        if (unspecifiedWidth){
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(PixelHelper.dip2px(getContext(), 300), MeasureSpec.EXACTLY);
        }
        if (unspecifiedHeight){
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(PixelHelper.dip2px(getContext(), 200), MeasureSpec.EXACTLY);
        }

        itemHeight = PixelHelper.dip2px(getContext(), 10);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        // Both bars are inset 100 px on each side and are itemHeight (10 dp) thick, centred at one
        // third and two thirds of the height; they share one horizontal span, so one x-to-percent
        // mapping serves both.
        rectF = new RectF(100, height/3 - itemHeight/2, width - 100, height/3 + itemHeight/2);
        rectS = new RectF(100, height*2/3 - itemHeight/2, width - 100, height*2/3 + itemHeight/2);
        // Shaders must be built after the rectangles, because their endpoints come from them.
        setShaders();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilt on every draw so the second bar uses whatever hue is then stored in
        // secondColors[0].
        setShaders();
        canvas.drawRoundRect(rectF, itemHeight/2, itemHeight/2, shapePaint);
        canvas.drawRoundRect(rectS, itemHeight/2, itemHeight/2, secondShapePaint);

        drawCircle(canvas);
    }

    /**
     * Rounded linear interpolation. For example, start=255, end=0, percent=0.5 gives 255 +
     * round(-127.5) = 128.
     */
    private int ave(int start, int end, float percent){
        return start + Math.round(percent * (end - start));
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_DOWN selects a bar only inside its horizontal span and within 20 px above or
        // below it; when both bands contain the point, the first bar wins.
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                if (x < rectF.right && x > rectF.left){
                    if (y > rectF.top - 20 && y < rectF.bottom + 20){
                        touchFirst = true;
                        firstPercent = calculatePercent(motionEvent);
                    }else if (y > rectS.top - 20 && y < rectS.bottom + 20){
                        secondPercent = calculatePercent(motionEvent);
                        touchSecond = true;
                    }
                }
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchFirst) {
                    firstPercent = calculatePercent(motionEvent);
                }
                if (touchSecond) {
                    secondPercent = calculatePercent(motionEvent);
                }
                invalidate();
                break;
            // Listeners get the final color before the drag flags are cleared.
            case MotionEvent.ACTION_UP:
                invalidate();
                onColorSelected();
                touchFirst = false;
                touchSecond = false;
                break;
        }
        // Returning false lets the event reach the view's onTouchEvent.
        return false;
    }

    /**
     * Thumb radius is itemHeight/2 + 10 px, centred on the bar's middle line. The first thumb
     * shows the pure hue, which then becomes the left end of the second bar. The second thumb
     * shows the mix of that hue with black.
     */
    private void drawCircle(Canvas canvas){
        int color = calculateLoc(colors, firstPercent);
        firstCirclePaint.setColor(color);
        canvas.drawCircle(rectF.left + rectF.width() * firstPercent, rectF.top + itemHeight/2, itemHeight/2 + 10, firstCirclePaint);
        secondColors[0] = color;
        color = calculateLoc(secondColors, secondPercent);
        secondCirclePaint.setColor(color);
        canvas.drawCircle(rectS.left + rectS.width() * secondPercent, rectS.top + itemHeight/2, itemHeight/2 + 10, secondCirclePaint);

        // Listeners are notified on every redraw, including during a drag, not only on release.
        onColorSelected();
    }


    private int calculateLoc(int[] colors, float percent){
        // Clamping keeps prevPos + 1 inside the array; at percent 1 with seven stops, prevPos
        // would be 6 and colors[7] would not exist.
        if (percent >= 1) percent = 0.99999f;
        if (percent <= 0) percent = 0;
        //需要知道用颜色的数组知道目前划过的区间
        float adjustedPos = percent * (colors.length - 1);
        //颜色区间位置的int值
        int prevPos = (int) adjustedPos;
        // For example, percent 0.25 over the seven hue stops gives adjustedPos 1.5: magenta and
        // blue mixed half and half, giving 0xFF8000FF.
        float mapedP = adjustedPos - prevPos;

        int prevColor = colors[prevPos];
        int nextColor = colors[prevPos + 1];
        int a = ave(Color.alpha(prevColor), Color.alpha(nextColor), mapedP);
        int r = ave(Color.red(prevColor), Color.red(nextColor), mapedP);
        int g = ave(Color.green(prevColor), Color.green(nextColor), mapedP);
        int b = ave(Color.blue(prevColor), Color.blue(nextColor), mapedP);
        return Color.argb(a, r, g, b);
    }

    /**
     * Black returns 0.9999 and a red-only color returns 0. When exactly two channels are nonzero,
     * the larger of the two is scaled to 255 before searching this.colors; for example, r=100,
     * g=0, b=200 becomes r=127, b=255. In the red-and-green case, red is always set to 255. Colors
     * with all three channels set, or with only green or only blue, are searched as they are.
     */
    private float calculatePercent(int[] colors, int selectColor){
        float maxPercent = 0.9999f;
        float minPercent = 0.0f;
        float[] wholePercentForEachEdge = new float[colors.length - 1];
        int selectRed = Color.red(selectColor);
        int selectGreen = Color.green(selectColor);
        int selectBlue = Color.blue(selectColor);
        boolean redNoColor = selectRed == 0;
        boolean greenNoColor = selectGreen == 0;
        boolean blueNoColor = selectBlue == 0;
        if (redNoColor && greenNoColor && blueNoColor){
            return maxPercent;
        }
        if (!redNoColor && greenNoColor && blueNoColor){
            return minPercent;
        }
        if (!redNoColor && greenNoColor && !blueNoColor){
            if (selectRed <= selectBlue){
                selectRed = (int) (((float)selectRed/(float)selectBlue)*255f);
                selectBlue = 255;
            }else {
                selectBlue = (int) (((float)selectBlue/(float)selectRed)*255f);
                selectRed = 255;
            }
        }else if (redNoColor && !greenNoColor && !blueNoColor){
            if (selectGreen <= selectBlue){
                selectGreen = (int) (((float)selectGreen/(float)selectBlue)*255f);
                selectBlue = 255;
            }else {
                selectBlue = (int) (((float)selectBlue/(float)selectGreen)*255f);
                selectGreen = 255;
            }
        }else if (!redNoColor && !greenNoColor && blueNoColor){
            if (selectRed > selectGreen){
                selectGreen = (int) (((float)selectGreen/(float)selectRed)*255f);
            }else {
                selectGreen = (int) (((float)selectRed/(float)selectGreen)*255f);
            }
            selectRed = 255;
        }
        return calculatePercent(this.colors, Color.argb(255, selectRed, selectGreen, selectBlue), true);
    }



    /**
     * Euclidean distance over red, green and blue, ignoring alpha, with a strict bound; a
     * difference of 10 in each channel gives about 17.3, which is similar under 20.
     */
    private boolean isSimilarColor(int color0, int color1, int sensity){
        int redDiff = (Color.red(color0) - Color.red(color1));
        int greenDiff = (Color.green(color0) - Color.green(color1));
        int blueDiff = (Color.blue(color0) - Color.blue(color1));
        double diff = Math.sqrt(redDiff*redDiff + greenDiff*greenDiff + blueDiff*blueDiff);
        return diff < sensity;
    }

    /**
     * For each span between adjacent stops, aveBack gives where each channel falls between the
     * span's ends; a channel that is constant on the span gives 0 and does not overwrite, and blue
     * overrides green, which overrides red. For 0xFF7F00FF, span 0 gets 1.0 from blue, but
     * position 1/6 is magenta, 128 away. Span 1 gets 0.502 from red, and position 1.502/6 ≈ 0.2503
     * reproduces the color, so 0.2503 is returned.
     */
    private float calculatePercent(int[] colors, int selectColor, boolean exact){
        float[] wholePercentForEachEdge = new float[colors.length - 1];
        int selectRed = Color.red(selectColor);
        int selectGreen = Color.green(selectColor);
        int selectBlue = Color.blue(selectColor);
        for (int i = 0; i < colors.length - 1; ++i){
            int startColor = colors[i];
            int endColor = colors[i+1];
            int startRed = Color.red(startColor);
            int endRed = Color.red(endColor);
            int startGreen = Color.green(startColor);
            int endGreen = Color.green(endColor);
            int startBlue = Color.blue(startColor);
            int endBlue = Color.blue(endColor);
            float partialRed = aveBack(startRed, endRed, selectRed);
            float partialGreen = aveBack(startGreen, endGreen, selectGreen);
            float partialBlue = aveBack(startBlue, endBlue, selectBlue);
            if (partialRed != 0){
                wholePercentForEachEdge[i] = partialRed;
            }
            if (partialGreen != 0){
                wholePercentForEachEdge[i] = partialGreen;
            }
            if (partialBlue != 0){
                wholePercentForEachEdge[i] = partialBlue;
            }
        }
        // first edge whose interpolated color is close to the selected one
        int validIndex = 0;
        while (validIndex < wholePercentForEachEdge.length
                && !isSimilarColor(selectColor, calculateLoc(colors, (validIndex + wholePercentForEachEdge[validIndex])/(colors.length - 1)), 20)){
            validIndex++;
        }
        // When no span matches, the result is the far right of the bar.
        if (validIndex == wholePercentForEachEdge.length) return 0.9999f;
        return (validIndex + wholePercentForEachEdge[validIndex])/(colors.length -1);
    }

    /**
     * Inverse of ave: start 255, end 0, value 64 gives (64 - 255) / -255 ≈ 0.749; returns 0 when
     * start equals end, to avoid dividing by zero.
     */
    private float aveBack(int start, int end, int value){
        int dis = end - start;
        if (dis == 0) return 0;
        return (float)(value-start)/(float) dis;
    }


    /**
     * Finds which of the six hue spans the color lies in from the order of its channels, then
     * offsets by the channel that varies along that span, using its raw value over 255. For
     * example, 0xFF00FF80 falls in the cyan-to-green span: (4 - 128/255) / 6 ≈ 0.583. Pure yellow
     * gives 5/6.
     */
    private float calculateFirstPercent(int color){
        float percent = 0f;
        int r = Color.red(color);
        if (r > Color.green(color)){
            if (Color.green(color) > Color.blue(color)){
                percent = (6 - ((float)Color.green(color)/255f)) * (1f/6f);
            } else if (r > Color.blue(color)) {
                percent = (0 + ((float)Color.blue(color)/255f)) * (1f/6f);
            }else {
                percent = (2 - ((float)r/255f)) * (1f/6f);
            }
        } else {
            if (Color.blue(color) > Color.green(color)){
                percent = (2 + ((float)Color.green(color)/255f)) * (1f/6f);
            } else if (r > Color.blue(color)) {
                percent = (4 + ((float)r/255f) ) * (1f/6f);
            }else {
                percent = (4 - ((float)Color.blue(color)/255f)) * (1f/6f);
            }
        }
        return percent;
    }

    /**
     * Uses the brightest channel, so 255 gives 0 (pure hue at the left) and 0 gives 1 (black); a
     * brightest channel of 128 gives about 0.498.
     */
    private float calculateSecondPercent(int color){
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        return 1 - ((float)max/255f);
    }

    /**
     * Measured against rectF for both bars, which works because rectS has the same horizontal
     * span; the result is clamped to 0..1.
     */
    private float calculatePercent(MotionEvent event){
        float x = event.getX();
        float percent = (x - rectF.left) / rectF.width();
        if (percent > 1){
            percent = 1;
        }else if (percent < 0){
            percent = 0;
        }
        return percent;
    }

    protected void onColorSelected(){
        if (listeners.size() > 0){
            for (OnColorSelectListener selectListener : listeners) {

                // The reported color is the one under the second thumb, so it combines the hue and
                // the darkening.
                selectListener.onColorSelected(calculateLoc(secondColors, secondPercent));
            }
        }
    }

    /**
     * The listener is appended even if it is already registered.
     */
    public void addOnColorSelectListener(OnColorSelectListener listener){
        listeners.add(listener);
    }
}
