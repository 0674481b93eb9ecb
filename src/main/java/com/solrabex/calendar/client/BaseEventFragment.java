/*
 * Lists stored calendar events in a RecyclerView, optionally limited to the next week or month
 * chosen through setTAG. Tapping a row opens a bottom detail dialog with edit and delete actions.
 * On each resume, init binds BackgroundService, reloads the events from the LitePal database,
 * filters and sorts them, and builds the adapter; onPause unbinds. eventList is shared by the
 * adapter, the dialog and the edit action, and selPosition is the row index they all read.
 * Pull-to-refresh and deletes reload the list on a worker thread and hand it to mHandler on the
 * main thread.
 */
package com.solrabex.calendar.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrabex.calendar.R;
import com.solrabex.calendar.service.BackgroundService;
import com.solrabex.calendar.service.BaseRecyclerViewAdapter;
import com.solrabex.calendar.service.Date;
import com.solrabex.calendar.service.EventItem;
import com.solrabex.calendar.service.EventItemHelper;
import com.solrabex.calendar.service.MyViewHolder;
import com.solrabex.calendar.service.OnBindViewHolderListener;
import com.solrabex.calendar.service.PixelHelper;
import com.solrabex.calendar.service.Settings;
import com.solrabex.calendar.service.UserInfo;
import com.solrabex.calendar.service.ViewConvertListener;
import com.solrabex.calendar.widget.FSDialog;
import com.solrabex.calendar.widget.RoundCornerDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.litepal.crud.DataSupport;

