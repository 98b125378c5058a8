/*
 * Reads and writes the url column of the Stats table that DatabaseHelper creates, on a database
 * the caller passes in and keeps open. Each write compiles its own statement, binds the url and
 * closes the statement afterwards.
 */
package com.meldalia.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class Stats {
	
	
	/* Add url string to db */
	public void addUrl(SQLiteDatabase database, String url){
		
		SQLiteStatement stmtSts = database.compileStatement("INSERT INTO Stats (url) VALUES (?);");

		stmtSts.clearBindings();
		stmtSts.bindString(1, url);
	
		stmtSts.executeInsert();
		stmtSts.close();
	}
	
	
	/* Remove url string to db */
	public void deleteUrl(SQLiteDatabase database, String url){
		
		SQLiteStatement stmtSts = database.compileStatement("DELETE FROM Stats WHERE url = ?;");
		
		stmtSts.clearBindings();
		stmtSts.bindString(1, url);
	
		stmtSts.executeInsert();
		stmtSts.close();
	}
	
	
	/* Get all url stored */
	public Cursor getStats(SQLiteDatabase database){
		
		// The caller owns this cursor and must close it.
		Cursor cursor = database.rawQuery("SELECT url FROM Stats;", null);
		
		return cursor;
	}
}
