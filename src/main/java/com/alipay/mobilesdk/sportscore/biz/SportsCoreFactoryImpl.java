/*
 * Performs the SDK's one-time setup: installs the host-supplied trace, behaviour and warning
 * loggers, logging utilities, RPC caller, config model and adapter into their static holders, then
 * binds a new SportsContextImpl to SportsCoreFactory. A null context returns before the
 * initialized flag is set, so a later call can still succeed. Any call after the flag is set logs
 * an IllegalStateException and returns without changing anything.
 */
package com.alipay.mobilesdk.sportscore.biz;

import android.content.Context;

import com.alipay.mobile.healthcommon.stepcounter.APMainStepManager;
import com.alipay.mobilesdk.sportscore.api.SportsAdapter;
import com.alipay.mobilesdk.sportscore.api.SportsCoreFactory;
import com.alipay.mobilesdk.sportscore.api.config.ConfigModel;
import com.alipay.mobilesdk.sportscore.api.interfaces.BehavorLoggerInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.ConfigModelInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.LoggingUtilsInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.RpcInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.SportsAdapterInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.TraceLoggerInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.WarningLoggerInterface;
import com.alipay.mobilesdk.sportscore.api.log.ApLogger;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;
import com.alipay.mobilesdk.sportscore.api.log.WarningLogger;

public class SportsCoreFactoryImpl {
    private static boolean initialized = false;

    public static void init(final Context application,
                            TraceLoggerInterface traceLogger,
                            BehavorLoggerInterface behaviorLogger,
                            WarningLoggerInterface warningLogger,
                            RpcInterface rpcInterface,
                            ConfigModelInterface configModel,
                            LoggingUtilsInterface loggingUtilsInterface,
                            SportsAdapterInterface sportsAdapterInterface) {
        if (application == null) {
            ApLogger.getTraceLogger().error("SportsCoreFactory", "init, context is null");
            return;
        }

        // The flag is set before any wiring, so if a later step throws, init cannot be run again.
        if (initialized) {
            IllegalStateException e = new IllegalStateException("SportsCoreFactory.init repeated");
            ApLogger.getTraceLogger().error("SportsCoreFactory", e);
            return;
        } else {
            initialized = true;
        }

        // The application context is preferred so long-lived singletons do not hold the caller's
        // context; the given context is the fallback.
        Context context = application.getApplicationContext();
        if (context == null) {
            context = application;
        }

        // Log sinks are installed before the main manager singleton is obtained below.
        ApLogger.setTraceLogger(traceLogger);
        ApLogger.setLoggingUtils(loggingUtilsInterface);
        MdapLogger.setBehavorLogger(behaviorLogger);
        WarningLogger.setWarningLogger(warningLogger);
        APMainStepManager.getInstance(context).setRpcCaller(rpcInterface);
        ConfigModel.setConfigModelImpl(configModel);
        SportsAdapter.setAdapter(sportsAdapterInterface);

        // Binding comes last, so the SportsContext is exposed only after every dependency above is
        // set.
        SportsCoreFactory.bind(new SportsContextImpl());
    }
}
