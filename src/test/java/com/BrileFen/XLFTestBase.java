/*
 * Base class for the Robolectric tests. Before each test it builds a device with 80% battery and
 * waits until the app has started and its task thread has handled message 0. After each test it
 * mimics a process restart: it stops the server, timers and transport, quits both task loopers,
 * resets the static state of the task, admin and dialog classes, and empties /cache and /data.
 * Helpers start a FOTA server that serves the delta, wait on conditions for up to 30 s, read the
 * shown dialog ID, click dialog buttons and return the recorded reboot reasons.
 */
package com.BrileFen;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.PowerManager;

import com.BrileFen.cust.XLFTask;
import com.BrileFen.cust.XLFUITask;
import com.BrileFen.db.XDB;
import com.BrileFen.tp.XLFTpAdapter;
import com.BrileFen.tp.XNetRetryConnectTimer;
import com.BrileFen.tp.XNetworkConnectTimer;
import com.BrileFen.tp.XWiFiConnectTimer;
import com.BrileFen.ui.XUiAdminActivity;
import com.BrileFen.ui.XUiLFDialogActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

import stubs.Device;
import stubs.FotaServer;

/** The app on the device stand-in, with a FOTA server stand-in on 127.0.0.1 when a test starts one */
@RunWith(RobolectricTestRunner.class)
public abstract class XLFTestBase {
	public static final String MODEL = "SM-T100";
	public static final String BASE = "T100XXU1";
	public static final String TARGET = "T100XXU2";
	public static final String DEVICE_ID = "356938035643809";
	public static final String TAG = "brilefen://fota/LabNet/secret/127.0.0.1/0001";
	public static final String DELTA_PATH = "/cache/lfota/update.zip";
	/**
	 * 700 KB of bytes from a fixed seed, so every run serves the same delta and the CRC tests get
	 * the same checksum.
	 */
	public static final byte[] DELTA = new byte[700 * 1024];
	static {
		new Random(7).nextBytes(DELTA);
	}

	protected Device device;
	protected FotaServer server;

	@Before
	public void setUpDevice() throws Exception {
		device = createDevice(BASE);
		// 80% is well above the 15% threshold, so battery checks pass unless a test lowers the
		// level.
		device.setBattery(80);
		await(() -> XLFApplication.bApplicationStarted);
		// started means message 0 is sent; a runnable queued behind it runs once it is handled
		CountDownLatch handled = new CountDownLatch(1);
		XLFTask.LF_TaskHandler.post(handled::countDown);
		await(() -> handled.getCount() == 0);
	}

	/**
	 * Subclasses override this to pick a different model or firmware before setUpDevice uses the
	 * device.
	 */
	protected Device createDevice(String firmware) throws Exception {
		return new Device(DEVICE_ID, MODEL, firmware);
	}

	protected FotaServer startServer(String... tags) throws Exception {
		File delta = File.createTempFile("delta", ".bin");
		Files.write(delta.toPath(), DELTA);
		// The server offers the BASE to TARGET update for MODEL from the temporary delta file and
		// accepts the given tag numbers.
		server = new FotaServer("127.0.0.1", MODEL, BASE, TARGET, delta.getPath(), Arrays.asList(tags)).start();
		return server;
	}

	protected void await(BooleanSupplier condition) throws InterruptedException {
		// waitFor is given 30000 ms; a false result fails the test with the message timed out.
		assertTrue("timed out", device.waitFor(condition, 30000));
	}

	protected int dialogId() {
		XUiLFDialogActivity dialogs = device.activity(XUiLFDialogActivity.class);
		// Returns 0 when no dialog activity exists or it has been destroyed, otherwise the static
		// ID it last set.
		return dialogs == null || dialogs.isDestroyed() ? 0 : XUiLFDialogActivity.mDialogId;
	}

	/** A process restart: the app's statics, threads and timers go, and so do its files */
	@After
	public void restartProcess() throws Exception {
		if (server != null) {
			server.stop();
		}
		XWiFiConnectTimer.endTimer();
		XNetRetryConnectTimer.endTimer();
		XNetworkConnectTimer.endTimer();
		XLFTpAdapter.LFTPClose();
		XLFTpAdapter.xLFSetUsercancelFlag(false);
		// A message still running when its looper quits would set its flags after they are reset
		for (Handler handler : new Handler[] {XLFTask.LF_TaskHandler, XLFUITask.UI_TaskHandler}) {
			if (handler != null) {
				handler.getLooper().quit();
				// Waits up to 30 s for each looper thread to end before the statics below are
				// reset.
				handler.getLooper().getThread().join(30000);
			}
		}
		XLFTask.LF_TaskHandler = null;
		XLFUITask.UI_TaskHandler = null;
		XLFTask.g_TaskInit = false;
		XLFTask.g_IsLFInitialized = false;
		XLFTask.isInitializing = false;
		XLFTask.DownloadSetDrawingPercentage(false);
		XLFApplication.bApplicationStarted = false;
		XUiAdminActivity.m_SSID = "";
		XUiAdminActivity.m_Password = "";
		XUiAdminActivity.m_NFCTagNumber = "";
		XUiAdminActivity.S_ID = "";
		XUiAdminActivity.m_bWificonnectPopup = false;
		XUiAdminActivity.mWiFiLock = null;
		XUiLFDialogActivity.mDownloadProgress = null;
		XUiLFDialogActivity.mDialogId = 0;
		// Emptying these folders keeps files from one test, such as deltas and the recovery
		// command, from reaching the next.
		for (String path : new String[] {"/cache", "/data"}) {
			deleteContents(new File(path));
		}
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a plain file, which ends the recursion; the folders themselves
		// stay and only their contents are deleted.
		for (File file : files == null ? new File[0] : files) {
			deleteContents(file);
			file.delete();
		}
	}

	protected void clickDialogButton(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		device.idle();
	}

	protected static List<String> rebootReasons() {
		// The shadow PowerManager keeps every reboot reason in order; a normal reboot shows up as
		// null.
		return shadowOf((PowerManager) RuntimeEnvironment.getApplication().getSystemService("power")).getRebootReasons();
	}

	protected static int status() {
		return XDB.xdbGetLFCurrentStatus();
	}
}
