/*
 * Starts this app's performance monitoring and answers the monitor's requests for memory,
 * smoothness, storage and extra usage data. Each of the three start methods is guarded by a static
 * flag, so its body runs at most once. Each registers timer tasks or TianyanMonitorDelegator
 * callbacks. Those callbacks later pull data from MemoryMonitor, ChoreographerProcessor,
 * SmoothnessEventHandler and StorageProcessor. Foreground and background callbacks start and stop
 * an ANR watchdog on APMTimer. Extra usages come from a bound IAPMInnerService, which
 * getInnerService binds on demand and waits for until onServiceConnected notifies or 4 seconds
 * pass.
 */
package com.alipay.android.phone.mobilesdk.apm;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.alipay.android.phone.mobilesdk.apm.anr.ANRWatchDog;
import com.alipay.android.phone.mobilesdk.apm.api.APMAgent;
import com.alipay.android.phone.mobilesdk.apm.memory.MemoryMonitor;
import com.alipay.android.phone.mobilesdk.apm.service.APMInnerService;
import com.alipay.android.phone.mobilesdk.apm.service.IAPMInnerService;
import com.alipay.android.phone.mobilesdk.apm.smoothness.ChoreographerProcessor;
import com.alipay.android.phone.mobilesdk.apm.smoothness.SmoothnessEventHandler;
import com.alipay.android.phone.mobilesdk.apm.smoothness.SmoothnessUtil;
import com.alipay.android.phone.mobilesdk.apm.storage.StorageProcessor;
import com.alipay.android.phone.mobilesdk.apm.traffic.TrafficAbuseTrackerTask;
import com.alipay.android.phone.mobilesdk.apm.util.APMTimer;
import com.alipay.android.phone.mobilesdk.apm.util.APMUtil;
import com.alipay.android.phone.mobilesdk.monitor.handlers.FrameworkBackgroundHandler;
import com.alipay.android.phone.mobilesdk.monitor.handlers.MonitorBackgroundHandler;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobile.monitor.api.APMAgentInMonitor;
import com.alipay.tianyan.mobilesdk.TianyanMonitorDelegator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class APMAgentImpl implements APMAgent, APMAgentInMonitor, ServiceConnection {

    private static final String TAG = "APMAgent";
    /**
     * These flags are static, so they are shared by every instance; a start method called a second
     * time, even on a new instance, returns at once.
     */
    private static boolean isStartLogicInAllProc = false;
    private static boolean isStartLogicInMainProc = false;
    private static boolean isStartLogicInPushProc = false;
    /**
     * Threshold in milliseconds handed to each new ANRWatchDog, here 5000 ms.
     */
    private static final int DEFAULT_ANR_THRESHOLD = 5 * 1000;
    /**
     * Period in milliseconds at which APMTimer runs the watchdog.
     */
    private static final long DEFAULT_ANR_SAMPLE_INTERVAL = 5 * 1000;

    private Context mContext;
    /**
     * Cached binder proxy. onServiceConnected sets it, disconnect and onServiceDisconnected clear
     * it, and getInnerService reads it or rebinds when it is null.
     */
    private IAPMInnerService apmInnerService;
    /**
     * Non-null only between a monitor foreground event and the next background event;
     * startAnrWatch creates it and stopAnrWatch drops it.
     */
    private ANRWatchDog anrWatchDog;

    public APMAgentImpl(Context context) {
        this.mContext = context;
    }

    public void startLogicForAllProcess() {
        if (isStartLogicInAllProc) {
            return;
        }
        isStartLogicInAllProc = true;
        // The traffic task is scheduled only when APMByHostClassLoader does not report post-init.
        // Its first run is after 10000 ms, and later runs are every 3600000 ms (60 minutes).
        if (!APMByHostClassLoader.isPostInit()) {
            TrafficAbuseTrackerTask apmTask = new TrafficAbuseTrackerTask(mContext);
            APMTimer.getInstance().register(apmTask, TimeUnit.SECONDS.toMillis(10), TimeUnit.MINUTES.toMillis(60));
        }
    }

    public void startLogicForMainProcess() {
        if (isStartLogicInMainProc) {
            return;
        }
        isStartLogicInMainProc = true;
        final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    String action = intent.getAction();
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        // Screen-off only stops frame calculation; unlike stopSmoothnessWatch, it
                        // neither clears the lag duplicate cache nor saves SmoothnessEventHandler
                        // state.
                        stopSmoothnessWatchOnScreenOff();
                    }
                }
            }
        };

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            mContext.registerReceiver(screenOffReceiver, filter);
        } catch (Throwable e) {
            LoggerFactory.getTraceLogger().error(TAG, "registerScreenOffReceiver failed", e);
            // If the receiver cannot be registered, mCanWork on the application-context
            // ChoreographerProcessor is set to false. That class is touched only on API 16 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ChoreographerProcessor.getInstance(mContext.getApplicationContext()).mCanWork = false;
            }
        }

        //memory
        TianyanMonitorDelegator.putCyclicalReportDelegate("APMAgent.obtainMemoryUsage", new TianyanMonitorDelegator.CyclicalReportDelegate() {
            @Override
            public Bundle onCyclicalReport(String bizType, Context context, long cost) {
                // The health data is reset as it is read, so each cyclical report covers only the
                // time since the previous one.
                return MemoryMonitor.getInstance().getHealthThenReset();
            }
        });

        //smoothness(fluency)
        TianyanMonitorDelegator.putCyclicalReportDelegate("APMAgent.obtainFluencyUsage", new TianyanMonitorDelegator.CyclicalReportDelegate() {
            @Override
            public Bundle onCyclicalReport(String bizType, Context context, long cost) {
                return obtainFluencyUsage();
            }
        });

        // Monitor foreground and background events drive the ANR watchdog and the memory monitor;
        // framework events are only forwarded to FrameworkBackgroundHandler.
        TianyanMonitorDelegator.putClientAutoEventDelegate("APMAgent.ClientAutoEvent", new TianyanMonitorDelegator.ClientAutoEventDelegate() {
            @Override
            public Object onMonitorForeground(String bizKey, Context context, long uptime) {
                MonitorBackgroundHandler.getInstance().onMonitorForeground();
                // startAnrWatch does nothing while a watchdog already exists, so repeated
                // foreground events don't register extra timer tasks.
                startAnrWatch();
                MemoryMonitor.getInstance().onUserResume();
                return null;
            }

            @Override
            public Object onMonitorBackground(String bizKey, Context context, String nextAct, long uptime) {
                MonitorBackgroundHandler.getInstance().onMonitorBackground();
                // Unregistering on background means ANR sampling runs only while the app is in the
                // foreground.
                stopAnrWatch();
                MemoryMonitor.getInstance().onUserLeave();
                return null;
            }

            @Override
            public Object onFrameworkForeground(String bizKey, Context context, long uptime) {
                FrameworkBackgroundHandler.getInstance().onFrameworkForeground();
                return null;
            }

            @Override
            public Object onFrameworkBackground(String bizKey, Context context, long uptime) {
                FrameworkBackgroundHandler.getInstance().onFrameworkBackground();
                return null;
            }
        });
    }

    public void startLogicForPushProcess() {
        if (isStartLogicInPushProc) {
            return;
        }
        isStartLogicInPushProc = true;
        // The storage overview is produced only when the process-alive report calls back;
        // onStorageUsageOverview decides whether this call yields a bundle.
        TianyanMonitorDelegator.putProcessAliveReportDelegate(true, "APMAgent.storageUsageOverview", new TianyanMonitorDelegator.ProcessAliveReportDelegate() {
            @Override
            public Bundle onProcessAliveReport(String bizType, Context context, long cost, boolean viewIdVisible) {
                return onStorageUsageOverview(bizType, context, cost, viewIdVisible);
            }
        });

        //storage
        TianyanMonitorDelegator.putCyclicalReportDelegate("APMAgent.obtainStorageUsage", new TianyanMonitorDelegator.CyclicalReportDelegate() {
            @Override
            public Bundle onCyclicalReport(String bizType, Context context, long cost) {
                // A new StorageProcessor is built for each report, and it is given the agent's
                // mContext rather than the callback's context.
                return new StorageProcessor().getCurrentStorageUsage(mContext);
            }
        });
    }


    @Override
    public void noteMemoryLeak(Map<String, String> info) {
        MemoryMonitor.getInstance().notifyLeak(info);
    }

    @Override
    public boolean isSmoothnessSampleWork() {
        return SmoothnessUtil.sampleCanWork();
    }

    @Override
    public void handleSmoothnessEvent(Bundle events) {
        // Throwables are logged and swallowed, so monitor callers never see a failure from event
        // handling.
        try {
            // ChoreographerProcessor is only used on API 16 and up. On older devices the smoothness
            // calls do nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ChoreographerProcessor.getInstance(mContext).handleEvent(events);
            }
        } catch (Throwable throwable) {
            LoggerFactory.getTraceLogger().error(TAG, throwable);
        }
    }

    @Override
    public String obtainStorageStructure() {
        LoggerFactory.getTraceLogger().info(TAG, "obtainStorageStructure");
        String structureStr = null;
        try {
            StorageProcessor storageProcessor = new StorageProcessor();
            structureStr = storageProcessor.getFolderTree(mContext);
        } catch (Throwable t) {
            LoggerFactory.getTraceLogger().error(TAG, t);
        }
        return structureStr;
    }

    @Override
    public List<Bundle> obtainExtraUsages(long deltaElasped) {
        StringBuilder sb = new StringBuilder();
        sb.append("obtainExtraUsages, deltaElasped: ");
        sb.append(deltaElasped);
        LoggerFactory.getTraceLogger().info(TAG, sb.toString());
        List<Bundle> extraList = null;
        // The first call may bind and block for up to 4 s. If it yields a proxy, the second call
        // normally gets the cached one. The result is null when binding fails, times out or the
        // remote call throws.
        if (getInnerService() != null) {
            try {
                extraList = getInnerService().obtainExtraUsages(deltaElasped);
            } catch (Throwable t) {
                LoggerFactory.getTraceLogger().error(TAG, t);
            }
        }
        return extraList;
    }

    @Override
    public void disconnect() {
        LoggerFactory.getTraceLogger().error(TAG, "disconnect");
        if (mContext != null) {
            // Unbinding and then clearing the proxy makes the next getInnerService bind again.
            mContext.unbindService(this);
        }
        apmInnerService = null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LoggerFactory.getTraceLogger().error(TAG, "onServiceDisconnected");
        apmInnerService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Waiters are notified even when the binder is null, so a blocked getInnerService returns
        // at once with null instead of waiting the full 4 s.
        LoggerFactory.getTraceLogger().error(TAG, "onServiceConnected service is null:" + (service == null));
        if (service != null) {
            apmInnerService = IAPMInnerService.Stub.asInterface(service);
        }
        synchronized (APMAgentImpl.class) {
            APMAgentImpl.class.notifyAll();
        }
    }

    @Override
    public synchronized void startSmoothnessWatch(String actName) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ChoreographerProcessor.getInstance(mContext).startCal(actName);
            }
        } catch (Throwable throwable) {
            LoggerFactory.getTraceLogger().error(TAG, throwable);
        }
    }

    @Override
    public void stopSmoothnessWatch() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The order is stop calculating, clear the lag duplicate cache, then persist
                // handler state.
                ChoreographerProcessor.getInstance(mContext).stopCal();
                ChoreographerProcessor.getInstance(mContext).clearLagDuplicateCache();
                SmoothnessEventHandler.getInstance(mContext).saveState();
            }
        } catch (Throwable throwable) {
            LoggerFactory.getTraceLogger().error(TAG, throwable);
        }
    }

    private void stopSmoothnessWatchOnScreenOff() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ChoreographerProcessor.getInstance(mContext).stopCal();
            }
        } catch (Throwable throwable) {
            LoggerFactory.getTraceLogger().error(TAG, throwable);
        }
    }

    /**
     * Synchronized so that two concurrent foreground events cannot each create and register a
     * watchdog.
     */
    private synchronized void startAnrWatch() {
        try {
            if (anrWatchDog == null) {
                anrWatchDog = new ANRWatchDog(mContext, DEFAULT_ANR_THRESHOLD);
                // The first sample runs immediately (0 ms delay), then every 5000 ms.
                APMTimer.getInstance().register(anrWatchDog, 0L, DEFAULT_ANR_SAMPLE_INTERVAL);
            }
        } catch (Throwable throwable) {
            LoggerFactory.getTraceLogger().error(TAG, throwable);
        }
    }

    private void stopAnrWatch() {
        try {
            if (anrWatchDog != null) {
                APMTimer.getInstance().unregister(anrWatchDog);
                // Nulling the field lets the next foreground event create a fresh watchdog.
                anrWatchDog = null;
            }
        } catch (Throwable throwable) {
            LoggerFactory.getTraceLogger().error(TAG, throwable);
        }
    }

    /**
     * Holds the instance lock for the whole bind and wait, so concurrent callers queue behind one
     * another instead of binding twice. The class-monitor wait releases only the class lock, and
     * onServiceConnected needs only that lock to notify.
     */
    private synchronized IAPMInnerService getInnerService() {
        IAPMInnerService rtnService = null;
        if (apmInnerService != null) {
            rtnService = apmInnerService;
        } else {
            Intent intent = new Intent(mContext, APMInnerService.class);
            boolean bind = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!bind) {
                LoggerFactory.getTraceLogger().error(TAG, "bind IAPMInnerService fail");
            } else {
                // wait until onServiceConnected notifies, at most 4 seconds
                synchronized (APMAgentImpl.class) {
                    try {
                        // Waits on the class monitor, not on this instance, because that is the
                        // lock onServiceConnected notifies, and only if it has not connected yet.
                        // After 4000 ms, or on interrupt, whatever apmInnerService holds is
                        // returned, which may still be null.
                        if (apmInnerService == null) {
                            APMAgentImpl.class.wait(4000);
                        }
                    } catch (InterruptedException e) {
                        LoggerFactory.getTraceLogger().error(TAG, e);
                    }
                }
                rtnService = apmInnerService;
            }
        }
        return rtnService;
    }

    /**
     * Below API 16 this returns null. Otherwise it returns the total score as fluencyUsage and the
     * "APP" score as appFluency, then resets the event handler so the next cycle starts from zero.
     */
    private Bundle obtainFluencyUsage() {
        LoggerFactory.getTraceLogger().info(TAG, "obtainFluencyUsage");
        Bundle bundle = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            bundle = new Bundle();
            String totalScore = ChoreographerProcessor.getInstance(mContext).getTotalScore();
            bundle.putString("fluencyUsage", totalScore);
            String appScore = SmoothnessEventHandler.getInstance(mContext).getSmoothnessScoreByType("APP");
            bundle.putString("appFluency", appScore);
            SmoothnessEventHandler.getInstance(mContext).reset(null, true);
        }
        return bundle;
    }

    private Bundle onStorageUsageOverview(String bizType, Context context, long cost, boolean viewIdVisible){
        // Only the "StorageUsageOverview" business type produces data, and only when viewIdVisible
        // is true.
        if (viewIdVisible && "StorageUsageOverview".equals(bizType)) {
            try {
                // report on one day of the week, chosen per device by its client id
                long day = System.currentTimeMillis() / TimeUnit.DAYS.toMillis(1);
                // Example: on epoch day 100, current is 100 % 7 = 2. A client id whose hash is -16
                // gives |−16| % 7 = 2, so that device reports today and then every seventh day.
                long current = day % 7;
                long slot = Math.abs(LoggerFactory.getLogContext().getClientId().hashCode());
                slot %= 7;
                if (current == slot) {
                    StorageProcessor storageProcessor = new StorageProcessor();
                    String overview = storageProcessor.getOverview(context);
                    // Each character ',', '=', '^' and '|' is removed. '^' and '|' are escaped
                    // because replaceAll takes a regular expression.
                    overview = overview.replaceAll(",", "");
                    overview = overview.replaceAll("=", "");
                    overview = overview.replaceAll("\\^", "");
                    overview = overview.replaceAll("\\|", "");
                    Bundle bundle = new Bundle();
                    // The limit is 50 * 1024 = 51200 characters. A longer overview is replaced by
                    // a fixed message rather than truncated.
                    if (overview.length() > 50 * 1024) {
                        bundle.putString("StorageUsageOverview", "Overview too big.");
                    } else {
                        bundle.putString("StorageUsageOverview", overview);
                    }
                    return bundle;
                }
            } catch (Throwable t) {
                LoggerFactory.getTraceLogger().error(TAG, t);
            }
        }
        // Null is returned for another bizType, for a call that is not visible, on days other than
        // this device's slot, or after an error.
        return null;
    }
}
