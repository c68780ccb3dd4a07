/*
 * Shows a download progress dialog whose widgets display shared static state.
 * wssLFUiUpdateDownloadInfo reads the current length of the delta package file and derives the
 * percentage, the "received MB/total MB" text and a remaining-time estimate, then stores them in
 * static fields. The dialog fills its widgets from those fields when it is created, and
 * sendMessage(1) later refreshes them through a Handler. The static init methods and
 * wssLFUiSetDeltaTotalSize set the starting values; while the total is zero, no percentage or size
 * text is computed.
 */
package com.BrileFen.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BrileFen.R;
import com.BrileFen.core.XLFLib;
import com.BrileFen.db.XDBAdapter;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class XUiDownloadProgress extends AlertDialog {
    /**
     * These fields are static, so they are shared by every instance and by the static update
     * methods, and they keep their values when the dialog is recreated; the *Init methods reset
     * them.
     */
    private static int mDownloadPercent = 0; 
    private static long mDeltaPackageTotalSize = 0;
    private static long mDeltaDownloadSize = 0;
    private static long mDeltaDownloadchecksize = 0;
    private static String mDownloadSizeInfo = "";	
    private static String mDownloadRemainTime = "";	
    
    /**
     * State of the remaining-time estimator: a call counter that cycles from 0 up to 51, the size
     * and time sampled at call 6, the bytes and milliseconds of the last measured term (calls 6 to
     * 20), and the baseline term size used as the rate.
     */
    private static int nDownloadCount = 0;
    private static long nBeforeDownSize = 0;
    private static long lBeforeDownTime = 0;
    private static long nBeforeOneTermDownSize = 0;
    private static long nOneTermDownSize = 0;
    private static long lOneTermDownTime = 0;
    
    private ProgressBar mDownloadProgressbar = null;
	private TextView mDownloadPercentageText = null;
	private TextView mDownloadSizeText = null;
	private TextView mDownloadTimeText = null;
		
    private final OnClickListener mClickListener;
    private final OnCancelListener mCancelListener;
    
    protected XUiDownloadProgress(Context context, OnClickListener clickListener, OnCancelListener cancelListener) {    	
        super(context);                 
        mClickListener = clickListener;
        mCancelListener = cancelListener;
    }
    
    /** send message to Handler */
    public void sendMessage(int what) {
        try {
            mHandler.sendEmptyMessage(what);
        } catch (Exception e) {
            XLFLib.LFLibPrintException("DBG_WSS_LF", e.toString());
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        XLFLib.LFLibDebug("DBG_WSS_LF", "");
                
        // Refreshes the static values from the file first, so the widgets filled below start with
        // the current progress.
        wssLFUiUpdateDownloadInfo();
                
        Context context = getContext();
		LayoutInflater factory = LayoutInflater.from(context);
		final View dlp_view = factory.inflate(R.layout.wslfuidownloadprogressdetail, null);
		
		//WidgetInit
		mDownloadProgressbar = (ProgressBar) dlp_view.findViewById(R.id.wslfdownloadprogressbar);
		mDownloadPercentageText = (TextView) dlp_view.findViewById(R.id.wslfdownloadpercentage);
		mDownloadSizeText = (TextView) dlp_view.findViewById(R.id.wslfDownloadsize);
		mDownloadTimeText = (TextView) dlp_view.findViewById(R.id.wslfDownloadtime);
		
		//Display data
		mDownloadProgressbar.setMax(100);
		mDownloadProgressbar.setProgress(mDownloadPercent);
		mDownloadPercentageText.setText(Integer.toString(mDownloadPercent).concat("%"));		
		mDownloadTimeText.setText(mDownloadRemainTime);
		mDownloadSizeText.setText(mDownloadSizeInfo);
		
        //dialog design
        setTitle(R.string.WS_LF_STR_LOCAL_FOTA_TITLE);
        setView(dlp_view);
                        
        //Set Popup Button
        setButton(BUTTON_POSITIVE, "Hide", mClickListener);
		// Both buttons share mClickListener, which tells them apart by the button id it receives.
		setButton(BUTTON_NEGATIVE, "cancel", mClickListener);
		
        //Set CancelListener
        setOnCancelListener(mCancelListener);
                
        // Consumes the Menu key so it does nothing while the dialog is shown; all other keys go on
        // to the default handling.
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {           	
                if (keyCode == KeyEvent.KEYCODE_MENU) {
                    return true;
                }
                return false;
            }
        });
        
        // Called after the title, view and buttons are set, because AlertDialog builds its content
        // from them in onCreate.
        super.onCreate(savedInstanceState);
    }
    
   
    
    private void setEnableButton(int whichButton, boolean bEnable) {
        getButton(whichButton).setEnabled(bEnable);
    }    
        
	/**
	 * Created during field initialisation, so it binds to the looper of the thread that constructs
	 * the dialog, and that thread must have one.
	 */
	private final Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		case 1:
    				wssLFUiUpdateDownloadProgressBar();
    				break;
    		}
    	}
    };
    
    /**
     * The remaining time is shown on every call. The bar, percentage and size text change only
     * when the size has passed the next checkpoint or the download is complete, so they update
     * roughly every 300 KB.
     */
    private void wssLFUiUpdateDownloadProgressBar()
    {		
		try
		{
			//Display remain time
			mDownloadTimeText.setText(mDownloadRemainTime);
			
			//Update Process circle & text & size
			if(mDeltaDownloadSize > mDeltaDownloadchecksize || (mDeltaDownloadSize == mDeltaPackageTotalSize))
			{
				// The checkpoint moves 307200 bytes per refresh rather than jumping to the current
				// size. From checkpoint 0, a size of 100000 refreshes and sets the checkpoint to
				// 307200, so a size of 200000 on the next call does not refresh. After a large
				// jump, the checkpoint catches up over several calls.
				mDeltaDownloadchecksize += 307200L;
						
				mDownloadProgressbar.setProgress(mDownloadPercent);
				mDownloadPercentageText.setText(Integer.toString(mDownloadPercent).concat("%"));
				mDownloadSizeText.setText(mDownloadSizeInfo);
				//Button Disable after download
				if(mDeltaDownloadSize == mDeltaPackageTotalSize)	{
					setEnableButton(BUTTON_NEGATIVE, false);
				}				
			}
		}
		catch (Exception e)
		{
			XLFLib.LFLibDebug("DBG_WSS_LF", e.toString());
		}
	}
    
    /**
     * Called once per progress update. Calls 6 and 20 of each cycle measure a term, and calls 21
     * to 51 produce estimates. After call 51 the counter returns to 0, so a fresh term is measured
     * in the next cycle.
     */
    private static void wssLFUiSetDownloadTime(long nDownloadSize)
    {    	   	
    	 GregorianCalendar day_cal = new GregorianCalendar();
    	 nDownloadCount++;
    	 if(nDownloadCount == 6)
    	 {
    		 lBeforeDownTime = day_cal.getTimeInMillis();
    		 nBeforeDownSize = nDownloadSize;
    	 }
    	 else if(nDownloadCount == 20)
    	 {
    		 lOneTermDownTime = (day_cal.getTimeInMillis() - lBeforeDownTime);
    		 nOneTermDownSize = (nDownloadSize - nBeforeDownSize);
    		 if(nBeforeOneTermDownSize == 0)
    		 {
    			 nBeforeOneTermDownSize = nOneTermDownSize;
    		 }
    		 else if(nOneTermDownSize != 0)
    		 {
        		 // Compares the baseline with the new term as a percentage. A baseline of 1000000
        		 // and a new term of 900000 give 111, which keeps the baseline; the baseline is
        		 // replaced only when the result falls outside 80 to 120.
        		 int nChangePercent = (int) (((nBeforeOneTermDownSize*100) / nOneTermDownSize));
        				
        		 XLFLib.LFLibDebug("DBG_WSS_LF", "nBeforeOneTermDownSize : ["+nBeforeOneTermDownSize+"]"
     					+" nOneTermDownSize : ["+nOneTermDownSize+"]"
     					+" nChangePercent : ["+nChangePercent+"]");
     				 
     			 if(nChangePercent < 80 || nChangePercent > 120)	{
     				nBeforeOneTermDownSize = nOneTermDownSize;
     			 }        		 
     		 }	
    	 }
    	 else if(nDownloadCount > 20)
    	 {
    		 
    		 long nDownRemainData = mDeltaPackageTotalSize - nDownloadSize;
			 long lDownTime = 0;
			 
			 if(nBeforeOneTermDownSize != 0)
			 {
				 // Integer division counts whole terms left and multiplies them by one term's
				 // duration. With 5500000 bytes left and a 1000000-byte term of 7000 ms, this
				 // gives 5 * 7000 = 35000 ms, shown as 00:00:35.
				 lDownTime = (nDownRemainData/nBeforeOneTermDownSize) * lOneTermDownTime ;
				 SimpleDateFormat sdf = new SimpleDateFormat ("HH:mm:ss");
				 // Formatting the millisecond count as a GMT time of day turns it into an
				 // hours:minutes:seconds duration, and durations of 24 hours or more wrap around.
				 sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
				 mDownloadRemainTime = sdf.format(new Date(lDownTime));						 
			 }		
			 				
			 XLFLib.LFLibDebug("DBG_WSS_LF", "nDownRemainData : " + nDownRemainData );
    	 }
    	 
    	 if(nDownloadCount > 50)	{
    		 nDownloadCount = 0 ;
    	 }
    				
	}
    
    /**
     * Resets only the time estimator; wssLFUiDownloadProgressInit resets the remaining-time text
     * but not these counters.
     */
    public static void wssLFUiDownloadTimeInit()
	{
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		
		//Init TimeData
		mDownloadRemainTime = "00:00:00";	
		
		nDownloadCount = 0 ;
    	 
		nBeforeDownSize = 0;
		lBeforeDownTime = 0;
		nBeforeOneTermDownSize = 0;
		nOneTermDownSize = 0;		
		lOneTermDownTime = 0;
    }
	
	public static void wssLFUiDownloadProgressInit()
	{
		XLFLib.LFLibDebug("DBG_WSS_LF", "");
		
		//Init Progress Data
		mDownloadPercent = 0;  
		mDeltaPackageTotalSize = 0;
		mDeltaDownloadSize = 0;
		mDeltaDownloadchecksize = 0;

		//Init SizeData
		mDownloadSizeInfo = "";	
		
		//Init TimeData
		mDownloadRemainTime = "00:00:00";	
	}
    
	/**
	 * While this is zero, wssLFUiUpdateDownloadInfo leaves the percentage at 0 and skips the size
	 * text.
	 */
	public static void wssLFUiSetDeltaTotalSize(long deltaPackageTotalSize)
	{
		XLFLib.LFLibDebug("DBG_WSS_LF", "deltaPackageTotalSize : " + deltaPackageTotalSize);
		mDeltaPackageTotalSize = deltaPackageTotalSize;
	}
	
	public static void wssLFUiUpdateDownloadInfo()
	{
				
		long	nDownloadSize;
		int 	nPercentage;
		File	oDeltaFile;	
		
		nDownloadSize = 0;
		nPercentage = 0;
		
		// If no file is returned, nothing is updated, not even the time estimate; a file that does
		// not exist counts as 0 bytes.
		oDeltaFile = XDBAdapter.xLFGetDeltaPkgFile();
		
		if(oDeltaFile != null)
		{			
			if(oDeltaFile.exists())
			{		
				nDownloadSize = oDeltaFile.length();				
			}
		
			if(mDeltaPackageTotalSize != 0 && nDownloadSize != 0)
			{
				// Multiplies before dividing so the integer result keeps its precision: 3000000 of
				// 12000000 bytes gives 300000000 / 12000000 = 25.
				nPercentage  =  (int) ((nDownloadSize * 100) / mDeltaPackageTotalSize);
			}
		
			if(nDownloadSize > 0 && mDeltaPackageTotalSize > 0)
	        {	
				//Set Download Size information
				BigDecimal   bd_recv = new BigDecimal   (  (double)nDownloadSize/ 1048576);
		    	// Sizes are shown in MB rounded up to two
		    	// decimals, e.g. 1572864 bytes gives 1.50.
		    	bd_recv   =   bd_recv.setScale(2,   RoundingMode.UP);   				    	
		    	String szDownloadRecvSize =  bd_recv.toString();    	
		    		
			    	BigDecimal   bd_total = new BigDecimal   (  (double)mDeltaPackageTotalSize/ 1048576);
			    	bd_total   =   bd_total.setScale(2,   RoundingMode.UP);  		    	
			    	String szDownloadTotalSize =  bd_total.toString();
			    	
			    // Builds text such as 1.50MB/12.00MB.
			    mDownloadSizeInfo  =  szDownloadRecvSize;
			    mDownloadSizeInfo  =  mDownloadSizeInfo.concat("MB");
			    mDownloadSizeInfo  =  mDownloadSizeInfo.concat("/");
			    mDownloadSizeInfo  =  mDownloadSizeInfo.concat(szDownloadTotalSize);
			    mDownloadSizeInfo  =  mDownloadSizeInfo.concat("MB");
			    
	        }
		
			//Set RemainTime
			wssLFUiSetDownloadTime(nDownloadSize);		
		 		 		
			//Set Data for update
			mDeltaDownloadSize = nDownloadSize;
			// Both values are stored together, so the refresh sees a size and a percentage from
			// the same file read.
			mDownloadPercent = nPercentage;
		}
	}
	
	public static int wssLFUiGetDownloadPercent()
	{
		return mDownloadPercent;
	}
	
}
