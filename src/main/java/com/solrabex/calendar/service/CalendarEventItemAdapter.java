/*
 * Shows a list of EventItem records in a RecyclerView, one item_calendar_event row each with name,
 * location, alert time and type. The adapter keeps the caller's list and edits it in place when
 * items are removed or replaced.
 */
package com.solrabex.calendar.service;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrabex.calendar.R;

import java.util.List;

public class CalendarEventItemAdapter extends RecyclerView.Adapter{

    private LayoutInflater mInflater;

    private Context mContext;

    private List<EventItem> mList;

    public CalendarEventItemAdapter(Context context, List<EventItem> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_calendar_event, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        MyViewHolder myViewHolder = (MyViewHolder) holder;
        // All four text views are refilled on each bind, so a recycled row does not keep text from
        // its previous item.
        myViewHolder.setText(R.id.event_name, mList.get(position).getEvent());
        myViewHolder.setText(R.id.event_location, mList.get(position).getLocation());
        myViewHolder.setText(R.id.alert_time, mList.get(position).getTime());
        myViewHolder.setText(R.id.type, mList.get(position).getEventType());
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    public void removeItem(int position) {
        // The item's delete() runs before it leaves the list, because afterwards position would
        // point at a different item; notifyItemRemoved then animates just that row.
        mList.get(position).delete();
        mList.remove(position);
        notifyItemRemoved(position);
    }

    public void setmList(List<EventItem> mList) {
        // New items are copied into the existing list instead of replacing the reference, so the
        // caller's list changes too; notifyDataSetChanged then rebinds every row.
        if (this.mList.size() > 0) {
            this.mList.clear();
        }
        this.mList.addAll(mList);
        notifyDataSetChanged();
    }

}
