/*
 * Holds the step-counting tunables as public static fields with built-in defaults, and keeps them
 * aligned across the app's processes. In the main process each value is looked up through a
 * pluggable ConfigModelInterface, parsed key by key, and then written to one multi-process
 * SharedPreferences file. Other step processes only copy that file back into their own static
 * fields. Class initialization runs the first load for the current process kind. Later full
 * reloads are rate-limited per process unless the trigger reason exempts them, while
 * reloadOneConfigInMainProc refreshes and stores a single key at once.
 */
package com.alipay.mobilesdk.sportscore.api.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.mobilesdk.sportscore.api.SportsCoreFactory;
import com.alipay.mobilesdk.sportscore.api.interfaces.ConfigModelInterface;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;

import java.util.concurrent.TimeUnit;

/**
 * 计步动态配置。主进程从配置服务重载后存储到sp，其他计步进程从sp读取到内存。
 */
public class ConfigModel {

    /**
     * Log tag shared by every ApLogger and android Log call in this class.
     */
    private static final String TAG = "PedoMeter";

    /**
     * Minimum gap between two rate-limited reloads in a non-main step process: 30 minutes, i.e.
     * 1,800,000 ms.
     */
    private static final long extReloadIntervalMillis = TimeUnit.MINUTES.toMillis(30);
    /**
     * Minimum gap between two rate-limited reloads in the main process: 10 minutes, i.e. 600,000
     * ms. The writer of the shared file therefore refreshes three times as often as its readers
     * re-read it.
     */
    private static final long mainReloadIntervalMillis = TimeUnit.MINUTES.toMillis(10);
    /**
     * Wall-clock time of the last accepted reload, kept separately per process because statics are
     * per process. Starting at 0 means the first call is never rate-limited, since the distance
     * from the epoch is far larger than either interval.
     */
    private static long lastExtReloadTime = 0;
    private static long lastMainReloadTime = 0;
    /**
     * Volatile so the double-checked locking in getConfigModelImpl never hands another thread a
     * half-constructed instance. It stays null until a reflective load succeeds or
     * setConfigModelImpl assigns one.
     */
    private static volatile ConfigModelInterface configModelImpl = null;

    public static final String KEY_DEFAULT = "default";
    /**
     * Trigger reasons passed as trString. Of these, only MAIN_TR_GET_RPC_SUCCESS changes behavior
     * here, by bypassing the main-process rate limit; any other string is rate-limited.
     */
    public static final String MAIN_TR_GET_RPC_SUCCESS = "get_rpc_success";
    public static final String MAIN_TR_H5_WRITE_STEP = "h5_write_step";
    public static final String EXT_TR_TIME_TO_TRIGGER = "time_to_trigger";

    /**
     * Each key serves twice: as the lookup key for findConfigUnit and as the SharedPreferences key
     * in the shared file. Renaming one leaves values stored under the old name unread, so readers
     * fall back to their in-memory value.
     */
    public static final String CEIL_STEPS_EACH_PROCESS = "step_ceilStepsEachProcess";
    public static final String CEIL_STEPS_EACH_UPLOAD = "step_ceilStepsEachUpload";
    public static final String STEP_COUNT_TO_FLUSH = "step_stepCountToFlush";
    public static final String FOREGROUND_UPLOAD_TIME = "step_foregroundUploadTime";
    public static final String USE_THIRDPARTY_SDK = "step_useThirdpartySDK";
    public static final String USE_SOFTWARE_ALARM = "step_useSoftwareAlarm";
    public static final String USE_HARDWARE_ALARM = "step_useHardwareAlarm";
    public static final String USE_ACCOUNT_SYNC_ALARM = "step_useAccountSyncAlarm";
    public static final String FIRST_REBOOT_IMPROVE = "step_firstRebootImprove";
    public static final String MULTI_REBOOT_IMPROVE = "step_multiRebootImprove";
    public static final String FASTEST_STEP_PER_SECOND = "step_fastestStepPerSecond";
    public static final String LIMIT_TIME_TO_BIZNOTUSE = "step_limitTimeToBizNotUse";
    public static final String LIMIT_STEP_TO_BIZNOTUSE = "step_limitStepToBizNotUse";
    public static final String SENSOR_ABSOLUTE_STEPS = "step_sensorAbsoluteSteps";
    public static final String STEPS_VERIFY_TIMESPAN = "step_stepsVerifyTimespan";
    public static final String FASTEST_STEP_PER_SECOND_LESS = "step_fastestStepPerSecondLess";
    /**
     * Current values in this process. The built-in defaults stay in force whenever a lookup finds
     * no unit, finds empty content or fails to parse, and, in non-main processes, whenever the
     * shared file lacks the key.
     */
    public static int stepCountToFlush = 200;
    public static long foregroundUploadTime = 60 * 1000;
    public static boolean useThirdpartySDK = true;
    public static boolean useSoftwareAlarm = true;
    public static boolean useHardwareAlarm = true;
    public static boolean useAccountSyncAlarm = true;
    public static boolean firstRebootImprove = true;
    public static boolean multiRebootImprove = true;
    public static int fastestStepPerSecond = 6;
    public static long limitTimeToBizNotUse = 7200000;
    public static int limitStepToBizNotUse = 100;
    public static long sensorAbsoluteSteps = 20000000;
    public static int stepsVerifyTimespan = 240;
    public static int fastestStepPerSecondLess = 1000;
    public static int ceilStepsEachProcess = 60000;
    public static int ceilStepsEachUpload = 100000;

