/*
 * Kills the app's own process when, between midnight and 6:59 local time, the app is off wifi and
 * the monitor-background switch is on, and either a file check on one device brand fails or the
 * app's traffic has grown past 50 MB. It runs as an APMTimerJob, so doJob is called on each timer
 * tick. The only state kept between ticks is the traffic baseline. Leaving the window, being on
 * wifi or having the switch off resets the baseline to zero.
 */
package com.alipay.android.phone.mobilesdk.apm.traffic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;

import com.alipay.android.phone.mobilesdk.apm.util.APMTimerJob;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.common.logging.util.FileUtil;
import com.alipay.tianyan.mobilesdk.TianyanLoggingStatus;

import java.io.File;
import java.util.Calendar;

public class TrafficAbuseTrackerTask extends APMTimerJob {
	private final static String TAG = TrafficAbuseTrackerTask.class.getSimpleName();
	private final Context mContext;
	/**
	 * Cumulative received plus sent bytes for the app's uid, taken at the first tick of the
	 * current tracking stretch; zero means no baseline has been taken yet.
	 */
	private long mLastTotalTraffic = 0;

	public TrafficAbuseTrackerTask(Context context) {
		mContext = context;
	}

	@Override
	protected void doJob() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		// Hours 0 through 6 go on to the checks; from hour 7 on, the baseline is dropped so the
		// next night's window starts from a fresh sample.
		if (hour > 6) {
			mLastTotalTraffic = 0;
		} else {
			// traffic on wifi is not tracked
			try {
				ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = cm.getActiveNetworkInfo();
				if (networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
					mLastTotalTraffic = 0;
					return;
				}
			} catch (Throwable e) {
				LoggerFactory.getTraceLogger().error(TAG, e);
			}
			if (!TianyanLoggingStatus.isMonitorBackground()) {
				mLastTotalTraffic = 0;
			} else {
				boolean needKillProcess = false;
				if (Build.BRAND != null) {
					if(Build.BRAND.toLowerCase().contains("xiaomi")) {
						String writeContent = Long.toString(System.currentTimeMillis());
						String readContent = null;
						try {
							// Xiaomi only: a file named and filled with the current millis must
							// read back unchanged. Any failure leaves readContent null and forces
							// the kill.
							File checkFile = new File(mContext.getExternalFilesDir("applog"), writeContent);
							FileUtil.writeFile(checkFile, writeContent, true);
							readContent = FileUtil.readFile(checkFile);
							checkFile.delete();
						} catch (Throwable e) {
							LoggerFactory.getTraceLogger().error(TAG, e);
						}
						if (!writeContent.equals(readContent)) {
							needKillProcess = true;
						}
					}
				}
				int uid = LoggerFactory.getProcessInfo().getUserId();
				// A sum of zero or less leaves the baseline unset, so the next tick samples again.
				// Once set, the baseline is never moved forward, so growth is measured from the
				// first sample: a baseline of 100 MB and a current 160 MB give 60 MB, above
				// 52,428,800 bytes, so the process is killed.
				if (mLastTotalTraffic <= 0) {
					mLastTotalTraffic = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
				} else {
				    long curTraffic = TrafficStats.getUidRxBytes(uid) + TrafficStats.getUidTxBytes(uid);
				    if (curTraffic - mLastTotalTraffic > 50 * 1024 * 1024/* 50M */) {
				    	needKillProcess = true;
				    }
				}
				if (needKillProcess) {
					// Logging and flushing come before killProcess so the record is written before
					// the process ends; System.exit only runs if the kill call returns.
					LoggerFactory.getMonitorLogger().footprint(TAG, "kill process", null, null, null, null);
					LoggerFactory.getTraceLogger().error(TAG, "kill process");
					LoggerFactory.getLogContext().flush(true);
					android.os.Process.killProcess(android.os.Process.myPid());
					System.exit(10);
				}
			}
		}
	}
}
