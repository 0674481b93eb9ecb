/*
 * Lets the user pick a city, either the current one from a location fix or one from a downloaded,
 * searchable list, and returns it to the caller as a "location" extra with RESULT_OK, or
 * RESULT_CANCELED on cancel. Each onResume calls initViews, which restarts location and, the first
 * time only, starts a worker thread. That thread downloads and parses the city list, sorts it with
 * PinyinComparator, puts ten hot cities in front and posts LOADED. LoadHandler then builds the
 * SortAdapter on the handler's thread and wires the side letter bar and the filter box, which both
 * read sourceDataList. onLocationChanged arms the current-location button once a fix succeeds.
 */
package com.solrabex.calendar.client;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.solrabex.calendar.R;
import com.solrabex.calendar.service.LocationHelper;
import com.solrabex.calendar.service.LocationItem;
import com.solrabex.calendar.service.OnRecyclerViewItemClickListener;
import com.solrabex.calendar.service.PermissionHelper;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.service.SortAdapter;
import com.solrabex.calendar.widget.SideBar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityPickerActivity extends BaseActivity implements
        AMapLocationListener, View.OnClickListener, OnRecyclerViewItemClickListener {
    public static final String CITY_CHANGED = "com.solrabex.calendar.client.CityPickerActivity.CITY_CHANGED";
    private LocationHelper locationHelper = new LocationHelper();
    private SideBar sideBar;
    private TextView dialog;
    private SortAdapter adapter;
    private RecyclerView sortListView;
    private EditText mFilterEditText;
    private List<LocationItem> sourceDataList;
    private LinearLayoutManager manager;
    /**
     * Message what-code posted by initLocationList when sourceDataList is complete.
     */
    private final int LOADED = 2384456;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so LOADED
     * is handled there.
     */
    private LoadHandler handler = new LoadHandler();
    /**
     * Stays null until a fix succeeds; the location button does nothing while it is null.
     */
    private LocationItem locationItem;
    /**
     * Set before the worker thread starts, so a second resume cannot start a second download.
     */
    private boolean loaded = false;

    private void initViews() {
        pinyinComparator = new PinyinComparator();
        // Location restarts on every call, including resumes after the list has loaded.
        locationHelper.init(this).setLocationListener(this).startLocation();
        sideBar = findViewById(R.id.sidebar);
        dialog = findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        sortListView = findViewById(R.id.city_list);
        manager = new LinearLayoutManager(this);
        sortListView.setLayoutManager(manager);
        // Network I/O must stay off the UI thread. Results come back through LoadHandler. The list
        // is loaded once: a later resume only restarts the location.
        if (loaded) return;
        loaded = true;
        new Thread() {
            @Override
            public void run() {
                initLocationList();
                super.run();
            }
        }.start();
    }

    /**
     * Runs on a worker thread. Responses are cached in a 1 MiB OkHttp cache under the external
     * cache dir. An IOException leaves sourceDataList null, so the list falls back to only the hot
     * cities.
     */
    private void initLocationList() {
        try {
            File cacheFile = new File(getExternalCacheDir(), "location_cache");
            Cache cache = new Cache(cacheFile, 1024 * 1024);
            OkHttpClient client = new OkHttpClient.Builder().cache(cache).build();
            Request request = new Request.Builder()
                    .url(Settings.getServerUrl(this) + "/download")
                    .build();
            Response response = client.newCall(request).execute();
            // Reads the whole response body into one string before parsing.
            String content = response.body().string();
            sourceDataList = initLocationListFromJSON(content);
        } catch (IOException e) {
            e.printStackTrace(System.err);
        }
        // Also reached when the download fails, giving an empty list that still gets the hot
        // cities.
        if (sourceDataList == null) {
            sourceDataList = new ArrayList<LocationItem>();
        }
        // Sorting happens before the hot cities are added, so they stay at the top. Each one is
        // inserted at index 0, so the last one inserted ends first and their final order is the
        // reverse of the order written here.
        Collections.sort(sourceDataList, pinyinComparator);
        sourceDataList.add(0, new LocationItem()
                .setName("合肥").setEn("热门").setId("340100")
                .setParent1("合肥").setParent2("安徽").setParent3("中国"));
        sourceDataList.add(0, new LocationItem()
                .setName("重庆").setEn("热门").setId("500000")
                .setParent1("重庆").setParent2("直辖市").setParent3("中国"));
        sourceDataList.add(0, new LocationItem()
                .setName("成都").setEn("热门").setId("510100")
                .setParent1("成都").setParent2("四川").setParent3("中国"));
        sourceDataList.add(0, new LocationItem()
                .setName("南京").setEn("热门").setId("320100")
                .setParent1("南京").setParent2("江苏").setParent3("中国"));
        sourceDataList.add(0, new LocationItem()
                .setName("长沙").setEn("热门").setId("430100")
                .setParent1("长沙").setParent2("湖南").setParent3("中国"));
        sourceDataList.add(0, new LocationItem()
                .setName("武汉").setEn("热门").setId("420100")
                .setParent1("武汉").setParent2("湖北").setParent3("中国"));
        sourceDataList.add(0, new LocationItem()
                .setName("广州").setEn("热门").setId("440100")
                .setParent1("广州").setParent2("广东").setParent3("中国"));
        sourceDataList.add(0, new LocationItem()
                .setName("深圳").setEn("热门").setId("440300")
                .setParent1("深圳").setParent2("广东").setParent3("中国"));
        sourceDataList.add(0, new LocationItem()
                .setName("上海").setEn("热门").setId("310000")
                .setParent1("上海").setParent2("直辖市").setParent3("中国"));
        sourceDataList.add(0, new LocationItem()
                .setName("北京").setEn("热门").setId("110000")
                .setParent1("北京").setParent2("直辖市").setParent3("中国"));
        // Posted only after the list is complete, so the handler never sees a partly built list.
        handler.sendEmptyMessage(this.LOADED);
    }

    /**
     * Each id is read as an int and stored as its decimal string. A JSONException ends parsing at
     * the failing entry but keeps the entries before it: if the third object lacks "en", the list
     * holds two items.
     */
    private List<LocationItem> initLocationListFromJSON(String jsonString) {
        List<LocationItem> list = new ArrayList<LocationItem>();
        try {
            JSONArray array = new JSONArray(jsonString);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                list.add(new LocationItem()
                        .setId(String.valueOf(obj.getInt("id")))
                        .setName(obj.getString("name"))
                        .setEn(obj.getString("en"))
                        .setParent1(obj.getString("parent1"))
                        .setParent2(obj.getString("parent2"))
                        .setParent3(obj.getString("parent3")));
            }
        } catch (JSONException e) {
            e.printStackTrace(System.err);
        }
        return list;
    }

    /**
     * An empty filter shows sourceDataList itself, not a copy. Otherwise an item matches if its
     * name contains the filter or its en starts with it, both compared in upper case, so "bei"
     * matches an en of "BEIJING". The matches are then re-sorted, so the hot cities no longer stay
     * at the top.
     */
    private void filterData(String filterStr) {
        List<LocationItem> filterDataList = new ArrayList<LocationItem>();
        if (TextUtils.isEmpty(filterStr)) {
            filterDataList = sourceDataList;
        } else {
            filterDataList.clear();
            for (LocationItem sortModel : sourceDataList) {
                String name = sortModel.getName();
                if (name.toUpperCase().indexOf(
                        filterStr.toUpperCase()) != -1
                        || sortModel.getEn().toUpperCase()
                        .startsWith(filterStr.toUpperCase())) {
                    filterDataList.add(sortModel);
                }
            }
            Collections.sort(filterDataList, pinyinComparator);
        }
        adapter.updateListView(filterDataList);
    }

    /**
     * Assigned in initViews before the worker thread that sorts with it starts.
     */
    private PinyinComparator pinyinComparator;

    // 根据拼音来排列列表里面的数据

    class PinyinComparator implements Comparator<LocationItem> {

        /**
         * Nulls sort last, and entries whose en starts with '#' go after all others. The rest, and
         * two '#' entries among themselves, compare en one char at a time by raw char value, so
         * case matters. Only the shorter length is compared: "BEI" vs "BEIJING" gives 0.
         */
        public int compare(LocationItem o1, LocationItem o2) {
            int i = 0;
            if (o1 == null && o2 == null)
                return 0;
            if (o1 == null)
                return 1;
            if (o2 == null)
                return -1;
            // Assumes both en values are non-empty, because the first char is read directly.
            if (o2.getEn().charAt(0) == '#' && o1.getEn().charAt(0) != '#')
                return -1;
            if (o1.getEn().charAt(0) == '#' && o2.getEn().charAt(0) != '#')
                return 1;
            int diff = o1.getEn().charAt(0) - o2.getEn().charAt(0);
            // Example: "BA" vs "BC" have a first-char diff of 0, then i becomes 1 and 'A' - 'C' =
            // -2 is returned.
            while (diff == 0
                    && i < o1.getEn().length() - 1
                    && i < o2.getEn().length() - 1) {
                i++;
                diff = o1.getEn().charAt(i) - o2.getEn().charAt(i);
            }
            return diff;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; views, listeners and location are wired in onResume.
        setContentView(R.layout.activity_city_picker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so location restarts each time; the list is downloaded once.
        initViews();
        // Requested on every resume, after location has already been started.
        PermissionHelper.getPermission(this, PermissionHelper.ACCESS_FINE_LOCATION);
        PermissionHelper.getPermission(this, PermissionHelper.INTERNET);
        PermissionHelper.getPermission(this, PermissionHelper.ACCESS_COARSE_LOCATION);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();
        Window window = getWindow();
        // setStatusBarColor takes effect only with translucent status cleared and system bar
        // backgrounds drawn.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View v = findViewById(R.id.title);
        window.setStatusBarColor(themeColor);
        v.setBackgroundColor(themeColor);
        v.findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    private void onLocationSelected(LocationItem item){
        setResult(RESULT_OK, new Intent().putExtra("location",item));
        finish();
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // An error code of 0 means success. Only then is the button's click listener set, so the
        // button stays inert until a fix arrives. Location stops after the first callback either
        // way, giving one fix per resume.
        if (aMapLocation != null) {
            if (aMapLocation.getErrorCode() == 0) {
                String city = aMapLocation.getCity();
                ((TextView) findViewById(R.id.loc)).setText(city);
                findViewById(R.id.btn_location).setOnClickListener(this);
                locationItem = new LocationItem(aMapLocation);
            } else {
                Log.e("AmapError", "location Error, ErrCode:"
                        + aMapLocation.getErrorCode() + ", errInfo:"
                        + aMapLocation.getErrorInfo());
                ((TextView) findViewById(R.id.loc)).setText("定位失败");
            }
        }
        locationHelper.stopLocation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.btn_location:
                if (locationItem != null) {
                    onLocationSelected(locationItem);
                }
                break;
        }
    }

    @Override
    public void onItemClick(int position) {
        // position indexes the adapter's current, possibly filtered, list rather than
        // sourceDataList.
        onLocationSelected(adapter.getDataList().get(position));
    }

    /**
     * Builds the adapter on the handler's thread and wires the side bar and filter box, which all
     * need the loaded list.
     */
    private class LoadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == LOADED) {
                adapter = new SortAdapter(
                        CityPickerActivity.this,
                        sourceDataList)
                        .setOnRecyclerViewItemClickListener(CityPickerActivity.this);
                sortListView.setAdapter(adapter);
                sideBar.setOnTouchingLetterChangedListener(
                        new SideBar.OnTouchingLetterChangedListener() {
                            @Override
                            public void onTouchingLetterChanged(String letter) {
                                // Only the first letter, in upper case, is looked up; -1 means the
                                // adapter has no section for it.
                                int position = adapter.getPositionForSection(letter.toUpperCase().charAt(0));
                                if (position != -1 && manager != null) {
                                    manager.scrollToPositionWithOffset(position, 0);
                                    manager.setStackFromEnd(true);
                                    // A synthetic ACTION_CANCEL is sent to the list so that any
                                    // gesture it is tracking ends after the programmatic scroll.
                                    sortListView.dispatchTouchEvent(MotionEvent.obtain(
                                            SystemClock.uptimeMillis(),
                                            SystemClock.uptimeMillis(),
                                            MotionEvent.ACTION_CANCEL, 0, 0, 0));
                                }
                            }
                        });
                // The filter listener is attached only here, so text typed before the list loads
                // filters nothing until the next change.
                mFilterEditText = findViewById(R.id.filter_edit);
                mFilterEditText.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                        // Filters again on every text change, using the full text typed so far.
                        filterData(s.toString());
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void afterTextChanged(Editable s) {
                    }
                });
            }
            super.handleMessage(msg);
        }
    }
}
