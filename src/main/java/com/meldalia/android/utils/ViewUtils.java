package com.meldalia.android.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class with utility methods.
 */
public class ViewUtils {

	
	
	
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
 
	

	public static void disableButton(Button btn) {
		btn.setVisibility(View.VISIBLE);
		// Alpha 75 of 255 dims the background to about 30%. Both methods keep the button visible.
		btn.getBackground().setAlpha(75);
		btn.setEnabled(false);
	}

	public static void enableButton(Button btn) {
		btn.setVisibility(View.VISIBLE);
		btn.getBackground().setAlpha(255);
		btn.setEnabled(true);
	}


	public static void hide(View view){
		view.setVisibility(View.GONE);
	}
	
	public static void show(View view){
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	    * Generate a value suitable for use in {@link View#setId(int)}.
	    * This value will not collide with ID values generated at build time by aapt for R.id.
	    *
	    *  @return a generated ID value
	    */
	   public static int generateViewId() {
	       for (;;) {
	           final int result = sNextGeneratedId.get();
	           // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
	           int newValue = result + 1;
	           // IDs cycle through 1 to 0x00FFFFFF (16,777,215) and then wrap to 1, so 0 is never
	           // returned.
	           if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
	           // If the swap fails, another thread took this value, so re-read and try again.
	           // Concurrent callers always get distinct values.
	           if (sNextGeneratedId.compareAndSet(result, newValue)) {
	               return result;
	           }
	       }
	   }
	   
	   public static float dpToPixel(Context context, int dp) {
		    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
		}
}
