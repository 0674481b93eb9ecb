/*
 * Reports a click on a RecyclerView item by its position.
 */
package com.solrabex.calendar.service;

public interface OnRecyclerViewItemClickListener {
    void onItemClick(int pos);
}
