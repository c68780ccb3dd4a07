/*
 * Static data access for the localfotainfo table, which stores one XDBBrileFenInfo per row keyed
 * by rowid. XDBHelper calls the init method while the database is being created. Every other
 * method gets a database from XLFApplication, runs one statement and closes that handle in
 * finally. Each failure is logged and swallowed, so callers see only unchanged data or a false
 * result.
 */
package com.BrileFen.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.BrileFen.XLFApplication;
import com.BrileFen.core.XLFLib;

public class XDBLFStatusInfoQuery {
	
	public static void xdbLFStatusInfoInit(SQLiteDatabase database) {
		
		try {
			// Already includes savedeltafileindex, so XDBHelper's migration check finds nothing to
			// add on a freshly created table.
			String sql =  "create table if not exists localfotainfo (rowid integer primary key autoincrement, deltasize integer, deltacrc integer, newversionname text, downloadstatus text, status integer, savedeltafileindex integer);";
			database.execSQL(sql);
		} catch (Exception sqle) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", sqle.toString());
		}
	}
	
	/**
	 * SQLite assigns the autoincrement rowid and it is not returned, so callers must already know
	 * the id to fetch or update the row; in a never-used table the first insert gets rowid 1.
	 */
	public static void xdbLFStatusInfoInsertRow(XDBBrileFenInfo entry) {
		
		ContentValues values = new ContentValues();
		SQLiteDatabase database = null;
		
		try {
			values.put("deltasize", entry.nDeltaSize);
			values.put("deltacrc", entry.nDeltaCRC);
			values.put("newversionname", entry.szNewVersionName);
			values.put("downloadstatus", entry.szDownloadStatus);
			values.put("status", entry.nCurrentStatus);
			values.put("savedeltafileindex", entry.nSaveDeltaFileIndex);
			database = XLFApplication.xLFGetWritableDatabase();
			database.insert("localfotainfo", null, values); 
		} catch (Exception sqle) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", sqle.toString());
		} finally {
			if(database != null) {
				XDBHelper.xdbCloseSQLiteDatabase(database);
			}
		}
	}

	public static void xdbLFStatusInfoUpdateRow(long idx, XDBBrileFenInfo entry) {
		
		ContentValues values = new ContentValues();
		SQLiteDatabase database = null;
		
		try {
			values.put("deltasize", entry.nDeltaSize);
			values.put("deltacrc", entry.nDeltaCRC);
			values.put("newversionname", entry.szNewVersionName);
			values.put("downloadstatus", entry.szDownloadStatus);
			values.put("status", entry.nCurrentStatus);
			values.put("savedeltafileindex", entry.nSaveDeltaFileIndex);			
			database = XLFApplication.xLFGetWritableDatabase();
			// The id is concatenated into the where clause; when no row has that rowid, nothing is
			// updated and nothing is reported.
			database.update("localfotainfo", values, "rowid="+idx, null);
		} catch (Exception sqle) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", sqle.toString());
		} finally {
			if(database != null) {
				XDBHelper.xdbCloseSQLiteDatabase(database);
			}
		}
	}

	/**
	 * Copies the matching row into the caller's entry and returns that same object. If no row
	 * matches or the query fails, entry keeps its previous values. Because rowid is the primary
	 * key, the loop body runs at most once.
	 */
	public static Object xdbLFStatusInfoFetchRow(long idx, XDBBrileFenInfo entry) {
		
		String[] columns = {"rowid", "deltasize", "deltacrc","newversionname","downloadstatus","status", "savedeltafileindex"};
		SQLiteDatabase database = null;
		Cursor cursor = null;
		
		try {
			database = XLFApplication.xLFGetReadableDatabase();
			cursor = database.query(true, "localfotainfo", columns, "rowid="+idx, null, null, null, null, null);
			
			if(cursor.getCount() > 0) {
				while(cursor.moveToNext()) {
					entry.nDeltaSize = cursor.getLong(1);
					entry.nDeltaCRC = cursor.getLong(2);
					entry.szNewVersionName = cursor.getString(3);
					entry.szDownloadStatus = cursor.getString(4);
					entry.nCurrentStatus = cursor.getInt(5);		
					entry.nSaveDeltaFileIndex = cursor.getInt(6);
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
	 * True only when the query succeeds and finds a row with this rowid; any exception yields
	 * false.
	 */
	public static boolean xdbLFStatusInfoExistsRow(long idx) {
		
		String[] columns = {"rowid", "deltasize", "deltacrc","newversionname","downloadstatus","status", "savedeltafileindex"};
		SQLiteDatabase database = null;
		Cursor cursor = null;
		boolean exist = false;
		
		try {
			database = XLFApplication.xLFGetReadableDatabase();
			cursor = database.query(true, "localfotainfo", columns, "rowid="+idx, null, null, null, null, null);
			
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
