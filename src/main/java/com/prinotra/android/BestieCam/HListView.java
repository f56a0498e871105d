/*
 * Lays out every view the adapter gives in one horizontal row inside the scroll view, building all
 * of them at once when the adapter is set, so nothing is recycled. Taps on an item report its
 * position and adapter id to the click listener.
 */
package com.prinotra.android.BestieCam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Horizontal, scrolling list of the adapter's views; a tap on an item is reported to the
 * AdapterView.OnItemClickListener with the item's position and id.
 */
public class HListView extends HorizontalScrollView {

	/**
	 * The scroll view's only child; it holds one view per adapter item.
	 */
	private final LinearLayout row;
	private ListAdapter adapter;
	private AdapterView.OnItemClickListener itemClickListener;

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ListAdapter listAdapter) {
		adapter = listAdapter;
		// Old item views are dropped before the new adapter's views are added.
		row.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			final View item = adapter.getView(i, null, row);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at tap time, so it may be set before or after
					// setAdapter; the parent argument is null.
					if (itemClickListener != null)
						itemClickListener.onItemClick(null, item, position, adapter.getItemId(position));
				}
			});
			row.addView(item);
		}
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		itemClickListener = listener;
	}
}
