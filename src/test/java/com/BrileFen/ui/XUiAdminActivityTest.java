/*
 * Checks the admin and settings screens. Without Wi-Fi a tag tap shows dialog 16, adds the tag's
 * network and initializes. The start item repeats the flow after a refused tag, the settings item
 * opens the WipeDataTag checkbox that starts checked, and a Wi-Fi failure shows a toast.
 */
package com.BrileFen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.BrileFen.R;
import com.BrileFen.XLFApplication;
import com.BrileFen.XLFTestBase;
import com.BrileFen.cust.XLFTask;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The admin screen and the settings screen */
public class XUiAdminActivityTest extends XLFTestBase {

	private static void click(PreferenceActivity activity, String key) {
		Preference preference = activity.findPreference(key);
		// Clicking through the preference screen fires the same handlers as a user tap.
		preference.performClick(activity.getPreferenceScreen());
	}

	@Test
	public void withoutWifiItShowsConnectingJoinsTheTagsNetworkAndInitializes() throws Exception {
		device.tapTag(TAG);
		await(() -> dialogId() == 16);
		await(() -> XLFTask.g_IsLFInitialized);
		// WifiConfiguration stores an SSID inside double quotes, hence the quoted name.
		assertEquals("\"LabNet\"", XUiAdminActivity.mWiFiManager.getConfiguredNetworks().get(0).SSID);
	}

	@Test
	public void startItemResumesFromTheStoredStatus() throws Exception {
		startServer("0002");
		device.tapTag(TAG);
		await(() -> dialogId() == 22);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		// The positive button closes the dialog, so dialogId reads 0 before the start item is
		// clicked.
		assertEquals(0, dialogId());
		click(device.activity(XUiAdminActivity.class), "startfota");
		await(() -> dialogId() == 22);
	}

	@Test
	public void settingsItemOpensTheWipeDataSetting() throws Exception {
		device.tapTag(TAG);
		await(() -> device.activity(XUiAdminActivity.class) != null);
		click(device.activity(XUiAdminActivity.class), "settingfota");
		await(() -> device.activity(XUISettingActivity.class) != null);
		XUISettingActivity settings = device.activity(XUISettingActivity.class);
		CheckBoxPreference wipe = (CheckBoxPreference) settings.findPreference("WipeDataTag");
		assertTrue(wipe.isChecked());
		// One click clears the checkbox, and xLFGetWipeData then reads false from the default
		// preferences.
		click(settings, "WipeDataTag");
		assertFalse(XLFApplication.xLFGetWipeData());
	}

	@Test
	public void wifiFailureShowsAToast() throws Exception {
		XUiAdminActivity.connectWiFiFail();
		await(() -> XLFApplication.getContext().getString(R.string.WS_LF_STR_WIFI_CONNECTFAIL)
				.equals(ShadowToast.getTextOfLatestToast()));
	}
}
