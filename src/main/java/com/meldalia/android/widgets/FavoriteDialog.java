/*
 * Builds the bookmarks dialog for one catalog: it lists the saved bookmarks from the database,
 * adds the current page as a bookmark, jumps to a tapped bookmark and deletes one after a long
 * press and a confirmation. Each getDialog call stores the application context and the catalog in
 * static fields that the adapters and listeners read later, so the latest call's values are the
 * ones used. Adding or closing calls removeDialog, so the activity builds a new dialog, with a
 * freshly queried list, the next time it shows it.
 */
package com.meldalia.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.FavoriteArrayAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.database.BookmarkDB;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.utils.ManageStats;

import java.util.List;

public class FavoriteDialog {

	/**
	 * Shared by every dialog built here and overwritten on each getDialog call.
	 */
	private static Context ctx;
	private static Catalog catalog;
	
	public static Dialog getDialog(final ViewPagerActivity activity, final String catalogId, Integer pageNumber, Catalog catalog, final boolean hasCover){
		
		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity);
		
		FavoriteDialog.catalog = catalog;
		
		ctx = activity.getApplicationContext();

		View view = activity.getLayoutInflater().inflate(R.layout.favorite_layout, null );
		TextView tvEmpty = view.findViewById(R.id.empty_view);

		dialog.setView(view);
		dialog.setTitle("PREFERITI");

		final DatabaseHelper helper = DatabaseHelper.getInstance(activity);

		// The activity has already turned a landscape screen into its first page.
		// Final copy so the listeners can capture the converted page.
		final Integer page = pageNumber;
		
		dialog.setPositiveButton(R.string.add_favorite, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

				SQLiteDatabase db = helper.getWritableDatabase();

				// if no bookmark on this page
				// the catalog id is bound as an argument instead of being concatenated
				Cursor cur = catalogId == null
						? db.rawQuery("SELECT * FROM bookmarks WHERE catalogId IS NULL AND page = " + page, null )
						: db.rawQuery("SELECT * FROM bookmarks WHERE catalogId = ? AND page = " + page, new String[] { catalogId } );
				// Any row already at this page counts as a duplicate: nothing is inserted and only
				// a toast is shown.
				if(cur == null || cur.getCount() > 0){
					cur.close();
					
					Toast.makeText(activity.getApplicationContext(), R.string.already_favorite, Toast.LENGTH_SHORT).show();
					
				}else{
					cur.close();
					ContentValues values = new ContentValues();
					values.put("catalogId", catalogId);
					values.put("page", page);
					// catalogId may be null; the query above uses IS NULL in that case because =
					// never matches a null column.
					db.insert("bookmarks", null, values);
					
					Toast.makeText(activity.getApplicationContext(), R.string.favorite_added, Toast.LENGTH_SHORT).show();
					activity.removeDialog(ViewPagerActivity.DIALOG_FAVORITE);
					
					String pageNumber = String.valueOf(page);
					String catalogName = catalog.getCatalogName();
					// The stats call receives the catalog name and the stored page number as text.
					new ManageStats(FavoriteDialog.ctx, 3, catalogName, pageNumber).sendStats();
				}

			}

		});

		dialog.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {

				activity.removeDialog(ViewPagerActivity.DIALOG_FAVORITE);
				
			}

		});

		dialog.setCancelable(true);

		final ListView listView = view.findViewById(R.id.favorite_list);
		listView.setEmptyView(tvEmpty);
		
		// Queried once while building; the list changes afterwards only when a long-press delete
		// installs a new adapter.
		List<BookmarkDB> bookmarks = helper.getAllBookmarks(catalogId);

		
		if (bookmarks == null || bookmarks.isEmpty()) {
			tvEmpty.setVisibility(View.VISIBLE);
		}
		FavoriteArrayAdapter adapter = new FavoriteArrayAdapter(ctx, bookmarks, FavoriteDialog.catalog, hasCover);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				BookmarkDB dbBookmark = (BookmarkDB)listView.getAdapter().getItem(position);
				int page = dbBookmark.getPage();

				// In landscape the stored page is mapped to a pager position by (page + 1) / 2
				// with integer division: page 5 gives 3, page 4 gives 2, page 1 gives 1.
				if( (activity.getResources()).getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
					page = page + 1;
					page = (page) / 2;
				}

				activity.goToPage(page);

				activity.removeDialog(ViewPagerActivity.DIALOG_FAVORITE);
			}
		});


		/**
		 * Rimuove il segnalibro
		 */
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public boolean onItemLongClick(AdapterView parent, View view, int position,
					long id) { 
				
				BookmarkDB dbBookmark = (BookmarkDB)listView.getAdapter().getItem(position);
				// Captured as finals so the confirmation listener can use them after this method
				// returns.
				final int bookmarkId = dbBookmark.getId();
				final String pageTitle = (String) ((TextView)view.findViewById(R.id.favorite_title_page)).getText();
				
				AlertDialog alertDialog = new android.app.AlertDialog.Builder(activity)
				.create();

				alertDialog.setTitle(R.string.delete);
				alertDialog.setMessage(ctx.getString(R.string.favorite_remove_question, pageTitle));

				alertDialog.setButton("Si", new DialogInterface.OnClickListener() { 

					public void onClick(DialogInterface dialog, int which) {

						// LOGICA ELIMINAZIONE 
						
						helper.removeBookmark(bookmarkId);
						// After the delete the bookmarks are queried again and a new adapter
						// replaces the old one, so the removed row disappears from the list.
						FavoriteArrayAdapter adapter = new FavoriteArrayAdapter(ctx, helper.getAllBookmarks(catalogId), FavoriteDialog.catalog, hasCover);
						listView.setAdapter(adapter);
					} 
				});  
				
				alertDialog.setButton2(ctx.getString(R.string.no), new DialogInterface.OnClickListener() { 

					// No only closes the confirmation; the bookmark stays.
					public void onClick(DialogInterface dialog, int which) {

					} 
				}); 


				alertDialog.show();
				
				
				// True consumes the long press, so the item click listener does not also navigate.
				return true;
			}
		});


		return dialog.create();

	}
	
	
}
