/*
 * Builds the page search dialog for a catalog: a SearchView whose text runs a database search, a
 * list of matching pages, and a close button. Each text change of two or more characters replaces
 * the adapter's cursor and hands the new cursor to the activity's cursor management. Clearing the
 * text drops the cursor. Picking a result parses the page number from the row's title, reports it
 * together with the query, moves the pager to that page and removes the dialog. All state lives in
 * static fields, so a second dialog replaces the adapter, cursor and catalog of the first.
 */
package com.meldalia.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.SearchCursorAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.database.DatabaseAdapter;
import com.meldalia.android.utils.ManageStats;

public class SearchDialog {
	private static DatabaseAdapter databaseAdapter;
	/**
	 * Latest search result; finalize closes it if it is still set.
	 */
	private static Cursor cursor;
	private static SearchCursorAdapter cursorAdapter;
	private static Context context;	
	private static Catalog catalog;
	/**
	 * Last query that ran a search; it is sent with the statistics when a result is chosen.
	 */
	private static String textSearch;

	/**
	 * Runs only when an instance is collected, and getDialog is static and creates none.
	 */
	public void finalize()	{
		if (cursor != null)
			cursor.close();
	}
	
	public static Dialog getDialog(final ViewPagerActivity activity, Catalog catalog)	{

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		
		SearchDialog.catalog = catalog;
		context = activity;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View view = inflater.inflate(R.layout.search_layout, null, false);

		builder.setView(view);
		builder.setTitle(R.string.index);
		builder.setNegativeButton(R.string.close, new Dialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The adapter drops its cursor before the dialog is removed. Changing the cursor
				// closes the old one, so the activity stops managing it first.
				activity.stopManagingCursor(cursorAdapter.getCursor());
				cursorAdapter.changeCursor(null);
				activity.removeDialog(ViewPagerActivity.DIALOG_SEARCH);
			}
		});
		
		final ListView dialog_ListView = view.findViewById(R.id.search_list);
		
		databaseAdapter = new DatabaseAdapter(activity.getApplicationContext());
		databaseAdapter.setCatalog(SearchDialog.catalog);
		// The database stays open for the searches made while the dialog is shown.
		databaseAdapter.dbOpen();
		
		try {
			cursorAdapter = new SearchCursorAdapter(activity.getApplicationContext(), null ,SearchDialog.catalog);
			// The list has no adapter until the first search attaches cursorAdapter.
			dialog_ListView.setAdapter(null);
			cursorAdapter.notifyDataSetChanged();

		} catch (Exception e) {
			Log.d("MESSAGE", "errore listfragment" + e.getMessage());
		}		

		builder.setCancelable(true);
        
		dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         @Override
	         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	TextView t = view.findViewById(R.id.title_page);
	     	 	CharSequence page = t.getText();
	     	 	// The page format string, with its "%1$d" placeholder removed, is stripped from
	     	 	// the title, leaving only the number. For a format such as "Page %1$d", the title
	     	 	// "Page 12" becomes "12". The title text must be a String and the rest a plain
	     	 	// integer, or the cast or parseInt throws.
	     	 	page = ((String) page).replace(activity.getString(R.string.page).replace("%1$d", ""), "");
	         	    
	     	 	
	     	 	String catalogName = SearchDialog.catalog.getCatalogName();
	     	 	// Code 7 is passed to ManageStats together with the catalog name, the page and the
	     	 	// query.
	     	 	new ManageStats(context, 7, catalogName, page.toString(), textSearch).sendStats();
	     		int pageInt = Integer.parseInt(page.toString());
	     		
				//se siamo in modalità landscape la pagina di riferimento si dimezza 
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					
					//la copertina non è una singola pagina
					if (!TextUtils.isEmpty(SearchDialog.catalog.getCatalogCover())) {
						// With a cover the page is shifted by one before halving: page 5 gives 6 /
						// 2 = 3. Without a cover, page 5 gives 5 / 2 = 2.
						pageInt ++;							
					} 
					pageInt = pageInt/2;
				}
				
				activity.goToPage(pageInt);
				activity.removeDialog(ViewPagerActivity.DIALOG_SEARCH);
	    	
	         }
		});

		SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = view.findViewById(R.id.search);

		searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
		searchView.setIconifiedByDefault(false);

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Returning false leaves submit handling to the SearchView.
				return false;
			}

			@Override
            public boolean onQueryTextChange(String newText) {

				// A single character runs no search and leaves the previous results on screen.
				if (newText.length() > 1) {
						
					cursor = databaseAdapter.search(newText, SearchDialog.catalog.getCatalogId());
					textSearch = newText;
					// The new cursor is managed before the old one is released, and the old one is
					// unmanaged before changeCursor closes it.
					activity.startManagingCursor(cursor);

					try {
						activity.stopManagingCursor(cursorAdapter.getCursor());
						cursorAdapter.changeCursor(cursor);
						dialog_ListView.setAdapter(cursorAdapter);
						cursorAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						Log.d("MESSAGE", "errore listfragment" + e.getMessage());
					}
				}
				else if ((newText.isEmpty()))	{
							activity.stopManagingCursor(cursorAdapter.getCursor());
							cursorAdapter.changeCursor(null);
						}
				return false;
            }
        });	 
		
       return builder.create();
	}
}
