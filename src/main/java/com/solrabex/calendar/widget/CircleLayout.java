package com.solrabex.calendar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

import com.solrabex.calendar.R;

public class CircleLayout extends ViewGroup {


    private float radius = 100;
    private int padding = 20;
    private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();

    public CircleLayout(Context context) {
        super(context);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.circle_layout, defStyleAttr, 0);
        // Reads the radius attribute as a pixel dimension, keeping the current radius when it is
        // absent.
        radius = attributes.getDimension(R.styleable.circle_layout_radius, radius);
        // TypedArray instances are pooled and must be recycled after reading.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Centres the children evenly on a circle of radius around the layout's centre, the first one
     * to the right of it and the rest clockwise.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int n = 0; n < count; n++) {
            View child = getChildAt(n);
            double angle = 2 * Math.PI * n / count;
            int left = (int) Math.round((r - l) / 2 + radius * Math.cos(angle)) - child.getMeasuredWidth() / 2;
            int top = (int) Math.round((b - t) / 2 + radius * Math.sin(angle)) - child.getMeasuredHeight() / 2;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }
}
