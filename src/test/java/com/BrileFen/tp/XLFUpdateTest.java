/*
 * Drives the whole update through the shared test base. A tag tap leads to a local FOTA server
 * exchange, the download, a report and a reboot. Each test checks one outcome through the dialog
 * ID shown, the report the server keeps for the device's source ID, the stored status, the delta
 * file and the reboot reasons. Tests needing another model or firmware change the fields that the
 * overridden createDevice reads. A few skip the tag flow: one sets the cancel flag and calls the
 * download task's completion directly, another answers the download on a raw socket that closes
 * early.
 */
package com.BrileFen.tp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.BrileFen.XLFTestBase;
import com.BrileFen.db.XDB;
import com.BrileFen.ui.XUiAdminActivity;
import com.fensario.JNIFOTA;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.CRC32;

import stubs.Device;

/** The update from the tag to the reboot, and each of its outcomes */
public class XLFUpdateTest extends XLFTestBase {
	private static final String SOURCE_ID = "IMEI:" + DEVICE_ID;
	private static final String TAG_NO_WIPE = "brilefen://fota/LabNet/secret/127.0.0.1/0001/0/S1/V1";

	/**
	 * Read by createDevice in place of its argument, so restartDevice can change model and
	 * firmware.
	 */
	private String firmware = BASE;
	private String model = MODEL;

	@Override
	protected Device createDevice(String base) throws Exception {
		return new Device(DEVICE_ID, model, firmware);
	}

	/**
	 * Replaces the device built by setUpDevice with one using the new model and firmware.
	 */
	private void restartDevice(String newModel, String newFirmware) throws Exception {
		model = newModel;
		firmware = newFirmware;
		device = createDevice(null);
	}

	@Test
	public void tagTapDownloadsReportsAndRebootsWithTheDelta() throws Exception {
		startServer();
		device.tapTag(TAG);
		await(() -> !rebootReasons().isEmpty());

		// The full delta must be readable from /cache/dprw/delta, and the native flag must read
		// DP_FLAG_TODO.
		assertArrayEquals(DELTA, Files.readAllBytes(Paths.get("/cache/dprw/delta")));
		assertEquals(JNIFOTA.DP_FLAG_TODO, new JNIFOTA().FOTA_GetFlag());
		assertEquals("Download Success", server.reports.get(SOURCE_ID));
		// Success leaves status 0, and the single null reason is the normal reboot from
		// LFAppReBoot.
		assertEquals(0, status());
		assertEquals(Arrays.asList((String) null), rebootReasons());
	}

