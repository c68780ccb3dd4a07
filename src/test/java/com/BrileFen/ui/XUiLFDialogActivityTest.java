/*
 * Checks that XUiLFDialogActivity picks its dialog from the number carried in the intent, and that
 * XUiDownloadProgress works out percent, size and remaining time from the length of the delta file
 * at DELTA_PATH. showDialog builds the activity for a dialog number. downloaded grows the file and
 * then asks the progress class to re-read it. The progress test depends on the progress class's
 * static state, so init, total size and time init are called before any update and before the
 * dialog is shown.
 */
package com.BrileFen.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.BrileFen.R;
import com.BrileFen.XLFTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

/** The dialogs and the download progress */
public class XUiLFDialogActivityTest extends XLFTestBase {

	/**
	 * The dialog number travels as the intent's action string, so 19 becomes "19"; setup() runs
	 * the activity through create, start and resume, so its dialog is already shown when this
	 * returns.
	 */
	private static XUiLFDialogActivity showDialog(int id) {
		Intent intent = new Intent(String.valueOf(id), null, RuntimeEnvironment.getApplication(), XUiLFDialogActivity.class);
		return Robolectric.buildActivity(XUiLFDialogActivity.class, intent).setup().get();
	}

	@Test
	public void actionNumberChoosesTheDialog() {
		XUiLFDialogActivity activity = showDialog(19);
		assertEquals(activity.getString(R.string.WS_LF_STR_INVALID_TAG_DATA),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}

	/**
	 * Only the file length matters, since setLength changes the size without writing data.
	 * RandomAccessFile in "rw" mode creates the file but not its folders, which is why mkdirs
	 * comes first.
	 */
	private static void downloaded(long nBytes) throws Exception {
		new File(DELTA_PATH).getParentFile().mkdirs();
		try (RandomAccessFile file = new RandomAccessFile(DELTA_PATH, "rw")) {
			file.setLength(nBytes);
		}
		XUiDownloadProgress.wssLFUiUpdateDownloadInfo();
	}

	@Test
	public void progressShowsPercentSizeAndRemainingTime() throws Exception {
		XUiDownloadProgress.wssLFUiDownloadProgressInit();
		// 3L << 20 is 3,145,728 bytes, which the size text below shows as 3.00MB.
		XUiDownloadProgress.wssLFUiSetDeltaTotalSize(3L << 20);
		XUiDownloadProgress.wssLFUiDownloadTimeInit();
		// one term (updates 6 to 20) brings 1 MB in about a second; 1 MB is left after it
		for (int i = 1; i <= 21; i++) {
			if (i == 20) {
				Thread.sleep(1000);
			}
			downloaded(i < 20 ? 1L << 20 : 2L << 20);
		}
		// 2 MB of the 3 MB total is 66.67 percent, and the assertion expects 66, with the fraction
		// dropped.
		assertEquals(66, XUiDownloadProgress.wssLFUiGetDownloadPercent());

		// Dialog 3 is the progress dialog; it shows the static state built above rather than a
		// fresh download.
		showDialog(3);
		XUiDownloadProgress progress = (XUiDownloadProgress) ShadowDialog.getLatestDialog();
		assertEquals("66%", ((TextView) progress.findViewById(R.id.wslfdownloadpercentage)).getText().toString());
		assertEquals("2.00MB/3.00MB", ((TextView) progress.findViewById(R.id.wslfDownloadsize)).getText().toString());
		// The 1 MB still to come, at the rate of about 1 MB per second, gives one second.
		assertEquals("00:00:01", ((TextView) progress.findViewById(R.id.wslfDownloadtime)).getText().toString());
	}
}
