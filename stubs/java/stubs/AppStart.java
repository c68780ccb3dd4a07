/*
 * The start run, with the stand-ins (not a test: the README's test command skips it). Robolectric
 * hosts the app and Device plays the system: it delivers the tag given as -Dtag, then keeps the
 * main looper going until the app reboots or 120 s pass, printing the app's log, each dialog's
 * message and each toast as they appear, and at the end the stored status, the dprw partition's
 * delta size and flag, and the reboot reasons. No app class is replaced, and the app is reached
 * only through intents, broadcasts and what it shows.
 *   sh stubs/device.sh mvn -q test -Dtest=AppStart -Dtag=URI [-Dmodel=M] [-Dfirmware=F]
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.PowerManager;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		Device device = new Device(System.getProperty("deviceId", "356938035643809"),
				System.getProperty("model", "SM-T100"), System.getProperty("firmware", "T100XXU1"));
		device.tapTag(System.getProperty("tag"));

		int nLogs = 0, nDialogs = 0, nToasts = 0;
		long end = System.currentTimeMillis() + 120000;
		while (shadowOf(power).getRebootReasons().isEmpty() && System.currentTimeMillis() < end) {
			device.idle();
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DBG_WSS_LF");
			for (; nLogs < logs.size(); nLogs++) {
				System.out.println("log    " + logs.get(nLogs).msg);
			}
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			for (; nDialogs < dialogs.size(); nDialogs++) {
				Dialog dialog = dialogs.get(nDialogs);
				CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
				System.out.println("dialog " + (TextUtils.isEmpty(message) ? dialog.getClass().getSimpleName() : message));
			}
			if (nToasts < ShadowToast.shownToastCount()) {
				nToasts = ShadowToast.shownToastCount();
				System.out.println("toast  " + ShadowToast.getTextOfLatestToast());
			}
			Thread.sleep(50);
		}

		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("brilefen.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("select status from localfotainfo where rowid = ?", new String[] {"1"})) {
			System.out.println("stored status   " + (c.moveToFirst() ? c.getInt(0) : "none"));
		} finally {
			db.close();
		}
		String partition = System.getenv("DPRW_DIR") != null ? System.getenv("DPRW_DIR") : "/cache/dprw";
		File flag = new File(partition, "flag");
		System.out.println("partition delta " + new File(partition, "delta").length() + " bytes");
		System.out.println("partition flag  " + (flag.exists() ? new String(Files.readAllBytes(flag.toPath())).trim() : "none"));
		System.out.println("reboots         " + shadowOf(power).getRebootReasons());
	}
}