	/** A stored partial download (status 20) */
	private void storePartialDownload(int nBytes) throws Exception {
		// Stores the size and CRC of the full delta but writes only the first nBytes, for example
		// 300 KB of the 700 KB.
		CRC32 crc = new CRC32();
		crc.update(DELTA);
		XDB.xdbSetDeltaSize(DELTA.length);
		XDB.xdbSetLFDeltaCRC(crc.getValue());
		XDB.xdbSetLFCurrentStatus(20);
		new File(DELTA_PATH).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(DELTA_PATH)) {
			out.write(DELTA, 0, nBytes);
		}
	}

	@Test
	public void resumeAsksForTheRestOfThePartialDelta() throws Exception {
		startServer();
		// With 300 KB stored, the rest is fetched and the file must then match the full delta byte
		// for byte.
		storePartialDownload(300 * 1024);
		device.tapTag(TAG);
		await(() -> !rebootReasons().isEmpty());
		assertArrayEquals(DELTA, Files.readAllBytes(Paths.get("/cache/dprw/delta")));
	}

	@Test
	public void resumeOfAnUnregisteredModelDeletesThePartialDelta() throws Exception {
		// The model SM-OTHER differs from the MODEL the server registers, so after dialog 10 the
		// status must be 0 and the partial file gone.
		restartDevice("SM-OTHER", BASE);
		startServer();
		storePartialDownload(1024);
		device.tapTag(TAG);
		await(() -> dialogId() == 10);
		assertEquals(0, status());
		assertFalse(new File(DELTA_PATH).exists());
	}

	@Test
	public void firmwareOtherThanTheBaseHasNoUpdate() throws Exception {
		// T100XXU0 is neither BASE nor TARGET, which leads to dialog 9.
		restartDevice(MODEL, "T100XXU0");
		startServer();
		device.tapTag(TAG);
		await(() -> dialogId() == 9);
	}

	@Test
	public void latestFirmwareRebootsToWipeDataWhenTheTagAsksForIt() throws Exception {
		// The device already runs TARGET; with the default tag and the wipe preference unchanged,
		// dialog 20 is followed by a recovery reboot with the wipe command.
		restartDevice(MODEL, TARGET);
		startServer();
		device.tapTag(TAG);
		await(() -> dialogId() == 20);
		await(() -> !rebootReasons().isEmpty());
		assertEquals(Arrays.asList("recovery"), rebootReasons());
		assertEquals("--wipe_data\n", new String(Files.readAllBytes(Paths.get("/cache/recovery/command"))));
	}

	@Test
	public void updatedFirmwareClosesTheAdminScreenWithoutWipe() throws Exception {
		restartDevice(MODEL, TARGET);
		// A stored Download Success report together with TAG_NO_WIPE leads to dialog 21 and the
		// admin screen closing without any reboot.
		startServer().reports.put(SOURCE_ID, "Download Success");
		device.tapTag(TAG_NO_WIPE);
		await(() -> dialogId() == 21);
		await(() -> device.activity(XUiAdminActivity.class).isDestroyed());
		assertTrue(rebootReasons().isEmpty());
	}

	@Test
	public void unknownTagNumberIsRefused() throws Exception {
		// The server accepts only 0002 while TAG ends in 0001, so the tap is refused with dialog
		// 22.
		startServer("0002");
		device.tapTag(TAG);
		await(() -> dialogId() == 22);
	}

	@Test
	public void lowBatteryIsShownAndReported() throws Exception {
		startServer();
		// 14% is one below the 15% limit; dialog 24 appears and the server receives Low Battery.
		device.setBattery(14);
		device.tapTag(TAG);
		await(() -> dialogId() == 24);
		await(() -> "Low Battery".equals(server.reports.get(SOURCE_ID)));
	}

	@Test
	public void fullMemoryIsShownAndReported() throws Exception {
		startServer();
		// With no space on cache or data, the report is sent only after the positive button of
		// dialog 8 is clicked.
		device.setFreeSpace("cache", 0);
		device.setFreeSpace("data", 0);
		device.tapTag(TAG);
		await(() -> dialogId() == 8);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		await(() -> "Memory Full".equals(server.reports.get(SOURCE_ID)));
	}

	@Test
	public void userCancelOfTheDownloadDeletesTheDeltaAndReportsIt() throws Exception {
		startServer();
		storePartialDownload(1024);
		XDB.xdbSetServerAddr("127.0.0.1");
		device.setWifiConnected(true);
		// the download loop has stopped on the user's cancel
		XLFTpAdapter.xLFSetUsercancelFlag(true);
		// Calling onPostExecute directly runs only the completion step; with the cancel flag set
		// it must report User Cancel, reset the status to 0 and delete the delta.
		new XLFTpAdapter.DownloadProcessAsyncTask().onPostExecute(true);
		await(() -> "User Cancel".equals(server.reports.get(SOURCE_ID)));
		assertEquals(0, status());
		assertFalse(new File(DELTA_PATH).exists());
	}

	@Test
	public void corruptDeltaIsReportedAsCrcError() throws Exception {
		startServer();
		// A stored CRC of 1 does not match the delta written below; with status 60 stored, the tap
		// leads to dialog 15.
		XDB.xdbSetLFDeltaCRC(1);
		XDB.xdbSetLFCurrentStatus(60);
		new File(DELTA_PATH).getParentFile().mkdirs();
		Files.write(Paths.get(DELTA_PATH), DELTA);
		device.tapTag(TAG);
		await(() -> dialogId() == 15);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		await(() -> "CRC Error".equals(server.reports.get(SOURCE_ID)));
		await(() -> !new File(DELTA_PATH).exists());
		assertEquals(0, status());
	}

	private static boolean logged(String regex) {
		// matches tests the whole message, so the patterns need .* to find text inside a line.
		return ShadowLog.getLogsForTag("DBG_WSS_LF").stream().anyMatch(log -> log.msg.matches(regex));
	}

	@Test
	public void unreachableServerIsRetried() throws Exception {
		// No server is started, so the connection fails and the retry start must appear in the log
		// within 25 s.
		device.tapTag(TAG);
		assertTrue(device.waitFor(() -> logged(".*Retry Connect Start.*"), 25000));
	}

	@Test
	public void downloadCutShortIsRetried() throws Exception {
		storePartialDownload(1024);
		try (ServerSocket download = new ServerSocket(8389, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket client = download.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
					// Reads request lines up to the blank line that ends the headers.
					while (!request.readLine().isEmpty()) {
					}
					// no Content-Length: the body ends where the connection closes, 1 KB in
					client.getOutputStream().write("HTTP/1.1 200 OK\r\nConnection: close\r\n\r\n".getBytes());
					// Sends bytes 1024 to 2047 of the delta, which continue the 1 KB already
					// stored.
					client.getOutputStream().write(DELTA, 1024, 1024);
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			device.tapTag(TAG);
			await(() -> logged(".*XMSG_LF_SERVER_RETRY_CONNECT"));
		}
		// 1 KB stored plus 1 KB received gives 2048 bytes, and status stays 20, so a later resume
		// can go on.
		assertEquals(2048, new File(DELTA_PATH).length());
		assertEquals(20, status());
	}

	@Test
	public void aNewTimerStopsTheOneItReplaces() throws Exception {
		// Each constructor runs twice, so the second instance of each kind must stop the first.
		for (int i = 0; i < 2; i++) {
			new XNetworkConnectTimer(true);
			new XNetworkRecvTimer();
			new XNetworkSendTimer();
			new XNetRetryConnectTimer(true);
			new XWiFiConnectTimer(true);
		}
		XNetworkConnectTimer.endTimer();
		XNetRetryConnectTimer.endTimer();
		XWiFiConnectTimer.endTimer();
		// The pause lets any pending ticks log before the log is cleared.
		Thread.sleep(500);
		ShadowLog.clear();
		// the slowest, the Wi-Fi timer, ticks every 5 s
		Thread.sleep(5500);
		// 5.5 s covers one tick of the slowest timer; a timer line with a bracketed number would
		// mean one still runs.
		assertFalse(logged(".* Timer.*\\[\\d+\\]"));
	}
}
