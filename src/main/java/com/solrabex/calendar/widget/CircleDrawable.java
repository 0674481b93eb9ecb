/*
 * Paints a filled, anti-aliased oval that fills the drawable's bounds, which gives a circle when
 * the bounds are square. Color, alpha and color filter all go to one shared Paint, and each setter
 * calls invalidateSelf so the host redraws.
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

public class CircleDrawable extends Drawable {

    private Paint mPaint = null;
    private int mColor = Color.parseColor("#79CDCD");

    public CircleDrawable(int color){
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mColor = color;
        mPaint.setColor(mColor);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Bounds are read on every draw, so the oval follows whatever bounds the host sets.
        canvas.drawOval(getBounds().left, getBounds().top, getBounds().right, getBounds().bottom, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    public void setmColor(int color){
        mColor = color;
        mPaint.setColor(mColor);
        invalidateSelf();
    }

    public int getColor(){
        return mColor;
    }

    @Override
    public int getOpacity() {
        // Translucent because the area outside the oval stays transparent and alpha can be
        // lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
