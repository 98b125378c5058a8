/*
 * Loads the catalog named by the fragment arguments and lists its widgets and placeholders under
 * sticky headers. A tap finds the page that holds the tapped entry, turns that page's position
 * into a target index and hands both to the parent IndexDialog's callbacks. The list view is
 * inflated in onCreateView and only configured in onActivityCreated. That method also loads the
 * catalog and creates the callbacks that the click listener uses.
 */
package com.meldalia.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.meldalia.android.R;
import com.meldalia.android.arrayadapters.DialogIndexFragmentWidgetsAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.beans.Placeholder;
import com.meldalia.android.beans.WidgetCategoryDetail;
import com.meldalia.android.beans.Widgets;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.XMLUtils;
import com.meldalia.android.widgets.IndexDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class DialogIndexWidgetsFragment extends Fragment {
	@SuppressWarnings("unused")
	private static final String TAG = DialogIndexWidgetsFragment.class.getSimpleName();

	public static final String KEY_CATALOG_CODE = "catalog_code";
	public static final String KEY_HAS_COVER = "key_has_cove";
	public static final String KEY_CALLBACKS = "key_callbacks";
	public static final String KEY_FRAGMENT_TYPE = "fragment_type";

	private Catalog mBrowsedCatalog;

	private StickyListHeadersListView mListView;

	private IndexDialog.IndexDialogCallbacks mCallbacks;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout root must itself be a StickyListHeadersListView, because the inflated view is
		// cast and returned directly.
		mListView = (StickyListHeadersListView) inflater.inflate(R.layout.dialog_index_widgets, container, false);
		return mListView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		final FSUtils fsUtils = new FSUtils(getActivity());
		final XMLUtils xmlUtils = new XMLUtils();

		final String catalogCode = getArguments().getString(KEY_CATALOG_CODE);
		final boolean hasCover = getArguments().getBoolean(KEY_HAS_COVER);
		// The parent fragment must be an IndexDialog, because the callbacks are created as its
		// inner class.
		mCallbacks = ((IndexDialog) getParentFragment()).new IndexDialogCallbacks();

		mBrowsedCatalog = xmlUtils.loadXMLforCatalogPlaseholder(fsUtils, catalogCode);

		mListView.setAdapter(new DialogIndexFragmentWidgetsAdapter(getActivity(), mBrowsedCatalog, hasCover));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
				final WidgetCategoryDetail item = (WidgetCategoryDetail) mListView.getAdapter().getItem(position);
				Object widgetplaceholder = null;
				int index = 0;
				// Pages are scanned in list order, and the first one whose id equals the item's
				// page id decides the result. Its position i becomes the index.
				for (int i = 0; i < mBrowsedCatalog.getPages().size(); i++) {
					final Page page = mBrowsedCatalog.getPages().get(i);
					if (page.getPageId().equals(item.getPageId())) {
						for (Widgets widget : page.getWidgets()) {
							// Ids are compared as text, the integer widget id against the item's
							// string id. The first match stops this loop.
							if (String.valueOf(widget.getWidgetId().intValue()).equals(item.getId())) {
								widgetplaceholder = widget;
								break;
							}
						}
						// This loop has no break and runs after the widget search. A matching
						// placeholder therefore replaces a matched widget, and the last matching
						// placeholder wins.
						for (Placeholder placeholder : page.getPlaceholders()) {
							if (String.valueOf(placeholder.getPlaceholderId().intValue()).equals(item.getId())) {
								widgetplaceholder = placeholder;
							}
						}
						index = i;
						break;
					}
				}

				// If no page matches, index stays 0 and widgetplaceholder stays null, so the
				// callback receives 1 (0 without a cover) and null.
				if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					index /= 2;
				}

				// With a cover, which takes the first item, one is added after the optional
				// halving. A page at position 5 gives 3 in landscape (5/2 + 1) and 6 in portrait.
				if (hasCover)
					index += 1;

				mCallbacks.goToPageAndOpenWidget(index, widgetplaceholder);
			}
		});

		super.onActivityCreated(savedInstanceState);
	}
}
