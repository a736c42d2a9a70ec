/*
 * Reads a step total for a time range from the Samsung Health data service and hands it back to a
 * blocking caller. getStepCount checks the range, the device and a stored enable flag, connects a
 * new HealthDataStore, then waits on a one-count latch that a result, a failure, a disconnect or a
 * 3-second timer releases through finishStepQuery. The connection listener checks read permission
 * for step_count: with permission it sends a read request whose listener sums the "count" column
 * into the shared stepCount field; without it, it either asks the user (when a dialog is pending)
 * or clears the enable flag. showPmDialogIfNeeded starts the same connection with the dialog flag
 * set and reports the outcome once through a PermissionListener.
 */
package com.alipay.mobilesdk.sportscore.api.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.alipay.mobilesdk.sportscore.api.SportsAdapter;
import com.alipay.mobilesdk.sportscore.api.db.APProcessPrivateSP;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataResolver.Filter;
import com.samsung.android.sdk.healthdata.HealthDataResolver.ReadResult;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionKey;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionResult;
import com.samsung.android.sdk.healthdata.HealthPermissionManager.PermissionType;
import com.samsung.android.sdk.healthdata.HealthResultHolder.ResultListener;
import com.samsung.android.sdk.internal.database.BulkCursorDescriptor;
import com.samsung.android.sdk.internal.database.BulkCursorToCursorAdaptor;
import com.samsung.android.sdk.internal.healthdata.ReadRequestImpl;
import com.samsung.android.sdk.internal.healthdata.ReadRequestImpl.Projection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

/**
 * Samsung 计步器：通过 Samsung Health SDK 读取步数
 */
public class SamsungPedometer implements IPedometer {

    /**
     * 请求权限回调
     * errType :
     * 0：已有权限
     * 1：用户未授予权限
     * 2：请下载S健康
     * 3：S健康版本过低
     * 4：S健康已禁用
     * 5：请登陆S健康
     * -1：其他错误
     */
    public interface PermissionListener {
        /**
         * In this class TRUE is always sent with errType 0; FALSE is sent with 1 after a refused
         * dialog, or with the code that handleConnectionFailure works out.
         */
        void hasPermission(Boolean hasPermission, int errType);
    }

    /**
     * Cached support state: -1 means not yet checked, 1 supported, 0 unsupported. It is static, so
     * every instance shares the result of one check.
     */
    private static int deviceSupportState = -1;

    /**
     * Replaced by a new store on every connectService call; disconnectService acts on whichever
     * store is current.
     */
    HealthDataStore healthDataStore;
    /**
     * Built on the first connectService call with a single READ key for step_count; while it is
     * still null, that call also initialises HealthDataService.
     */
    Set<PermissionKey> permissionKeys;
    /**
     * A new timer for each getStepCount call; finishStepQuery cancels it, so it fires at most
     * once.
     */
    private Timer timer;

    /**
     * A fresh latch for each query. Later callbacks that count down an old latch already at zero
     * have no effect.
     */
    CountDownLatch stepCountLatch;
    /**
     * 请求开始时间
     */
    private long requestStartTime;
    /**
     * Written by readResultListener and read, then reset to 0, by getStepCount once the latch
     * opens. If the query ends with no result, the caller gets the value left here, normally 0.
     */
    int stepCount;
    /**
     * startDate and endDate are copied from getStepCount so queryStepCount, which runs from a
     * callback, can build its filter.
     */
    long startDate;
    long endDate;

    /**
     * 连接成功后是否需要弹出权限UI
     */
    boolean permissionDialogPending = false;

    /**
     * One-shot listener: each notification sets it to null, so a registration hears at most one
     * outcome.
     */
    PermissionListener permissionListener;
    Context context;

