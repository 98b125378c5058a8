/*
 * Builds the bookmark dialog for one catalog: a list of its stored notes, a button that starts a
 * new note on the current page, and a close button. Tapping a note moves the pager to that note's
 * page and opens the note's detail dialog. Long-pressing a note asks for confirmation, deletes the
 * note and reloads the list from the database. Each call to getDialog overwrites the two static
 * fields, so the delete handler of an older dialog reads the values from the latest call.
 */
package com.meldalia.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.arrayadapters.NotesAdapter;
import com.meldalia.android.beans.Catalog;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.NoteDb;

public class NoteDialog {
	/**
	 * Set on every getDialog call and read again when the list is rebuilt after a delete.
	 */
	private static Catalog catalog;
	private static boolean hasCover;
	
	/**
	 * pageNumber is unboxed into finalPage, so it must not be null.
	 */
	public static Dialog getDialog(final ViewPagerActivity activity, final String catalogId, Integer pageNumber, Catalog catalog, boolean hasCover)	{
	
		NoteDialog.catalog = catalog;
		NoteDialog.hasCover = hasCover;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		LayoutInflater inflater = activity.getLayoutInflater();

		//recupero istanza DB
		final DatabaseHelper helper = DatabaseHelper.getInstance(activity);
		
		// The activity has already turned a landscape screen into its first page.
		final int finalPage = pageNumber;
		
		View view = inflater.inflate(R.layout.bookmark_layout, null);
		
		final TextView emptyView = view.findViewById(R.id.empty_view);
		
		builder.setView(view);
		builder.setTitle(R.string.bookmark);
		builder.setPositiveButton(R.string.add_bookmark, new Dialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The list dialog is removed before the detail dialog opens, so only one is shown.
				// The new note carries only its page and catalog id.
				activity.removeDialog(ViewPagerActivity.DIALOG_NOTE);
				NoteDb n = new NoteDb();
				n.setPage(finalPage);
				n.setCatalogId(catalogId);
				showNoteDetailDialog(activity, n);
			}
		});
		builder.setNegativeButton(R.string.close, new Dialog.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				activity.removeDialog(ViewPagerActivity.DIALOG_NOTE);
			}
		});
		builder.setCancelable(true);
		
		final ListView dialog_ListView = view.findViewById(R.id.bookmark_list);
		// While the adapter has no rows, the list shows emptyView in its place.
		dialog_ListView.setEmptyView(emptyView);
		emptyView.setVisibility(View.VISIBLE);
		final NotesAdapter adapter = new NotesAdapter(activity, helper.getAllNotes(catalogId), NoteDialog.catalog, hasCover);		
		dialog_ListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		dialog_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Items are NoteDb objects, as supplied by getAllNotes through NotesAdapter.
				NoteDb n = (NoteDb) dialog_ListView.getAdapter().getItem(position);
				int page =  n.getPage();

				//se siamo in modalità landscape la pagina di riferimento si dimezza
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {	
					// Adding one before halving maps page n to the spread that holds it, using
					// integer division: page 5 gives 6 / 2 = 3, and page 4 gives 5 / 2 = 2.
					page++;
					page = page/2;
				}
				
				activity.goToPage(page);
				activity.removeDialog(ViewPagerActivity.DIALOG_NOTE);
				showNoteDetailDialog(activity, n);
			}
		});
		
		dialog_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				final AlertDialog dialog = new AlertDialog.Builder(activity).create();
				dialog.setTitle(R.string.delete);
				final NoteDb n = (NoteDb) dialog_ListView.getAdapter().getItem(position);
				dialog.setMessage(activity.getString(R.string.bookmark_remove_question));
				dialog.setButton("Si", new Dialog.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The list is reloaded from the database through a new adapter rather than
						// by removing the row from the old one.
						helper.removeNote(n.getId());
						NotesAdapter adapter = new NotesAdapter(activity, helper.getAllNotes(catalogId), NoteDialog.catalog, NoteDialog.hasCover);		
						dialog_ListView.setAdapter(adapter);
					}					
				});
				
				dialog.setButton2(activity.getString(R.string.no), new Dialog.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {						
					}
				});
				
				dialog.show();	
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;				
			};
		});
		
		return builder.create();

	}
	
	private static void showNoteDetailDialog(ViewPagerActivity activity, NoteDb note)	{
		// The detail dialog comes from AddNoteDialog for both new and existing notes.
		Dialog dialog = AddNoteDialog.getDialog(activity, note);
		dialog.show();
	}
}
