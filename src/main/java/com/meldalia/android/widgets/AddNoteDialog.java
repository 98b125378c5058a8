/*
 * Builds an alert dialog that edits one note's text, prefilled from the given NoteDb, and on Save
 * writes it to the notes table through the shared DatabaseHelper. A NoteDb whose id is -1 is
 * stored as a new row with its catalog id and page; any other id updates only the text of the row
 * with that id.
 */
package com.meldalia.android.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.meldalia.android.R;
import com.meldalia.android.ViewPagerActivity;
import com.meldalia.android.database.DatabaseHelper;
import com.meldalia.android.database.NoteDb;

public class AddNoteDialog {


	/**
	 * Static, so the save listener reads whichever EditText the most recent getDialog call found,
	 * not necessarily the one in its own dialog.
	 */
	private static EditText text;
	
	public static Dialog getDialog(final ViewPagerActivity activity, final NoteDb noteDb){
		
		android.app.AlertDialog.Builder dialog = new android.app.AlertDialog.Builder(activity);
		View view = activity.getLayoutInflater().inflate(R.layout.note_layout, null);
		
		dialog.setView(view);

		text = view.findViewById(R.id.bookmark_text);
		text.setText(noteDb.getText());

		dialog.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int which) {

				String noteText = text.getText().toString();
				
				ContentValues values = new ContentValues();
				values.put("text", noteText);

				DatabaseHelper helper = DatabaseHelper.getInstance(activity);
				SQLiteDatabase sqdb = helper.getWritableDatabase();

				// -1 marks a note that has no row yet; an existing row keeps its catalogId and
				// page and only its text changes.
				if(noteDb.getId() == -1){
					values.put("catalogId", noteDb.getCatalogId());
					values.put("page", Integer.valueOf(noteDb.getPage()));
					sqdb.insert("notes", null, values);
				}else{
					sqdb.update("notes", values, "id=?", new String[] { String.valueOf(noteDb.getId() ) });
				}

				// The same confirmation toast appears after an insert and after an update.
				Toast.makeText(activity.getApplicationContext(), R.string.note_added, Toast.LENGTH_SHORT).show();

				di.dismiss();
			}
		});

		dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface di, int which) {
				di.dismiss();
			}
		});

		dialog.setCancelable(true);

		Dialog d = dialog.create();
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return d;
	}
}
