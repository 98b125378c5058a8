/*
 * Passes every call through to the linked adapter, so both adapters always report the same count,
 * items and views.
 */
package com.meldalia.android.coverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Shows the covers of a linked cover flow adapter, with the reflections that adapter makes.
 */
public class ReflectingImageAdapter extends BaseAdapter {

	private final AbstractCoverFlowImageAdapter mLinkedAdapter;

	public ReflectingImageAdapter(AbstractCoverFlowImageAdapter linkedAdapter) {
		mLinkedAdapter = linkedAdapter;
	}

	public AbstractCoverFlowImageAdapter getLinkedAdapter() {
		return mLinkedAdapter;
	}

	@Override
	public int getCount() {
		return mLinkedAdapter.getCount();
	}

	@Override
	public Object getItem(int position) {
		return mLinkedAdapter.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The linked adapter's getView reuses convertView when it is an ImageView. It draws the
		// reflected cover, or the placeholder cover when createBitmap's map is empty or its first
		// value is null.
		return mLinkedAdapter.getView(position, convertView, parent);
	}
}
