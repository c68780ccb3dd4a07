/*
 * Checks application startup and the wipe-data reboot on the app started by the shared test base.
 * It confirms that row 1 exists in both tables and the task thread is initialized, that message 0
 * with Wi-Fi connected leads to initialization, and that the no-delta reboot writes the recovery
 * command.
 */
package com.BrileFen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.BrileFen.core.XLFmsg;
import com.BrileFen.cust.XLFTask;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/** The app's start and the wipe-data reboot */
public class XLFApplicationTest extends XLFTestBase {

	/**
	 * Counts rows with rowid 1, so a result of 1 means startup created that row; the handle is
	 * closed because each call opens its own.
	 */
	private static int rows(String szTable) {
		SQLiteDatabase db = XLFApplication.xLFGetReadableDatabase();
		try (Cursor c = db.rawQuery("select rowid from " + szTable + " where rowid = ?", new String[] {"1"})) {
			return c.getCount();
		} finally {
			db.close();
		}
	}

	@Test
	public void startOpensTheDatabaseAndTheTaskThreads() {
		assertEquals(1, rows("profile"));
		assertEquals(1, rows("localfotainfo"));
		assertTrue(XLFTask.g_TaskInit);
	}

	@Test
	public void osInitializedWithWifiGoesOnToInit() throws Exception {
		device.setWifiConnected(true);
		XLFmsg.LFSendMessage(0, null, null);
		await(() -> XLFTask.g_IsLFInitialized);
	}

	@Test
	public void rebootWithoutDeltaAsksRecoveryToWipeData() throws Exception {
		XLFApplication.LFAppReBootWithoutDelta();
		assertEquals("--wipe_data\n", new String(Files.readAllBytes(Paths.get("/cache/recovery/command"))));
		assertEquals(Arrays.asList("recovery"), rebootReasons());
	}
}