    static {
        // Runs once per process on first use of ConfigModel. It passes "static_block" so the load
        // always happens regardless of the rate limits.
        try {
            // Main process is checked first, so a process for which both checks were true would
            // only load from the config service. A process that is neither keeps the defaults
            // until a reload is called.
            if (ApLogger.getLoggingUtils().isMainProcess()) {
                reloadAllConfigsInMainProc("static_block");
            } else if (ApLogger.getLoggingUtils().isExtProcess()) {
                reloadAllConfigsInExtProc("static_block");
            }
        } catch (Throwable e) {
            // Catching Throwable keeps a failed first load from becoming an
            // ExceptionInInitializerError, which would make every later use of the class fail. The
            // fields then simply keep their defaults.
            ApLogger.getTraceLogger().error(TAG, "static block", e);
        }
    }

    /**
     * Lazily creates the lookup implementation with double-checked locking: the unlocked check
     * avoids synchronizing on every loader call, and the locked re-check stops two threads from
     * both instantiating. If loading fails, null is returned and the next call tries again.
     */
    public static ConfigModelInterface getConfigModelImpl() {
        if (configModelImpl == null) {
            synchronized (ConfigModel.class) {
                if (configModelImpl == null) {
                    try {
                        // Loads the implementation by fully qualified name. That class must be on
                        // the classpath, have a public no-arg constructor and implement
                        // ConfigModelInterface; otherwise the exception or ClassCastException
                        // lands in the catch below.
                        Class<?> tClass = Class.forName("com.alipay.mobile.sportsdapter.impl.APConfigModelImpl");
                        configModelImpl = (ConfigModelInterface)tClass.newInstance();
                    } catch (Throwable e) {
                        // A failed load is only logged and leaves the field null, so callers of
                        // this method must cope with a null result.
                        Log.e(TAG, null, e);
                    }
                }
            }
        }
        return configModelImpl;
    }

    /**
     * Replaces the lookup implementation for all later reloads. Calling this static method first
     * initializes the class, so in the main process the static-block load has already run with the
     * reflectively loaded implementation before this assignment takes effect.
     */
    public static void setConfigModelImpl(ConfigModelInterface c) {
        configModelImpl = c;
    }

    /**
     * Single entry point for all loaders. It is called outside each loader's try block, so any
     * exception thrown here, including one from a null implementation, skips that loader's catch
     * and reaches the calling reload method.
     */
    private static ConfigUnit getConfigUnit(String configKey) {
        return getConfigModelImpl().findConfigUnit(configKey);
    }

