/*
 * Checks the device-information adapter on the test device. It covers the model, firmware, ID, CSC
 * and baseband strings, the MEID prefix for CDMA phones, the zero fallback for a placeholder ID,
 * the CSC file used when the property is empty, and the 15% battery limit.
 */
package com.BrileFen.cust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.BrileFen.XLFTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;

/** Device information */
public class XLFDevinfAdapterTest extends XLFTestBase {

	private static TelephonyManager telephony() {
		return (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Test
	public void deviceReportsModelFirmwareIdCscAndBaseband() {
		// The property carries a /DS suffix, and the expected model is the part before the slash.
		ShadowSystemProperties.override("ro.product.model", "SM-T100/DS");
		assertEquals("SM-T100", XLFDevinfAdapter.xLFGetTargetModel());
		assertEquals(BASE, XLFDevinfAdapter.xLFGetTargetFwV());
		assertEquals("IMEI:" + DEVICE_ID, XLFDevinfAdapter.xLFDevAdpGetFullDeviceID());
		assertEquals("CSC-" + BASE, XLFDevinfAdapter.xLFGetTargetCscV());
		assertEquals("BB-" + BASE, XLFDevinfAdapter.xLFGetTargetPhoneV());
	}

	@Test
	public void cdmaPhoneReportsMeid() {
		shadowOf(telephony()).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals("MEID:" + DEVICE_ID, XLFDevinfAdapter.xLFDevAdpGetFullDeviceID());
	}

	@Test
	public void placeholderIdIsRetriedThenZeros() {
		shadowOf(telephony()).setDeviceId("Default");
		// A device ID of Default counts as a placeholder; the expected result is fifteen zeros
		// after the IMEI prefix.
		assertEquals("IMEI:000000000000000", XLFDevinfAdapter.xLFDevAdpGetFullDeviceID());
	}

	@Test
	public void cscComesFromTheSystemFileWithoutTheProperty() throws Exception {
		// With the property empty the adapter reads system/CSCVersion.txt relative to the working
		// directory, and the trailing newline must not appear in the result.
		ShadowSystemProperties.override("ril.official_cscver", "");
		File csc = new File("system/CSCVersion.txt");
		csc.getParentFile().mkdirs();
		Files.write(csc.toPath(), "OXA\n".getBytes());
		try {
			assertEquals("OXA", XLFDevinfAdapter.xLFGetTargetCscV());
		} finally {
			// Deletes the file and then its now-empty folder, so later tests find no CSC file.
			csc.delete();
			csc.getParentFile().delete();
		}
	}

	@Test
	public void batteryPassesFromFifteenPercent() throws Exception {
		// 15 passes and 14 fails, so the limit includes 15%.
		device.setBattery(15);
		assertTrue(XLFDevinfAdapter.xLFBatteryLifeCheck());
		device.setBattery(14);
		assertFalse(XLFDevinfAdapter.xLFBatteryLifeCheck());
	}
}
