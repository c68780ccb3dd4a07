/*
 * Creates and migrates the app's SQLite database. The first constructor call opens it so that
 * SQLiteOpenHelper runs onCreate or onUpgrade. Both of those end in the same column check, which
 * adds savedeltafileindex to localfotainfo when an older schema lacks it. onCreate first builds
 * both tables through the two query classes.
 */
package com.BrileFen.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.BrileFen.core.XLFLib;

/**
 * Opens "brilefen.db" at schema version 2 and creates or upgrades both tables the first time the
 * database is opened.
 */
public class XDBHelper extends SQLiteOpenHelper {

	/**
	 * Shared by every instance and set after the first construction even if opening failed, so the
	 * probe open below runs at most once per class load.
	 */
	public static boolean bFirstCalled = false;
	
	public XDBHelper(Context context) {
		super(context, "brilefen.db", null, 2);
		
		if ( !bFirstCalled ) {
			SQLiteDatabase db=null;
			try {
				XLFLib.LFLibDebug("DBG_WSS_LF", "First call");
				// Opening the database is what makes the framework call onCreate or onUpgrade; the
				// handle is closed straight after.
				db = getReadableDatabase();
			}
			catch(Exception e) {
				XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());			
			}
			finally {
				if (db != null) {
					xdbCloseSQLiteDatabase(db);
				}
			}
			bFirstCalled = true;
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		
		xdbCreateAllTable(db);
		
		// On a fresh database the table was just created with savedeltafileindex, so this check
		// finds the column and adds nothing.
		xdbOperateSecondUpdate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		XLFLib.LFLibDebug("DBG_WSS_LF", "oldVersion : " + oldVersion + ", newVersion : " + newVersion);
		xdbOperateSecondUpdate(db);		
	}
	
	private void xdbCreateAllTable(SQLiteDatabase db) {
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		XDBProfileQuery.xdbProfileInit(db);
		XDBLFStatusInfoQuery.xdbLFStatusInfoInit(db);
	}

	// Adds the savedeltafileindex column when it is missing
	private void xdbOperateSecondUpdate(SQLiteDatabase db) {
		if(xdbExistCheckColumn(db, "localfotainfo", "savedeltafileindex")) {
			XLFLib.LFLibDebug("DBG_WSS_LF", "SecondUpdate exec");
			xdbAddColumn(db, "localfotainfo","savedeltafileindex", "integer", "");
		}
		else {
			XLFLib.LFLibDebug("DBG_WSS_LF", "SecondUpdate nothing");
		}
	}
	
	/**
	 * Returns true when the column is missing. Selecting an unknown column throws, which leaves
	 * bResult true, while a successful query gives a cursor with at least one column and sets it
	 * to false.
	 */
	private boolean xdbExistCheckColumn(SQLiteDatabase db, String szTableName, String szColumn) {
		boolean bResult=true;		
		Cursor c=null;
		try {
			String sql="select " + szColumn + " from " + szTableName;
			c = db.rawQuery(sql, null);
			
			if (c.getColumnCount() > 0) bResult=false;			
		} catch (Exception e) {
			XLFLib.LFLibDebug("DBG_WSS_LF", e.toString());
		}
		finally {
			if (c != null) c.close();
		}
		return bResult;
	}	
	
	/**
	 * An empty default value drops the default clause, and a failed ALTER is only logged, leaving
	 * the table unchanged.
	 */
	private void xdbAddColumn(SQLiteDatabase db, String szTableName, String szColumn, String szType, String szDefaultValue) {
		try {
			String query="";
			
			if (TextUtils.isEmpty(szDefaultValue)) {
				query = "ALTER TABLE " + szTableName + " ADD " + szColumn + " " + szType;
			} else {
				query = "ALTER TABLE " + szTableName + " ADD " + szColumn + " " + szType + " default " + szDefaultValue;
			}
			
			XLFLib.LFLibDebug("DBG_WSS_LF", "Database Add Column : " + szTableName + " / "+ szColumn + " / " + szType);
			db.execSQL(query);

		} catch (Exception e) {
			XLFLib.LFLibDebug("DBG_WSS_LF", e.toString());			
		}
	}	
	
	public static void xdbCloseSQLiteDatabase(SQLiteDatabase database) {
		try {
			database.close();
		} catch (Exception e) {
			XLFLib.LFLibDebug("DBG_WSS_LF", e.toString());
		}
	}	
}
