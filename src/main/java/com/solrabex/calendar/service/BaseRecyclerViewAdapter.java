/*
 * Generic RecyclerView adapter that inflates one fixed layout for every row and hands binding to a
 * listener. The listener receives the whole data list, the holder and the position.
 */
package com.solrabex.calendar.service;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

//自定义适配器
public class BaseRecyclerViewAdapter<T> extends RecyclerView.Adapter {

    //数据
    private List<T> data = new ArrayList<>();
    //视图绑定监听
    private OnBindViewHolderListener<T> listener = null;

    private int layoutID = 0;

    //构造方法
    public BaseRecyclerViewAdapter(List<T> list, @LayoutRes int layoutID) {
        // Copies the given items into the adapter's own list, so later changes to the caller's
        // list are not seen.
        this.data.addAll(list);
        this.layoutID = layoutID;
    }

    //设置监听
    public BaseRecyclerViewAdapter<T> setOnBindViewHolderListener(OnBindViewHolderListener<T> listener) {
        this.listener = listener;
        return this;
    }

    //填充视图
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutID, viewGroup, false);
        return new MyViewHolder(view);
    }

    //绑定视图
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // With no listener, rows keep the freshly inflated layout.
        if (listener != null) {
            //回调
            listener.onBindViewHolder(data, viewHolder, position);
        }
    }

    //获取长度
    @Override
    public int getItemCount() {
        return data.size();
    }

    public void removeItem(int position) {
        // Removing shifts later positions down by one; the whole list is then redrawn.
        data.remove(position);
        notifyDataSetChanged();
    }

    public void setmList(List<T> data) {
        // Unlike the constructor, this keeps the caller's list itself, so the caller's later edits
        // show at the next redraw.
        this.data = data;
        notifyDataSetChanged();
    }

}
