package com.BrileFen.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.BrileFen.R;
import com.BrileFen.core.XLFLib;

/**
 * Settings screen: the WipeDataTag preference that a tag sets and XLFApplication.xLFGetWipeData
 * reads.
 */
public class XUISettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		// The resource holds the WipeDataTag checkbox, whose stored value xLFGetWipeData reads
		// with a default of true.
		addPreferencesFromResource(R.xml.ws_brilefen_setting);
	}
}
