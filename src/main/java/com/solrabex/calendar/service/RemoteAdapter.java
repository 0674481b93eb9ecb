/*
 * Feeds the event-list home-screen widget. The service hands the widget host a factory that loads
 * events through LitePal, drops those whose repeat-aware interval is negative, sorts the rest and
 * builds one row per event. The host calls onDataSetChanged to reload and getCount and getViewAt
 * to draw. Every row uses the text color saved for this widget's id and carries an intent to
 * MainActivity.
 */
package com.solrabex.calendar.service;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solrabex.calendar.R;
import com.solrabex.calendar.client.MainActivity;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.litepal.crud.DataSupport;

public class RemoteAdapter extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new ListRemoteViewsFactory(getApplicationContext(), intent);
    }


    class ListRemoteViewsFactory implements RemoteViewsFactory {

        /**
         * Stays INVALID_APPWIDGET_ID when the intent carries no widget id; it is used only to look
         * up the text color.
         */
        private int appWidgetId = 0;

        private final Context mContext;
        private List<EventItem> mList;

        //构建时获取intent内的数据
        public ListRemoteViewsFactory(Context context, Intent intent) {
            mContext = context;
            // Runs before appWidgetId is read, which works because loading uses no widget state;
            // it also guarantees mList is non-null before the host's first reload.
            onDataSetChanged(); //构建时先加载一次数据
            appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {
        }

        //更新新数据，去掉已过期的事件并排序
        @Override
        public void onDataSetChanged() {
            // Collections.sort below sets the final order by EventItem's natural ordering; because
            // that sort is stable, ties keep this query's interval order.
            mList = DataSupport.order("interval asc").find(EventItem.class);
            Iterator<EventItem> it = mList.iterator();
            while (it.hasNext()) {
                EventItem eventItem = it.next();
                // A negative interval marks a past event; the same value is computed again in
                // getViewAt for display.
                if (EventItemHelper.calculateIntervalWithRepeatType(eventItem) < 0) {
                    it.remove();
                }
            }
            Collections.sort(mList);
        }

        //回收时
        @Override
        public void onDestroy() {
            mList.clear();
        }

        //返回数据的数量
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Log.e("debug", "position : " + position);
            // Out-of-range positions, for example from a count taken before a reload, get null
            // instead of an exception.
            if (position < 0 || position >= mList.size()) {
                return null;
            }
            EventItem eventItem = mList.get(position);
            Log.e("debug", "eventItem : " + eventItem.toJson());

            RemoteViews view = new RemoteViews(mContext.getPackageName(), R.layout.item_remote_event);
            // Read again for every row; the result depends on the widget id taken from the
            // constructor's intent.
            int color = EventListWidgetConfigureActivity.loadTextPref(mContext, appWidgetId);
            Intent fillInIntent = new Intent(mContext, MainActivity.class);
            // Attached to the row root R.id.item, so a tap anywhere on the row carries this
            // intent.
            view.setOnClickFillInIntent(R.id.item, fillInIntent);
            view.setTextViewText(R.id.tv_event, eventItem.getEvent());
            view.setTextViewText(R.id.tv_detail, eventItem.getDate() + " " + eventItem.getTime() + " " + eventItem.getLocation());
            view.setTextViewText(R.id.tv_interval, String.valueOf(EventItemHelper.calculateIntervalWithRepeatType(eventItem)));
            view.setTextColor(R.id.tv_event, color);
            view.setTextColor(R.id.tv_detail, color);
            view.setTextColor(R.id.tv_interval, color);
            view.setTextColor(R.id.interval, color);
            return view;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the host show its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change on each reload, which is why hasStableIds returns
            // false.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
