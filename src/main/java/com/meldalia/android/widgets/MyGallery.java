/*
 * A Gallery that reduces horizontal fling speed by a factor chosen from the page count given
 * through setNumberPages.
 */
package com.meldalia.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class MyGallery extends Gallery {


	private Integer numberPages;

	public MyGallery(Context context, AttributeSet attr) {
		super(context, attr);

	}




	/**
	 * 
	 * Dampens the horizontal fling velocity, more strongly for catalogs
	 * with 25 pages or more.
	 * 
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {



		// Under 25 pages a fling of 900 becomes 900 - 450 = 450; from 25 pages up it becomes 900 -
		// 300 = 600. setNumberPages must be called first, because a null cannot be unboxed for the
		// comparison.
		float vel = 2;
		if(numberPages < 25)
			vel = 2;
		else
			vel = 3;
		
		velocityX -= velocityX/vel;


		return super.onFling(e1, e2, velocityX, velocityY);
	}


	public void setNumberPages(Integer numberPages){
		this.numberPages = numberPages;
	}


}
