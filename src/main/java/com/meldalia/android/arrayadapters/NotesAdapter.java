/*
 * Binds a list of notes to list rows, each showing a page label, the note text and a small
 * thumbnail of the note's page. getView reuses a recycled row when one is given and reads the note
 * at the position. It then picks an image file from the catalog. A note on page 0 of a catalog
 * with a cover gets the low-resolution cover. Any other note gets the thumbnail of the matching
 * catalog page.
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
import com.meldalia.android.database.NoteDb;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;
import java.util.List;

public class NotesAdapter extends BaseAdapter {
	private final Context context;
	private final List<NoteDb> content;
	private final Catalog catalog;
	/**
	 * When true, note page 0 stands for the cover and note page n maps to catalog page index n -
	 * 1.
	 */
	private final boolean hasCover;
	private final FSUtils fsutils;

	public NotesAdapter(final Context context, final List<NoteDb> content, final Catalog catalog, final boolean hasCover) {
		this.context = context;
		this.content = content;
		this.catalog = catalog;
		this.hasCover = hasCover;
		this.fsutils = new FSUtils(this.context);
	}

	@Override
	public int getCount() {
		return this.content.size();
	}

	@Override
	public Object getItem(final int position) {
		return this.content.get(position);
	}

	@Override
	public long getItemId(final int position) {
		// The row id is the position itself, so an id follows the slot, not the note, when the
		// list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflate only when no recycled row is given; otherwise the recycled row's views are
		// overwritten below.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.bookmark_style, parent, false);

		}

		NoteDb note = this.content.get(position);

		final ImageView img = convertView.findViewById(R.id.bookmark_thumb_page);
		final TextView title = convertView.findViewById(R.id.bookmark_title_page);
		final TextView noteText = convertView.findViewById(R.id.bookmark_content_page);
		title.setText(this.context.getString(R.string.page, note.getPage()));
		final int page = note.getPage();
		noteText.setText(note.getText());

		final List<Page> pages = this.catalog.getPages();
		String path = null;
		if (this.hasCover && page == 0)
			path = this.fsutils.getCatalogImagesLdPath(this.catalog) + File.separator + "cover.jpg";
		// With a cover, note page 3 reads pages.get(2); without one it reads pages.get(3). For the
		// cover case, page 0 still reads pages.get(0), but that page is unused because path is
		// already set. The resulting index must lie within the catalog's page list.
		final Page notePage = pages.get((this.hasCover && page != 0) ? page - 1 : page);
		if (path == null)
			path = this.fsutils.getCatalogImagesThPath(this.catalog) + File.separator
					+ notePage.getImagePath();
		Integer w = 60;
		Integer h = 40;
		final File imgFile = new File(path);
		// A missing file clears the image, so a recycled row does not keep the previous note's
		// thumbnail.
		if (imgFile.exists()) {
			img.setImageBitmap(ImageUtils.loadItemFromFile(imgFile, w, h));
		} else {
			img.setImageBitmap(null);
		}

		return convertView;
	}

}
