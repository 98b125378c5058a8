/*
 * Builds a dialog that previews a catalog page, or the cover, as a small bitmap and on Send starts
 * a share intent carrying that image file through a FileProvider URI. Whether a cover image exists
 * decides how pageNumber maps to a page and which image file is used.
 */
package com.meldalia.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.beans.Page;
import com.meldalia.android.utils.FSUtils;
import com.meldalia.android.utils.ImageUtils;

import java.io.File;

public class MailDialog {
	
	private static Bitmap bitmap;
	
	public static Dialog getDialog(final ViewPagerActivity activity, Catalog catalog, Integer pageNumber){
		
		// With a cover pageNumber is 1-based, and -1 or 0 both mean the cover. For example, page 3
		// becomes index 2 into getPages(). Without one it is already the index.
		Integer pageN = -1;
		if(pageNumber != -1 && pageNumber != 0)
			pageN = pageNumber - 1;
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

		View view = activity.getLayoutInflater().inflate(R.layout.mail_layout, null );

		dialog.setView(view);
		dialog.setTitle(R.string.message_2);

		Page page = null;
		
		if(pageN != -1){
			page = catalog.getPages().get(pageN);
		}
		
		FSUtils fs = new  FSUtils(activity.getApplicationContext());
		
		
		boolean exist = false;
		// The cover is looked for in the low-resolution folder, while the path chosen below points
		// into the high-resolution one.
		if((new File( fs.getCatalogImagesLdPath(catalog)+File.separator+"cover.jpg")).exists())
			exist = true;
		
		String path = "";
		// pageN is -1 only when pageNumber was -1 or 0. Without a cover the raw pageNumber is the
		// index, so pageNumber 3 selects getPages().get(3); with a cover the page was already
		// taken at index pageNumber - 1.
		if(pageN == -1 && exist == true){
			path = (fs.getCatalogImagesHdPath(catalog)+File.separator+"cover.jpg");
		}else{
			if(!exist)
				page = catalog.getPages().get(pageNumber);
			path = (fs.getCatalogImagesHdPath(catalog)+File.separator+page.getImagePath()) ;
		}


		Integer neWidth = 180;
		Integer neHeight = 120;

		
		final File f = new File(path);
		
		// If the file is missing the preview keeps the layout's default image; the 180 and 120
		// values are the size handed to the loader.
		if(f.exists()){
			bitmap = ImageUtils.loadItemFromFile(f, neWidth, neHeight);            
			ImageView v = view.findViewById(R.id.photo_mail);
			v.setImageBitmap(bitmap);

		}


		
		dialog.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				
				// manda mail
				Intent email = new Intent(Intent.ACTION_SEND);
				email.setType("plain/text");
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, true);
				email.putExtra(android.content.Intent.EXTRA_TEXT, true);
				
				// The authority must match a FileProvider declared as the package name plus
				// ".provider", or getUriForFile throws; the read-grant flag lets the receiving app
				// open the file.
				Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", f);
				email.putExtra(Intent.EXTRA_STREAM, fileUri);
				email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				activity.startActivity(email);
				
				activity.removeDialog(ViewPagerActivity.DIALOG_MAIL);
				
			}
		});
		
		dialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				activity.removeDialog(ViewPagerActivity.DIALOG_MAIL);
			}
				
		});

		return dialog.create();
	}
}
