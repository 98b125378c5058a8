/*
 * Lists a catalog's widget category entries in a sticky-header list, with a header per category
 * name and a row per entry showing its name and a thumbnail of the page it sits on. Rows come
 * straight from the catalog's widget category list, in its order. For each row, populatePages
 * looks up the entry's page by id among the catalog's pages. It uses the found index for both the
 * fallback title and the image path. Header views and row views are recycled separately, each
 * through its own holder stored as the view's tag.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.WidgetCategoryDetail;
import com.meldalia.android.utils.FSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class DialogIndexFragmentWidgetsAdapter extends BaseAdapter implements StickyListHeadersAdapter{
	private List<WidgetCategoryDetail> objects = new ArrayList<WidgetCategoryDetail>();
	private Context mContext;
	private boolean mHasCover = false;
	private final Catalog browsedCatalog;
	private final FSUtils mFsutils;

	public DialogIndexFragmentWidgetsAdapter(Context context, Catalog catalog, boolean hasCover) {
		this.mContext = context;
		this.mHasCover = hasCover;
		this.mFsutils = new FSUtils(context);
		this.browsedCatalog = catalog;
		// The catalog's list is used as given; its order decides both row order and which rows sit
		// next to each other under a header.
		this.objects	= catalog.getWidgetsCategories();
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.index_widget_header, parent, false);
			holder.header = convertView.findViewById(R.id.header);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		//set header text as the category name
		String headerText = objects.get(position).getCategoryName();
		holder.header.setText(headerText);

		return convertView;
	}

	/**
	 * The id is String.hashCode of the name, so equal names always yield equal ids. A null
	 * category name throws here.
	 */
	@Override
	public long getHeaderId(int position) {
		//headers are grouped by category name
		return objects.get(position).getCategoryName().hashCode();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		if(convertView==null)
		{
			holder=new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.dialog_fragment_adapter, parent, false);
			holder.pageName = convertView.findViewById(R.id.page_name);
			holder.pageThumb = convertView.findViewById(R.id.page_thumb);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder) convertView.getTag();
		}

		populatePages(position, holder);

		return convertView;
	}

	private void populatePages(int position, ViewHolder holder) {
		WidgetCategoryDetail wcd = objects.get(position);
		// Page ids are compared in catalog order and the first match's index is used. If a
		// widget's page id matches the third page, pageNumber becomes 2. If nothing matches, it
		// stays 0 and the first page is shown.
		Integer pageNumber = 0;
		for(int i = 0; i < browsedCatalog.getPages().size(); i++){
			if(browsedCatalog.getPages().get(i).getPageId().equals(wcd.getPageId())){
				pageNumber+=i;
				break;
			}
		}
		String title = wcd.getName();
		// A non-empty widget name is shown as is; otherwise the row shows R.string.page with the
		// found index.
		if(title != null && !title.isEmpty()){
			holder.pageName.setText(title);
		} else{
			holder.pageName.setText(mContext.getString(R.string.page, pageNumber));
		}
		
		// The lookup yields 0 or more, so getFilePath never takes its cover branch from here.
		File file = new File(getFilePath(mFsutils, browsedCatalog, pageNumber));
		if(file.exists()){
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Thumbs are decoded at 1/8 scale per side. The placeholder is used when the file is
			// missing or cannot be decoded.
			options.inSampleSize = 8;
			Bitmap pageThumb = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			if(pageThumb != null)
				holder.pageThumb.setImageBitmap(pageThumb);
			else
				holder.pageThumb.setImageResource(R.drawable.placeholder_cover);
		} else{
			holder.pageThumb.setImageResource(R.drawable.placeholder_cover);
		}
	}

	/**
	 * A pageNumber of -1 with a cover gives cover.jpg. Any other value indexes the catalog's pages
	 * and must be in range.
	 */
	public String getFilePath(FSUtils fsutils, Catalog catalog, int pageNumber) {
		String url = null;
		if (pageNumber == -1 && mHasCover) {
			url = fsutils.getCatalogImagesLdPath(catalog)+File.separator+"cover.jpg";
		} else {
			Page page = catalog.getPages().get(pageNumber);
			url =  fsutils.getCatalogImagesLdPath(catalog)+File.separator+page.getImagePath();
		}
		return url;
	}

	static class ViewHolder {
		TextView pageName;
		ImageView pageThumb;
	}
	
	/**
	 * Holds the header's text view so recycled header views skip findViewById.
	 */
	static class HeaderViewHolder {
		TextView header;
	}
}
