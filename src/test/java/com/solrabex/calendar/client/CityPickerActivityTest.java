/*
 * Robolectric tests for the city picker, which downloads its city list from the stub server that
 * TestSupport starts and shows it after a fixed block of hot cities. open sets the activity up and
 * then polls for up to 10 s until the list has an adapter, since the download runs off the main
 * thread. Each row is read through the adapter's data list or by binding it into a new holder. The
 * tests cover letter headers, the side bar jump, filtering, the returned city, a server that does
 * not answer, and the comparator's handling of entries with no letter.
 */
package com.solrabex.calendar.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CityPickerActivityTest {
    /**
     * The ten hot cities, expected in this order at the top of the list whenever it is unfiltered.
     */
    private static final List<String> HOT = Arrays.asList("北京", "上海", "深圳", "广州", "武汉", "长沙", "南京",
            "成都", "重庆", "合肥");

    private static CityPickerActivity open(ActivityController<CityPickerActivity> controller) throws InterruptedException {
        CityPickerActivity activity = controller.setup().get();
        // At most 50 rounds of 200 ms, so about 10 s, before giving up on the list.
        for (int i = 0; i < 50 && list(activity).getAdapter() == null; i++) TestSupport.idle(200);
        return activity;
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.city_list);
    }

    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's data, not the laid-out rows, so off-screen entries are included.
        for (Object item : ((SortAdapter) list(activity).getAdapter()).getDataList())
            names.add(((LocationItem) item).getName());
        return names;
    }

    /** The letter header bound above a row, or "" where it has none. */
    private static String header(Activity activity, int position) {
        RecyclerView.Adapter adapter = list(activity).getAdapter();
        // A new holder bound to the position shows whether the adapter makes that row's letter
        // header visible.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(activity), 0);
        adapter.bindViewHolder(holder, position);
        TextView catalog = (TextView) holder.itemView.findViewById(R.id.catalog);
        return catalog.getVisibility() == View.VISIBLE ? catalog.getText().toString() : "";
    }

    @Test
    public void listDownloadsWithHotCitiesOnTopFiltersJumpsByLetterAndReturnsTheTappedCity() throws Exception {
        HttpServer server = TestSupport.startServer(RuntimeEnvironment.getApplication());
        CityPickerActivity activity = open(Robolectric.buildActivity(CityPickerActivity.class));
        // The 37 rows after the hot block come from the stub server; the downloaded list starts
        // again with 北京, so hot cities also appear in their letter groups.
        assertEquals(HOT.size() + 37, names(activity).size());
        assertEquals(HOT, names(activity).subList(0, HOT.size()));
        assertEquals("北京", names(activity).get(HOT.size()));
        // each letter group has its letter above its first city, as the app reads the served pinyin
        List<?> rows = ((SortAdapter) list(activity).getAdapter()).getDataList();
        // Each downloaded row shows a header only where its first pinyin letter differs from the
        // row before it.
        for (int i = HOT.size(); i < rows.size(); i++) {
            String letter = ((LocationItem) rows.get(i)).getEn().substring(0, 1);
            boolean first = !((LocationItem) rows.get(i - 1)).getEn().startsWith(letter);
            assertEquals(first ? letter : "", header(activity, i));
        }

        // touching S on the side bar scrolls the list to the first city whose pinyin starts with s
        SideBar sideBar = (SideBar) activity.findViewById(R.id.sidebar);
        // Aims at the middle of the S slot: the side bar is split into equal slots, one per
        // letter, and the touch lands at (index + 0.5) × height / count.
        float y = (Arrays.asList(SideBar.LETTERS).indexOf("S") + 0.5f) * sideBar.getHeight() / SideBar.LETTERS.length;
        long now = SystemClock.uptimeMillis();
        sideBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        TestSupport.idle(200);
        int first = ((LinearLayoutManager) list(activity).getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("上海", names(activity).get(first));
        // The letter overlay shows the touched letter.
        assertEquals("S", ((TextView) activity.findViewById(R.id.dialog)).getText().toString());

        EditText filter = (EditText) activity.findViewById(R.id.filter_edit);
        filter.setText("SH");
        // The filter SH leaves exactly these four cities, with no hot block in front.
        assertEquals(Arrays.asList("上海", "沈阳", "深圳", "石家庄"), names(activity));
        filter.setText("");
        // Clearing the filter brings back the full list with the hot block first.
        assertEquals(HOT, names(activity).subList(0, HOT.size()));

        filter.setText("shen");
        TestSupport.idle(200);
        // With shen typed in, row 1 is 深圳, and tapping it returns that city with its id as the OK
        // result.
        list(activity).getLayoutManager().findViewByPosition(1).findViewById(R.id.item).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        LocationItem city = (LocationItem) shadowOf(activity).getResultIntent().getSerializableExtra("location");
        assertEquals("深圳", city.getName());
        assertEquals("440300", city.getId());
        server.stop(0);
    }

    @Test
    public void withTheServerDownOnlyTheHotCitiesShowAlsoAfterAResume() throws Exception {
        // The server is started and stopped at once, so the saved URLs point at a port where
        // nothing answers.
        TestSupport.startServer(RuntimeEnvironment.getApplication()).stop(0);
        ActivityController<CityPickerActivity> controller = Robolectric.buildActivity(CityPickerActivity.class);
        assertEquals(HOT, names(open(controller)));
        // A pause and resume with the server still down must not empty the list or add anything to
        // it.
        controller.pause().resume();
        TestSupport.idle(1000);
        assertEquals(HOT, names(controller.get()));
    }

    @Test
    public void citiesWithoutALetterKeepAConsistentOrder() {
        // PinyinComparator is an inner class, so an outer activity instance is needed to create
        // it.
        Comparator<LocationItem> order = new CityPickerActivity().new PinyinComparator();
        LocationItem first = new LocationItem().setEn("#1"), second = new LocationItem().setEn("#2");
        // Two entries whose pinyin starts with # must compare in opposite directions, one way and
        // then the other, so sorting them stays consistent.
        assertTrue(order.compare(first, second) < 0);
        assertTrue(order.compare(second, first) > 0);
    }
}
