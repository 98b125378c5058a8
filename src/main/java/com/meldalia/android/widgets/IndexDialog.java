/*
 * Shows a catalog's index as pages in a ViewPager inside a dialog fragment, reading the catalog
 * code and cover flag from its arguments. Its adapter receives an IndexDialogCallbacks, which
 * forwards a chosen page, or a page and a widget, to the hosting activity's PagerCallbacks and
 * then dismisses the dialog. The callback field is set in onCreateView, so the forwarding methods
 * depend on the view having been created first.
 */
package com.meldalia.android.widgets;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.DialogIndexPagerAdapter;

/**
 * Shows the index of a catalog.
 */
public class IndexDialog extends DialogFragment {
	
	
	public static final String KEY_CATALOG_CODE = "key_catalog_code";
	public static final String KEY_HAS_COVER = "key_has_cover";
	public static final String KEY_CALLBACK = "key_callback";

	private ViewPagerActivity.PagerCallbacks callback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_index, null);
		
		ViewPager pager = view.findViewById(R.id.pager);
		getDialog().setTitle(R.string.index_2);
		
		// Arguments must be set before the fragment is shown; a missing cover flag reads as false.
		String catalogCode = getArguments().getString(KEY_CATALOG_CODE);
		boolean hasCover = getArguments().getBoolean(KEY_HAS_COVER);
		
		// The callback is the current activity's, also for a dialog restored with a new activity.
		// IndexDialogCallbacks forwards every selection to it.
		callback = ((ViewPagerActivity) getActivity()).new PagerCallbacks();
		
		pager.setAdapter(new DialogIndexPagerAdapter(getChildFragmentManager(),catalogCode,hasCover,new IndexDialogCallbacks()));
		
        final Button closeButton = view.findViewById(R.id.close_index);
        closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				IndexDialog.this.dismiss();
			}
		});

		return view;
	}
	
	/**
	 * Forwards the callbacks to the pager and dismisses the dialog.
	 */
	public class IndexDialogCallbacks implements Parcelable{

		@Override
		public int describeContents() {
			return 0;
		}

		public IndexDialogCallbacks(){
			
		}
		
		public IndexDialogCallbacks(Parcel parcel){
			
		}
		
		public void goToPage(int page) {
            callback.goToPage(page);

            IndexDialog.this.dismiss();
        }

		public void goToPageAndOpenWidget(int page, Object widget) {

			// A null widget skips navigation entirely, but the dialog is still dismissed.
			if (widget != null) {
				callback.goToPageAndOpenWidget(page, widget);
			}

			IndexDialog.this.dismiss();
        }
        
        /**
         * Nothing is written, so an instance rebuilt from a parcel carries no state and works only
         * through its enclosing dialog.
         */
        @Override
		public void writeToParcel(Parcel parcel, int flags) {
			
		}
        
        
        
        /**
         * An instance field of the inner class, so each copy it creates belongs to the same
         * enclosing IndexDialog as this one.
         */
        public final Creator CREATOR
		 = new Creator() {
		     public IndexDialogCallbacks createFromParcel(Parcel in) {
		         return new IndexDialogCallbacks(in);
		     }
		
		     public IndexDialogCallbacks[] newArray(int size) {
		         return new IndexDialogCallbacks[size];
		     }
		};
	}
}
