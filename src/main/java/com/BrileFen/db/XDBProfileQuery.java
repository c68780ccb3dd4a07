/*
 * Static data access for the profile table, which stores one address text per row keyed by rowid.
 * XDBHelper runs the init method during database creation. The insert, update, fetch and exists
 * methods each get a database from XLFApplication, run one statement and close that handle in
 * finally, logging and swallowing any exception.
 */
package com.BrileFen.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.BrileFen.XLFApplication;
import com.BrileFen.core.XLFLib;

public class XDBProfileQuery {
    

	public static void xdbProfileInit(SQLiteDatabase database) {
		
		try {
			String sql =  "create table if not exists profile (rowid integer primary key autoincrement, address text);";
			database.execSQL(sql);
		} catch (Exception sqle) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", sqle.toString());
		}
	}
	
	/**
	 * The new rowid is not returned; in a never-used table the first insert gets rowid 1.
	 */
	public static void xdbProfileInsertRow(XDBProfileInfo entry) {
		
		ContentValues values = new ContentValues();
		SQLiteDatabase database = null;
		
		try {
			values.put("address", entry.szServerUrl);
			database = XLFApplication.xLFGetWritableDatabase();
			database.insert("profile", null, values); 
		} catch (Exception sqle) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", sqle.toString());
		} finally {
			if(database != null) {
				XDBHelper.xdbCloseSQLiteDatabase(database);
			}
		}
	}

	public static void xdbProfileUpdateRow(long idx, XDBProfileInfo entry) {
		
		ContentValues values = new ContentValues();
		SQLiteDatabase database = null;
		
		try {
			values.put("address", entry.szServerUrl);
			database = XLFApplication.xLFGetWritableDatabase();
			// A rowid with no matching row changes zero rows, with nothing reported.
			database.update("profile", values, "rowid="+idx, null);
		} catch (Exception sqle) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", sqle.toString());
		} finally {
			if(database != null) {
				XDBHelper.xdbCloseSQLiteDatabase(database);
			}
		}
	}

	/**
	 * Overwrites only szServerUrl in the caller's entry and returns that same object; with no
	 * match or on failure the entry stays as it was.
	 */
	public static Object xdbProfileFetchRow(long idx, XDBProfileInfo entry) {
		
		String[] columns = {"rowid", "address"};
		SQLiteDatabase database = null;
		Cursor cursor = null;
		
		try {
			database = XLFApplication.xLFGetReadableDatabase();
			cursor = database.query(true, "profile", columns, "rowid="+idx, null, null, null, null, null);
			
			if(cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					entry.szServerUrl = cursor.getString(1);
				}
			}
		} catch (Exception sqle) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", sqle.toString());
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(database != null) {
				XDBHelper.xdbCloseSQLiteDatabase(database);
			}
		}
		return entry;
	}
	
	/**
	 * Returns false both when the row is absent and when the query throws.
	 */
	public static boolean xdbProfileExistsRow(long idx) {
		
		String[] columns = {"rowid", "address"};
		SQLiteDatabase database = null;
		Cursor cursor = null;
		boolean exist = false;
		
		try {
			database = XLFApplication.xLFGetReadableDatabase();
			cursor = database.query(true, "profile", columns, "rowid="+idx, null, null, null, null, null);
			
			if(cursor.getCount() > 0) exist = true;
		} catch (Exception sqle) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", sqle.toString());
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			if(database != null) {
				XDBHelper.xdbCloseSQLiteDatabase(database);
			}
		}
		return exist;
	}		
}
