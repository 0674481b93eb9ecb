/*
 * Lets the user pick an app theme colour, either with red, green and blue seek bars or by tapping
 * a swatch in a horizontal list of recent or recommended colours. The pick is previewed live on
 * the status bar, the title, the bar tints and a circle. Every change goes through setColor, which
 * also moves the bars; the changeInSet flag stops the bars' own change callbacks from feeding back
 * into setColor while it runs. The pick is kept in the inherited themeColor field, survives
 * recreation through the saved state, and reaches Settings only on save, which then asks the bound
 * background service for a restart and kills this process.
 */
package com.solrabex.calendar.client;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.BackgroundService;
import com.solrabex.calendar.service.BaseRecyclerViewAdapter;
import com.solrabex.calendar.service.MyViewHolder;
import com.solrabex.calendar.service.OnBindViewHolderListener;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.widget.CircleDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class ThemeActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener,
 View.OnClickListener, OnBindViewHolderListener<Integer> {
    private View title = null;
    private View btnBack = null;
    private View btnSave = null;
    private View dsp = null;
    /**
     * Parsed from the strings in Settings' recent set; it is cleared in initRecent, so repeated
     * init calls on resume don't add the same entries twice.
     */
    private ArrayList<Integer> recent = new ArrayList<>();
    /**
     * Copied from Constants.RECOMMEND_THEME and sorted by signed int value, so the display order
     * follows the packed integer and not the array order.
     */
    private ArrayList<Integer> recommend = new ArrayList<>();
    private RecyclerView recentColors = null, recommendColors = null;
    private BaseRecyclerViewAdapter<Integer> recentAdapter = null;
    private BaseRecyclerViewAdapter<Integer> recommendAdapter = null;

    private SeekBar red = null;
    private SeekBar blue = null;
    private SeekBar green = null;

    private TextView tvRed = null;
    private TextView tvBlue = null;
    private TextView tvGreen = null;

    /**
     * Filled in once the BackgroundService binding connects; sendMsgToService sends the restart
     * request through it.
     */
    private Messenger mService = null;

    /**
     * True only while setColor moves the bars. It makes onProgressChanged ignore those
     * programmatic setProgress calls; without it, moving red first would rebuild a colour from the
     * new red and the old green and blue, and re-enter setColor.
     */
    private Boolean changeInSet = false;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme);
        // Starts from the stored colour. A pick that was not saved before recreation replaces it
        // from the "preColor" key written in onSaveInstanceState.
        themeColor = Settings.getColor(this);

        // 恢复临时数据
        if (savedInstanceState != null) {
            themeColor = savedInstanceState.getInt("preColor", themeColor);
        }

        init();
        setColor(themeColor);
        // BIND_AUTO_CREATE starts the service if needed; onDestroy releases the binding.
        bindService(new Intent(this, BackgroundService.class), mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(mConnection);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Runs init again on every resume, which resets the bars from themeColor and rebuilds both
        // lists. BaseActivity.onResume reads the saved colour, so the colour picked and not yet
        // saved is set again after it.
        int picked = themeColor;
        init();
        super.onResume();
        setColor(picked);
    }

    /**
     * Looks up the views, tints the bars and sets their positions from themeColor, then attaches
     * the listeners and rebuilds both swatch lists. On the first call the bar listener is attached
     * only after setProgress. On later calls from onResume it is already attached, so each
     * setProgress here can pass through onProgressChanged into setColor.
     */
    public void init() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        btnBack = findViewById(R.id.btn_back);
        btnSave = findViewById(R.id.btn_save);
        dsp = findViewById(R.id.dsp);
        title = findViewById(R.id.title);

        tvRed = findViewById(R.id.tv_red);
        tvBlue = findViewById(R.id.tv_blue);
        tvGreen = findViewById(R.id.tv_green);

        red = findViewById(R.id.sb_red);
        blue = findViewById(R.id.sb_blue);
        green = findViewById(R.id.sb_green);

        ColorStateList csl = ColorStateList.valueOf(themeColor);
        red.setThumbTintList(csl);
        red.setProgressTintList(csl);
        blue.setThumbTintList(csl);
        blue.setProgressTintList(csl);
        green.setThumbTintList(csl);
        green.setProgressTintList(csl);

        red.setProgress(Color.red(themeColor));
        blue.setProgress(Color.blue(themeColor));
        green.setProgress(Color.green(themeColor));
        tvRed.setText(red.getProgress() + "");
        tvBlue.setText(blue.getProgress() + "");
        tvGreen.setText(green.getProgress() + "");

        red.setOnSeekBarChangeListener(this);
        blue.setOnSeekBarChangeListener(this);
        green.setOnSeekBarChangeListener(this);

        recentColors = findViewById(R.id.theme_recent);
        recommendColors = findViewById(R.id.theme_recommend);

        setListener();
        initRecent();
        initRecommend();
    }

    /**
     * Shows the stored recent colours in a horizontal list. A null set leaves the list empty, and
     * the display order is whatever order the returned set iterates in. A string that isn't a
     * decimal int makes parseInt throw NumberFormatException.
     */
    private void initRecent() {
        // 设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        recentColors.setLayoutManager(layoutManager);

        // 设置适配器
        recent.clear();
        Set<String> colors = Settings.getRecentColor(this);
        if (colors != null) {
            for (String s : colors) {
                recent.add(Integer.parseInt(s));
            }
        }
        recentAdapter = new BaseRecyclerViewAdapter<>(recent, R.layout.item_color);
        recentAdapter.setOnBindViewHolderListener(this);
        recentColors.setAdapter(recentAdapter);
    }

    private void initRecommend() {
        // 设置布局管理器
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        recommendColors.setLayoutManager(layoutManager);

        // 设置适配器
        recommend.clear();
        for (int i : Constants.RECOMMEND_THEME) {
            recommend.add(i);
        }

        // Sorting happens after each refill, so the order is the same on every resume.
        Collections.sort(recommend);
        recommendAdapter = new BaseRecyclerViewAdapter<>(recommend, R.layout.item_color);
        recommendAdapter.setOnBindViewHolderListener(this);
        recommendColors.setAdapter(recommendAdapter);
    }

    public void setListener() {
        btnBack.setOnClickListener(this);
        btnSave.setOnClickListener(this);
    }

    /**
     * Changes the preview: it stores the colour, paints the status bar, bar tints, title and
     * circle, and moves the bars to the colour's channels with changeInSet raised.
     */
    public void setColor(int color) {
        themeColor = color;
        changeInSet = true;

        Window window = getWindow();
        // The translucent-status flag has to be cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
        // added for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(themeColor);

        ColorStateList csl = ColorStateList.valueOf(themeColor);
        red.setThumbTintList(csl);
        red.setProgressTintList(csl);
        blue.setThumbTintList(csl);
        blue.setProgressTintList(csl);
        green.setThumbTintList(csl);
        green.setProgressTintList(csl);

        // Example: for 0xFF3366CC the bars move to red 51, green 102 and blue 204, and the labels
        // below show the same numbers.
        red.setProgress(Color.red(themeColor));
        blue.setProgress(Color.blue(themeColor));
        green.setProgress(Color.green(themeColor));
        tvRed.setText(red.getProgress() + "");
        tvBlue.setText(blue.getProgress() + "");
        tvGreen.setText(green.getProgress() + "");

        title.setBackgroundColor(themeColor);
        dsp.setBackground(new CircleDrawable(themeColor));

        // The flag is lowered only after every bar has moved, so the user's next drag reaches
        // setColor again.
        changeInSet = false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!changeInSet)
            setColor(Color.argb(255, red.getProgress(), green.getProgress(), blue.getProgress()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onClick(View v) {
        // Back leaves without saving, and the colour reaches Settings only through save; ids other
        // than these two return before finish().
        switch (v.getId()) {
            case R.id.btn_back:
                break;
            case R.id.btn_save:
                Settings.saveColor(this, themeColor);
                restartAPP();
                break;
            default:
                return;
        }
        finish();
    }

    /**
     * Sends the restart request as a bare what-code message. Any exception from the send is
     * printed and swallowed, so restartAPP still goes on to kill the process.
     */
    private void sendMsgToService() {
        Message msg = Message.obtain(null, BackgroundService.Constants.ACTION_RESTART_APPLICATION);
        try {
            mService.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The message is handed to the service first because nothing in this process runs after
     * killProcess.
     */
    public void restartAPP() {
        sendMsgToService();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onBindViewHolder(List<Integer> list, RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myHolder = (MyViewHolder) holder;
        final int color = list.get(position);
        myHolder.setBackground(R.id.item_color,
                new CircleDrawable(list.get(position)));
        myHolder.setText(R.id.tv_color, Color.red(color) + "," + Color.green(color) + "," + Color.blue(color));
        myHolder.setOnClickListener(R.id.item_color, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColor(color);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 保存临时数据
        outState.putInt("preColor", themeColor);
        super.onSaveInstanceState(outState);
    }

    /**
     * Recommended colours stored as packed signed ARGB ints; initRecommend copies them and sorts
     * them.
     */
    static class Constants {
        private static int[] RECOMMEND_THEME = {
                -3342439, -3355393, -10053172, -13159,
                -103, -26164, -7457462, -474163,
                -3355444, -39322, -10040116, -65485,
                -6736999, -3355597, -3368653, -6697729,
                -6697780, -26215, -3355495, -16751053,
                -6697831, -16764058, -5517841, -13408615
        };
    }
}
