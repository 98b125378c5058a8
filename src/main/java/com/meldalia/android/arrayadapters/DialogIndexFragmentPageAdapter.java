/*
 * Lists a catalog's index pages, each row showing a title and a downscaled thumbnail read from the
 * catalog's low-definition image folder. The constructor filters the catalog's pages once into
 * IntPageTitle entries that remember each page's position in the catalog. getView then uses that
 * position both for the fallback title and, through getFilePath, for the image file. getItem
 * returns that position, one higher when the catalog has a cover, so callers get a page number
 * that counts the cover.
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
import com.meldalia.android.utils.FSUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DialogIndexFragmentPageAdapter extends BaseAdapter{
	private List<IntPageTitle> mPages = new ArrayList<IntPageTitle>();
	private Context mContext;
	private boolean mHasCover = false;
	private final Catalog browsedCatalog;
	private final FSUtils mFsutils;

	public DialogIndexFragmentPageAdapter(Context context, Catalog catalog, boolean hasCover) {
		this.mContext = context;
		this.mHasCover = hasCover;
		this.mFsutils = new FSUtils(context);
		this.browsedCatalog = catalog;
		// Only pages flagged as index pages are kept, each with its catalog index i, so row
		// positions and page numbers differ. With index flags on pages 0, 4 and 9, row 1 stores
		// page 4. The loop relies on getPagesCount() not exceeding the size of getPages(), or
		// get(i) throws.
		for(int i = 0; i < (Integer) catalog.getPagesCount(); i++){
			Page page = catalog.getPages().get(i);
			if(page.isIndex())
				mPages.add(new IntPageTitle(i, page.getTitle()));
		}
	}

	@Override
	public int getCount() {
		return mPages.size();
	}

	@Override
	public Object getItem(int position) {
		// with a cover the page number is shifted by one
		if(mHasCover){
			return mPages.get(position).getPageNumber() + 1;
		} else{
			return mPages.get(position).getPageNumber();
		}
		
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=null;
		// New rows inflate dialog_fragment_adapter and cache its name and thumb views in a
		// ViewHolder tag; recycled rows read the holder back from the tag.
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
		String title = mPages.get(position).getTitle();
		int pageNumber = mPages.get(position).getPageNumber();
		// A null or empty title falls back to R.string.page formatted with the zero-based catalog
		// index.
		if(title == null || title.isEmpty()){
			title = mContext.getString(R.string.page, pageNumber);
		}
		holder.pageName.setText(title);

		File file;
		if(mHasCover){
			file = new File(getFilePath(mFsutils, browsedCatalog, pageNumber));
		} else{
			file = new File(getFilePath(mFsutils, browsedCatalog, pageNumber));
		}

		if(file.exists()){
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A sample size of 8 keeps every eighth pixel in each direction, so the bitmap holds
			// 1/64 of the pixels.
			options.inSampleSize = 8;
			Bitmap pageThumb = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			// decodeFile returns null for a file it cannot decode, so the placeholder covers both
			// an unreadable and a missing image.
			if(pageThumb != null)
				holder.pageThumb.setImageBitmap(pageThumb);
			else
				holder.pageThumb.setImageResource(R.drawable.placeholder_cover);
		} else{
			holder.pageThumb.setImageResource(R.drawable.placeholder_cover);
		}
	}

	/**
	 * Builds the image path in the low-definition folder. -1 together with a cover selects
	 * cover.jpg. Any other number is used as an index into the catalog's pages, so it must lie
	 * between 0 and the page count minus one.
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
	 * Pairs a page's index in the catalog with its title, as gathered by the constructor.
	 */
	public class IntPageTitle{
		private int mPageNumber;
		private String mTitle;
		public IntPageTitle(int pageNumber, String title) {
			super();
			this.mPageNumber = pageNumber;
			this.mTitle = title;
		}
		public int getPageNumber() {
			return mPageNumber;
		}
		public void setPageNumber(int pageNumber) {
			this.mPageNumber = pageNumber;
		}
		public String getTitle() {
			return mTitle;
		}
		public void setTitle(String title) {
			this.mTitle = title;
		}
	}
}
