/*
 * Lists LocationItem names in a RecyclerView, grouped under letter headers for a side index. An
 * item's section is the character code of the upper-cased first character of its getEn() string.
 * The first item of each section, found by a linear scan, shows a catalog header. Clicks report
 * the adapter position to an optional listener, and updateListView swaps in a whole new list.
 */
package com.solrabex.calendar.service;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import com.solrabex.calendar.R;

import java.util.List;

public class SortAdapter extends RecyclerView.Adapter<MyViewHolder>
        implements SectionIndexer {

    private List<LocationItem> list = null;
    private Context mContext = null;
    private OnRecyclerViewItemClickListener listener = null;

    public SortAdapter(Context context, List<LocationItem> list) {
        this.mContext = context;
        this.list = list;
    }

    /**
     * 当列表数据发生变化时,调用此方法来更新列表
     */
    public void updateListView(List<LocationItem> list) {
        this.list = list;
        // Redraws every row, since no per-item change is reported; the new list is also what
        // getDataList returns.
        notifyDataSetChanged();
    }

    public SortAdapter setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener listener){
        this.listener = listener;

        return this;
    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ad_city_item, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int position) {
        LocationItem item = list.get(position);
        holder.setText(R.id.city, item.getName());

        // Only the first item of a section shows the header. For "beijing" and "baoding", both
        // give section 66 and getPositionForSection(66) returns 0, so row 0 shows "b" and row 1
        // hides it.
        final int section = getSectionForPosition(position);

        holder.setOnClickListener(R.id.item, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position is captured at bind time, so the index reported is the one this row had
                // when it was last bound.
                if (listener != null)
                    listener.onItemClick(position);
            }
        });

        if (position == getPositionForSection(section)) {
            holder.setVisible(R.id.catalog, true);
            String cat = item.getEn();
            // Text starting with '热' is shown whole; otherwise only its first character is shown,
            // as stored and not upper-cased.
            holder.setText(R.id.catalog, cat.charAt(0) == '热' ? cat : cat.substring(0, 1));
        } else {
            holder.setVisible(R.id.catalog, false);
        }
    }

    //实现首字母搜索
    @Override
    public int getSectionForPosition(int position) {
        // Returns the char code of the upper-cased first character, e.g. 'b' gives 66 ('B').
        return list.get(position).getEn().toUpperCase().charAt(0);
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns the first index whose upper-cased first character equals the section code, or -1
        // if there is none; every getEn() must be non-empty.
        for (int i = 0; i < getItemCount(); i++) {
            String sortStr = list.get(i).getEn();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == sectionIndex) {
                return i;
            }
        }

        return -1;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    public List<LocationItem> getDataList() {
        return list;
    }

}
