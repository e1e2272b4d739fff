/*
 * Manages the app's SQLite database, which holds one friend table (id, name, type). Each write
 * method holds the helper's lock, opens a writable database, runs one statement and closes it, so
 * no open connection is shared between calls. A version change drops and recreates the table,
 * which discards its rows. tabIsExist is static and opens its own helper to query sqlite_master.
 */
package com.vallaren.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Raising this runs onUpgrade, which wipes the friend table.
	 */
	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "facetalk.db";
	String friendTable = "create table if not exists friend (id integer primary key autoincrement, name varchar(50), type varchar(20), unique(id));";
	
	static final String TAG="DataBaseHelper";

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public DataBaseHelper(Context context, String databaseName,
			SQLiteDatabase.CursorFactory factory, int databaseVersion) {
		super(context, databaseName, factory, databaseVersion);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(friendTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int version_old, int current_version) {
		String sql = "DROP TABLE IF EXISTS friend";
		db.execSQL(sql);
		onCreate(db);
	}
	
	/**
	 * A failed insert returns -1 from SQLiteDatabase.insert, and that result is ignored here.
	 */
	public void saveTable(String tableName, ContentValues values) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.insert(tableName, null, values);
			db.close();
		}
	}
	
	/**
	 * Matches rows on id as a bound string; when no row matches, nothing is inserted.
	 */
	public void updateTable(String tableName, ContentValues values, String id) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			db.update(tableName, values, "id = ?", new String[] { id });
			db.close();
		}
	}

	
	/**
	 * Only FRIEND_TABLE has a create statement here; any other name is dropped and createSql stays
	 * null.
	 */
	public void reCreateTable(String tableName) {
		synchronized (this) {
			SQLiteDatabase db = getWritableDatabase();
			String execSql = "DROP TABLE IF EXISTS " + tableName + ";";
			String createSql = null;
			if (tableName.equals(ConstantUtils.FRIEND_TABLE))
				createSql = friendTable;
			try {
				db.execSQL(execSql);
				Log.v(TAG, "drop");
				db.execSQL(createSql);
				Log.v(TAG, "recreate");
			} catch (SQLException e) {
				// The error is printed and the database is still closed in finally before the lock
				// is released.
				System.out.println(e.toString());
			} finally {
				if (db.isOpen()) {
					db.close();
				}
			}
		}
	}
	
	/**
	 * Returns true only when sqlite_master lists a table with the trimmed name; a null name or any
	 * query error gives false.
	 */
	static public boolean tabIsExist(Context context,String tabName){
        boolean result = false;
        if(tabName == null){
                return false;
        }
        Cursor cursor = null;
        SQLiteDatabase db = null; 
        try {
                db = new DataBaseHelper(context).getReadableDatabase(); 
                // The name is bound as a parameter rather than concatenated into the SQL.
                String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";   
                cursor = db.rawQuery(sql, new String[] { tabName.trim() });
                if(cursor.moveToNext()){
                        int count = cursor.getInt(0);
                        if(count>0){
                                result = true;
                        }
                }
                
        } catch (Exception e) {
                Log.v(TAG, e.toString());
        } finally {
                if (cursor != null) cursor.close();
                if (db != null) db.close();
        }
        return result;
}

}