    /**
     * Turns the result descriptor into a cursor by copying its fields into an adaptor, then adds
     * up every row's count. For rows 120, 80 and 0 the total is 200. With no descriptor the total
     * stays 0.
     */
    final ResultListener<ReadResult> readResultListener = new ResultListener<ReadResult>() {
        @Override
        public void onResult(ReadResult readResult) {
            Cursor cursor = null;
            int tmpCount = 0;
            try {
                if (readResult.a != null) {
                    // 由结果描述构造游标
                    BulkCursorToCursorAdaptor adaptor = new BulkCursorToCursorAdaptor();
                    BulkCursorDescriptor descriptor = readResult.a;
                    adaptor.a = descriptor.a;
                    adaptor.b = descriptor.b;
                    adaptor.c = descriptor.c;
                    adaptor.d = descriptor.d;
                    if (descriptor.e != null) {
                        adaptor.setWindow(descriptor.e);
                    }
                    readResult.b = true;
                    cursor = adaptor;
                }
                if (cursor != null) {
                    // An empty cursor leaves tmpCount at 0.
                    while (cursor.moveToNext()) {
                        int stepCount = cursor.getInt(cursor.getColumnIndex("count"));
                        tmpCount += stepCount;
                    }
                }
            } finally {
                // The cursor is closed whether or not summing finished.
                if (cursor != null) {
                    cursor.close();
                }
            }

            // The total is stored only after the loop, and before the release, so the waiting
            // thread reads the whole sum and never a partial one.
            stepCount = tmpCount;
            finishStepQuery();
            ApLogger.getTraceLogger().info("PedoMeter", "SDK#HealthResultHolder ResultListener onResult : " + stepCount);
        }

    };

    /**
     * Handles the answer to the permission dialog. Permission counts as granted only if no key
     * maps to FALSE, so an empty map also counts as granted. Granted stores the enable flag,
     * reports (TRUE, 0) and starts the step query. Refused clears the flag, reports (FALSE, 1) and
     * releases any waiting caller.
     */
    final ResultListener<PermissionResult> permissionResultListener = new ResultListener<PermissionResult>() {
        @Override
        public void onResult(PermissionResult permissionResult) {
            ApLogger.getTraceLogger().info("PedoMeter", "SDK#Permission callback is received.");
            Map<PermissionKey, Boolean> resultMap = HealthPermissionManager.a(permissionResult.a);

            boolean hasPermission = !resultMap.containsValue(Boolean.FALSE);
            ApLogger.getTraceLogger().info("PedoMeter", "SDK#请求权限结果 : " + hasPermission);
            if (hasPermission) {
                setUserSDKEnable(context, true);
                if (permissionListener != null) {
                    permissionListener.hasPermission(Boolean.TRUE, 0);
                    permissionListener = null;
                }
                queryStepCount();
            } else {
                setUserSDKEnable(context, false);
                if (permissionListener != null) {
                    permissionListener.hasPermission(Boolean.FALSE, 1);
                    permissionListener = null;
                }
                finishStepQuery();
            }
        }
    };

    /**
     * The first call asks the logging utilities whether this is a Samsung device; an exception
     * counts as unsupported. Later calls return the cached state without checking again.
     */
    public static boolean isDeviceSupported() {
        if (deviceSupportState == -1) {
            boolean isSupport = false;
            try {
                isSupport = ApLogger.getLoggingUtils().isSamsungDevice();
            } catch (Throwable e) {
                ApLogger.getTraceLogger().error("PedoMeter", "SDK#isDeviceSupported", e);
            }

            ApLogger.getTraceLogger().info("PedoMeter", "SDK#isDeviceSupported: " + isSupport);
            deviceSupportState = isSupport ? 1 : 0;
        }

        return deviceSupportState == 1;
    }

