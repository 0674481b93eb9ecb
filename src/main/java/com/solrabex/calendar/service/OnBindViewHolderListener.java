/*
 * Callback run when a RecyclerView row is bound, receiving the backing list, the holder and the
 * row position.
 */
package com.solrabex.calendar.service;

import android.support.v7.widget.RecyclerView;

import java.util.List;

/**
 * 当某一个view被绘制时，调用的事件
 */
public interface OnBindViewHolderListener<T> {

    void onBindViewHolder(List<T> mList, RecyclerView.ViewHolder holder, int position);
}
