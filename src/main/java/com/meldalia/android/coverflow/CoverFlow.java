package com.meldalia.android.coverflow;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery that shows its children in perspective: the centred one faces the user, the others
 * are turned away around the vertical axis and pushed back, the more the farther from the centre.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {

	/** The angle of a child one child width or more away from the centre. */
	private static final int MAX_ROTATION = 60;
	/** How far back a fully turned child is pushed. */
	private static final int MAX_ZOOM = -120;

	private final Camera mCamera = new Camera();

	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
		setSpacing(-20);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int centre = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
		int childCentre = child.getLeft() + child.getWidth() / 2;
		int width = Math.max(child.getWidth(), 1);
		float offset = Math.max(-1f, Math.min(1f, (float) (childCentre - centre) / width));

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.translate(0, 0, -MAX_ZOOM * Math.abs(offset));
		mCamera.rotateY(-MAX_ROTATION * offset);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
		matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
