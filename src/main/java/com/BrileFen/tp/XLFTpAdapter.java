/*
 * Runs the device's HTTP exchanges with an update server: a version check, an authentication, a
 * resumable download of a delta file into local storage, and a report of how that went. Each
 * public starter creates one AsyncTask, keeps it in a static field and executes it. The tasks
 * share the static httpClient, the cancel flag and the attach start and stop times, which the
 * download records and the report sends. Each task turns XLFTask sync mode on while it runs and
 * off in its finally block, and passes its outcome on as numbered XLFEvent events and XLFmsg
 * messages. LFTPClose cancels every live task and closes the connection.
 */
package com.BrileFen.tp;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;

import com.BrileFen.XLFApplication;
import com.BrileFen.core.XLFEvent;
import com.BrileFen.core.XLFLib;
import com.BrileFen.core.XLFmsg;
import com.BrileFen.cust.XLFDevinfAdapter;
import com.BrileFen.cust.XLFTask;
import com.BrileFen.db.XDB;
import com.BrileFen.db.XDBAdapter;
import com.BrileFen.db.XLFBase64;
import com.BrileFen.ui.XUiAdminActivity;
import com.BrileFen.ui.XUiDownloadProgress;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class XLFTpAdapter {
	/**@supplement : HTTP Transfer parameters **/
	private static boolean bUsercancel = false;
	/**
	 * Non-null only between xWakeLockStart and a release, so a second start while the lock is held
	 * does nothing.
	 */
	private static PowerManager.WakeLock m_WakeLock = null;
	
	/**
	 * Holds the client of the most recently started request. Each task overwrites it; LFTPClose
	 * shuts it down and sets it to null.
	 */
	public static HttpClient httpClient = null;
	/**
	 * Set only by the download task, so LFTPClose can abort a transfer that is still running.
	 */
	public static HttpGet m_HttpGet = null;
	
	/**
	 * Task handles kept so LFTPClose can cancel them. Each starter overwrites its handle without
	 * looking at an older task.
	 */
	public static DownloadProcessAsyncTask m_DownloadProcessAsyncTask = null;
	public static UpdateResultReportAsyncTask m_UpdateResultReportAsyncTask = null;
	public static UserCertificationAsyncTask m_UserCertificationAsyncTask = null;
	public static DeviceVersionCheckAsyncTask m_DeviceVersionCheckAsyncTask = null;
	
	/**
	 * Wall-clock milliseconds. The start is stamped when the download gets a 200, and the stop is
	 * stamped on cancel, success or memory full. The report sends their difference as Time-Range.
	 */
	public static long m_ServerAttachStartTime = 0;
	public static long m_ServerAttachStopTime = 0;

	/**
	 * Drops the wake lock first, then does the full LFTPClose teardown; any exception is only
	 * logged.
	 */
	public static void LFTPFail() {
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		try { 	
			if(m_WakeLock != null) {
				m_WakeLock.release();
				m_WakeLock = null;
			}
			LFTPClose();
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}
	}

	/**
	 * Sync mode is cleared first, so it is off even if a later step throws. Each task gets
	 * cancel(true), which interrupts its worker thread, and its handle is set to null. Tasks also
	 * call this from their own onPostExecute, where cancelling an already finished task has no
	 * effect.
	 */
	public static void LFTPClose() {
		try { 
			XLFLib.LFLibDebug("DBG_WSS_LF", "");
			XLFTask.SetSyncMode(false);
			if(m_DownloadProcessAsyncTask != null) {
				m_DownloadProcessAsyncTask.cancel(true);
				m_DownloadProcessAsyncTask = null;
			}
			if(m_UpdateResultReportAsyncTask != null) {
				m_UpdateResultReportAsyncTask.cancel(true);
				m_UpdateResultReportAsyncTask = null;
			}
			if(m_UserCertificationAsyncTask != null) {
				m_UserCertificationAsyncTask.cancel(true);
				m_UserCertificationAsyncTask = null;
			}
			if(m_DeviceVersionCheckAsyncTask != null) {
				m_DeviceVersionCheckAsyncTask.cancel(true);
				m_DeviceVersionCheckAsyncTask = null;
			}		
			// Aborting makes a blocked execute or read throw in the download thread. That task was
			// just cancelled, so isCancelled() is true there and its catch blocks send no error
			// message.
			if(m_HttpGet != null) {
				m_HttpGet.abort();
			}
			
			if(httpClient != null) {
				httpClient.getConnectionManager().shutdown();
				httpClient = null;
			}
			
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
			XLFTask.SetSyncMode(false);
		}
	}	
	
	public static boolean xLFGetUsercancelFlag() {
		return bUsercancel;
	}
	
	public static void xLFSetUsercancelFlag(boolean bFlag) {
		bUsercancel = bFlag;
		XLFLib.LFLibDebug("DBG_WSS_LF", "xLFSetUsercancelFlag : " + bUsercancel);
	}
	
	/**
	 * Builds a new client on every call: 30 s to connect, and 120 s as the socket timeout for each
	 * wait on data, not for the whole transfer.
	 */
	public static HttpClient getHttpClient(){
		HttpClient httpClient = new DefaultHttpClient();
	    final HttpParams params = httpClient.getParams();
	    HttpConnectionParams.setConnectionTimeout(params, 30000);
	    HttpConnectionParams.setSoTimeout(params, 120000);
	    
	    return httpClient;
	}
	
	/**
	 * A new AsyncTask is needed each time because one instance can execute only once; the three
	 * nulls fill the Void varargs.
	 */
	public static void xGetDeltafileFromServer() {
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		m_DownloadProcessAsyncTask = new DownloadProcessAsyncTask();
		m_DownloadProcessAsyncTask.execute(null,null,null);
	}
	
	public static void xUpdateResultReport() {
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		m_UpdateResultReportAsyncTask = new UpdateResultReportAsyncTask();
		m_UpdateResultReportAsyncTask.execute(null,null,null);		
	}

	public static void xCheckUserCertification() {
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		m_UserCertificationAsyncTask = new UserCertificationAsyncTask();
		m_UserCertificationAsyncTask.execute(null,null,null);		
	}
	
	public static void xCheckDeviceVersion() {
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		m_DeviceVersionCheckAsyncTask = new DeviceVersionCheckAsyncTask();
		m_DeviceVersionCheckAsyncTask.execute(null,null,null);			
	}
	
	/**
	 * SCREEN_BRIGHT keeps the screen on, and ON_AFTER_RELEASE resets the user activity timer when
	 * the lock is let go. With reference counting off, one release frees the lock however often it
	 * was acquired. No timeout is given, so the lock is held until xWakeLockRelease or LFTPFail. A
	 * null PowerManager is only logged.
	 */
	public static void xWakeLockStart() {
		try {
			if(m_WakeLock == null) {
				PowerManager pm = (PowerManager)XLFApplication.wsGetServiceManager(Context.POWER_SERVICE);
				if(pm == null) {
					XLFLib.LFLibPrintException("DBG_WSS_LF", "PowerManager is null!!");
				}
				else {
					m_WakeLock = pm.newWakeLock( PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "wakeLock");
					m_WakeLock.setReferenceCounted(false);
					
					m_WakeLock.acquire();
				}
			}
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}
	}
	
	public static void xWakeLockRelease() {
		try {
			if(m_WakeLock != null) {
				m_WakeLock.release();
				m_WakeLock = null;
			}
		} catch (Exception e) {
			XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
		}		
	}

	/**@supplement : Asynctask  **/
	public static class DeviceVersionCheckAsyncTask extends AsyncTask<Void, Void, Integer> {
		
		/**
		 * Posts the device ID and firmware versions to /check on port 8388, and returns the HTTP
		 * status, or 0 if an exception was thrown. onPreExecute runs on the UI thread and ends the
		 * retry timer before the request begins.
		 */
		@Override
    	protected void onPreExecute()  {
			super.onPreExecute();
			XLFLib.LFLibDebug("DBG_WSS_LF", "");
			XLFTask.SetSyncMode(true);
			XNetRetryConnectTimer.endTimer();
	    }		
		
		@Override
		protected Integer doInBackground(Void... params) {
			int nReturnCode = 0;
			try {
				// Scheme, stored server host, port and path, with no query or fragment.
				URI uri = URIUtils.createURI("http", XDB.xdbGetServerUrl(), 8388, "/check", null, null);
				httpClient = getHttpClient();
				HttpPost httpPost = new HttpPost(uri);
				
				httpPost.setHeader("Connection", "Keep-Alive");
				httpPost.setHeader("S-ID", XUiAdminActivity.S_ID);
				httpPost.setHeader("Source-ID", XLFDevinfAdapter.xLFDevAdpGetFullDeviceID());
				httpPost.setHeader("Source-Model", XLFDevinfAdapter.xLFGetTargetModel());
				httpPost.setHeader("Source-AP", XLFDevinfAdapter.xLFGetTargetFwV());
				httpPost.setHeader("Source-CP", XLFDevinfAdapter.xLFGetTargetPhoneV());
				httpPost.setHeader("Source-CSC", XLFDevinfAdapter.xLFGetTargetCscV());
				httpPost.setHeader("Tag-Number",XUiAdminActivity.m_NFCTagNumber);
				httpPost.setHeader("Client-AppVer", XLFApplication.xLFGetReleaseVer());
				
				// The connect timer is created just before execute and ended right after. It is
				// ended again in finally and in onPostExecute, so it also ends when execute
				// throws.
				new XNetworkConnectTimer(true);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				XNetworkConnectTimer.endTimer();
				nReturnCode = httpResponse.getStatusLine().getStatusCode();
				XLFLib.LFLibDebug("DBG_WSS_LF", "HTTP Response : " + nReturnCode);
				
				Header[] headerlist = httpResponse.getAllHeaders();   
				for(int i = 0; i < headerlist.length; i++) {
					Header header = headerlist[i];
					XLFLib.LFLibPrivateLog("DBG_WSS_LF", "Header["+i+"]: " + header.getName() + ": " + header.getValue());
				}	
			}
			catch (Exception e) {
				// Message 13 goes out only when neither the user nor LFTPClose stopped the task,
				// so a deliberate stop fails silently. nReturnCode then stays 0.
				if(!XLFTpAdapter.xLFGetUsercancelFlag() && !isCancelled()) {
					XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
					XLFmsg.LFSendMessage(13, null, null);
				}
			}
			finally
			{
				// The connection manager is shut down here, but the static field stays set until
				// LFTPClose in onPostExecute sets it to null.
				if(httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
				XNetworkConnectTimer.endTimer();
				XLFTask.SetSyncMode(false);
			}
			return nReturnCode;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			XLFLib.LFLibDebug("DBG_WSS_LF", "result : " + result);
			
			XNetworkConnectTimer.endTimer();
			XLFTpAdapter.LFTPClose();
			
			// The battery check comes before the reply is read. On low battery the stored download
			// status becomes "Low Battery" and event 24 is raised, whatever the server answered.
			if(!XLFDevinfAdapter.xLFBatteryLifeCheck()) {
				XLFLib.LFLibDebug("DBG_WSS_LF", "Low Battery");
				XDB.xdbSetDownloadStatus("Low Battery");
				XLFEvent.LFSetEvent(null, 24);
			}
			else {
				// 200 sends message 6, 201 raises event 21 and 204 raises event 20. Any other
				// code, including 0 from a failure, does nothing here.
				switch(result.intValue()) {
					case 200:
						XLFmsg.LFSendMessage(6, null, null);
						break;
					case 201:
						XLFEvent.LFSetEvent(null, 21);
						break;
					case 204:
						XLFEvent.LFSetEvent(null, 20);
						break;
					default:
						break;
				}	
			}
		}
	}	
	
	/**
	 * Authenticates against /auth on port 8387 and returns true only when the server echoes this
	 * device's ID. On true, onPostExecute sends message 16.
	 */
	public static class UserCertificationAsyncTask extends AsyncTask<Void, Void, Boolean> {
		@Override
    	protected void onPreExecute()  {
			super.onPreExecute();
			XLFLib.LFLibDebug("DBG_WSS_LF", "");
			XUiDownloadProgress.wssLFUiDownloadProgressInit();
			XLFTpAdapter.xLFSetUsercancelFlag(false);
			XNetRetryConnectTimer.endTimer();
			XLFTask.SetSyncMode(true);
	    }			
		
		@Override
		protected Boolean doInBackground(Void... params) {
			int nRespCode = 0;
			boolean bRet = false; 
			try {
				URI uri = URIUtils.createURI("http", XDB.xdbGetServerUrl(), 8387, "/auth",null, null);
				httpClient = getHttpClient();
				HttpPost httpPost = new HttpPost(uri);
				
				httpPost.setHeader("Connection", "Keep-Alive");
				
				String szDevID = XLFDevinfAdapter.xLFDevAdpGetFullDeviceID();
				// Unlike the other requests, Source-ID is sent Base64-encoded here, from the ID's
				// bytes in the platform default charset. The next log line decodes it back as a
				// check.
				byte[] byteDevID = XLFBase64.encode(szDevID.getBytes());
				String szSendData = new String(byteDevID);
				XLFLib.LFLibPrivateLog("DBG_WSS_LF" , "szSendData "+ szSendData );
				XLFLib.LFLibPrivateLog("DBG_WSS_LF" , "Decode szSendData : " + new String(XLFBase64.decode(szSendData.getBytes())));
				
				httpPost.setHeader("Source-ID", szSendData);
				httpPost.setHeader("Tag-Number",XUiAdminActivity.m_NFCTagNumber);
				
				//*+Version Check
				httpPost.setHeader("Source-Model", XLFDevinfAdapter.xLFGetTargetModel());
				httpPost.setHeader("Source-AP", XLFDevinfAdapter.xLFGetTargetFwV());
				httpPost.setHeader("Source-CP", XLFDevinfAdapter.xLFGetTargetPhoneV());
				httpPost.setHeader("Source-CSC", XLFDevinfAdapter.xLFGetTargetCscV());
				httpPost.setHeader("Client-AppVer", XLFApplication.xLFGetReleaseVer());
				
				new XNetworkConnectTimer(true);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				XNetworkConnectTimer.endTimer();
				nRespCode = httpResponse.getStatusLine().getStatusCode();
				XLFLib.LFLibDebug("DBG_WSS_LF", "HTTP Response : " + nRespCode);
				
				Header[] headerlist = httpResponse.getAllHeaders();   
				for(int i = 0; i < headerlist.length; i++) {
					Header header = headerlist[i];
					XLFLib.LFLibPrivateLog("DBG_WSS_LF", "Header["+i+"]: " + header.getName() + ": " + header.getValue());
				}
				
				// Success needs status 200 and a Source-ID response header equal to the plain
				// device ID. A 200 with a different ID raises event 22, and a non-200 returns
				// false with no event. If a 200 has no Source-ID header, getFirstHeader returns
				// null; getValue then throws, and the catch sends message 13.
				if( nRespCode == 200) {
					String szReceiveData = (httpResponse.getFirstHeader("Source-ID")).getValue();
					if(XLFDevinfAdapter.xLFDevAdpGetFullDeviceID().equals(szReceiveData)) {
						XLFLib.LFLibDebug("DBG_WSS_LF", "Auth OK");
						bRet = true;
					}
					else {
						XLFEvent.LFSetEvent(null, 22);
					}
				}
				
			}
			catch (Exception e) {
				if(!XLFTpAdapter.xLFGetUsercancelFlag() && !isCancelled()) {
					XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
					XLFmsg.LFSendMessage(13, null, null);
				}
			}
			finally
			{
				if(httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
				XNetworkConnectTimer.endTimer();
				XLFTask.SetSyncMode(false);
			}
			return bRet;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			XLFLib.LFLibDebug("DBG_WSS_LF", "result : " + result);
			
			XNetworkConnectTimer.endTimer();
			XLFTpAdapter.LFTPClose();
			// Unboxing is safe because doInBackground always returns a non-null Boolean.
			if(result)
				XLFmsg.LFSendMessage(16, null, null);
		} 
	}
		
	
	public static class UpdateResultReportAsyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Status of the report reply, written in the worker and read by onPostExecute on the UI
		 * thread; 0 means no reply came.
		 */
		int nResponse = 0;

		@Override
    	protected void onPreExecute()  {
			super.onPreExecute();
			XLFTask.SetSyncMode(true);
			XNetRetryConnectTimer.endTimer();
			// Event 11 is raised on the UI thread before the request.
			XLFEvent.LFSetEvent(null, 11);
	    }			
		
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean bRet = false;
			try {
				URI uri = URIUtils.createURI("http", XDB.xdbGetServerUrl(), 8390, "/report",null, null);
				httpClient = getHttpClient();
				HttpPost httpPost = new HttpPost(uri);
				
				// The body is the stored download status text, such as "Download Success", "User
				// Cancel", "Memory Full" or "CRC Error".
				StringEntity entity = new StringEntity(XDB.xdbGetDownloadStatus());
				
				httpPost.setHeader("Connection", "Keep-Alive");
				httpPost.setHeader("S-ID", XUiAdminActivity.S_ID);
				httpPost.setHeader("Source-ID", XLFDevinfAdapter.xLFDevAdpGetFullDeviceID());
				httpPost.setHeader("Source-Model", XLFDevinfAdapter.xLFGetTargetModel());
				httpPost.setHeader("Source-AP", XLFDevinfAdapter.xLFGetTargetFwV());
				httpPost.setHeader("Source-CP", XLFDevinfAdapter.xLFGetTargetPhoneV());
				httpPost.setHeader("Source-CSC", XLFDevinfAdapter.xLFGetTargetCscV());
				httpPost.setHeader("New-Version", XDB.xdbGetNewVersionName());
				httpPost.setHeader("Tag-Number",XUiAdminActivity.m_NFCTagNumber);
				// Transfer duration in whole seconds
				long timerange = (m_ServerAttachStopTime - m_ServerAttachStartTime);
				timerange -= (timerange%1000);
				httpPost.setHeader("Time-Range", String.valueOf(timerange / 1000));
				
				httpPost.setEntity(entity);
				// Status 50 marks the report as in flight. If execute throws, it stays 50.
				XDB.xdbSetLFCurrentStatus(50);
				new XNetworkConnectTimer(true);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				XNetworkConnectTimer.endTimer();
				nResponse = httpResponse.getStatusLine().getStatusCode();
				XLFLib.LFLibDebug("DBG_WSS_LF", "HTTP Response : " + nResponse);

				// A parsed reply always has a nonzero code, so any answer, not only a 200, raises
				// event 12, resets the status to 0 and sets bRet to true.
				if(nResponse != 0) {
					XLFEvent.LFSetEvent(null, 12);
					XDB.xdbSetLFCurrentStatus(0);
				}
				bRet = true;
			}
			catch (Exception e) {
				if(!XLFTpAdapter.xLFGetUsercancelFlag() && !isCancelled()) {
					XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
					XLFmsg.LFSendMessage(13, null, null);
				}
			}
			finally
			{
				if(httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
				XNetworkConnectTimer.endTimer();
				XLFTask.SetSyncMode(false);
			}
			return bRet;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Builds the same delta path as the download task and creates the directory if it is
			// missing. length() is 0 when the file does not exist.
			String szPath = XDB.xdbFileGetDeltaPathFromIndex();
			File path = new File(szPath);  // create the delta directory
			if(!path.isDirectory()) {
				path.mkdirs();
			}
			szPath = szPath.concat(XDBAdapter.xLFGetDeltaFileID());
			File local = new File(szPath);
			long filesize = local.length();
			XLFLib.LFLibDebug("DBG_WSS_LF",  "update filesize : " + filesize);
			// Only a 200 reply acts here. After a "CRC Error" report, status 0 and a deleted delta
			// make the next download start over. Otherwise, when the report succeeded and the file
			// on disk is exactly the stored delta size, status becomes 60, followed by message 12
			// and event 7.
			if(nResponse == 200) {
				if("CRC Error".equals(XDB.xdbGetDownloadStatus())) {
					XDB.xdbSetLFCurrentStatus(0);
					boolean bCheck = XDBAdapter.xLFDeleteDeltaPkgFile();
					if(bCheck) {
						XLFLib.LFLibDebug("DBG_WSS_LF", "Delete Success..");
					}
				}
				else if(result &&  filesize > 0 && filesize == XDB.xdbGetDeltaSize()) {
					XDB.xdbSetLFCurrentStatus(60);
					XLFmsg.LFSendMessage(12, null, null);
					XLFEvent.LFSetEvent(null, 7);
				}
			}
			XNetworkConnectTimer.endTimer();
		}
	}
	
	public static class DownloadProcessAsyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Status of the download reply and the free-space result, read by onPostExecute to tell
		 * success from memory full.
		 */
		int nResponse = 0;
		boolean bMemcheck = false;
		
		@Override
    	protected void onPreExecute()  {
			super.onPreExecute();
			XLFLib.LFLibDebug("DBG_WSS_LF", "");
			XUiDownloadProgress.wssLFUiDownloadProgressInit();
			XLFTpAdapter.xLFSetUsercancelFlag(false);
    		XNetRetryConnectTimer.endTimer();
			XLFTask.SetSyncMode(true);
	    }			
		
		/**
		 * Sends a GET to /download on port 8389 and streams the body into the delta file. It
		 * returns true when the stream was written out, including after a user cancel, and false
		 * otherwise.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			XLFLib.LFLibDebug("DBG_WSS_LF", "");
			FileOutputStream fileOutput = null;
			InputStream istream = null;
			boolean bRet = false;
			
			try {
				long nFileSize = 0;
				URI uri = URIUtils.createURI("http", XDB.xdbGetServerUrl(), 8389, "/download",null, null);
				httpClient = getHttpClient();
				m_HttpGet = new HttpGet(uri);
				// 0 starts a fresh download and 20 resumes. With any other value no Range is sent,
				// and neither header branch below runs, so bMemcheck stays false and a 200 reply
				// goes to the Memory Full branch.
				int nStatus = XDB.xdbGetLFCurrentStatus();
				XLFLib.LFLibDebug("DBG_WSS_LF", "xdbGetLFCurrentStatus : " + nStatus);

				m_HttpGet.setHeader("Connection", "Keep-Alive");
				m_HttpGet.setHeader("S-ID", XUiAdminActivity.S_ID);
				m_HttpGet.setHeader("Source-ID", XLFDevinfAdapter.xLFDevAdpGetFullDeviceID());
				m_HttpGet.setHeader("Source-Model", XLFDevinfAdapter.xLFGetTargetModel());
				m_HttpGet.setHeader("Source-AP", XLFDevinfAdapter.xLFGetTargetFwV());
				m_HttpGet.setHeader("Source-CP", XLFDevinfAdapter.xLFGetTargetPhoneV());
				m_HttpGet.setHeader("Source-CSC", XLFDevinfAdapter.xLFGetTargetCscV());
				m_HttpGet.setHeader("Tag-Number",XUiAdminActivity.m_NFCTagNumber);
				
				// Resume: request only the bytes after the existing partial file
				if(nStatus == 20) {
					String szPath = XDB.xdbFileGetDeltaPathFromIndex();
					szPath = szPath.concat(XDBAdapter.xLFGetDeltaFileID());
					
					File local = new File(szPath);
					
					if(XDBAdapter.xLFFileExists(szPath)&& local.length()  > 0) {
						nFileSize = local.length();
						XLFLib.LFLibPrintException("DBG_WSS_LF", "local file length : " + nFileSize);
						m_HttpGet.setHeader("Range", "bytes=" + String.valueOf(local.length()) + "-");
					}
					else {
						XLFLib.LFLibDebug("DBG_WSS_LF", "local is not exists!!");
					}
					
				}
				
				new XNetworkConnectTimer(true);
				HttpResponse httpResponse = httpClient.execute(m_HttpGet);
				XNetworkConnectTimer.endTimer();
				nResponse = httpResponse.getStatusLine().getStatusCode();
				Header[] headerlist = httpResponse.getAllHeaders();   
				for(int i = 0; i < headerlist.length; i++) {
					Header header = headerlist[i];
					XLFLib.LFLibPrivateLog("DBG_WSS_LF", "Header["+i+"]: " + header.getName() + ": " + header.getValue());
				}
				
				XLFLib.LFLibDebug("DBG_WSS_LF", "Server Response code : " + nResponse);
				// Only 200 is accepted, so a 206 answer to a Range request also lands here. With a
				// nonzero stored status, the partial file is deleted and the status reset to 0, so
				// the next try starts over. 404 raises event 10, 405 event 9 and 206 event 23. The
				// finally block still runs after this return.
				if(nResponse != 200) {
					if(nStatus != 0) {  //++ Resume Fail
						XDB.xdbSetLFCurrentStatus(0);
						boolean bCheck = XDBAdapter.xLFDeleteDeltaPkgFile();
						if(bCheck) {
							XLFLib.LFLibDebug("DBG_WSS_LF", "Delete Success..");
						}
					}
					if(nResponse == 404) {
						XLFEvent.LFSetEvent(null, 10);
					}
					else if(nResponse == 405) {
						XLFEvent.LFSetEvent(null, 9);
					}
					else if(nResponse == 206) {
						XLFEvent.LFSetEvent(null, 23);
					}
					XLFLib.LFLibDebug("DBG_WSS_LF", "xLFGetUsercancelFlag : " + xLFGetUsercancelFlag());
					return false;
				}
				
				int nDeltaFileIndex = XDB.xdbGetLFSaveDeltaFileIndex();
				XLFLib.LFLibDebug("DBG_WSS_LF", "xdbGetLFSaveDeltaFileIndex : " + nDeltaFileIndex);

				// Stamped only after a 200, so Time-Range covers the body transfer, not the
				// request setup.
				m_ServerAttachStartTime = System.currentTimeMillis();
				XLFLib.LFLibDebug("DBG_WSS_LF", "m_ServerAttachStartTime : " + m_ServerAttachStartTime);
				
				if(httpResponse.getEntity() != null)
					istream = httpResponse.getEntity().getContent();
				else
					istream = null;
				if(istream != null) {
					// 256 KiB read buffer.
					byte[] bytes = new byte[1024*256];
					int nCur;
					int nTotal = 0;
					// A fresh download takes the delta size, CRC and new version from the response
					// headers. A missing header or a non-numeric value throws a RuntimeException
					// and takes the first catch. A Content-Length of 0 leaves bMemcheck false.
					if(nStatus == 0) {
						long nObjectSize = Long.valueOf((httpResponse.getFirstHeader("Content-Length")).getValue());
						long nDeltaCRC = Long.valueOf((httpResponse.getFirstHeader("Delta-CRC")).getValue());
						String szNewVersion = (httpResponse.getFirstHeader("New-Version")).getValue();
						
						if(nObjectSize > 0) {
							XDB.xdbSetDeltaSize(nObjectSize);
							// Adds a 20 MiB margin to the delta size, so a 100 MiB delta is
							// checked against 120 MiB.
							bMemcheck = XDBAdapter.xLFMemoryCheck((nObjectSize + 20971520L), false);
						}
						if(nDeltaCRC != 0)
							XDB.xdbSetLFDeltaCRC(nDeltaCRC);
						if(!TextUtils.isEmpty(szNewVersion))
							XDB.xdbSetNewVersionName(szNewVersion);
						else
							XDB.xdbSetNewVersionName("Do not Know");
					}
					
					else if(nStatus == 20) {
						// A resume checks only the bytes still to come plus the same margin.
						// Example: 100,000,000 stored, 40,000,000 on disk, plus 20,971,520 gives
						// 80,971,520.
						bMemcheck = XDBAdapter.xLFMemoryCheck((XDB.xdbGetDeltaSize() - nFileSize + 20971520L), true);
					}
					if(bMemcheck) {
						
						String szPath = XDB.xdbFileGetDeltaPathFromIndex();
						File path = new File(szPath);  // create the delta directory
						if(!path.isDirectory()) {
							path.mkdirs();
						}
						szPath = szPath.concat(XDBAdapter.xLFGetDeltaFileID());
						File local = new File(szPath);
						// Appends whenever a non-empty file is already there, whatever the status;
						// otherwise it creates the file or truncates it.
						if(XDBAdapter.xLFFileExists(szPath)&& local.length()  > 0) {
							XLFLib.LFLibPrintException("DBG_WSS_LF", "local file length : " + local.length());
							fileOutput = new FileOutputStream(local, true);
						}
						else {
							fileOutput = new FileOutputStream(local);
							XLFLib.LFLibDebug("DBG_WSS_LF", "local is not exists!!");
						}
						// Status 20 is written before any byte is read, so a transfer that breaks
						// off leaves the state the next run resumes from.
						XLFEvent.LFSetEvent(null, 3);
						XDB.xdbSetLFCurrentStatus(20);

						XUiDownloadProgress.wssLFUiSetDeltaTotalSize(XDB.xdbGetDeltaSize());
						XUiDownloadProgress.wssLFUiDownloadTimeInit();
						
						// Ends when read returns -1 at the end of the stream, or when the cancel
						// flag is seen before the next read. Event 4 is raised once per chunk
						// written.
						while(!xLFGetUsercancelFlag()&&((nCur = istream.read(bytes))> 0)) {
							fileOutput.write(bytes, 0, nCur);
							nTotal += nCur;
							XLFEvent.LFSetEvent(null, 4);
						}
						// A stream that ends before the whole delta takes the connection-failure path below
						if(!xLFGetUsercancelFlag() && local.length() < XDB.xdbGetDeltaSize())
							throw new IOException("Delta incomplete : " + local.length());
						bRet = true;
					}
					else {
						XLFLib.LFLibDebug("DBG_WSS_LF", "Memory Full");
						XLFEvent.LFSetEvent(null, 8);
						bRet = false;
					}
				}
				XLFLib.LFLibDebug("DBG_WSS_LF", "xLFGetUsercancelFlag : " + xLFGetUsercancelFlag());
			}
			catch (RuntimeException e) {
				if(!xLFGetUsercancelFlag() && !isCancelled()) {
					XNetworkConnectTimer.endTimer();
					XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
					XLFmsg.LFSendMessage(10, null, null);                 						
					if(XLFApplication.IsWiFiConnect()) {
						XLFmsg.LFSendMessage(13, null, null);
	                }
					else {
						XLFEvent.LFSetEvent(null, 2);
					}
				}
			}
			catch (Exception e) {
				if(!xLFGetUsercancelFlag() && !isCancelled()) {
					XNetworkConnectTimer.endTimer();
					XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
					XLFmsg.LFSendMessage(10, null, null);                 						
					if(XLFApplication.IsWiFiConnect()) {
						XLFmsg.LFSendMessage(13, null, null);
	                }
					else {
						XLFEvent.LFSetEvent(null, 2);
					}
				}
			} finally
			{
				// This runs on every exit, including the early return for a non-200 reply. It
				// shuts down the connection before closing the file and the response stream.
				if(httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
				XNetworkConnectTimer.endTimer();
				XLFTask.SetSyncMode(false);
				if(fileOutput != null) {
					try {
						fileOutput.close();
					} catch (IOException e) {
						XLFLib.LFLibDebug("DBG_WSS_LF", e.toString());
					}
						
				}
				if(istream !=  null) {
					try {
						istream.close();
					} catch (IOException e) {
						XLFLib.LFLibDebug("DBG_WSS_LF", e.toString());
					}					
				}
			}
			return bRet;
		}
		
		/**
		 * Runs on the UI thread and checks for a cancel first, then success, then memory full.
		 * Each Thread.sleep(500) blocks the UI thread between messages. Success needs a true
		 * result, a 200 and a non-empty file exactly the stored delta size; it sets status 40 and
		 * "Download Success", then sends messages 12 and 8. A size mismatch does nothing. Memory
		 * full sends message 12 but not 8. Failures were already reported in doInBackground, so
		 * nothing is sent for them here.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			try{
				
				super.onPostExecute(result);
				XLFLib.LFLibDebug("DBG_WSS_LF", "");
				XLFTask.SetSyncMode(true);
				
				String szPath = XDB.xdbFileGetDeltaPathFromIndex();
				
				File path = new File(szPath);  // create the delta directory
				if(!path.isDirectory()) {
					path.mkdirs();
				}
				szPath = szPath.concat(XDBAdapter.xLFGetDeltaFileID());
				
				File local = new File(szPath);

				long filesize = local.length();
			
				XLFLib.LFLibDebug("DBG_WSS_LF", "update filesize : " + filesize);
				
				if(xLFGetUsercancelFlag()) {
					XLFmsg.LFSendMessage(10, null, null);
					Thread.sleep(500);
					XDB.xdbSetDownloadStatus("User Cancel");
					m_ServerAttachStopTime = System.currentTimeMillis();
					XLFLib.LFLibDebug("DBG_WSS_LF", "m_ServerAttachStopTime : " + m_ServerAttachStopTime);
					XLFmsg.LFSendMessage(8, null, null);  	
				}
				else if(result &&  filesize > 0 && nResponse == 200) {
					if(filesize == XDB.xdbGetDeltaSize()) {
						XDB.xdbSetLFCurrentStatus(40);
						XDB.xdbSetDownloadStatus("Download Success");
						m_ServerAttachStopTime = System.currentTimeMillis();
						XLFLib.LFLibDebug("DBG_WSS_LF", "m_ServerAttachStopTime : " + m_ServerAttachStopTime);
						XLFmsg.LFSendMessage(12, null, null);
						Thread.sleep(500);
						XLFmsg.LFSendMessage(8, null, null);
					}
				}
				else if(!result && !bMemcheck && nResponse == 200) {
					XDB.xdbSetDownloadStatus("Memory Full");
					m_ServerAttachStopTime = System.currentTimeMillis();
					XLFLib.LFLibDebug("DBG_WSS_LF", "m_ServerAttachStopTime : " + m_ServerAttachStopTime);
					XLFmsg.LFSendMessage(12, null, null);
					Thread.sleep(500);
				}
			}
			catch(Exception e) {
				XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
			}finally{
				XLFTask.SetSyncMode(false);
			}
		}
	}
}
