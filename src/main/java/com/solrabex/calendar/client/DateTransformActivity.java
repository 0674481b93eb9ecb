/*
 * Hosts three date tools as swipeable pages under a tab strip tinted with the theme color. Each
 * resume repaints the title bar, creates the page fragments by reflection from fragmentArray,
 * hands them to a pager adapter, wires the back button and then builds the tab strip. The tab
 * strip and the pager drive each other: a tapped title moves the pager, and pager scrolling is
 * forwarded to the indicator. Positions in fragmentArray and tabTag must match, since a title's
 * index is used directly as the page index.
 */
package com.solrabex.calendar.client;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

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

public class DateTransformActivity extends BaseActivity {
    private final String TAG = "DateTransformActivity";
    private ViewPager mPager = null;
    private ImageView btnBack = null;

    /**
     * Page classes in display order; each is created with newInstance, so each needs a public
     * no-argument constructor.
     */
    private Class[] fragmentArray = new Class[]{
            TransformFragment.class,
            IntervalFragment.class,
            CalculateFragment.class,
    };
    /**
     * Tab titles, index-aligned with fragmentArray; its length sets how many titles are drawn.
     */
    private String[] tabTag = new String[]{"日期互转", "日期间隔", "日期推算"};
    /**
     * Kept across resumes, so it is cleared before being refilled.
     */
    private List<Fragment> list = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transform);
    }

    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.title).setBackgroundColor(themeColor);
        // Runs on every resume rather than once in onCreate, so a theme color changed elsewhere is
        // applied when the user returns.
        init();
    }

    public void init() {
        mPager = findViewById(R.id.view_pager);
        FragmentManager fragmentManager = getSupportFragmentManager();
        list.clear();
        for (Class fragmentClass : fragmentArray) {
            try {
                // A class that throws here is logged and skipped, so every later page moves down
                // one index.
                list.add((Fragment) fragmentClass.newInstance());
            } catch (Exception e) {
                Log.e(TAG, "error : " + e.getMessage());
            }
        }
        //为viewPager依次添加界面Fragment
        mPager.setAdapter(new BaseFragmentPagerAdapter(fragmentManager, list));

        btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this screen and returns to whatever opened it.
                finish();
            }
        });

        initMagicUI();
    }

    private void initMagicUI() {
        final MagicIndicator magicIndicator = findViewById(R.id.magic_indicator);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        // Adjust mode spreads the titles evenly across the strip width instead of letting the
        // strip scroll.
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return tabTag.length;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ClipPagerTitleView clipPagerTitleView = new ClipPagerTitleView(context);
                clipPagerTitleView.setText(tabTag[index]);
                // Unselected titles are grey; the theme-colored clip color fills the title text as
                // the selection reaches it.
                clipPagerTitleView.setTextColor(0xFFAAAAAA);
                clipPagerTitleView.setClipColor(themeColor);
                clipPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // index is final so each listener captures its own title's position;
                        // tapping title 2 selects page 2.
                        mPager.setCurrentItem(index);
                    }
                });
                return clipPagerTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                // The underline under the selected title uses the same theme color as the clip
                // color.
                indicator.setColors(themeColor);
                return indicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // Forwards pager swipes to the indicator so the underline tracks scrolling. Title clicks
        // drive the pager the other way. The listener of an earlier resume is dropped first.
        mPager.clearOnPageChangeListeners();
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
