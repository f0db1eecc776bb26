/*
 * Shows every adapter cell side by side in one horizontal LinearLayout inside the scroll view, and
 * rebuilds the whole strip whenever the adapter reports a change. The strip is the scroll view's
 * only child, so callers reach the cells through getChildAt(0).
 */
package com.norbelor.second.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A horizontal strip of the adapter's cells (the page numbers under a list). The cells handle
 * their own clicks; selectedItem is the page that the screen marks as selected.
 */
public class HorizontalListView extends HorizontalScrollView {

    public int selectedItem;
    private final LinearLayout strip;
    private ListAdapter adapter;

    /**
     * Registered on the current adapter, so a notifyDataSetChanged redraws every cell.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillStrip();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        strip = new LinearLayout(context);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        addView(strip);
    }

    public void setAdapter(ListAdapter adapter) {
        // The old adapter's observer is removed first, so that adapter's changes no longer refill
        // this strip. A new adapter also resets the selection to the first cell.
        if (this.adapter != null)
            this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        selectedItem = 0;
        adapter.registerDataSetObserver(observer);
        fillStrip();
    }

    private void fillStrip() {
        // Cells are never recycled. The old views are removed and getView is called with no
        // convertView for each position, so n items give n fresh views.
        strip.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++)
            strip.addView(adapter.getView(i, null, strip));
    }

    public void setSelection(int position) {
        selectedItem = position;
    }

    public void scrollToLeft() {
        // Scrolls by one full view width toward the start, and scrollToRight does the same toward
        // the end. HorizontalScrollView stops at the edges.
        smoothScrollBy(-getWidth(), 0);
    }

    public void scrollToRight() {
        smoothScrollBy(getWidth(), 0);
    }
}
