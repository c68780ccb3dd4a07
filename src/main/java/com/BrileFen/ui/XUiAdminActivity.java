/*
 * Joins a given Wi-Fi network and, once connected, passes control to XLFTask, XLFmsg and XLFEvent
 * from a preference screen. resolveIntent reads NFC NDEF records or the intent's data URI and
 * splits a slash-separated URI into the static fields for network name, password, tag number and
 * more. onCreate checks whether the device is on that network, and a connectivity receiver repeats
 * the check later. If the device is not on it, connectWiFi turns Wi-Fi on, holds a Wi-Fi lock and
 * adds a WPA2-PSK configuration. Once the device is connected, the code either sends message 2
 * once, guarded by XLFTask.isInitializing, or dispatches on the stored status in xuiCallUiStart.
 * onCreate and connectWiFi read m_SSID, so resolveIntent should fill it before the activity
 * starts.
 */
package com.BrileFen.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.BrileFen.R;
import com.BrileFen.XLFApplication;
import com.BrileFen.core.XLFEvent;
import com.BrileFen.core.XLFLib;
import com.BrileFen.core.XLFmsg;
import com.BrileFen.cust.XLFTask;
import com.BrileFen.db.XDB;
import com.BrileFen.nfc.XNdefMessageParser;
import com.BrileFen.nfc.XParsedNdefRecord;
import com.BrileFen.tp.XLFTpAdapter;
import com.BrileFen.tp.XWiFiConnectTimer;

import java.util.List;

public class XUiAdminActivity extends PreferenceActivity{
	
	/**
	 * Created and acquired once by connectWiFi; while it is null no lock has been taken, and later
	 * calls keep the one already held.
	 */
	public static WifiManager.WifiLock mWiFiLock = null;
	/**
	 * Set in onCreate and again in connectWiFi; removeWiFiNetwork and the receiver use it
	 * directly, so one of those must have run first.
	 */
	public static WifiManager mWiFiManager;
	
	/**
	 * Filled by xLFpreDataParsing and read by onCreate, the receiver and connectWiFi.
	 */
	public static String m_SSID = "";
	public static String m_Password = "";
	public static String m_NFCTagNumber = "";

	/**
	 * Set only by the eight-field URI form; the five-field form leaves any earlier values in
	 * place.
	 */
	public static String S_ID = "";
	public static String ResolveValue = "";

	/**
	 * onCreate sets this when it starts a connection attempt, so the receiver raises event 13
	 * once, on the first matching connection, and then clears it.
	 */
	public static boolean m_bWificonnectPopup = false;
	
	/**
	 * Holds the most recently created instance so the static xLFAdminActivityFinish can close it.
	 */
	public static Activity m_MyActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		XLFLib.LFLibDebug("DBG_WSS_LF",  "");
		m_MyActivity = this;
		
		addPreferencesFromResource(R.xml.ws_brilefen_admin);