    /**
     * HealthDataStore 连接状态回调
     */
    private final HealthDataStore.ConnectionListener connectionListener = new HealthDataStore.ConnectionListener() {

        @Override
        public void onConnected() {
            // Checks the current grants without showing UI. Granted with a dialog pending: report
            // (TRUE, 0), then query. Granted with no dialog pending: just query. Not granted with
            // a dialog pending: ask through the top activity. Not granted with no dialog pending:
            // disable and release. Any exception, including one thrown while the read request is
            // built, lands in the catch, which releases the caller.
            ApLogger.getTraceLogger().info("PedoMeter", "SDK#Health data service is connected.");
            HealthPermissionManager pmsManager = new HealthPermissionManager(healthDataStore);
            try {
                Map<PermissionKey, Boolean> resultMap = pmsManager.a(permissionKeys);
                // 直接验证是否有权限
                boolean hasPermission = !resultMap.containsValue(Boolean.FALSE);
                if (hasPermission) {
                    // 需要弹窗但已有权限时，直接通知结果
                    if (permissionDialogPending) {
                        // The flag is cleared first, so later connections made by getStepCount do
                        // not report or prompt again.
                        permissionDialogPending = false;
                        setUserSDKEnable(context, true);
                        if (permissionListener != null) {
                            permissionListener.hasPermission(Boolean.TRUE, 0);
                            permissionListener = null;
                        }
                        ApLogger.getTraceLogger().info("PedoMeter", "SDK#already has Permission no need Alert !!!");
                    }
                    queryStepCount();
                } else {
                    // 没有权限的弹框
                    if (permissionDialogPending) {
                        // The flag is cleared before the request, so the dialog is asked for once
                        // per pending request even if the request throws.
                        permissionDialogPending = false;
                        // 请求全部权限
                        pmsManager.a(permissionKeys, SportsAdapter.getAdapter().getTopActivity().get())
                                .a(permissionResultListener);
                    } else {
                        // 没有权限且不弹框，关闭 SDK 计步
                        setUserSDKEnable(context, false);
                        // With the flag stored as false, getStepCount returns STEP_UNSUPPORTED
                        // until something stores true again.
                        finishStepQuery();
                    }
                }

            } catch (Exception e) {
                ApLogger.getTraceLogger().error("PedoMeter", "SDK#Permission setting fails", e);
                finishStepQuery();
            }
        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {
            // The listener hears about the failure before the caller is released.
            ApLogger.getTraceLogger().info("PedoMeter", "SDK#Health data service is not available.");
            handleConnectionFailure(error);
            finishStepQuery();
        }

        @Override
        public void onDisconnected() {
            // A dropped connection ends the wait now instead of at the 3-second timeout.
            ApLogger.getTraceLogger().info("PedoMeter", "SDK#Health data service is disconnected.");
            finishStepQuery();
        }
    };

    // 根据连接错误码通知权限回调的 errType
    private void handleConnectionFailure(HealthConnectionErrorResult error) {
        // Works in two stages. First, codes 2 and 4 keep showInstProc true unless error.a() is
        // true, in which case it takes error.c; codes 6 and 9 keep it true; any other code sets it
        // false. Then, if it is true, codes 2, 4, 6 and 9 map to errType 2, 3, 4 and 5; otherwise
        // errType is -1. Example: code 4 with error.a() true and error.c false gives -1.
        boolean showInstProc = true;
        switch (error.b) {
            case 2:
            case 4:
                if (error.a()) {
                    showInstProc = error.c;
                }
                break;

            case 6:
            case 9:
                break;

            default:
                showInstProc = false;
        }
        int errType;
        if (showInstProc) {
            switch (error.b) {
                case 2:
                    errType = 2;
                    break;
                case 4:
                    errType = 3;
                    break;
                case 6:
                    errType = 4;
                    break;
                case 9:
                    errType = 5;
                    break;
                default:
                    errType = -1;
                    break;
            }
        } else {
            errType = -1;
        }
        // Reported once, then cleared like the other notification paths.
        if (permissionListener != null) {
            permissionListener.hasPermission(Boolean.FALSE, errType);
            permissionListener = null;
        }
    }

    SamsungPedometer(Context context) {
        // Only the context is kept; nothing connects until connectService runs.
        this.context = context;
    }

    @Override
    public int getTodayStepCount() {
        // The range starts at local midnight in the default time zone: at 15:30 it runs from
        // 00:00:00.000 today to now. getStepCount always returns three elements, so result[0] is
        // returned, and that value can itself be STEP_FAILURE or STEP_UNSUPPORTED.
        Calendar startCal = Calendar.getInstance();
        startCal.set(Calendar.HOUR_OF_DAY, 0); //当天0点0分
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        long[] result = getStepCount(startCal.getTimeInMillis(), System.currentTimeMillis());
        if (result == null || result.length < 3) {
            ApLogger.getTraceLogger().info("PedoMeter", "SDK#getTodayStepCount: STEP_FAILURE");
            return IPedometer.STEP_FAILURE;
        }
        return (int) result[0];
    }

    private void disconnectService() {
        // Errors are logged and swallowed so a failed disconnect does not stop the query. Before
        // the first connect there is nothing to disconnect.
        try {
            if (healthDataStore != null) {
                healthDataStore.a();
            }
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error("PedoMeter", "SDK#SamsungPedometer disconnectService error", t);
        }
    }

    private void connectService() {
        // The key set doubles as a run-once guard, so HealthDataService is initialised only on the
        // first call.
        if (permissionKeys == null) {
            permissionKeys = new HashSet<PermissionKey>();
            permissionKeys.add(new PermissionKey("com.samsung.health.step_count", PermissionType.READ));
            new HealthDataService();

            try {
                HealthDataService.a(context);
            } catch (Exception e) {
                ApLogger.getTraceLogger().error("PedoMeter", "SDK#requestConnection", e);
            }
        }
        // Each call makes a new store wired to connectionListener. The checks below throw
        // IllegalStateException to the caller when the context or the service setup is invalid.
        healthDataStore = new HealthDataStore(context, connectionListener);
        HealthDataStore store = healthDataStore;
        // Read before binding, and stored in store.e only if the bind succeeds.
        long connectTime = HealthDataStore.d;
        if (store.b == null) {
            throw new IllegalStateException("Context is not specified(null)");
        }
        if (!HealthDataService.a) {
            throw new IllegalStateException("HealthDataService is not initialized correctly");
        }
        // 非官方包名时校验健康平台的签名
        if (!"com.samsung.android.sdkapp.health".equals(HealthDataStore.a)) {
            PackageInfo packageInfo;
            String packageName;
            try {
                packageInfo = store.b.getPackageManager().getPackageInfo(HealthDataStore.a, PackageManager.GET_SIGNATURES);
                packageName = store.b.getPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                store.c.sendEmptyMessageDelayed(2, 2L);
                return;
            } catch (Exception e) {
                throw new IllegalStateException("Context is not valid. " + e.toString());
            }
            if (!HealthDataStore.a.equals(packageName)) {
                try {
                    if (!HealthDataStore.a(packageInfo.signatures)) {
                        store.c.sendEmptyMessageDelayed(8, 2L);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("HealthDataStore", e.toString());
                    store.c.sendEmptyMessageDelayed(8, 2L);
                    return;
                }
            }
        }
        // The intent is limited to the target package. BIND_AUTO_CREATE starts the service if
        // needed, and BIND_IMPORTANT raises its priority while bound.
        Intent intent = new Intent("com.samsung.android.sdk.healthdata.IHealthDataStore");
        intent.setPackage(HealthDataStore.a);
        boolean bound;
        try {
            bound = store.b.bindService(intent, store.g, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } catch (Exception e) {
            throw new IllegalStateException("Context is not valid. " + e.toString());
        }
        if (bound) {
            store.e = connectTime;
        } else {
            // 绑定失败时按平台版本与启用状态通知原因
            try {
                // A versionCode below 4000000 posts message 4; otherwise an enabled app posts 1
                // and a disabled one posts 6. A missing package posts 2.
                PackageInfo packageInfo = store.b.getPackageManager().getPackageInfo(HealthDataStore.a, PackageManager.GET_META_DATA);
                if (packageInfo.versionCode < 4000000) {
                    store.c.sendEmptyMessageDelayed(4, 2L);
                } else if (packageInfo.applicationInfo.enabled) {
                    store.c.sendEmptyMessageDelayed(1, 2L);
                } else {
                    store.c.sendEmptyMessageDelayed(6, 2L);
                }
            } catch (PackageManager.NameNotFoundException e) {
                store.c.sendEmptyMessageDelayed(2, 2L);
            } catch (Exception e) {
                throw new IllegalStateException("Context is not valid. " + e.toString());
            }
        }
    }

    final void finishStepQuery() {
        // Can be called many times from the result, failure, disconnect and timer paths.
        // Cancelling a cancelled Timer and counting down a latch at zero both do nothing, so only
        // the first call matters.
        if (timer != null) {
            timer.cancel();
        }
        if (stepCountLatch != null) {
            stepCountLatch.countDown();
        }
    }

    @Override
    public void showPermissionDialog() {
        ApLogger.getTraceLogger().error("PedoMeter", "SDK#showPermissionDialog: just invoked, just show once");
        // The stored flag is set before connecting, so the dialog counts as shown even if the
        // connection fails. After that, later calls do nothing.
        if (!APProcessPrivateSP.getBoolean(context, "permission_alerted", false)) {
            // 第一次弹就记录下，不再弹框;
            APProcessPrivateSP.putBoolean(context, "permission_alerted", true);
            ApLogger.getTraceLogger().info("PedoMeter", "SDK#SamsungPedometer first need showPermissionDialog !!!");
            showPmDialogIfNeeded(null);
        }
    }

    public void showPmDialogIfNeeded(PermissionListener permissionListener) {
        // Passing null keeps any listener already registered.
        if (permissionListener != null) {
            this.permissionListener = permissionListener;
        }
        // No latch or timer is created here, so the connection runs without a blocked caller.
        // finishStepQuery then meets an old latch or none at all.
        this.permissionDialogPending = true; // 连接成功后没有权限则弹出权限请求
        connectService();
    }

    /**
     * @return 用户是否已开启 SDK 计步
     */
    public static boolean getUserSDKEnable(Context context) {
        // Defaults to false, so SDK counting stays off until a permission check stores true.
        return APProcessPrivateSP.getBoolean(context, "sdk_enable", false);
    }

    /**
     * @param enable 是否开启 SDK 计步
     */
    public static void setUserSDKEnable(Context context, boolean enable) {
        Boolean isSuccess = APProcessPrivateSP.putBoolean(context, "sdk_enable", enable);
        ApLogger.getTraceLogger().info("PedoMeter", "SDK#setUserSDKEnable : " + enable + " isSuccess : " + isSuccess);
    }

    /**
     * 通过Samsung SDK的方式获取步数
     *
     * @return [步数, startDate, endDate];
     */
    @Override
    public long[] getStepCount(long startDate, long endDate) {
        long current = System.currentTimeMillis();
        // Example: a start of 1000 and an end in the future, clamped to a current time of 900,
        // gives start > end, so the result is {STEP_FAILURE, 900, 900}.
        if (endDate > current) { // 结束时间不晚于当前时间
            endDate = current;
        }
        if (startDate > endDate) {
            ApLogger.getTraceLogger().error("PedoMeter", "SDK#getStepCount: STEP_FAILURE");
            return new long[]{IPedometer.STEP_FAILURE, endDate, endDate};
        }
        if (startDate == endDate) { // 比较特殊，直接赋值为0
            ApLogger.getTraceLogger().warn("PedoMeter", "SDK#getStepCount: startDate=endDate");
            return new long[]{0, startDate, endDate};
        }
        // 设备不支持或用户未开启时返回 STEP_UNSUPPORTED
        if (!isDeviceSupported() || !getUserSDKEnable(context)) {
            // The range checks run first, so an empty range returns 0 even on an unsupported or
            // disabled device.
            ApLogger.getTraceLogger().error("PedoMeter", "SDK#getStepCount: STEP_UNSUPPORTED");
            return new long[]{IPedometer.STEP_UNSUPPORTED, startDate, endDate};
        }
        // Stored before connecting because queryStepCount reads these fields from the connection
        // callback.
        this.startDate = startDate;
        this.endDate = endDate;
        requestStartTime = System.currentTimeMillis();
        // Drops the previous store before connectService replaces it.
        disconnectService();
        // Set before connecting, so a connection callback counts down this query's latch and
        // cancels this query's timer.
        stepCountLatch = new CountDownLatch(1);
        // 定时器做超时处理
        try {
            timer = new Timer();
            // 3000 ms caps the wait, but only if the timer was created; if construction threw,
            // only the callbacks can release the latch.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ApLogger.getTraceLogger().warn("PedoMeter", "SDK#SamsungPedometer getStepCount timeout !!!");
                    // Cancels the whole timer, ending its thread, then releases the caller.
                    finishStepQuery();
                }
            }, 3000); // 延时3s终止状态
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error("PedoMeter", "SDK#getStepCount", t);
        }
        connectService();

        try {
            // Blocks the calling thread with no timeout of its own; the timer provides the limit.
            stepCountLatch.await();
        } catch (Throwable t) {
            ApLogger.getTraceLogger().error("PedoMeter", "SDK#getStepCount", t);
            // An interrupted wait returns STEP_FAILURE without disconnecting or resetting
            // stepCount.
            return new long[]{IPedometer.STEP_FAILURE, startDate, endDate};
        }
        disconnectService();
        ApLogger.getTraceLogger().info("PedoMeter", "SDK#SamsungPedometer getStepCount cost : " + (System.currentTimeMillis() - requestStartTime));
        // The count is reset after it is read, so the next query starts from 0. Example: a total
        // of 200 gives {200, start, clamped end}.
        int stepCount = this.stepCount;
        this.stepCount = 0;
        return new long[]{stepCount, startDate, endDate};
    }

