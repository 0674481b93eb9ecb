/*
 * Wraps a RecyclerView row and sets text, backgrounds, click listeners and visibility on its
 * children by id. getView finds each child only once, and every setter returns the holder itself
 * so calls chain, as in holder.setText(a, s).setVisible(b, false).
 */
package com.solrabex.calendar.service;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.solrabex.calendar.R;

//通用ViewHolder，每个方法都返回自身以便链式调用
public class MyViewHolder extends RecyclerView.ViewHolder {

    //已查找过的子视图
    private SparseArray<View> views = new SparseArray<>();

    public MyViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Looks a child up once and keeps it, so rebinding a recycled row finds it again cheaply.
     */
    private View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = itemView.findViewById(id);
            views.put(id, view);
        }
        return view;
    }

    public MyViewHolder setText(int id, String text) {
        ((TextView) getView(id)).setText(text);
        return this;
    }

    public MyViewHolder setBackground(int id, Drawable drawable) {
        getView(id).setBackground(drawable);
        return this;
    }

    public MyViewHolder setOnClickListener(int id, View.OnClickListener listener) {
        getView(id).setOnClickListener(listener);
        return this;
    }

    //显示或隐藏间隔文字与事件内容之间的分隔标记（item_event）
    public MyViewHolder setSplit(boolean show) {
        // The row's layout must contain R.id.split, because getView's result is used without a
        // null check.
        return setVisible(R.id.split, show);
    }

    public MyViewHolder setVisible(int id, boolean visible) {
        // Uses GONE rather than INVISIBLE, so a hidden child also gives up its space in the row.
        getView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }
}