public class BaseEventFragment extends BaseFragment implements OnBindViewHolderListener<EventItem>,
        ViewConvertListener
{
    private String TAG = null;
    private View layout, parent;
    private RecyclerView list;
    private List<EventItem> eventList = new ArrayList<>();
    private BaseRecyclerViewAdapter<EventItem> adapter;
    private FSDialog detailDialog;
    private int selPosition = 0;
    public final int EDIT_MODE = 1;
    public final int ADD_MODE = 0;

    /**
     * Message code for mHandler, matched only against itself in dispatchMessage.
     */
    private static final int REFRESHED = 283982983;

    /**
     * Sets the window that initIntervalList uses: "本周" gives 7 days and "本月" the number of days in
     * the current month, e.g. 31 in a 31-day month. Any other tag leaves days unchanged. TAG must
     * be non-null, since equals is called on it.
     */
    public void setTAG(String TAG) {
        this.TAG = TAG;
        if (TAG.equals("本周")) {
            days = 7;
        }
        else if (TAG.equals("本月")) {
            Date date = new Date().setDateNow();
            this.days = Date.getDaysOfMonth(date.getYear(), date.getMonth());
        }
    }

    private String EventType = null;
    /**
     * A window of 0 days or fewer turns filtering off, so the default -1 shows every event.
     */
    private int days = -1;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The saved TAG is restored here, so days is recomputed after the fragment is recreated;
        // onSaveInstanceState writes it.
        parent = inflater.inflate(R.layout.fg_base_event, null);
        if (savedInstanceState != null) {
            setTAG(savedInstanceState.getString("TAG"));
        }
        return parent;
    }

    @Override
    public void onResume() {
        super.onResume();
        // init runs on every resume, so the list, the adapter and the dialog are rebuilt each time
        // the fragment comes back.
        init();
    }

    @Override
    public void onPause() {
        // Pairs with the binding that init makes on each resume.
        mContext.unbindService(mConnection);
        super.onPause();
    }

    /** 基础初始化 */
    private void init() {
        // BIND_AUTO_CREATE starts the service if it is needed; mService stays null until
        // onServiceConnected runs.
        mContext.bindService(new Intent(mContext, BackgroundService.class), mConnection, Context.BIND_AUTO_CREATE);

        detailDialog = new FSDialog(mContext);
        final SwipeRefreshLayout swipeRefreshLayout
                = parent.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_light,
                android.R.color.holo_red_light, android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        // Collections.sort in initIntervalList is stable, so this ascending interval order only
        // decides ties.
        eventList = DataSupport.order("interval asc").find(EventItem.class);
        list = parent.findViewById(R.id.event_list);
        // The dialog is set up before any row can be tapped, and eventList is filtered before the
        // adapter wraps that same list.
        initDetailDialog();
        initIntervalList(eventList);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
        adapter = new BaseRecyclerViewAdapter<>(eventList, R.layout.item_event)
                .setOnBindViewHolderListener(this);
        list.setLayoutManager(linearLayoutManager);
        list.setAdapter(adapter);
    }

    private void refreshList() {
        ((SwipeRefreshLayout) parent.findViewById(R.id.swipeRefreshLayout)).setRefreshing(true);
        // The database query runs off the UI thread. eventList, the adapter and views are updated
        // only in mHandler on the main thread, so a tap until then acts on the rows shown.
        new Thread() {
            @Override
            public void run() {
                List<EventItem> events = DataSupport.order("interval asc").find(EventItem.class);
                // Filtering works on the fresh list on this thread, not on eventList, so the rows
                // on screen stay as they are until the handler swaps the list in.
                initIntervalList(events);
                mHandler.obtainMessage(REFRESHED, events).sendToTarget();
                super.run();
            }
        }.start();
    }

    /**
     * 按时间范围筛选事件并排序
     */
    private void initIntervalList(List<EventItem> eventList) {
        // Walks backwards so that removing an item does not shift the ones still to be checked.
        // With days = 7, an event 0 to 6 days away is kept, while one 7 days away or in the past
        // (gap below 0) is removed.
        for (int i = eventList.size() - 1; i >= 0; i--) {
            EventItem event = eventList.get(i);
            int gap = EventItemHelper.calculateIntervalWithRepeatType(event);
            if (days > 0 && (gap < 0 || gap >= days)) {
                eventList.remove(event);
            }
        }
        Collections.sort(eventList);
    }

    /** 初始化详情对话框 */
    private void initDetailDialog() {
        // The dialog fills its content through convertView, since this fragment is its
        // ViewConvertListener. The chain ends with cancel(), so the dialog stays closed until a
        // row tap calls show().
        detailDialog.setLayoutId(R.layout.dl_detail)
                .setShowBottom(true).setViewConvertListener(this).setWidth(0)
                .setHeight(300).cancel();
    }

    /** 编辑按钮跳转到添加Activity */
    public void startEditEventActivity() {
        Intent intent = new Intent(getContext(), AddEventActivity.class);
        // Reads the row at selPosition, which must still be the row shown in the dialog, and
        // passes its database id under "eventItemId" with request code 1.
        long eventItemId = eventList.get(selPosition).getId();
        startActivityForResult(intent.putExtra("eventItemId", eventItemId), 1);
    }

    /**
     * Called with the dialog's view when it is shown. Every field is read from eventList at
     * selPosition, which the row click sets just before show().
     */
    @Override
    public void convertView(View v, final FSDialog dialog) {
        // 刷新详情对话框
        EventItem item = eventList.get(selPosition);
        TextView name = v.findViewById(R.id.dd_event_name);
        name.setText(item.getEvent());
        ((TextView) v.findViewById(R.id.detail_date)).setText(item.getDate());

        ((TextView) v.findViewById(R.id.detail_alert)).setText(item.getTime());
        ((TextView) v.findViewById(R.id.detail_type)).setText(item.getEventType());
        // The same day count the list row uses, but here 0 and negative values are shown too.
        int gap = EventItemHelper.calculateIntervalWithRepeatType(item);
        v.findViewById(R.id.dd_interval_group).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.detail_interval)).setText(gap + "");
        ((TextView) v.findViewById(R.id.detail_interval)).setTextColor(themeColor);
        ((TextView) v.findViewById(R.id.detail_location)).setText(item.getLocation());
        ((TextView) v.findViewById(R.id.detail_type)).setText(item.getEventType());
        v.findViewById(R.id.dd_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        v.findViewById(R.id.dd_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                startEditEventActivity();
            }
        });
        v.findViewById(R.id.dd_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete is sent to the service only when auto-sync is on, a user is saved and
                // the service is connected: mService is set only after onServiceConnected.
                if (Settings.getAutoSync(mContext) &&
                        (UserInfo.getSavedUser(mContext) != null) && mService != null)
                {
                    Message msg = new Message();
                    msg.what = BackgroundService.Constants.ACTION_SEND_DELETE;
                    Bundle data = new Bundle();
                    data.putString("data", eventList.get(selPosition).toJson());
                    msg.setData(data);
                    try {
                        mService.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace(System.err);
                    }
                }

                // The row is removed from the database first, then the list reloads
                // asynchronously, and selPosition is reset to 0 instead of keeping the deleted
                // row's index.
                eventList.get(selPosition).delete();
                refreshList();
                selPosition = 0;
                dialog.cancel();
                // Like a save, a delete has the service schedule the closest remaining alert.
                try {
                    mService.send(Message.obtain(null, BackgroundService.Constants.ACTION_REFRESH_EVENT_LIST));
                } catch (Exception e) {
                    e.printStackTrace(System.err);
                }
                // Broadcasts EVENT_CHANGED so that receivers registered for it can react to the
                // deletion.
                mContext.sendBroadcast(new Intent(AddEventActivity.EVENT_CHANGED));
            }
        });
    }

    /**
     * position is captured for the click listener, so selPosition is an adapter index; it matches
     * eventList because the handler gives the adapter the same list it assigns to eventList.
     */
    @Override
    public void onBindViewHolder(List<EventItem> list, RecyclerView.ViewHolder holder, final int position) {
        MyViewHolder myHolder = (MyViewHolder) holder;
        final EventItem item = list.get(position);
        RoundCornerDrawable bg = new RoundCornerDrawable(item.getColor());
        bg.setRadius(PixelHelper.dip2px(mContext, 2));
        myHolder.setText(R.id.event_name, item.getEvent())
                .setText(R.id.event_location, item.getLocation())
                .setText(R.id.time, item.getTime())
                .setText(R.id.date, item.getDate())
                .setBackground(R.id.alert_color, bg)
                .setOnClickListener(R.id.item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selPosition = position;
                        detailDialog.setLayoutId(R.layout.dl_detail).show();
                    }
                });
        int gap = EventItemHelper.calculateIntervalWithRepeatType(item);
        // Only future events get a label: a gap of 3 shows "3天后" with setSplit(true), while a gap
        // of 0 or below clears the label and calls setSplit(false).
        if (gap > 0) {
            myHolder.setText(R.id.interval, gap + "天后");
            myHolder.setSplit(true);
        } else {
            myHolder.setText(R.id.interval, "");
            myHolder.setSplit(false);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saved so that onCreateView can restore the window after recreation.
        outState.putString("TAG", TAG);
        super.onSaveInstanceState(outState);
    }

    /**
     * Messenger to BackgroundService; null until the binding connects, and a disconnect does not
     * reset it.
     */
    private Messenger mService = null;
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
        }
    };

    /**
     * The no-arg Handler uses the looper of the thread that creates the fragment, so REFRESHED
     * from the worker thread is handled there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case REFRESHED:
                    // Points eventList and the adapter at the new filtered list, then stops the
                    // spinner that refreshList started.
                    eventList = (List<EventItem>) msg.obj;
                    adapter.setmList(eventList);
                    ((SwipeRefreshLayout) parent.findViewById(R.id.swipeRefreshLayout))
                            .setRefreshing(false);
                    break;
            }
            super.dispatchMessage(msg);
        }
    };
}
