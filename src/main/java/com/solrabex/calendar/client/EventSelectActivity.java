/*
 * Lets the user pick a stored event and returns it to the caller as an Intent extra under
 * EVENT_RESULT. Each resume loads all events from the LitePal database ordered by interval,
 * filters them by their gap when a positive window is set, sorts them by their natural order and
 * binds them to a list. Each row shows the event's details, a rounded color marker and, when
 * positive, the gap computed by EventItemHelper; a tap sets RESULT_OK with that event and closes.
 */
package com.solrabex.calendar.client;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.BaseRecyclerViewAdapter;
import com.solrabex.calendar.service.EventItem;
import com.solrabex.calendar.service.EventItemHelper;
import com.solrabex.calendar.service.MyViewHolder;
import com.solrabex.calendar.service.OnBindViewHolderListener;
import com.solrabex.calendar.service.PixelHelper;
import com.solrabex.calendar.widget.RoundCornerDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.litepal.crud.DataSupport;

public class EventSelectActivity extends BaseActivity implements OnBindViewHolderListener<EventItem> {

    public static final String EVENT_RESULT = "event_result";
    private RecyclerView list;
    private BaseRecyclerViewAdapter<EventItem> adapter;
    private List<EventItem> eventList = new ArrayList<>();
    /**
     * Window for the filter in initIntervalList; only a positive value enables filtering.
     */
    private int days = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_select);
    }

    @Override
    public void onResume() {
        super.onResume();
        init();
    }

    private void init() {
        findViewById(R.id.title).setBackgroundColor(themeColor);
        // Reloaded on each resume, so the list reflects events saved since the last visit.
        eventList = DataSupport.order("interval asc").find(EventItem.class);
        list = findViewById(R.id.event_list);
        initIntervalList();
        LinearLayoutManager llm = new LinearLayoutManager(this);
        adapter = new BaseRecyclerViewAdapter<>(eventList, R.layout.item_event).setOnBindViewHolderListener(this);
        list.setLayoutManager(llm);
        list.setAdapter(adapter);
    }

    private void initIntervalList() {
        // Walks from the end so removing an item does not shift the positions of items still to be
        // visited.
        for (int i = eventList.size() - 1; i >= 0; i--) {
            EventItem eventItem = eventList.get(i);
            int gap = EventItemHelper.calculateIntervalWithRepeatType(eventItem);
            if (days > 0) {
                // With days at 7, an event with gap 6 is kept, while gap 7 or a negative gap is
                // removed.
                if (gap < 0 || gap >= days) {
                    eventList.remove(eventItem);
                }
            }
        }
        // Sorted again with EventItem's own ordering, which replaces the database order.
        Collections.sort(eventList);
    }

    @Override
    public void onBindViewHolder(List<EventItem> mDataset, RecyclerView.ViewHolder holder, final int position) {
        final MyViewHolder viewHolder = (MyViewHolder) holder;
        final EventItem eventItem = mDataset.get(position);
        RoundCornerDrawable drawable = new RoundCornerDrawable(eventItem.getColor());
        drawable.setRadius(PixelHelper.dip2px(this, 2));
        viewHolder.setText(R.id.event_name, eventItem.getEvent())
                .setText(R.id.event_location, eventItem.getLocation())
                .setText(R.id.time, eventItem.getTime())
                .setText(R.id.date, eventItem.getDate())
                .setBackground(R.id.alert_color, drawable)
                .setOnClickListener(R.id.item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The chosen event goes back as an extra; finish then returns control to
                        // the caller with RESULT_OK.
                        setResult(RESULT_OK, new Intent().putExtra(EVENT_RESULT, eventList.get(position)));
                        finish();
                    }
                });

        // Shadows the field days; this is the row's own gap, and only a positive gap shows a count
        // and the split, so a zero or negative gap leaves the label empty.
        int days = EventItemHelper.calculateIntervalWithRepeatType(eventItem);
        if (days > 0) {
            viewHolder.setText(R.id.interval, days + "天后")
                    .setSplit(true);
        } else {
            viewHolder.setText(R.id.interval, "")
                    .setSplit(false);
        }
    }
}
