/*
 * Shows a list of Category objects as single-line rows, each displaying the category's name in the
 * platform's simple_list_item_1 layout. Positions index straight into the list passed to the
 * constructor.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.meldalia.android.beans.Category;

import java.util.List;

public class CategoryAdapter extends BaseAdapter {
	private final List<Category> mCategories;
	private final Context mContext;

	public CategoryAdapter(Context context, List<Category> categories) {
		this.mContext = context;
		this.mCategories = categories; 
	}
	@Override
	public int getCount() {
		return mCategories.size();
	}

	@Override
	public Object getItem(int position) {
		return mCategories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an id belongs to a row slot, not to a particular
		// category.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// A row view is inflated only when the list has none to reuse. Its text1 view is kept in a
		// ViewHolder set as the view's tag, so a recycled row skips findViewById.
		if(convertView==null)
		{
			holder=new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			holder.categoryName = convertView.findViewById(android.R.id.text1);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder) convertView.getTag();
		}

		Category entry = mCategories.get(position);
		holder.categoryName.setText(entry.getName());

		return convertView;
	}

	static class ViewHolder {
		TextView categoryName;
	}
}
