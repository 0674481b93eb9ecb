/*
 * Runs the main screen: a two-page ViewPager with the calendar and event fragments, a floating
 * button that opens the add-event screen, and side-menu entries that open the transform, theme,
 * font size, weekday-first and city screens or import the system calendar. onCreate starts
 * BackgroundService, builds the pager, sends every clickable id to onClick and binds three
 * switches to their Settings values. onResume paints the theme colour onto the menu title, the
 * button and the switches. The import ends in an EVENT_CHANGED broadcast and a saved city in a
 * CITY_CHANGED broadcast, so other screens can reload.
 */
package com.solrabex.calendar.client;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Toast;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.BackgroundService;
import com.solrabex.calendar.service.BaseFragmentPagerAdapter;
import com.solrabex.calendar.service.EventItem;
import com.solrabex.calendar.service.LocationItem;
import com.solrabex.calendar.service.OnRemoteActionCompleteListener;
import com.solrabex.calendar.service.PermissionHelper;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.service.SystemCalendarHelper;
import com.solrabex.calendar.widget.Switch;

import java.util.ArrayList;
import java.util.List;

/**
 * 主界面：日历和事件两页，右下角按钮添加事件，侧边栏里是各个设置入口和开关
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final int CITY_REQUEST = 1;

    private ViewPager viewPager;
    private Switch weatherSwitch, syncSwitch, keepAliveSwitch;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // 主界面不能右划返回
        slideBackAble = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // 安排最近的提醒；不常驻时服务安排好后自行停止
        startService(new Intent(this, BackgroundService.class));

        // The list order fixes the page indices: the calendar is page 0 and the events page 1, and
        // the tab clicks in onClick rely on that.
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new CalendarFragment());
        fragments.add(new EventFragment());
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new BaseFragmentPagerAdapter(getSupportFragmentManager(), fragments));

        // Every id here must exist in activity_main, because findViewById's result is used without
        // a check. Each one also needs a matching case in onClick, or the click does nothing.
        int[] clickIds = {R.id.fab_add_event, R.id.tab_calendar_page, R.id.tab_event_page, R.id.entry_transform,
                R.id.entry_theme, R.id.entry_font_size, R.id.entry_weekday_first, R.id.entry_city, R.id.entry_import};
        for (int id : clickIds) {
            findViewById(id).setOnClickListener(this);
        }

        // Each switch is first set from its stored value and only then given a listener, which
        // writes every later toggle straight to Settings.
        weatherSwitch = findViewById(R.id.switch_weather);
        weatherSwitch.setOn(Settings.getShowWeather(this));
        weatherSwitch.setOnStateChangedListener(new Switch.OnStateChangedListener() {
            @Override
            public void onStateChanged(boolean isOn) {
                Settings.saveShowWeather(MainActivity.this, isOn);
            }
        });
        syncSwitch = findViewById(R.id.switch_sync);
        syncSwitch.setOn(Settings.getAutoSync(this));
        syncSwitch.setOnStateChangedListener(new Switch.OnStateChangedListener() {
            @Override
            public void onStateChanged(boolean isOn) {
                Settings.saveAutoSync(MainActivity.this, isOn);
            }
        });
        keepAliveSwitch = findViewById(R.id.switch_keep_alive);
        keepAliveSwitch.setOn(Settings.isKeepAlive(this));
        keepAliveSwitch.setOnStateChangedListener(new Switch.OnStateChangedListener() {
            @Override
            public void onStateChanged(boolean isOn) {
                Settings.saveKeepAlive(MainActivity.this, isOn);
            }
        });
    }

    /**
     * Runs on each return to this screen, not only once, so a theme colour changed on another
     * screen is painted onto the title, the button and all three switches.
     */
    @Override
    protected void onResume() {
        super.onResume();
        findViewById(R.id.menu_title).setBackgroundColor(themeColor);
        findViewById(R.id.fab_add_event).setBackgroundTintList(ColorStateList.valueOf(themeColor));
        weatherSwitch.setSelectColor(themeColor);
        syncSwitch.setSelectColor(themeColor);
        keepAliveSwitch.setSelectColor(themeColor);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fab_add_event:
                startActivity(new Intent(this, AddEventActivity.class));
                break;
            case R.id.tab_calendar_page:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tab_event_page:
                viewPager.setCurrentItem(1);
                break;
            case R.id.entry_transform:
                startActivity(new Intent(this, DateTransformActivity.class));
                break;
            case R.id.entry_theme:
                startActivity(new Intent(this, ThemeActivity.class));
                break;
            case R.id.entry_font_size:
                startActivity(new Intent(this, FontSizeActivity.class));
                break;
            case R.id.entry_weekday_first:
                startActivity(new Intent(this, WeekdayFirstActivity.class));
                break;
            case R.id.entry_city:
                // Started for a result so that onActivityResult can store the picked city;
                // CITY_REQUEST tells that reply apart from others.
                startActivityForResult(new Intent(this, CityPickerActivity.class), CITY_REQUEST);
                break;
            case R.id.entry_import:
                // A true result from checkPermission leads to a permission request, and the import
                // then waits for onRequestPermissionsResult; a false result imports at once.
                if (PermissionHelper.checkPermission(this, PermissionHelper.READ_CALENDAR)) {
                    PermissionHelper.getPermission(this, PermissionHelper.READ_CALENDAR);
                } else {
                    importSystemCalendar();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the calendar request is handled, and the import runs only if checkPermission now
        // returns false, so a refusal imports nothing and shows no message.
        if (requestCode == PermissionHelper.READ_CALENDAR
                && !PermissionHelper.checkPermission(this, PermissionHelper.READ_CALENDAR)) {
            importSystemCalendar();
        }
    }

    /**
     * Reads events through SystemCalendarHelper. In the callback it saves each one, broadcasts
     * EVENT_CHANGED so lists reload, and shows the count; an empty result still broadcasts and
     * reports 0 events.
     */
    private void importSystemCalendar() {
        SystemCalendarHelper.getSystemCalendarEvent(this, new OnRemoteActionCompleteListener<List<EventItem>>() {
            @Override
            public void OnRemoteActionComplete(List<EventItem> items) {
                for (EventItem item : items) {
                    item.save();
                }
                sendBroadcast(new Intent(AddEventActivity.EVENT_CHANGED));
                Toast.makeText(MainActivity.this, "已导入" + items.size() + "个事件", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, any other request, or a reply without data leaves the stored
        // location as it was.
        if (requestCode == CITY_REQUEST && resultCode == RESULT_OK && data != null) {
            // 选中的城市作为天气的位置；日历页回到前台时按它取天气
            Settings.saveLoc(this, (LocationItem) data.getSerializableExtra("location"));
            // Sent after the save, so a receiver that reads the location sees the new city.
            sendBroadcast(new Intent(CityPickerActivity.CITY_CHANGED));
        }
    }
}