    private void queryStepCount() {
        // Fills the builder's fields directly, repeats the builder's checks, then sends the
        // request; the answer arrives in readResultListener. The filter joins two start_time
        // conditions, one built from startDate and one from endDate.
        HealthDataResolver resolver = new HealthDataResolver(healthDataStore);

        Filter startTimeFilter = Filter.a(Filter.b("start_time", startDate), Filter.a("start_time", endDate));
        HealthDataResolver.ReadRequest.Builder builder = new HealthDataResolver.ReadRequest.Builder();
        builder.a = "com.samsung.health.step_count";
        String[] projectionNames = new String[1];
        projectionNames[0] = "count";
        // A null or empty name records an error in builder.n, which the checks below throw. With
        // the single name "count", one slot is filled.
        builder.l = new String[projectionNames.length];
        for (int i = 0; i < projectionNames.length; i++) {
            String name = projectionNames[i];
            if (name == null || name.isEmpty()) {
                builder.n = "Null or empty property for read request is not allowed";
                break;
            }
            builder.l[i] = name;
        }
        builder.c = startTimeFilter;

        // 校验并构造读取请求
        if (builder.q && builder.p < 0L) {
            // When this runs from onConnected, these exceptions reach its catch, which releases
            // the caller.
            throw new IllegalStateException("Illegal setTimeAfter value is specified");
        }
        if (builder.r && builder.h < 0L) {
            throw new IllegalStateException("Illegal setTimeBefore value is specified");
        }
        if (builder.a == null || "".equals(builder.a)) {
            throw new IllegalStateException("No data type or invalid data type is specified");
        }
        if (builder.o != null) {
            throw new IllegalStateException(builder.o);
        }
        if (builder.n != null) {
            throw new IllegalStateException(builder.n);
        }
        for (Projection projection : builder.m) {
            if (projection.b == null || projection.b.isEmpty()) {
                throw new IllegalStateException("Null or empty alias for read request is not allowed");
            }
        }
        if (builder.f != null) {
            for (String deviceUuid : builder.f) {
                if (deviceUuid == null) {
                    throw new IllegalStateException("Null device uuid");
                }
            }
        }
        // The order is builder.d alone, or builder.d, a space and builder.e's SQL literal; it
        // stays null when builder.d is null.
        String sortOrder = null;
        if (builder.d != null) {
            if (builder.e != null) {
                sortOrder = builder.d + " " + builder.e.toSqlLiteral();
            } else {
                sortOrder = builder.d;
            }
        }
        // When builder.k is 1, builder.j must be positive and builder.i non-negative; otherwise
        // builder.j is forced to 0.
        if (builder.k == 1) {
            if (builder.j <= 0) {
                throw new IllegalStateException("Wrong count (zero or negative number)");
            }
            if (builder.i < 0) {
                throw new IllegalStateException("Wrong offset (negative number)");
            }
        } else {
            builder.j = 0;
        }
        int size = builder.m.size();
        ReadRequestImpl readRequest;
        // For each name in builder.l, the first entry in builder.m whose name matches it
        // case-insensitively is moved into projections; a name with no match gets a new
        // Projection. Here, "count" with an empty builder.m gives [Projection("count")], and the
        // request is built with flag 0. With no names, builder.m or null is used, with flag 1.
        if (builder.l != null && builder.l.length != 0) {
            List<Projection> projections = new ArrayList<>(builder.l.length);
            for (String property : builder.l) {
                int index;
                for (index = 0; index < size; index++) {
                    String projectionName = builder.m.get(index).a;
                    if (property != null && property.equalsIgnoreCase(projectionName)) {
                        break;
                    }
                }
                if (index < size) {
                    projections.add(builder.m.remove(index));
                    size--;
                } else {
                    projections.add(new Projection(property));
                }
            }
            // size tracks builder.m as entries are removed, so the two tests agree; any entry left
            // over was never matched.
            if (size != 0 && builder.m.size() > 0) {
                throw new IllegalStateException("Not matched aliases");
            }
            readRequest = new ReadRequestImpl(builder.a, builder.b, builder.c, projections, builder.f, (byte) 0,
                    sortOrder, builder.g, builder.h, builder.i, builder.j, builder.p);
        } else {
            List<Projection> projections = size > 0 ? builder.m : null;
            readRequest = new ReadRequestImpl(builder.a, builder.b, builder.c, projections, builder.f, (byte) 1,
                    sortOrder, builder.g, builder.h, builder.i, builder.j, builder.p);
        }

        try {
            // Sends the request and registers the result listener. If sending throws, the waiting
            // caller is released without a count.
            resolver.a(readRequest).a(readResultListener);
        } catch (Exception e) {
            ApLogger.getTraceLogger().error("PedoMeter", "SDK#Getting step count fails", e);
            finishStepQuery();
        }
    }
}
