/*
 * Paints a rounded rectangle in one colour, filled or as an outline, sized from the drawable's
 * bounds. setIfFill picks the style and stroke width, setRadius the corner radius and setmColor
 * the colour; each setter calls invalidateSelf so the host redraws.
 */
package com.solrabex.calendar.widget;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class RoundCornerDrawable extends Drawable {
    private Paint mPaint = null;
    private int mColor = Color.parseColor("#79CDCD");
    private int mRadius=0;
    /**
     * The paint starts with FILL style and zero stroke width, so a new drawable fills its full
     * size with square corners until setRadius is called.
     */
    public RoundCornerDrawable(int color){
        mPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
        mColor=color;
        mPaint.setColor(mColor);
    }

    /**
     * Switching back to fill keeps the earlier stroke width, so the filled shape stays inset by
     * it.
     */
    public void setIfFill(boolean solid,int border){
        if (!solid){
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(border);
        }else {
            mPaint.setStyle(Paint.Style.FILL);
        }
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        int height= getBounds().height();
        int width=getBounds().width();
        float border=mPaint.getStrokeWidth();



        // Coordinates start at the canvas origin, not at the bounds' left and top. With bounds of
        // 100x40 and border 4, the outline runs from (4,4) to (96,36), and the stroke, centred on
        // it, reaches 2 px from each edge.
        canvas.drawRoundRect(border,border,width-border,height-border,mRadius,mRadius,mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    public void setRadius(int radius){
        mRadius=radius;
        invalidateSelf();
    }
    public void setmColor(int color){
        mColor=color;
        mPaint.setColor(mColor);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
