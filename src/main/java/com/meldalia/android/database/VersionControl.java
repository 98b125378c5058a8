package com.meldalia.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class VersionControl {
	
	
	/* Add catalog to table database*/
	public void addCatalog(SQLiteDatabase database, 
			String idCatalog,  Integer version ){
		
		
		// idCatalog is the primary key, so adding a catalog twice throws a constraint exception.
		// Later changes go through updateCatalog.
		SQLiteStatement statement = database.compileStatement("INSERT INTO VersionControl (idCatalog, version) VALUES (?,?);");

		statement.clearBindings();
		statement.bindString(1, idCatalog);
		// version is unboxed here, so a null version throws NullPointerException. The updates column
		// stays null.
		statement.bindLong(2, version);
	
		statement.executeInsert();
		statement.close();


	}
	
	
	/*Update Catalog */
	public void updateCatalog(SQLiteDatabase database, 
			String idCatalog,  Integer vNow ){
		
		// A catalog never added matches no row, so nothing changes.
		SQLiteStatement statement = database.compileStatement
		("UPDATE VersionControl SET version = ? WHERE idCatalog = ?;");

		statement.clearBindings();
		statement.bindLong(1, vNow);
		statement.bindString(2, idCatalog);

		statement.executeInsert();
		statement.close();
		
	}
	
	
	/*Get vNow from Catalog*/
	public Cursor getVersionFromCatalog(SQLiteDatabase database,String catId){
		
		// Returns an empty cursor for an unknown id. The caller must close it.
		Cursor cursor = database.rawQuery("SELECT version FROM VersionControl " +
				"WHERE idCatalog = ?;", new String[]{String.valueOf(catId)});

		return cursor;
	}

}