    //reload config for STEP_COUNT_TO_FLUSH
    private static void loadStepCountToFlush() {
        // All loaders share one pattern: look up the unit; parse only when the unit exists and its
        // content is non-empty; keep the previous value if parsing throws; then log the effective
        // value. For example, content "300" changes 200 to 300, while "3e2" throws
        // NumberFormatException, is logged with its raw text, and leaves 200.
        ConfigUnit unit = getConfigUnit(STEP_COUNT_TO_FLUSH);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Values outside the int range, such as "3000000000", also throw and keep the old
                // value. Zero or negative numbers are accepted as given.
                stepCountToFlush = Integer.parseInt(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        // Logged whether or not the value changed, so the trace always shows the value now in
        // effect.
        ApLogger.getTraceLogger().info(TAG, "reload_STEP_COUNT_TO_FLUSH: " + stepCountToFlush);
    }

    //reload config for FOREGROUND_UPLOAD_TIME
    private static void loadForegroundUploadTime() {
        ConfigUnit unit = getConfigUnit(FOREGROUND_UPLOAD_TIME);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Parsed as long, so values beyond the int range are kept. Surrounding whitespace,
                // as in " 60000", still throws and keeps the previous value.
                foregroundUploadTime = Long.parseLong(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "read_FOREGROUND_UPLOAD_TIME: " + foregroundUploadTime);
    }

    //reload config for USE_THIRDPARTY_SDK
    private static void loadUseThirdpartySDK() {
        ConfigUnit unit = getConfigUnit(USE_THIRDPARTY_SDK);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Boolean.parseBoolean never throws, so this catch is never reached. Only a
                // case-insensitive "true" gives true; any other non-empty text, such as "1" or
                // "yes", turns the flag off.
                useThirdpartySDK = Boolean.parseBoolean(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "read_USE_THIRDPARTY_SDK: " + useThirdpartySDK);
    }

    //reload config for USE_SOFTWARE_ALARM
    private static void loadUseSoftwareAlarm() {
        ConfigUnit unit = getConfigUnit(USE_SOFTWARE_ALARM);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Same boolean rule as above: any non-empty content except "true" in any case
                // disables this alarm flag.
                useSoftwareAlarm = Boolean.parseBoolean(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "read_USE_SOFTWARE_ALARM: " + useSoftwareAlarm);
    }

    //reload config for USE_HARDWARE_ALARM
    private static void loadUseHardwareAlarm() {
        ConfigUnit unit = getConfigUnit(USE_HARDWARE_ALARM);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Same boolean rule: content such as "TRUE" enables the flag and "on" disables it.
                useHardwareAlarm = Boolean.parseBoolean(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "read_USE_HARDWARE_ALARM: " + useHardwareAlarm);
    }

    //reload config for USE_ACCOUNT_SYNC_ALARM
    private static void loadUseAccountSyncAlarm() {
        ConfigUnit unit = getConfigUnit(USE_ACCOUNT_SYNC_ALARM);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Same boolean rule. Empty content leaves the current value instead of switching
                // it off.
                useAccountSyncAlarm = Boolean.parseBoolean(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "USE_ACCOUNT_SYNC_ALARM: " + useAccountSyncAlarm);
    }

    //reload config for FIRST_REBOOT_IMPROVE
    private static void loadFirstRebootImprove() {
        ConfigUnit unit = getConfigUnit(FIRST_REBOOT_IMPROVE);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Same boolean rule as the other flags.
                firstRebootImprove = Boolean.parseBoolean(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "read_FIRST_REBOOT_IMPROVE: " + firstRebootImprove);
    }

    //reload config for MULTI_REBOOT_IMPROVE
    private static void loadMultiRebootImprove() {
        ConfigUnit unit = getConfigUnit(MULTI_REBOOT_IMPROVE);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Same boolean rule as the other flags.
                multiRebootImprove = Boolean.parseBoolean(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "read_MULTI_REBOOT_IMPROVE: " + multiRebootImprove);
    }

    //reload config for FASTEST_STEP_PER_SECOND
    private static void loadFastestStepPerSecond() {
        ConfigUnit unit = getConfigUnit(FASTEST_STEP_PER_SECOND);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // No range check is applied, so a configured 0 or negative rate is stored as is.
                fastestStepPerSecond = Integer.parseInt(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "read_FASTEST_STEP_PER_SECOND: " + fastestStepPerSecond);
    }

    //reload config for LIMIT_TIME_TO_BIZNOTUSE
    private static void loadLimitTimeToBizNotUse() {
        ConfigUnit unit = getConfigUnit(LIMIT_TIME_TO_BIZNOTUSE);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Parsed as long. For example, "3600000" replaces the default 7200000; "7.2e6"
                // throws and keeps it.
                limitTimeToBizNotUse = Long.parseLong(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "read_LIMIT_TIME_TO_BIZNOTUSE: " + limitTimeToBizNotUse);
    }

    //reload config for LIMIT_STEP_TO_BIZNOTUSE
    private static void loadLimitStepToBizNotUse() {
        ConfigUnit unit = getConfigUnit(LIMIT_STEP_TO_BIZNOTUSE);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Int parse with the same keep-on-failure behavior as the other numeric loaders.
                limitStepToBizNotUse = Integer.parseInt(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "read_LIMIT_STEP_TO_BIZNOTUSE: " + limitStepToBizNotUse);
    }

    //reload config for SENSOR_ABSOLUTE_STEPS
    private static void loadSensorAbsoluteSteps() {
        ConfigUnit unit = getConfigUnit(SENSOR_ABSOLUTE_STEPS);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Long parse. The default fits in an int, but it is stored and shared as a long,
                // matching the putLong and getLong calls.
                sensorAbsoluteSteps = Long.parseLong(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "reload_SENSOR_ABSOLUTE_STEPS: " + sensorAbsoluteSteps);
    }

    //reload config for STEPS_VERIFY_TIMESPAN
    private static void loadStepsVerifyTimespan() {
        ConfigUnit unit = getConfigUnit(STEPS_VERIFY_TIMESPAN);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Int parse. An unparsable value keeps the current value, which is 240 until a
                // successful reload changes it.
                stepsVerifyTimespan = Integer.parseInt(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "reload_STEPS_VERIFY_TIMESPAN: " + stepsVerifyTimespan);
    }

    //reload config for FASTEST_STEP_PER_SECOND_LESS
    private static void loadFastestStepPerSecondLess() {
        ConfigUnit unit = getConfigUnit(FASTEST_STEP_PER_SECOND_LESS);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Int parse with the same keep-on-failure behavior as the other numeric loaders.
                fastestStepPerSecondLess = Integer.parseInt(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "reload_FASTEST_STEP_PER_SECOND_LESS: " + fastestStepPerSecondLess);
    }

    //reload config for CEIL_STEPS_EACH_PROCESS
    private static void loadCeilStepsEachProcess() {
        ConfigUnit unit = getConfigUnit(CEIL_STEPS_EACH_PROCESS);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Int parse. A value above Integer.MAX_VALUE throws and keeps the current ceiling.
                ceilStepsEachProcess = Integer.parseInt(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "reload_CEIL_STEPS_EACH_PROCESS: " + ceilStepsEachProcess);
    }

    //reload config for CEIL_STEPS_EACH_UPLOAD
    private static void loadCeilStepsEachUpload() {
        ConfigUnit unit = getConfigUnit(CEIL_STEPS_EACH_UPLOAD);
        if (unit != null && !TextUtils.isEmpty(unit.content)) {
            try {
                // Int parse, independent of ceilStepsEachProcess; no ordering between the two
                // ceilings is enforced here.
                ceilStepsEachUpload = Integer.parseInt(unit.content);
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error(TAG, unit.content, e);
            }
        }
        ApLogger.getTraceLogger().info(TAG, "reload_CEIL_STEPS_EACH_UPLOAD: " + ceilStepsEachUpload);
    }

    /**
     * 在主进程中重载所有配置
     */
    public static void reloadAllConfigsInMainProc(String trString) {
        // Wall-clock time. Math.abs below makes a backwards clock jump count as elapsed distance
        // as well.
        long now = System.currentTimeMillis();
        // "static_block" and MAIN_TR_GET_RPC_SUCCESS always pass. Other reasons are dropped within
        // 10 minutes of the last accepted reload. For example, with the last reload at 12:00, a
        // call at 12:09 returns here, while a call at 12:10 proceeds, because 600,000 is not less
        // than 600,000.
        if (!"static_block".equals(trString) && !MAIN_TR_GET_RPC_SUCCESS.equals(trString) && Math.abs(now-lastMainReloadTime)<mainReloadIntervalMillis ) {
            return;
        }
        // The timestamp is stamped before the process check, so a call rejected below still
        // restarts this process's 10-minute window.
        lastMainReloadTime = now;

        // Only the main process may read the config service and write the shared file; in any
        // other process this logs and stops.
        if (!ApLogger.getLoggingUtils().isMainProcess()) {
            String alias = ApLogger.getLoggingUtils().getProcessAlias();
            ApLogger.getTraceLogger().error(TAG, "reloadAllConfigsInMainProc, not in main process, now process: " + alias);
            return;
        }
        ApLogger.getTraceLogger().info(TAG, "reloadAllConfigsInMainProc by triggerReason: " + trString);
        // A single try covers every loader and the save. If one loader throws from its lookup, the
        // remaining loaders and the save are skipped, while values already loaded stay in memory.
        try {
            loadStepCountToFlush();
            loadForegroundUploadTime();
            loadUseThirdpartySDK();
            loadUseSoftwareAlarm();
            loadUseHardwareAlarm();
            loadUseAccountSyncAlarm();
            loadFirstRebootImprove();
            loadMultiRebootImprove();
            loadFastestStepPerSecond();
            loadLimitTimeToBizNotUse();
            loadLimitStepToBizNotUse();
            loadSensorAbsoluteSteps();
            loadStepsVerifyTimespan();
            loadFastestStepPerSecondLess();
            loadCeilStepsEachProcess();
            loadCeilStepsEachUpload();

            Context context = SportsCoreFactory.getContext();
            // Without a Context, new values stay in this process only and the other processes keep
            // reading the old file. Each put type must match the get type in
            // reloadAllConfigsInExtProc, because getInt on a key stored as long throws
            // ClassCastException. apply() updates at once in memory and writes to disk
            // asynchronously.
            if (context != null) {
                //save content back, to get value for ext_process when it needs;
                context.getSharedPreferences("step_proc_shared_config", Context.MODE_MULTI_PROCESS)
                        .edit()
                        .putInt(STEP_COUNT_TO_FLUSH, stepCountToFlush)
                        .putLong(FOREGROUND_UPLOAD_TIME, foregroundUploadTime)
                        .putBoolean(USE_THIRDPARTY_SDK, useThirdpartySDK)
                        .putBoolean(USE_SOFTWARE_ALARM, useSoftwareAlarm)
                        .putBoolean(USE_HARDWARE_ALARM, useHardwareAlarm)
                        .putBoolean(USE_ACCOUNT_SYNC_ALARM, useAccountSyncAlarm)
                        .putBoolean(FIRST_REBOOT_IMPROVE, firstRebootImprove)
                        .putBoolean(MULTI_REBOOT_IMPROVE, multiRebootImprove)
                        .putInt(FASTEST_STEP_PER_SECOND, fastestStepPerSecond)
                        .putLong(LIMIT_TIME_TO_BIZNOTUSE, limitTimeToBizNotUse)
                        .putInt(LIMIT_STEP_TO_BIZNOTUSE, limitStepToBizNotUse)
                        .putLong(SENSOR_ABSOLUTE_STEPS, sensorAbsoluteSteps)
                        .putInt( STEPS_VERIFY_TIMESPAN, stepsVerifyTimespan)
                        .putInt(FASTEST_STEP_PER_SECOND_LESS, fastestStepPerSecondLess)
                        .putInt(CEIL_STEPS_EACH_PROCESS, ceilStepsEachProcess)
                        .putInt(CEIL_STEPS_EACH_UPLOAD, ceilStepsEachUpload)
                        .apply();
                // Logged only when the values were handed to the shared file.
                ApLogger.getTraceLogger().info(TAG, "reloadAllConfigsInMainProc, configs saved");
            }

        } catch (Throwable throwable) {
            // Parsing failures are already handled inside each loader; this catch covers lookup
            // and storage failures.
            ApLogger.getTraceLogger().error(TAG, "reloadAllConfigsInMainProc", throwable);
        }
    }

    /**
     * 在各个非主计步进程中重载所有配置
     */
    public static void reloadAllConfigsInExtProc(String trString) {
        // Only "static_block" bypasses the 30-minute limit; every other reason, including
        // MAIN_TR_GET_RPC_SUCCESS, is rate-limited here. For example, with the last read at 12:00,
        // a call at 12:29 returns and one at 12:30 proceeds.
        long now = System.currentTimeMillis();
        if (!"static_block".equals(trString) && Math.abs(now-lastExtReloadTime)<extReloadIntervalMillis ) {
            return;
        }
        // Stamped before the process check, just as in the main-process variant.
        lastExtReloadTime = now;

        // Guards against the wrong process reading: the main process must load from the config
        // service instead of from its own stored copy.
        if (!ApLogger.getLoggingUtils().isExtProcess()) {
            String alias = ApLogger.getLoggingUtils().getProcessAlias();
            ApLogger.getTraceLogger().error(TAG, "reloadAllConfigsInExtProc, not in ext process, now process: " + alias+", trigger reason: "+trString);
            return;
        }
        ApLogger.getTraceLogger().info(TAG, "reloadAllConfigsInExtProc by triggerReason: " + trString);
        // With no Context the fields stay unchanged, but the full value dump below is still
        // logged.
        Context context = SportsCoreFactory.getContext();
        if (context != null) {
            try {
                // File name and mode must match the writer in reloadAllConfigsInMainProc and
                // reloadOneConfigInMainProc, or nothing is found and every default applies.
                SharedPreferences sp = context.getSharedPreferences("step_proc_shared_config", Context.MODE_MULTI_PROCESS);
                // Each read uses the current in-memory value as its fallback, so a key missing
                // from the file leaves that field untouched. Reads run in order, so a
                // ClassCastException partway through keeps the fields already read and skips the
                // rest.
                stepCountToFlush = sp.getInt(STEP_COUNT_TO_FLUSH, stepCountToFlush);
                foregroundUploadTime = sp.getLong(FOREGROUND_UPLOAD_TIME, foregroundUploadTime);
                useThirdpartySDK = sp.getBoolean(USE_THIRDPARTY_SDK, useThirdpartySDK);
                useSoftwareAlarm = sp.getBoolean(USE_SOFTWARE_ALARM, useSoftwareAlarm);
                useHardwareAlarm = sp.getBoolean(USE_HARDWARE_ALARM, useHardwareAlarm);
                useAccountSyncAlarm = sp.getBoolean(USE_ACCOUNT_SYNC_ALARM, useAccountSyncAlarm);
                firstRebootImprove = sp.getBoolean(FIRST_REBOOT_IMPROVE, firstRebootImprove);
                multiRebootImprove = sp.getBoolean(MULTI_REBOOT_IMPROVE, multiRebootImprove);
                fastestStepPerSecond = sp.getInt(FASTEST_STEP_PER_SECOND, fastestStepPerSecond);
                limitTimeToBizNotUse = sp.getLong(LIMIT_TIME_TO_BIZNOTUSE, limitTimeToBizNotUse);
                limitStepToBizNotUse = sp.getInt(LIMIT_STEP_TO_BIZNOTUSE, limitStepToBizNotUse);
                sensorAbsoluteSteps = sp.getLong(SENSOR_ABSOLUTE_STEPS, sensorAbsoluteSteps);
                stepsVerifyTimespan = sp.getInt(STEPS_VERIFY_TIMESPAN, stepsVerifyTimespan);
                fastestStepPerSecondLess = sp.getInt(FASTEST_STEP_PER_SECOND_LESS, fastestStepPerSecondLess);
                ceilStepsEachProcess = sp.getInt(CEIL_STEPS_EACH_PROCESS, ceilStepsEachProcess);
                ceilStepsEachUpload = sp.getInt(CEIL_STEPS_EACH_UPLOAD, ceilStepsEachUpload);
                ApLogger.getTraceLogger().info(TAG, "reloadAllConfigsInExtProc, configs read");
            } catch (Throwable throwable) {
                ApLogger.getTraceLogger().error(TAG, "reloadAllConfigsInExtProc", throwable);
            }
        }
        // Logged on every accepted call, so the trace shows the values in effect whether or not
        // the file was read.
        String configLog = "printAllConfigs, stepCountToFlush: " + stepCountToFlush +
                ", foregroundUploadTime: " + foregroundUploadTime +
                ", useThirdpartySDK: " + useThirdpartySDK +
                ", useSoftwareAlarm: " + useSoftwareAlarm +
                ", useHardwareAlarm: " + useHardwareAlarm +
                ", useAccountSyncAlarm: " + useAccountSyncAlarm +
                ", firstRebootImprove: " + firstRebootImprove +
                ", multiRebootImprove: " + multiRebootImprove +
                ", fastestStepPerSecond: " + fastestStepPerSecond +
                ", limitTimeToBizNotUse: "+limitTimeToBizNotUse+
                ", limitStepToBizNotUse: "+limitStepToBizNotUse+
                ", sensorAbsoluteSteps: "+sensorAbsoluteSteps+
                ", stepsVerifyTimespan: "+stepsVerifyTimespan+
                ", fastestStepPerSecondLess: "+fastestStepPerSecondLess+
                ", ceilStepsEachProcess: "+ceilStepsEachProcess+
                ", ceilStepsEachUpload: "+ceilStepsEachUpload;
        ApLogger.getTraceLogger().info(TAG, configLog);
    }

    /**
     * 在主进程中重载单个配置并存储到sp，使其即时生效
     */
    public static void reloadOneConfigInMainProc(String configType) {
        // Refreshes one key with no rate limit and no process check, then persists just that key
        // so other processes see it on their next read.
        ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc by configType: " + configType);
        SharedPreferences sharedPreferences = null;
        try {
            Context context = SportsCoreFactory.getContext();
            if (context != null) {
                // If no Context is available, the branch below still updates the field in memory
                // but skips storing it.
                sharedPreferences = context.getSharedPreferences("step_proc_shared_config", Context.MODE_MULTI_PROCESS);
            }
            // configType must equal one of the key constants exactly, case-sensitive, e.g.
            // "step_useSoftwareAlarm". A shorter alias like "useSoftwareAlarm" falls through to
            // the unknown branch.
            if (STEP_COUNT_TO_FLUSH.equals(configType)) {
                loadStepCountToFlush();
                if (sharedPreferences != null) {
                    // Each branch writes only its own key, with the same put type as the full save
                    // in reloadAllConfigsInMainProc, so the typed reads in non-main processes stay
                    // valid.
                    sharedPreferences.edit().putInt(STEP_COUNT_TO_FLUSH, stepCountToFlush).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, STEP_COUNT_TO_FLUSH saved");
                }

            } else if (FOREGROUND_UPLOAD_TIME.equals(configType)) {
                loadForegroundUploadTime();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putLong(FOREGROUND_UPLOAD_TIME, foregroundUploadTime).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, FOREGROUND_UPLOAD_TIME saved");
                }

            } else if (USE_THIRDPARTY_SDK.equals(configType)) {
                loadUseThirdpartySDK();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putBoolean(USE_THIRDPARTY_SDK, useThirdpartySDK).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, USE_THIRDPARTY_SDK saved");
                }

            } else if (USE_SOFTWARE_ALARM.equals(configType)) {
                loadUseSoftwareAlarm();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putBoolean(USE_SOFTWARE_ALARM, useSoftwareAlarm).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, USE_SOFTWARE_ALARM saved");
                }

            } else if (USE_HARDWARE_ALARM.equals(configType)) {
                loadUseHardwareAlarm();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putBoolean(USE_HARDWARE_ALARM, useHardwareAlarm).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, USE_HARDWARE_ALARM saved");
                }

            } else if (USE_ACCOUNT_SYNC_ALARM.equals(configType)) {
                loadUseAccountSyncAlarm();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putBoolean(USE_ACCOUNT_SYNC_ALARM, useAccountSyncAlarm).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, USE_ACCOUNT_SYNC_ALARM saved");
                }

            } else if (FIRST_REBOOT_IMPROVE.equals(configType)) {
                loadFirstRebootImprove();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putBoolean(FIRST_REBOOT_IMPROVE, firstRebootImprove).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, FIRST_REBOOT_IMPROVE saved");
                }

            } else if (MULTI_REBOOT_IMPROVE.equals(configType)) {
                loadMultiRebootImprove();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putBoolean(MULTI_REBOOT_IMPROVE, multiRebootImprove).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, MULTI_REBOOT_IMPROVE saved");
                }

            } else if (FASTEST_STEP_PER_SECOND.equals(configType)) {
                loadFastestStepPerSecond();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putInt(FASTEST_STEP_PER_SECOND, fastestStepPerSecond).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, FASTEST_STEP_PER_SECOND saved");
                }

            } else if (LIMIT_TIME_TO_BIZNOTUSE.equals(configType)) {
                loadLimitTimeToBizNotUse();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putLong(LIMIT_TIME_TO_BIZNOTUSE, limitTimeToBizNotUse).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, LIMIT_TIME_TO_BIZNOTUSE saved");
                }

            } else if (LIMIT_STEP_TO_BIZNOTUSE.equals(configType)) {
                loadLimitStepToBizNotUse();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putInt(LIMIT_STEP_TO_BIZNOTUSE, limitStepToBizNotUse).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, LIMIT_STEP_TO_BIZNOTUSE saved");
                }

            } else if (SENSOR_ABSOLUTE_STEPS.equals(configType)) {
                loadSensorAbsoluteSteps();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putLong(SENSOR_ABSOLUTE_STEPS, sensorAbsoluteSteps).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, SENSOR_ABSOLUTE_STEPS saved");
                }

            } else if (STEPS_VERIFY_TIMESPAN.equals(configType)) {
                loadStepsVerifyTimespan();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putInt( STEPS_VERIFY_TIMESPAN, stepsVerifyTimespan).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, STEPS_VERIFY_TIMESPAN saved");
                }

            } else if (FASTEST_STEP_PER_SECOND_LESS.equals(configType)) {
                loadFastestStepPerSecondLess();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putInt( FASTEST_STEP_PER_SECOND_LESS, fastestStepPerSecondLess).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, FASTEST_STEP_PER_SECOND_LESS saved");
                }

            } else if (CEIL_STEPS_EACH_PROCESS.equals(configType)) {
                loadCeilStepsEachProcess();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putInt( CEIL_STEPS_EACH_PROCESS, ceilStepsEachProcess).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, CEIL_STEPS_EACH_PROCESS saved");
                }

            } else if (CEIL_STEPS_EACH_UPLOAD.equals(configType)) {
                loadCeilStepsEachUpload();
                if (sharedPreferences != null) {
                    sharedPreferences.edit().putInt( CEIL_STEPS_EACH_UPLOAD, ceilStepsEachUpload).apply();
                    ApLogger.getTraceLogger().info(TAG, "reloadOneConfigInMainProc, CEIL_STEPS_EACH_UPLOAD saved");
                }

            } else {
                // An unknown type changes neither the fields nor the shared file.
                ApLogger.getTraceLogger().error(TAG, "reloadOneConfigInMainProc, unknown configType");
            }
        } catch (Throwable throwable) {
            // Reached when the lookup or the storage call throws; a loader's own parse failures
            // are caught earlier and do not reach here.
            ApLogger.getTraceLogger().error(TAG, "reloadOneConfigInMainProc", throwable);
        }
    }

    /**
     * 配置单元，包含的信息包括：model:机型，rom:ROM版本, content:配置内容
     */
    public static class ConfigUnit
    {
        /**
         * Of these three fields, the loaders here read only content. Defaulting to "" means a unit
         * whose content was never set counts as absent, because TextUtils.isEmpty treats it as
         * empty.
         */
        public String model = "";
        public String rom = "";
        public String content = "";

        @Override
        public String toString()
        {
            // Produces a single-line dump for logging. For example, model "A1", rom "7.0" and
            // content "200" render as ConfigUnit{ model: A1, rom: 7.0, content: 200 }.
            StringBuilder builder = new StringBuilder("ConfigUnit");
            builder.append("{ ");
            builder.append("model: ").append(model);
            builder.append(", rom: ").append(rom);
            builder.append(", content: ").append(content);
            builder.append(" }");

            return builder.toString();
        }
    }
}
