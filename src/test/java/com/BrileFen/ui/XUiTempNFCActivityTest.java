/*
 * Tests what a tag tap does when it goes through the inherited device, which resolves the
 * NDEF_DISCOVERED intent and builds the activity. A URI record, a UTF-8 or UTF-16 text record, a
 * smart poster, intent data alone and an NDEF message alone are each expected to end in the same
 * state. That state, checked by assertFiveFieldTagStored, is the admin screen open, the SSID,
 * password and tag number in its static fields, the server URL in profile row 1, and wipe data on.
 * Further tests cover eight-field tags, malformed tags, a tap while a sync is running and a tap
 * before the application has started.
 */
package com.BrileFen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import com.BrileFen.R;
import com.BrileFen.XLFApplication;
import com.BrileFen.XLFTestBase;
import com.BrileFen.cust.XLFTask;
import com.BrileFen.db.XDB;
import com.BrileFen.db.XDBProfileInfo;
import com.BrileFen.db.XDBProfileQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

/** The tag tap */
public class XUiTempNFCActivityTest extends XLFTestBase {
	/**
	 * Seven path segments follow the host. 0042, SID7 and VAL7 are expected to become the tag
	 * number, server id and resolve value. The invalid-tag test turns the 0 segment into 2.
	 */
	private static final String TAG8 = "brilefen://fota/Lab/pw/127.0.0.1/0042/0/SID7/VAL7";

	/**
	 * Every way of delivering TAG ends here, so all of them must produce these same values; await
	 * polls until the admin screen has been built.
	 */
	private void assertFiveFieldTagStored() throws Exception {
		await(() -> device.activity(XUiAdminActivity.class) != null);
		assertEquals("LabNet", XUiAdminActivity.m_SSID);
		assertEquals("secret", XUiAdminActivity.m_Password);
		assertEquals("0001", XUiAdminActivity.m_NFCTagNumber);
		XDBProfileInfo stored = new XDBProfileInfo();
		XDBProfileQuery.xdbProfileFetchRow(1, stored);
		assertEquals("127.0.0.1", stored.szServerUrl);
		assertTrue(XLFApplication.xLFGetWipeData());
	}

	@Test
	public void uriRecordTagOpensTheAdminScreen() throws Exception {
		device.tapTag(TAG);
		assertFiveFieldTagStored();
	}

	@Test
	public void textRecordTagGivesTheSameFields() throws Exception {
		// createTextRecord writes a UTF-8 text payload, so the URI has to be read out of the text
		// rather than from a URI record.
		device.tapTag(TAG, NdefRecord.createTextRecord("en", TAG));
		assertFiveFieldTagStored();
	}

	@Test
	public void utf16TextRecordTagGivesTheSameFields() throws Exception {
		byte[] text = TAG.getBytes(StandardCharsets.UTF_16);
		byte[] payload = new byte[3 + text.length];
		// Under NDEF text encoding, the set high bit of the status byte marks UTF-16 and the low
		// six bits give the language code length, 2 for "en". Java's UTF_16 encoder adds a
		// byte-order mark ahead of the text.
		payload[0] = (byte) 0x82;
		payload[1] = 'e';
		payload[2] = 'n';
		System.arraycopy(text, 0, payload, 3, text.length);
		device.tapTag(TAG, new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload));
		assertFiveFieldTagStored();
	}

	@Test
	public void smartPosterTagGivesTheSameFields() throws Exception {
		// A smart poster carries a whole nested NDEF message, and its title comes first, so the
		// URI has to be found as the second record.
		NdefMessage poster = new NdefMessage(NdefRecord.createTextRecord("en", "title"), NdefRecord.createUri(TAG));
		device.tapTag(TAG, new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_SMART_POSTER, new byte[0],
				poster.toByteArray()));
		assertFiveFieldTagStored();
	}

	@Test
	public void tagWithoutNdefMessagesUsesTheIntentData() throws Exception {
		// With a null record, tapTag adds no EXTRA_NDEF_MESSAGES, so only the intent's data URI
		// carries the tag.
		device.tapTag(TAG, null);
		assertFiveFieldTagStored();
	}

	@Test
	public void tagIntentWithoutDataUsesItsNdefMessage() throws Exception {
		// The data is null here and the activity is built directly, so the URI exists only inside
		// the NDEF message extra.
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, null, RuntimeEnvironment.getApplication(),
				XUiTempNFCActivity.class);
		intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(NdefRecord.createUri(TAG))});
		Robolectric.buildActivity(XUiTempNFCActivity.class, intent).setup();
		assertFiveFieldTagStored();
	}

	@Test
	public void eightFieldTagSetsWipeDataAndServerId() throws Exception {
		device.tapTag(TAG8);
		await(() -> device.activity(XUiAdminActivity.class) != null);
		assertEquals("0042", XUiAdminActivity.m_NFCTagNumber);
		assertEquals("SID7", XUiAdminActivity.S_ID);
		assertEquals("VAL7", XUiAdminActivity.ResolveValue);
		assertEquals("127.0.0.1", XDB.xdbGetServerUrl());
		// Unlike a five-field tag, this leaves wipe data off, and the server URL is read through
		// XDB rather than the profile row.
		assertFalse(XLFApplication.xLFGetWipeData());
	}

	@Test
	public void invalidTagsShowTheInvalidTagDialog() throws Exception {
		// The first tag has too few segments and the second has 2 where 0 belongs; each must bring
		// up dialog 19 (the invalid-tag-data message) and no admin screen.
		for (String tag : new String[] {"brilefen://fota/Lab/pw", TAG8.replace("/0/SID7", "/2/SID7")}) {
			device.tapTag(tag);
			await(() -> dialogId() == 19);
			// A finishing activity is destroyed on the device's next idle, so the dialog from one
			// tag is gone before the next tag is tapped.
			device.activity(XUiLFDialogActivity.class).finish();
			assertNull(device.activity(XUiAdminActivity.class));
		}
	}

	@Test
	public void tagDuringASyncShowsAToast() throws Exception {
		// Sync mode is static and is switched off again at the end of the test; while it is on, a
		// tap gives only the in-sync toast.
		XLFTask.SetSyncMode(true);
		device.tapTag(TAG);
		device.idle();
		assertEquals(device.activity(XUiTempNFCActivity.class).getString(R.string.WS_LF_STR_IN_SYNC),
				ShadowToast.getTextOfLatestToast());
		assertNull(device.activity(XUiAdminActivity.class));
		XLFTask.SetSyncMode(false);
	}

	@Test
	public void tagBeforeTheAppHasStartedWaitsForIt() throws Exception {
		// With this static flag false, the tap is held: 700 ms and an idle later there is still no
		// admin screen, and setting the flag lets the waiting tap go on.
		XLFApplication.bApplicationStarted = false;
		device.tapTag(TAG);
		Thread.sleep(700);
		device.idle();
		assertNull(device.activity(XUiAdminActivity.class));
		XLFApplication.bApplicationStarted = true;
		await(() -> device.activity(XUiAdminActivity.class) != null);
	}
}
