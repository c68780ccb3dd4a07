/*
 * Checks the database layer: status values survive re-initialization, the saved delta-file index
 * selects the cache or data folder, and the memory check tries cache first and then data. It also
 * checks that the stored CRC is compared with the file's CRC, that upgrading a version 1 table
 * adds savedeltafileindex, and that Base64 round-trips.
 */
package com.BrileFen.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.BrileFen.XLFTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

/** Base64 and the status store */
public class XDBTest extends XLFTestBase {

	@Test
	public void statusIsKeptInRowOne() {
		XDB.xdbSetLFCurrentStatus(40);
		XDB.xdbSetDeltaSize(1234);
		XDB.xdbSetNewVersionName(TARGET);
		// Re-running init must keep row 1 instead of overwriting it, so all three values read back
		// unchanged.
		XDB.xdbDBInit();
		assertEquals(40, XDB.xdbGetLFCurrentStatus());
		assertEquals(1234, XDB.xdbGetDeltaSize());
		assertEquals(TARGET, XDB.xdbGetNewVersionName());
	}

	@Test
	public void deltaFolderFollowsTheSavedIndex() {
		XDB.xdbSetLFSaveDeltaFileIndex(1);
		// Index 1 selects the app's data folder, and index 0 selects /cache/lfota/.
		assertEquals("/data/data/com.BrileFen/update.zip", XDBAdapter.xLFGetDeltaPkgFile().getPath());
		XDB.xdbSetLFSaveDeltaFileIndex(0);
		assertEquals("/cache/lfota/", XDB.xdbFileGetDeltaPathFromIndex());
	}

	@Test
	public void memoryCheckTakesCacheThenDataElseFails() {
		// 50 shifted left by 20 bits is 52,428,800 bytes, that is 50 MB.
		long nSize = 50L << 20;
		assertTrue(XDBAdapter.xLFMemoryCheck(nSize, false));
		assertEquals(0, XDB.xdbGetLFSaveDeltaFileIndex());

		// Cache is one byte short, so the choice falls to data and the saved index becomes 1.
		device.setFreeSpace("cache", nSize - 1);
		assertTrue(XDBAdapter.xLFMemoryCheck(nSize, false));
		assertEquals(1, XDB.xdbGetLFSaveDeltaFileIndex());

		// Free space on data equal to the requested size is not enough, so both checks now fail.
		device.setFreeSpace("data", nSize);
		assertFalse(XDBAdapter.xLFMemoryCheck(nSize, false));
		assertFalse(XDBAdapter.xLFMemoryCheckForResume(nSize, 0));
	}

	@Test
	public void deltaCrcIsComparedWithTheStoredOne() throws Exception {
		new File(DELTA_PATH).getParentFile().mkdirs();
		Files.write(new File(DELTA_PATH).toPath(), DELTA);
		CRC32 crc = new CRC32();
		crc.update(DELTA);
		XDB.xdbSetLFDeltaCRC(crc.getValue());
		assertTrue(XDBAdapter.xLFCheckDeltaCRC());
		// Any mismatch, here the real CRC plus one, makes the check fail.
		XDB.xdbSetLFDeltaCRC(crc.getValue() + 1);
		assertFalse(XDBAdapter.xLFCheckDeltaCRC());
	}

	@Test
	public void upgradeAddsSavedDeltaFileIndexToAVersionOneTable() {
		Context context = RuntimeEnvironment.getApplication();
		context.deleteDatabase("brilefen.db");
		// Builds a version 1 database by hand whose table lacks savedeltafileindex, so opening it
		// through XDBHelper runs the upgrade path.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("brilefen.db"), null);
		old.execSQL("create table localfotainfo (rowid integer primary key autoincrement, deltasize integer, "
				+ "deltacrc integer, newversionname text, downloadstatus text, status integer)");
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = new XDBHelper(context).getWritableDatabase();
		try (Cursor c = db.rawQuery("select * from localfotainfo", null)) {
			assertTrue(c.getColumnIndex("savedeltafileindex") >= 0);
		} finally {
			db.close();
		}
	}

	@Test
	public void base64RoundTrip() {
		byte[] encoded = XLFBase64.encode("IMEI:356938035643809".getBytes());
		// Compares against a fixed expected encoding, then decodes it back to the original bytes.
		assertEquals("SU1FSTozNTY5MzgwMzU2NDM4MDk=", new String(encoded));
		assertArrayEquals("IMEI:356938035643809".getBytes(), XLFBase64.decode(encoded));
	}
}
