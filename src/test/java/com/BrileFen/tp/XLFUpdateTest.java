package com.BrileFen.tp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.PowerManager;

import com.BrileFen.XLFApplication;
import com.BrileFen.XLFTestBase;
import com.fensario.JNIFOTA;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** Job 5: the update, from the tag to LFAppReBoot */
public class XLFUpdateTest extends XLFTestBase {

	private List<String> rebootReasons() {
		PowerManager pm = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
		return shadowOf(pm).getRebootReasons();
	}

	@Test
	public void tagTapDownloadsReportsAndRebootsWithTheDelta() throws Exception {
		startServer();
		device.tapTag(TAG);
		await(() -> !rebootReasons().isEmpty());

		assertArrayEquals(DELTA, Files.readAllBytes(Paths.get("/cache/dprw/delta")));
		assertEquals(JNIFOTA.DP_FLAG_TODO, new JNIFOTA().FOTA_GetFlag());
		assertEquals("Download Success", server.reports.get("IMEI:" + DEVICE_ID));
		assertEquals(0, status());
		assertEquals(1, rebootReasons().size());
	}
}
