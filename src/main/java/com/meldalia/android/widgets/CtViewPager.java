/*
 * A ViewPager that two public flags can stop from paging: while either flag is true it neither
 * intercepts nor handles touches, so they go to its children. Exceptions thrown by the base
 * pager's touch handling are logged and reported as unhandled instead of propagating.
 */
package com.meldalia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CtViewPager extends ViewPager {

	private static final String TAG = null;
	
	public boolean disableDrag = false;
	public boolean disableDragWebView = false;

	
	public CtViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	
	/**
	 * Return true if we want to delegate motion events to the current view.
	 * 
	 */
	public boolean dragEventsAreDelegatedToCurrentView() {
		
		return disableDrag;		
	}
	
	
	private boolean disableWebView() {
		
		return disableDragWebView;
	}
	
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {

		// Returning false leaves the whole gesture to the child under the finger, so the pager
		// never starts a swipe.
		if (dragEventsAreDelegatedToCurrentView() || disableWebView()) {
			return false;
		}

		try {
			
			return super.onInterceptTouchEvent(event);
			
		} catch (Exception e) {
			Log.e(TAG, "onInterceptTouchEvent error", e);
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		if (dragEventsAreDelegatedToCurrentView() || disableWebView()) {
			return false;
		}

		try {
			
			return super.onTouchEvent(event);
			
		} catch (Exception e) {
			Log.e(TAG, "onTouchEvent error", e);
			return false;
		}
	}

	

}
