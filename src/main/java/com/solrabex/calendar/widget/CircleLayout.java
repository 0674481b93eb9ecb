package com.solrabex.calendar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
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

    /**
     * radius keeps its default of 100 here. Only the three-argument constructor reads
     * circle_layout.
     */
    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.circle_layout, defStyleAttr, 0);
        // Reads index 1 of the circle_layout styleable as a pixel dimension, keeping the current
        // radius when it is absent.
        radius = attributes.getDimension(1, radius);
        // TypedArray instances are pooled and must be recycled after reading.
        attributes.recycle();
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
    }
}
