/*
 * Loads the catalog named by the fragment arguments, lists its pages through
 * DialogIndexFragmentPageAdapter, and turns a tapped row into a page index for the parent
 * IndexDialog's callbacks. onActivityCreated sets both the catalog and the callbacks, so clicks
 * depend on it having run first.
 */
package com.meldalia.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.meldalia.android.arrayadapters.DialogIndexFragmentPageAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.XMLUtils;
import com.meldalia.android.widgets.IndexDialog;

/**
 * Index dialog tab listing catalog pages. The arguments must hold the catalog code and the cover
 * flag; the callbacks come from the IndexDialog that holds this tab.
 */
public class DialogIndexPagesFragment extends ListFragment {
	public static final String KEY_CATALOG_CODE = "catalog_code";
	public static final String KEY_HAS_COVER = "key_has_cove";
	public static final String KEY_CALLBACKS = "key_callbacks";
	public static final String KEY_FRAGMENT_TYPE = "fragment_type";

	private Catalog mBrowsedCatalog;

	private IndexDialog.IndexDialogCallbacks mCallbacks;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		final FSUtils fsUtils = new FSUtils(getActivity());
		final XMLUtils xmlUtils = new XMLUtils();

		final String catalogCode = getArguments().getString(KEY_CATALOG_CODE);
		final boolean hasCover = getArguments().getBoolean(KEY_HAS_COVER);
		// The callbacks are an inner-class instance of the parent, so the parent fragment must be
		// an IndexDialog or the cast throws.
		mCallbacks = ((IndexDialog) getParentFragment()).new IndexDialogCallbacks();

		mBrowsedCatalog = xmlUtils.loadXMLforCatalogPlaseholder(fsUtils, catalogCode);
		setListAdapter(new DialogIndexFragmentPageAdapter(getActivity(), mBrowsedCatalog, hasCover));

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The adapter item holds the index. In landscape it is raised by one when the catalog has
		// a cover and then halved, so item 5 gives 3 with a cover and 2 without. Portrait passes 5
		// unchanged.
		int index = (Integer) getListAdapter().getItem(position);
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (!TextUtils.isEmpty(mBrowsedCatalog.getCatalogCover())) {
				index++;
			}
			index /= 2;
		}

		mCallbacks.goToPage(index);

		super.onListItemClick(l, v, position, id);
	}
}