		// Both preference keys must exist in the inflated XML, because findPreference returns null
		// otherwise and setting the listener would throw.
		Preference StartPref = findPreference("startfota");
		StartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				xuiCallUiStart();
				return true;
			}
		});

		Preference SettingPref = findPreference("settingfota");
		SettingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				xuiCallUiSetting();
				return true;
			}
		});

		registerReceiver();		
		mWiFiManager = (WifiManager)XLFApplication.wsGetServiceManager(Context.WIFI_SERVICE);	
		// The current network is checked only when Wi-Fi is already on and a target SSID is known;
		// otherwise the code goes straight to the connection attempt below.
		if(mWiFiManager.isWifiEnabled())
		{
			XLFLib.LFLibPrivateLog("DBG_WSS_LF","m_SSID : " + m_SSID);
			XLFLib.LFLibPrivateLog("DBG_WSS_LF","mWiFiManager.getConnectionInfo().getSSID() : " + mWiFiManager.getConnectionInfo().getSSID());
			if(!TextUtils.isEmpty(m_SSID))
			{
				// getSSID commonly returns the name wrapped in double quotes, so both the bare and
				// the quoted form are compared, ignoring case.
				if(XLFApplication.IsWiFiConnect() && (mWiFiManager.getConnectionInfo().getSSID().equalsIgnoreCase(m_SSID) || mWiFiManager.getConnectionInfo().getSSID().equalsIgnoreCase("\"" + m_SSID + "\"") ))
				{
					boolean bInSync = XLFTask.GetSyncMode();
					XLFLib.LFLibDebug("DBG_WSS_LF","bInSync : " + bInSync);			
					XWiFiConnectTimer.endTimer();
					if( !bInSync)
					{
						// Setting isInitializing before sending message 2 stops a later
						// connectivity broadcast from sending it again while initialisation runs;
						// once g_IsLFInitialized is set, the start path runs instead.
						if( !XLFTask.g_IsLFInitialized && !XLFTask.isInitializing )
						{
							XLFLib.LFLibDebug("DBG_WSS_LF", "----------- XMSG_LF_INIT WIFI ok");
							XLFTask.isInitializing = true;
							XLFmsg.LFSendMessage(2,null,null );		
						}
						else if( XLFTask.g_IsLFInitialized )
							xuiCallUiStart();			
					}
					else
					{
						XLFApplication.xLFShowToast(XLFApplication.getContext(),XLFApplication.getContext().getString(R.string.WS_LF_STR_IN_SYNC), Toast.LENGTH_LONG);
					}			
				}
				else
				{	
					try {
						// The device is on some other network, so Wi-Fi is turned off and the
						// thread waits 500 ms. If the check below then finds no Wi-Fi connection,
						// connectWiFi turns the radio back on and joins the target.
						mWiFiManager.setWifiEnabled(false);
						XLFLib.LFLibDebug("DBG_WSS_LF", "Waiting for mWiFiManager.setWifiEnabled(false)");
						Thread.sleep(500);
					} catch (Exception e) {
						XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
					} 	
				}		
			}
		}

		// Starts the wake lock that connectWiFiFail releases, raises event 16, arms the popup flag
		// for the receiver and starts XWiFiConnectTimer before requesting the network.
		if(!XLFApplication.IsWiFiConnect())
		{
			XLFTpAdapter.xWakeLockStart();
			XLFEvent.LFSetEvent(null,16);
			m_bWificonnectPopup = true;
			new XWiFiConnectTimer(true);
			connectWiFi();
		}
	}

	@Override
	protected void onDestroy() {
	    
		XLFLib.LFLibDebug("DBG_WSS_LF", "");		
	    super.onDestroy();
		unregisterReceiver();		
	}
	
	private static void xuiCallUiStart()
	{
		if(!XLFApplication.IsWiFiConnect())
		{
			XLFApplication.xLFShowToast(XLFApplication.getContext(),XLFApplication.getContext().getString(R.string.WS_LF_STR_UnableNetwork), Toast.LENGTH_LONG);
		}
		else
		{
			// Statuses 0 and 50 both send message 4, and 20 raises event 3 or 6 depending on
			// DownloadGetDrawingPercentage. Status 60 raises event 7, and any other value does
			// nothing.
			int nStatus = XDB.xdbGetLFCurrentStatus();
			XLFLib.LFLibDebug("DBG_WSS_LF", "nStatus : " + nStatus);
			if( nStatus == 0 ){
				XLFmsg.LFSendMessage(4,null,null );			
			}else if( nStatus == 20){	
				if( XLFTask.DownloadGetDrawingPercentage() )
					XLFEvent.LFSetEvent(null,3);
				else
					XLFEvent.LFSetEvent(null,6);
			}
			else if( nStatus == 50 ){
				XLFmsg.LFSendMessage(4,null,null );
			}else if( nStatus == 60){
				XLFEvent.LFSetEvent(null,7);
			}	
		}
	}
	
	private void xuiCallUiSetting()
	{		
		startActivity(new Intent(this, XUISettingActivity.class));
	}
	
	/**
	 * Created lazily; the null check in registerReceiver keeps a second call from registering a
	 * duplicate.
	 */
	private BroadcastReceiver mReceiver = null;
	private void registerReceiver()
	{
		if( mReceiver == null ){
			IntentFilter theFilter = new IntentFilter();
			theFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					XLFLib.LFLibDebug("DBG_WSS_LF", ConnectivityManager.CONNECTIVITY_ACTION);
					
					// Runs on every connectivity change and repeats the onCreate check, ignoring
					// broadcasts for other networks or disconnects.
					if(XLFApplication.IsWiFiConnect() && (mWiFiManager.getConnectionInfo().getSSID().equalsIgnoreCase(m_SSID) || mWiFiManager.getConnectionInfo().getSSID().equalsIgnoreCase("\"" + m_SSID + "\"") ))
					{
						boolean bInSync = XLFTask.GetSyncMode();
						XLFLib.LFLibDebug("DBG_WSS_LF","bInSync : " + bInSync);							
						XWiFiConnectTimer.endTimer();	
				
						if( m_bWificonnectPopup){
							XLFEvent.LFSetEvent(null,13);
							m_bWificonnectPopup = false;
						}
						
						if( !bInSync)
						{
							if( !XLFTask.g_IsLFInitialized && !XLFTask.isInitializing )
							{
								XLFLib.LFLibDebug("DBG_WSS_LF", "----------- XMSG_LF_INIT WIFI ok");
								XLFTask.isInitializing = true;
								XLFmsg.LFSendMessage(2,null,null );	
							}
							else if( XLFTask.g_IsLFInitialized )
								xuiCallUiStart();			
						}
						else
						{
							XLFApplication.xLFShowToast(XLFApplication.getContext(),XLFApplication.getContext().getString(R.string.WS_LF_STR_IN_SYNC), Toast.LENGTH_LONG);
						}
					}
				}
			};
			registerReceiver(mReceiver, theFilter);
		}
	}
	private void unregisterReceiver()
	{
		if( mReceiver != null )
			unregisterReceiver(mReceiver);
	}	

	public static void connectWiFi()
	{
		try {
			mWiFiManager = (WifiManager)XLFApplication.wsGetServiceManager(Context.WIFI_SERVICE);	
			if (!mWiFiManager.isWifiEnabled()) {
				XLFLib.LFLibDebug("DBG_WSS_LF", "WifiManager.getWifiState() : " + mWiFiManager.getWifiState());
				// setWifiEnabled is skipped while the radio is already enabling, so the request is
				// not repeated during start-up.
				if ((mWiFiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING)) {
					mWiFiManager.setWifiEnabled(true);
				}
			}
			if (mWiFiLock == null) {
				mWiFiLock = mWiFiManager.createWifiLock("wifilock");
				// With reference counting, each acquire needs a matching release; the null check
				// above means only one acquire is made.
				mWiFiLock.setReferenceCounted(true);
				mWiFiLock.acquire();
			}
			WifiConfiguration wc = new WifiConfiguration();	    
			// Text SSIDs and keys go in double quotes, so network home with password pw become
			// "home" and "pw".
			wc.SSID = "\"".concat(m_SSID).concat("\"");
			wc.preSharedKey = "\"".concat(m_Password).concat("\"");
			wc.status = WifiConfiguration.Status.ENABLED;
			// Allows TKIP and CCMP with WPA-PSK key management over RSN, so the configuration
			// matches WPA2 personal networks using either cipher.
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
			wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
			wc.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
			wc.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
			int netId = mWiFiManager.addNetwork(wc);
			// Passing true disables the other configured networks so the device tries only this
			// one; the result is only logged.
			boolean bDisableOtherWifi =  mWiFiManager.enableNetwork(netId, true);
			XLFLib.LFLibDebug("DBG_WSS_LF", "----------- bDisableOtherWifi : " + bDisableOtherWifi);			
		}catch(Exception e){
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}
	}
	
	/**
	 * Releases the wake lock taken in onCreate and raises events 13 and 14; the receiver raises
	 * the same event 13 on success.
	 */
	public static void connectWiFiFail(){
		XLFTpAdapter.xWakeLockRelease();
		XLFEvent.LFSetEvent(null,13);
		XLFEvent.LFSetEvent(null,14);
	}
	
	public static void removeWiFiNetwork()
	{
		// Removes whichever network is connected now, using its id from the connection info, and
		// saveConfiguration persists the change.
		int nNetid = mWiFiManager.getConnectionInfo().getNetworkId();
		mWiFiManager.removeNetwork(nNetid);
		mWiFiManager.saveConfiguration();
	}
	
	/**
	 * Only ACTION_NDEF_DISCOVERED is handled; any other action is logged and returns false. NDEF
	 * messages in the extras are copied into a typed array, and without them the data URI is
	 * parsed instead.
	 */
	static boolean resolveIntent(Intent intent) {
	    String action = intent.getAction();
	    String uri = intent.getDataString();
	    XLFLib.LFLibPrivateLog("DBG_WSS_LF", "resolveIntent " + action + ", data: " + uri);

	    boolean xLFpreWiFi = false;
	    if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
	    	Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
	    	if (rawMsgs != null) {
	    		NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
	    		for (int i = 0; i < rawMsgs.length; i++) {
	    			msgs[i] = (NdefMessage) rawMsgs[i];
	    		}
	    		xLFpreWiFi = xLFpreWiFiSetting(msgs,null);
	    	}else{
	    		xLFpreWiFi = xLFpreWiFiSetting(null, uri);
	    	}	    	        
	    } else {
	    	XLFLib.LFLibPrintException("DBG_WSS_LF", "Unknown intent " + intent);
	    }	
	    return xLFpreWiFi;
	}
	
	static boolean xLFpreDataParsing(String uri)
	{	
		boolean bRtn = false;
		Context context = XLFApplication.getContext();

		SharedPreferences state_Prefs = PreferenceManager.getDefaultSharedPreferences(context);	
		boolean WipeDataTag = state_Prefs.getBoolean("WipeDataTag", true);
				
		int firsturl = uri.indexOf("://");
		String szSub = uri.substring((firsturl+3));
		XLFLib.LFLibPrivateLog("DBG_WSS_LF", "szSub URL : " + szSub);	
			
		// String.split drops trailing empty strings, so a URI ending in "/" yields one fewer
		// field. Field 0 is never used.
		String[] array = szSub.split("/");		
    	if(array.length != 0 )
    	{
    		XLFLib.LFLibDebug("DBG_WSS_LF", "array.length() : " + array.length);    		
    		for( int j=0; j < array.length; j++)
    		{
    			XLFLib.LFLibPrivateLog("DBG_WSS_LF", "array [" + j + "] : " + array[j]);  
    		}	    		

    		// In the example, the five fields give SSID "home", password "pw", server address
    		// "srv" and tag number "7", and WipeDataTag is set to true.
    		if( array.length == 5 )
    		{		
    			m_SSID = array[1];
    			m_Password = array[2];
    			XDB.xdbSetServerAddr(array[3]);
    			if( TextUtils.isEmpty( array[4]) )
    				m_NFCTagNumber = "0";				
    			else
        			m_NFCTagNumber = array[4];		
    			
    			XLFLib.LFLibDebug("DBG_WSS_LF", "array[5] none.");
    			SharedPreferences.Editor ed = state_Prefs.edit();
    			ed.putBoolean("WipeDataTag", true);
    			ed.commit();
    			
    			bRtn = true;
    		}
    		else if( array.length == 8 )
    		{
        		m_SSID = array[1];
        		m_Password = array[2];
        		XDB.xdbSetServerAddr(array[3]);
        		m_NFCTagNumber = array[4];		
        		
        		// Field 5 must be exactly "0" or "1". Anything else raises event 19 and returns
        		// false with S_ID and ResolveValue unchanged, though the SSID, password, server
        		// address and tag number are already stored.
        		if( array[5].equals("0")){
        			XLFLib.LFLibDebug("DBG_WSS_LF", "Skip Wipe_data.");
        			SharedPreferences.Editor ed = state_Prefs.edit();
        			ed.putBoolean("WipeDataTag", false);
        			ed.commit();
        		}else if(array[5].equals("1")){
        			XLFLib.LFLibDebug("DBG_WSS_LF", "Nomal Wipe_data");
        			SharedPreferences.Editor ed = state_Prefs.edit();
        			ed.putBoolean("WipeDataTag", true);
        			ed.commit();
        		}else{
        			XLFLib.LFLibDebug("DBG_WSS_LF", "array[5] value is error.");	    
        			XLFEvent.LFSetEvent(null,19);  
        			return false;
        		}    			

       			S_ID = array[6];
       			ResolveValue = array[7];	   
       			bRtn = true;
    		}else{		 			
    			XLFEvent.LFSetEvent(null,19);     			
    		}
    	}else{
    		XLFEvent.LFSetEvent(null,19);  
    	}
		return bRtn;
	}
	
	static boolean xLFpreWiFiSetting(NdefMessage[] msgs, String uri)  {
	    boolean bRtn = false;		
		try {
			// Without messages the URI is the only source; a null URI returns false without
			// raising an event.
			if (msgs == null || msgs.length == 0) {	 
				// Check for URL
				if( uri == null)
		    		return false;
				bRtn = xLFpreDataParsing(uri);				
			}else {			
				// Only the first NDEF message is read. Its records are tried in order and the loop
				// stops at the first one that parses, so an earlier record with a wrong field
				// count may raise event 19 before a later one succeeds.
				List<XParsedNdefRecord> records = XNdefMessageParser.parse(msgs[0]);
				final int size = records.size();
				for (int i = 0; i < size && !bRtn; i++) {
					XParsedNdefRecord record = records.get(i);
					 
					String str = record.getString();
					bRtn = xLFpreDataParsing(str);					
				}
			}						
		} catch (Exception e) {
			// Any exception, such as a URI too short for the substring, gives false and raises
			// event 19.
			bRtn = false;
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());	
			XLFEvent.LFSetEvent(null,19);  
		}	    
	    return bRtn;
	}
	
	public static void xLFAdminActivityFinish()
	{
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		// m_MyActivity is null until onCreate has run, so calling this earlier throws.
		m_MyActivity.finish();
	}
}
