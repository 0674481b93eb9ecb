/*
 * Shows the event lists as three pages, one per label in Tabs, with a white tab strip and
 * underline over a theme-colored header. onCreateView inflates the layout and immediately runs
 * init, which colors the header, builds one BaseEventFragment per label, installs them in the
 * pager and then attaches the tab strip. Title taps move the pager and pager scroll events are
 * forwarded to the indicator, so both stay in step. The order of Tabs is also the page order.
 */
package com.solrabex.calendar.client;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.BaseFragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ClipPagerTitleView;

public class EventFragment extends BaseFragment {
    private View parent = null;
    private ViewPager mPager = null;
    /**
     * Page labels; each is also passed to its page fragment as its tag, so an entry here both
     * names a tab and configures its page.
     */
    private String[] Tabs = {"本周", "本月", "全部"};
    /**
     * Refilled on each view creation and cleared first, so a rebuilt view does not carry pages
     * from an earlier one.
     */
    private List<Fragment> fragments = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent; the fragment framework attaches the returned view.
        parent = inflater.inflate(R.layout.fg_event, null);
        // Must run after parent is assigned, since every lookup in init goes through it.
        init();
        return parent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void init() {
        parent.findViewById(R.id.tv_title).setBackgroundColor(themeColor);
        parent.findViewById(R.id.bg_indicator).setBackgroundColor(themeColor);
        initViewPager();
    }

    private void initViewPager() {
        mPager = parent.findViewById(R.id.view_pager);
        // A limit of 5 exceeds the three pages, so all pages stay alive and keep their state while
        // swiping.
        mPager.setOffscreenPageLimit(5);
        fragments.clear();
        // The child manager is used because the pages live inside this fragment rather than
        // directly in the activity.
        FragmentManager fragmentManager = getChildFragmentManager();
        for (String tag : Tabs) {
            BaseEventFragment fragment = new BaseEventFragment();
            // The tab label is the only thing that sets the three otherwise identical page
            // fragments apart.
            fragment.setTAG(tag);
            fragments.add(fragment);
        }
        mPager.setAdapter(new BaseFragmentPagerAdapter(fragmentManager, fragments));
        initMagicUI();
    }

    private void initMagicUI() {
        final MagicIndicator magicIndicator = parent.findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(mContext);
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return Tabs.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ClipPagerTitleView clipPagerTitleView = new ClipPagerTitleView(context);
                clipPagerTitleView.setText(Tabs[index]);
                // getDimension returns the resource's size already converted to pixels.
                clipPagerTitleView.setTextSize(mContext.getResources().getDimension(R.dimen.x10));
                // Light text marks unselected titles; the white clip color fills a title as the
                // indicator reaches it.
                clipPagerTitleView.setTextColor(0xffededed);
                clipPagerTitleView.setClipColor(Color.WHITE);
                clipPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Captures this title's index, so tapping title 1 shows page 1.
                        mPager.setCurrentItem(index);
                    }
                });
                return clipPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setColors(Color.WHITE);
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Forwards each pager callback unchanged so the white underline follows swipes.
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                magicIndicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                magicIndicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                magicIndicator.onPageScrollStateChanged(state);
            }
        });
    }
}
