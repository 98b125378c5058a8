/*
 * Shows search results from a cursor as rows holding a page label and a thumbnail. newView
 * inflates the row layout. bindView reads the row's _id column and matches it to a catalog page by
 * page id. It then loads that page's thumbnail from the catalog thumbnail folder.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.List;

public class SearchCursorAdapter extends CursorAdapter {
	private Catalog catalog;
	private FSUtils fsutils;

	public SearchCursorAdapter(final Context context, final Cursor cursor, final Catalog catalogo) {
		super(context, cursor);
		this.catalog = catalogo;
		this.fsutils = new FSUtils(context);

	}

	@Override
	public void bindView(final View view, final Context context, final Cursor cursor) {
		try {
			final String _id = cursor.getString(cursor.getColumnIndex("_id"));


			Integer pagenumber = 0;
			Page pagine = null;
			final List<Page> pagesList = this.catalog.getPages();
			// Linear scan over every page. If several pages share the id, the last match wins; if
			// none matches, pagenumber stays 0 and pagine stays null.
			for (int i = 0; i < pagesList.size(); i++)
				if (pagesList.get(i).getPageId().equals(_id)) {
					pagenumber = pagesList.get(i).getPageNumber();
					pagine = pagesList.get(i);
				}

			final TextView title_page = view.findViewById(R.id.title_page);
			title_page.setText(context.getString(R.string.page, pagenumber));
			final String path = this.fsutils.getCatalogImagesThPath(this.catalog) + File.separator + pagine.getImagePath();
			Integer w = 60;
			Integer h = 40;
			final File imgFile = new File(path);
			// A missing file clears the thumbnail, so a reused row does not keep an earlier
			// result's image.
			if (imgFile.exists()) {
				final Bitmap bm = ImageUtils.loadItemFromFile(imgFile, w, h);

				final ImageView thumb_page = view.findViewById(R.id.thumb_page);
				thumb_page.setImageBitmap(bm);

			} else {
				((ImageView) view.findViewById(R.id.thumb_page)).setImageBitmap(null);
			}
		} catch (final Exception e) {
			// Any exception while binding, such as a missing column or no page matching the id, is
			// only logged. The row keeps whatever it showed before.
			Log.d("MESSAGE", "errore cursor adapter" + e.getMessage());
		}
	}

	@Override
	public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
		// Inflated without a parent, so the root's layout parameters are not resolved against the
		// list.
		return LayoutInflater.from(context).inflate(R.layout.search_style, null);
	}

}
