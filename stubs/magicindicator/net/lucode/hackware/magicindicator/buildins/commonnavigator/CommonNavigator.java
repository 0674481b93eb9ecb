// A small stand-in for the MagicIndicator library (net.lucode.hackware.magicindicator), written for this project: the
// real one is not served by any registry here. It holds only what the app calls.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

/**
 * The adapter's titles in a row (equal widths in adjust mode, else each as wide as its text) over its indicator.
 * The selected page's title is selected; the indicator's line goes under it and follows the pager's scrolling.
 */
public class CommonNavigator extends FrameLayout {
    private final LinearLayout titles;
    private CommonNavigatorAdapter adapter;
    private IPagerIndicator indicator;
    private boolean adjustMode;
    private int selected;
    /** Where the line is, in pages: 1.5 is halfway from the second title to the third. */
    private float linePosition;

    public CommonNavigator(Context context) {
        super(context);
        titles = new LinearLayout(context);
    }

    public void setAdjustMode(boolean adjustMode) {
        this.adjustMode = adjustMode;
        build();
    }

    public void setAdapter(CommonNavigatorAdapter adapter) {
        this.adapter = adapter;
        build();
    }

    private void build() {
        removeAllViews();
        titles.removeAllViews();
        if (adapter == null)
            return;
        indicator = adapter.getIndicator(getContext());
        if (indicator != null)
            addView((View) indicator, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(titles, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        for (int i = 0; i < adapter.getCount(); i++)
            titles.addView((View) adapter.getTitleView(getContext(), i), new LinearLayout.LayoutParams(
                    adjustMode ? 0 : LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, adjustMode ? 1 : 0));
        onPageSelected(Math.max(0, Math.min(selected, adapter.getCount() - 1)));
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        moveLine(position + positionOffset);
    }

    /**
     * Selects the page's title and puts the line under it at once: a pager's smooth scroll reports no
     * onPageScrolled while nothing is drawn (as under Robolectric). When it does, onPageScrolled moves the line on.
     */
    public void onPageSelected(int position) {
        selected = position;
        for (int i = 0; i < titles.getChildCount(); i++)
            titles.getChildAt(i).setSelected(i == position);
        moveLine(position);
    }

    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        moveLine(linePosition);
    }

    /** Puts the line under the titles at position, between two titles' spans when it is between pages. */
    private void moveLine(float position) {
        linePosition = position;
        int count = titles.getChildCount();
        if (indicator == null || count == 0)
            return;
        int i = Math.max(0, Math.min((int) Math.floor(position), count - 1));
        float offset = Math.max(0, Math.min(position - i, 1));
        View from = titles.getChildAt(i), to = titles.getChildAt(Math.min(i + 1, count - 1));
        indicator.setLine(from.getLeft() + (to.getLeft() - from.getLeft()) * offset,
                from.getRight() + (to.getRight() - from.getRight()) * offset);
    }
}
