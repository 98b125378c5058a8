package com.meldalia.android.widgetutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Root of a page: its children (the page images, the widgets and the placeholders, which use
 * RelativeLayout params) are zoomed and panned together with a pinch or a double tap. A single
 * tap on the page itself, not on a child that takes it, goes to the click listener.
 */
public class ZoomView extends RelativeLayout {
	private static final float MAX_ZOOM = 4f;
	private static final float DOUBLE_TAP_ZOOM = 2f;

	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	private float mZoom = 1f;
	private float mPanX, mPanY;

	/** The current touch went down on the page, not on a child that took it. */
	private boolean mTouchOnPage;
	/** The current touch is a pinch or a pan, so the children no longer see it. */
	private boolean mOwnGesture;
	private boolean mChildrenCancelled;

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (mTouchOnPage) {
					performClick();
				}
				return mTouchOnPage;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (!mTouchOnPage) {
					return false;
				}
				zoomTo(mZoom > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// Without zoom a drag belongs to the children and the pager.
				if (mZoom <= 1f || e2.getPointerCount() > 1) {
					return false;
				}
				mOwnGesture = true;
				mPanX -= distanceX;
				mPanY -= distanceY;
				applyZoom();
				return true;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mTouchOnPage = false;
			mOwnGesture = false;
			mChildrenCancelled = false;
		}
		mScaleDetector.onTouchEvent(ev);
		mGestureDetector.onTouchEvent(ev);
		if (!mOwnGesture && (ev.getPointerCount() > 1 || mScaleDetector.isInProgress())) {
			mOwnGesture = true;
		}
		if (mOwnGesture) {
			// The children get a cancel once, and nothing more of this gesture.
			if (!mChildrenCancelled) {
				mChildrenCancelled = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Reached only when no child took the touch; taps are told apart by the gesture detector, so
	 * the click listener is called from onSingleTapConfirmed and not on each touch up.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mTouchOnPage = true;
		}
		return true;
	}

	/** While zoomed in, a horizontal drag pans the page until its edge, then the pager moves. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		if (mZoom <= 1f) {
			return false;
		}
		return direction < 0 ? mPanX < 0 : mPanX > getWidth() - getWidth() * mZoom;
	}

	private void zoomTo(float zoom, float focusX, float focusY) {
		float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
		// The point under the focus stays where it is.
		mPanX = focusX - (focusX - mPanX) * newZoom / mZoom;
		mPanY = focusY - (focusY - mPanY) * newZoom / mZoom;
		mZoom = newZoom;
		applyZoom();
	}

	private void applyZoom() {
		mPanX = Math.min(0, Math.max(getWidth() - getWidth() * mZoom, mPanX));
		mPanY = Math.min(0, Math.max(getHeight() - getHeight() * mZoom, mPanY));
		for (int i = 0; i < getChildCount(); i++) {
			applyZoom(getChildAt(i));
		}
	}

	/** Scales a child about this view's origin, so the whole page zooms as one. */
	private void applyZoom(View child) {
		child.setPivotX(-child.getLeft());
		child.setPivotY(-child.getTop());
		child.setScaleX(mZoom);
		child.setScaleY(mZoom);
		child.setTranslationX(mPanX);
		child.setTranslationY(mPanY);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		applyZoom();
	}
}
