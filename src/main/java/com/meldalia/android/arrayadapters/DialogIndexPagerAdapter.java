/*
 * Supplies the two tabs of the index dialog's pager, one for pages and one for extras. Each call
 * to getItem builds a new fragment and gives it the catalog code and cover flag as arguments.
 */
package com.meldalia.android.arrayadapters;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.meldalia.android.fragments.DialogIndexPagesFragment;
import com.meldalia.android.fragments.DialogIndexWidgetsFragment;
import com.meldalia.android.widgets.IndexDialog;

public class DialogIndexPagerAdapter extends FragmentPagerAdapter{

	private String mCatalogCode;
	private boolean mHasCover = false;
	private IndexDialog.IndexDialogCallbacks mCallbacks;

	public DialogIndexPagerAdapter(FragmentManager fm, String catalogCode, boolean hasCover, IndexDialog.IndexDialogCallbacks callbacks) {
		super(fm);
		this.mCatalogCode = catalogCode;
		this.mHasCover = hasCover;
		this.mCallbacks = callbacks;
	}

	@Override
	public Fragment getItem(int pos) {
		Fragment fragment = null;
		// Position 0 maps to the pages fragment and 1 to the widgets fragment. getCount returns 2,
		// so the pager asks only for these positions.
		switch (pos) {
		case 0:
			fragment = new DialogIndexPagesFragment();
			break;
		case 1:
			fragment = new DialogIndexWidgetsFragment();
			break;
		default:
			break;
		}
		Bundle bundle = new Bundle();
		// Both tabs get an identical bundle. The keys are spelled exactly as here, "key_has_cove"
		// included, so anything reading them must use the same strings.
		bundle.putString("catalog_code", mCatalogCode);
		bundle.putBoolean("key_has_cove", mHasCover);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are fixed literals; any other position gets an empty title.
		CharSequence chars = "";
		switch (position) {
		case 0:
			chars = "Pagine";
			break;
		case 1:
			chars = "Extra";
			break;
		default:
			break;
		}
		return chars;
	}
}
