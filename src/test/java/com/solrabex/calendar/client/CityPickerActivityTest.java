package com.solrabex.calendar.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.TestSupport;
import com.solrabex.calendar.service.LocationItem;
import com.solrabex.calendar.service.SortAdapter;
import com.solrabex.calendar.widget.SideBar;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CityPickerActivityTest {
    private static final List<String> HOT = Arrays.asList("北京", "上海", "深圳", "广州", "武汉", "长沙", "南京",
            "成都", "重庆", "合肥");

    private CityPickerActivity open() throws InterruptedException {
        ActivityController<CityPickerActivity> controller = Robolectric.buildActivity(CityPickerActivity.class);
        CityPickerActivity activity = controller.setup().get();
        TestSupport.idle(1500);
        return activity;
    }

    private static SortAdapter adapter(Activity activity) {
        return (SortAdapter) ((RecyclerView) activity.findViewById(R.id.city_list)).getAdapter();
    }

    private static String name(SortAdapter adapter, int position) {
        return ((LocationItem) adapter.getDataList().get(position)).getName();
    }

    @Test
    public void listDownloadsWithHotCitiesOnTopFiltersJumpsAndReturnsTheTappedCity() throws Exception {
        HttpServer server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        CityPickerActivity activity = open();
        SortAdapter adapter = adapter(activity);
        assertEquals(HOT.size() + 38, adapter.getItemCount());
        for (int i = 0; i < HOT.size(); i++) assertEquals(HOT.get(i), name(adapter, i));
        assertEquals("北京", name(adapter, HOT.size()));

        // the side bar's letter S jumps to the first city whose pinyin starts with s
        SideBar sideBar = (SideBar) activity.findViewById(R.id.sidebar);
        float y = (Arrays.asList(SideBar.LETTERS).indexOf("S") + 0.5f) * sideBar.getHeight() / SideBar.LETTERS.length;
        long now = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        TestSupport.idle(200);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.city_list);
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("上海", name(adapter, first));
        assertEquals("S", ((TextView) activity.findViewById(R.id.dialog)).getText().toString());

        ((EditText) activity.findViewById(R.id.filter_edit)).setText("SH");
        assertEquals(Arrays.asList("上海", "沈阳", "深圳", "石家庄"),
                Arrays.asList(name(adapter, 0), name(adapter, 1), name(adapter, 2), name(adapter, 3)));
        assertEquals(4, adapter.getItemCount());
        ((EditText) activity.findViewById(R.id.filter_edit)).setText("");
        assertEquals("北京", name(adapter, 0));

        ((EditText) activity.findViewById(R.id.filter_edit)).setText("shen");
        TestSupport.idle(200);
        View row = list.getLayoutManager().findViewByPosition(1).findViewById(R.id.item);
        row.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LocationItem city = (LocationItem) shadowOf(activity).getResultIntent().getSerializableExtra("location");
        assertEquals("深圳", city.getName());
        assertEquals("440300", city.getId());
        server.stop(0);
    }

    @Test
    public void withTheServerDownOnlyTheHotCitiesShow() throws Exception {
        TestSupport.startServer(RuntimeEnvironment.getApplication()).stop(0);
        SortAdapter adapter = adapter(open());
        assertEquals(HOT.size(), adapter.getItemCount());
        for (int i = 0; i < HOT.size(); i++) assertEquals(HOT.get(i), name(adapter, i));
    }
}
