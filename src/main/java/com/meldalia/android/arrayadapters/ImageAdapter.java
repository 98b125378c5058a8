/*
 * Supplies a gallery of page thumbnails for a catalog, with an optional leading cover and, in
 * landscape, one thumb per pair of pages. The constructor sets the cover flag once, from cover.jpg
 * in the thumbnail folder. getCount, getItem and getView each read the current screen orientation
 * to map a position to a page index. getView loads each image at a 64×96 target through ImageUtils
 * and keeps it in the shared BitmapsCache. The cache key is built from the catalog id, the page id
 * and the orientation. When the file is missing, getView shows the placeholder bitmap for the
 * current orientation.
 */
package com.meldalia.android.arrayadapters;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.meldalia.android.R;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.BitmapsCache;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;

/**
 * Semplice adapter che instanzia un oggetto ImageView
 * per ciascuna pagina del catalogo
 *
 */
public class ImageAdapter extends BaseAdapter {

    int mGalleryItemBackground;
    private Context mContext;
    private File pathCover;
    public Catalog browsedCatalog;
    Bitmap placeholder_p = null;
    Bitmap placeholder_l = null;
    private FSUtils fsutils;
    private boolean hasCover = false;
    private static final String TAG = "ImageAdapter";

    public ImageAdapter(Context c, Catalog cat, Bitmap placeholder_l, Bitmap placeholder_p)
    {
        mContext = c;
        browsedCatalog = cat;
        this.placeholder_l = placeholder_l;
        this.placeholder_p = placeholder_p;

        fsutils = new FSUtils(mContext);
        // cover.jpg is looked up in the thumbnail folder, and its presence at construction decides
        // whether position 0 is the cover in getItem and getView.
        pathCover = new File(fsutils.getCatalogImagesThPath(browsedCatalog)+File.separator+"cover.jpg");
        if(pathCover.exists())
            hasCover = true;
    }

    public int getCount() {
        int count = 0;
        if(browsedCatalog != null && browsedCatalog.getPagesCount() != null){
            int orientation = getScreenOrientation();
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                // In landscape the count rounds up: 5 pages give 5/2 + 5%2 = 2 + 1 = 3 thumbs. A
                // cover adds one more, making 4. In portrait the same catalog gives 5, or 6 with a
                // cover.
                count = browsedCatalog.getPages().size() /2;
                count += browsedCatalog.getPages().size() %2 ;
            }
            else
                count = browsedCatalog.getPages().size();
        }
        // The extra slot for the cover is always position 0.
        return pathCover.exists() ? count+1 : count;
    }

    /**
     * The page the thumb at this position shows, as getView maps it: the first page of a landscape
     * pair, or null for the cover.
     */
    public Object getItem(int position) {
        int c_pos = 0;
        if(browsedCatalog != null && browsedCatalog.getPagesCount() != null){
            // With a cover in landscape, position 2 gives (2-1)*2 = 2, the first page of the
            // second pair. Position 0 gives -2, which yields null.
            c_pos = hasCover ? position-1 : position;
            int orientation = getScreenOrientation();
            if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                c_pos *= 2;
            }
        }
        return c_pos < 0 ? null : browsedCatalog.getPages().get(c_pos);
    }


    public long getItemId(int position) {
        return position;
    }

    static class ViewHolder {

        ImageView mImageView;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A holder is built on every call and only wraps the ImageView. A recycled convertView is
        // reused directly as that ImageView.
        ViewHolder holder = new ViewHolder();
        try{
            BitmapsCache bitmapCache = BitmapsCache.getInstance(mContext);
            if (convertView != null)
                holder.mImageView = (ImageView)convertView;
            else
                holder.mImageView = new ImageView(mContext);

            String url = null;
            String tmpKey = "";
            Integer target_w = 0;
            Integer target_h = 0;
            int orientation = getScreenOrientation();
            // Subtracting the cover slot makes the first position after the cover map to page
            // index 0.
            int c_pos = position;
            if(hasCover)
                c_pos = position-1;



            if(position == 0 && hasCover){
                url = fsutils.getCatalogImagesThPath(browsedCatalog)+File.separator+"cover.jpg";
                tmpKey = "cover"  ;
                target_w = 64;
                target_h = 96;
            }else
            {
                // In landscape, c_pos 3 shows page index 6, the first of the pair 6–7.
                Page page = null;
                // in landscape each thumb stands for a pair of pages
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    page = browsedCatalog.getPages().get(c_pos*2);
                else
                    page = browsedCatalog.getPages().get(c_pos);
                int width =  (Integer) browsedCatalog.getPagesCount();
                // Page images come from the low-definition folder, while the cover comes from the
                // thumbnail folder.
                url = fsutils.getCatalogImagesLdPath(browsedCatalog)+File.separator+page.getImagePath();
                target_w = 64;
                target_h = 96;
                // The page id, not the position, goes into the cache key, so a page keeps its
                // cached thumb when positions shift.
                tmpKey = ""+page.getPageId();
            }

            File img = new File(url);
            if(img.exists())
            {
                //create a key from catalogId and tmpKey, with a suffix in landscape
                String key = browsedCatalog.getCatalogId()+"-"+tmpKey;
                // The suffix keeps orientations apart. Catalog id 12 and page id 40 give
                // "12-40-land" in landscape and "12-40" in portrait.
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    key+="-land";
                Bitmap bmp = bitmapCache.getBitmapFromMemCache(key);

                if(bmp == null)
                {
                    // On a cache miss the file is decoded at the 64×96 target and stored under the
                    // key, so later calls for that key skip the disk.
                    bmp = ImageUtils.loadItemFromFile(img, target_w, target_h);
                    Log.v(TAG, "getting bitmap from disk:"+key+" size="+bmp.getRowBytes()*bmp.getHeight()+" w="+bmp.getWidth() );
                    bitmapCache.addBitmapToMemoryCache(key, bmp);
                    holder.mImageView.setImageBitmap(bmp);
                }
                else
                {
                    Log.v(TAG, "getting bitmap from cache:"+key);
                    holder.mImageView.setImageBitmap(bmp);
                }
            }
            else
            {
                // A missing file shows the placeholder given to the constructor for the current
                // orientation.
                if(orientation == Configuration.ORIENTATION_LANDSCAPE)
                    holder.mImageView.setImageBitmap(placeholder_l);
                else
                    holder.mImageView.setImageBitmap(placeholder_p);
            }

            // Background, padding on the right and bottom, and wrap-content gallery layout params
            // are set on every call, recycled views included.
            holder.mImageView.setBackgroundResource(R.drawable.thumb_shadow);
            holder.mImageView.setPadding(0, 0, 2, 2);
            holder.mImageView.setAdjustViewBounds(true);

            holder.mImageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT));
        }catch (Exception e) {
            // Any exception while building the view is only logged; the method still returns
            // whatever ImageView the holder holds.
            Log.e(TAG, "error on getting imageview for gallery", e);
        }

        return holder.mImageView;
    }

    /**
     * Orientation is read from the context's current configuration on each call, so counts and
     * page mapping follow a rotation the next time the adapter is asked.
     */
    public int getScreenOrientation() {
        return mContext.getResources().getConfiguration().orientation;
    }



}
