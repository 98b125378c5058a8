/*
 * Shows a catalog's bookmarks as rows, each with a page label and a small thumbnail of the
 * bookmarked page. When the catalog has a cover, bookmark page numbers count it as page 0. getView
 * therefore converts them to indexes into the catalog's page list before building the image path.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.database.BookmarkDB;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.List;

public class FavoriteArrayAdapter extends BaseAdapter{
	
	private List<BookmarkDB> content;
	private Context context;
	private Catalog catalog;
	private boolean hasCover = false;
	private FSUtils fsutils;
	
	
	public FavoriteArrayAdapter(Context context, List<BookmarkDB> objects, Catalog catalog, boolean hasCover) {
		this.context = context;
		this.content=objects;
		this.catalog = catalog;
		this.hasCover = hasCover;
		this.fsutils = new FSUtils(context);
	}
	
	
	@Override
	public Object getItem(int pos) {
		return content.get(pos);
	}

	@Override
	public int getCount() {
		return content.size();
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		// A passed-in view is reused, but its child views are looked up again on every call.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (view == null) {
			view = inflater.inflate(R.layout.favorite_style, parent,false);
		}
		BookmarkDB bookmark_item = content.get(pos);
		
		int page_index = bookmark_item.getPage();
		ImageView thumb = view.findViewById(R.id.favorite_thumb_page);
		TextView title = view.findViewById(R.id.favorite_title_page);
		title.setText(context.getString(R.string.page, bookmark_item.getPage()));
		String path = null;
		List<Page> pages = catalog.getPages();
		// With a cover, page 0 shows cover.jpg from the low-definition folder; every other page
		// comes from the thumbnail folder.
		if(hasCover && page_index == 0)
			path = fsutils.getCatalogImagesLdPath(catalog)+File.separator+"cover.jpg";
		// With a cover, bookmark page 3 reads pages.get(2). Page 0 still reads pages.get(0), so
		// the list needs at least one page even when the cover path is used.
		page_index = hasCover && page_index != 0 ? page_index - 1 : page_index;
		Page page = pages.get(page_index);
		if(path == null)
			path = fsutils.getCatalogImagesThPath(catalog)+File.separator+page.getImagePath();
		// The 60×40 target goes to ImageUtils.loadItemFromFile. A missing file clears the image,
		// so a reused row keeps no earlier thumb.
		Integer target_w = 60;
		Integer target_h = 40;
		File img = new File(path);
		if(img.exists())
		{
			thumb.setImageBitmap(ImageUtils.loadItemFromFile(img, target_w, target_h));
		}
		else
			thumb.setImageBitmap(null);
		
		return view;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

}
