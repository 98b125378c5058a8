package com.meldalia.android.coverflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.meldalia.android.R;
import com.meldalia.android.beans.CatalogPlaceholder;

import java.util.List;
import java.util.TreeMap;

/**
 * The covers of a list of catalogs for a CoverFlow. A subclass gives each position's cover with
 * createBitmap; it is shown with its reflection, or the placeholder cover while there is none.
 */
@SuppressWarnings("deprecation")
public abstract class AbstractCoverFlowImageAdapter extends BaseAdapter {

	/** The reflection's height as a part of the cover's height. */
	private static final float REFLECTION_RATIO = 0.3f;
	/** The gap between a cover and its reflection, in pixels. */
	private static final int REFLECTION_GAP = 4;

	private final Context mContext;

	public AbstractCoverFlowImageAdapter(Context context, List<CatalogPlaceholder> catalogs) {
		mContext = context;
	}

	public abstract List<CatalogPlaceholder> getCatalogs();

	/** The cover of the catalog at this position, keyed by its URL; the value may be null. */
	protected abstract TreeMap<String, Bitmap> createBitmap(int position);

	@Override
	public Object getItem(int position) {
		return getCatalogs().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(mContext);
		int size = (int) (160 * mContext.getResources().getDisplayMetrics().density);
		imageView.setLayoutParams(new Gallery.LayoutParams(size, size * 3 / 2));
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		TreeMap<String, Bitmap> map = createBitmap(position);
		Bitmap cover = map.isEmpty() ? null : map.firstEntry().getValue();
		if (cover != null) {
			imageView.setImageBitmap(createReflectedImages(cover));
		} else {
			imageView.setImageResource(R.drawable.placeholder_cover);
		}
		return imageView;
	}

	/** The image with its mirror image below it, fading out. */
	public Bitmap createReflectedImages(Bitmap originalImage) {
		int width = originalImage.getWidth();
		int height = originalImage.getHeight();
		int reflectionHeight = Math.max(1, (int) (height * REFLECTION_RATIO));
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(originalImage, 0, height - reflectionHeight, width, reflectionHeight, flip, false);

		Bitmap result = Bitmap.createBitmap(width, height + REFLECTION_GAP + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(originalImage, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);

		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height, 0, result.getHeight(), 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, result.getHeight(), fade);
		return result;
	}

	/** The cover marked as new: a red band across its top right corner. */
	public Bitmap overlayNewBitmap(Bitmap bitmap) {
		Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(result);
		int band = Math.max(2, Math.min(result.getWidth(), result.getHeight()) / 8);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xffd32f2f);
		paint.setStrokeWidth(band);
		int w = result.getWidth();
		canvas.drawLine(w - 4 * band, 0, w, 4 * band, paint);
		return result;
	}
}
