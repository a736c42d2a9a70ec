/*
 * Keeps process-wide static references to the step counter's collaborators and its SportsContext,
 * each preset to a do-nothing implementation so those fields are never null, while the Context
 * starts null. init swaps in only the non-null arguments, stores the application context, then
 * passes the merged set to a static init method of a class loaded by name through reflection. bind
 * separately replaces the SportsContext that getSportsContext hands out. The nested classes are
 * those defaults: every void method ignores its input and every query answers false or null.
 */
package com.alipay.mobilesdk.sportscore.api;

import android.app.Activity;
import android.content.Context;

import com.alipay.mobilesdk.sportscore.api.config.ConfigModel.ConfigUnit;
import com.alipay.mobilesdk.sportscore.api.db.APStepInfo;
import com.alipay.mobilesdk.sportscore.api.interfaces.BehavorLoggerInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.ConfigModelInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.GetStepsListener;
import com.alipay.mobilesdk.sportscore.api.interfaces.LoggingUtilsInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.RpcInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.SportsAdapterInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.TraceLoggerInterface;
import com.alipay.mobilesdk.sportscore.api.interfaces.WarningLoggerInterface;
import com.alipay.mobilesdk.sportscore.api.log.MdapLogger;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.DeviceStepInfoPB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterDeviceInfoPB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterQueryResponsePB_s;
import com.alipay.mobilesdk.sportscore.api.rpcmodel.StepCounterUploadResponsePB_s;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * 计步核心资源工厂<br>
 *     负责sportscore对外注入<br>
 *     负责sportscore对外atomic方法调用<br>
 */
public class SportsCoreFactory {

    /**
     * 全局计步上下文对象(使用前请先调用SportsCoreFactory.bind(...)进行动态绑定)
     */
    private static SportsContext sportsContext                                 = new NullSportsContext();

    /**
     * 默认的trace log记录工具(使用前请先调用SportsCoreFactory.init(...)进行动态配置)
     */
    private static TraceLoggerInterface traceLogger                             = new NullTraceLoggerImpl();

    /**
     * 默认的behavor log记录工具(使用前请先调用SportsCoreFactory.init(...)进行动态配置)
     */
    private static BehavorLoggerInterface behavorLogger                          = new NullBehavorLoggerImpl();

    /**
     * 默认的warning log记录工具(使用前请先调用SportsCoreFactory.init(...)进行动态配置)
     */
    private static WarningLoggerInterface warningLogger                            = new NullWarningLoggerImpl();

    /**
     * 默认的rpc服务配置(使用前请先调用SportsCoreFactory.init(...)进行动态配置)
     */
    private static RpcInterface rpc                                        = new NullRpcImpl();

    /**
     * 默认的配置服务配置(使用前请先调用SportsCoreFactory.init(...)进行动态配置)
     */
    private static ConfigModelInterface configModel                              = new NullConfigModelImpl();

    /**
     * 默认的logging utils配置(使用前请先调用SportsCoreFactory.init(...)进行动态配置)
     */
    private static LoggingUtilsInterface loggingUtils                             = new NullLoggingUtilsImpl();

    /**
     * 默认的sportsadapter
     */
    private static SportsAdapterInterface  sportsAdapter                             = new NullSportsAdapterImpl();

    /**
     * 默认的context
     */
    private static Context context                                         = null;

    /**
     * 获取当前SportsContext对象
     */
    public static SportsContext getSportsContext() {
        // Never returns null: the field starts as NullSportsContext and bind ignores null, so
        // before any bind every call on the result silently does nothing.
        return sportsContext;
    }

    /**
     * 获取当前context对象
     */
    public static Context getContext(){
        // Null until init receives a non-null context; after that it holds the application context
        // whenever one is available.
        return context;
    }

    /**
     * 初始化或重新配置内部引用工具对象
     *
     * @param traceLogger
     * @param behavorLogger
     * @param warningLogger
     * @param rpc
     * @param configModel
     */
    public static void init(Context context, TraceLoggerInterface traceLogger,
                            BehavorLoggerInterface behavorLogger,
                            WarningLoggerInterface warningLogger,
                            RpcInterface rpc,
                            ConfigModelInterface configModel,
                            LoggingUtilsInterface loggingUtils,
                            SportsAdapterInterface sportsAdapter){
        // A null context leaves any earlier stored context in place. The application context is
        // preferred because it lives as long as the process and does not hold on to an Activity;
        // the fallback covers a getApplicationContext that returns null.
        if(context != null){
            SportsCoreFactory.context = context.getApplicationContext();
            if( SportsCoreFactory.context == null){
                SportsCoreFactory.context = context;
            }
        }
        // Each collaborator is replaced only when a non-null value is passed, so a repeat init
        // with some nulls changes just the others, and no field can be set back to its do-nothing
        // default.
        if(traceLogger != null){
            SportsCoreFactory.traceLogger = traceLogger;
        }
        if(behavorLogger != null){
            SportsCoreFactory.behavorLogger = behavorLogger;
        }
        if(warningLogger != null){
            SportsCoreFactory.warningLogger = warningLogger;
        }
        if(rpc != null){
            SportsCoreFactory.rpc = rpc;
        }
        if(configModel != null){
            SportsCoreFactory.configModel = configModel;
        }
        if(loggingUtils != null){
            SportsCoreFactory.loggingUtils = loggingUtils;
        }
        if(sportsAdapter != null){
            SportsCoreFactory.sportsAdapter = sportsAdapter;
        }
        // Logs through whichever logger is now in effect, but the message concatenates the
        // traceLogger parameter, so it reads "null" when the caller kept the previous logger.
        SportsCoreFactory.traceLogger.info("SportsCoreFactory", "SportsCoreFactory.init invoked by " + traceLogger);

        try {
            // Looking the class up by name through this class's own loader avoids a compile-time
            // dependency on it; if it is absent, loadClass throws ClassNotFoundException and the
            // catch below only logs it.
            Class<?> sportsCoreFactoryImplClass = SportsCoreFactory.class.getClassLoader()
                    .loadClass("com.alipay.mobilesdk.sportscore.biz.SportsCoreFactoryImpl");
            // The parameter types must match the target's declared signature exactly and in this
            // order, otherwise getDeclaredMethod throws NoSuchMethodException.
            Method initMethod = sportsCoreFactoryImplClass.getDeclaredMethod(
                "init",
                new Class[] { Context.class, TraceLoggerInterface.class,
                        BehavorLoggerInterface.class, WarningLoggerInterface.class,
                        RpcInterface.class, ConfigModelInterface.class,
                        LoggingUtilsInterface.class, SportsAdapterInterface.class });
            // Lets the reflective call go through even when the target method is not public.
            initMethod.setAccessible(true);

            // A null receiver works only because the target is static. The raw context argument is
            // forwarded, not the stored application context, so it may be null, while the
            // collaborators are the merged fields, so the target gets the do-nothing defaults for
            // anything never supplied.
            initMethod.invoke(null, new Object[] { context, SportsCoreFactory.traceLogger, SportsCoreFactory.behavorLogger,
                    SportsCoreFactory.warningLogger, SportsCoreFactory.rpc, SportsCoreFactory.configModel,
                    SportsCoreFactory.loggingUtils, SportsCoreFactory.sportsAdapter });
        } catch (Throwable t) {
            // Catching Throwable means a missing class, a wrong signature or an exception thrown
            // inside the target (wrapped in InvocationTargetException) never reaches the caller;
            // the fields assigned above stay as they are.
            SportsCoreFactory.traceLogger.error("SportsCoreFactory", t);
        }
    }

    /**
     * 动态绑定SportsContext对象
     * @param sportsContext
     */
    public static void bind(SportsContext sportsContext){
        // Null is ignored and keeps the current SportsContext; a later non-null bind replaces the
        // earlier one.
        if(sportsContext != null){
            SportsCoreFactory.sportsContext = sportsContext;
        }
        // Logged even when the argument was null, so the message can read "by null" although
        // nothing changed.
        traceLogger.info("SportsCoreFactory", "SportsCoreFactory.bind invoked by " + sportsContext);
    }

    /**
     * 空置SportsContext
     */
    private static class NullSportsContext implements SportsContext {

        @Override
        public void registerSensorQuickly(Context context, String type) {

        }

        @Override
        public boolean deviceSupport(Context context) {
            // Answering false makes an unbound factory report the device as not supporting a step
            // counter.
            return false;
        }

        @Override
        public void setAlert(Context context, boolean stepAlarm) {

        }

        @Override
        public boolean isAlert(Context context) {
            return false;
        }

        @Override
        public boolean isLastUploadSuccess() {
            return false;
        }

        @Override
        public void uploadSteps(Context context, String source) {

        }

        @Override
        public void flushStepInfo(Context context) {

        }

        @Override
        public void getCurrentDailySteps(Context context, GetStepsListener listener) {

        }

        /**
         * Both step-info lookups return null, so callers reaching them before bind must handle a
         * null APStepInfo.
         */
        @Override
        public APStepInfo getTodayFirstStepInfo(Context context) {
            return null;
        }

        @Override
        public APStepInfo getTodayLastStepInfo(Context context) {
            return null;
        }

        @Override
        public void syncUserState(Context context) {

        }

        /**
         * The runnable is dropped rather than run, so work submitted through an unbound context
         * never executes.
         */
        @Override
        public void executeOnMainStepThread(Runnable runnable) {

        }

        @Override
        public void doClean(Context context, String type) {

        }

        @Override
        public void triggerStepCounter(Context context, String type) {

        }

    }

    /**
     * 空实现traceLog
     */
    private static class NullTraceLoggerImpl implements TraceLoggerInterface {

        /**
         * Every overload discards its input, so until init receives a trace logger all messages,
         * including those init and bind write, are lost.
         */
        @Override
        public void verbose(String tag, String msg) {

        }

        @Override
        public void debug(String tag, String msg) {

        }

        @Override
        public void info(String tag, String msg) {

        }

        @Override
        public void warn(String tag, String msg) {

        }

        @Override
        public void warn(String tag, Throwable ex) {

        }

        @Override
        public void warn(String tag, String msg, Throwable ex) {

        }

        @Override
        public void error(String tag, String msg) {

        }

        @Override
        public void error(String tag, Throwable ex) {

        }

        @Override
        public void error(String tag, String msg, Throwable ex) {

        }
    }

    /**
     * 空实现行为日志
     */
    private static class NullBehavorLoggerImpl implements BehavorLoggerInterface{

        /**
         * Behavior log entries are dropped until init injects a real logger.
         */
        @Override
        public void commit(String logInfo, Map<String, String> logMap) {

        }
    }

    /**
     * 空实现warning日志
     */
    private static class NullWarningLoggerImpl implements WarningLoggerInterface{

        /**
         * Warning logs and their extra info are discarded until init injects a real
         * implementation.
         */
        @Override
        public void commit(final Context context, final MdapLogger mdapLogger, String productId, final String logLevel, final Map<String, String> extInfo) {

        }
    }

    /**
     * 空实现rpc接口服务
     */
    private static class NullRpcImpl implements RpcInterface{

        @Override
        public StepCounterQueryResponsePB_s query(List<StepCounterDeviceInfoPB_s> deviceInfo, Map extParams) {
            // Returns null instead of a response, so query callers must handle a null result when
            // no rpc was injected.
            return null;
        }

        @Override
        public StepCounterUploadResponsePB_s upload(List<DeviceStepInfoPB_s> stepsList, Map extParams) {
            // Same as query: an upload made without an injected rpc yields null, not a failed
            // response object.
            return null;
        }
    }

    /**
     * 空实现configService服务
     */
    private static class NullConfigModelImpl implements ConfigModelInterface
    {
        @Override
        public ConfigUnit findConfigUnit(String key)
        {
            // Finds no config unit for any key.
            return null;
        }

        @Override
        public String getValueByConfigService(String key)
        {
            // Yields null for every key, so callers must cope with a missing value.
            return null;
        }
    }

    /**
     * 空实现loggingUtils接口
     */
    private static class NullLoggingUtilsImpl implements LoggingUtilsInterface
    {
        @Override
        public boolean isMainProcess() {
            // Both process checks answer false, so an unconfigured factory reports the process as
            // neither kind.
            return false;
        }

        @Override
        public boolean isExtProcess() {
            return false;
        }

        @Override
        public String getProcessAlias() {
            // No alias is known, so the result is null.
            return null;
        }

        @Override
        public void flushLog() {
        }

        @Override
        public boolean isMeizuDevice() {
            // All three vendor checks answer false until real logging utilities are injected.
            return false;
        }

        @Override
        public boolean isSamsungDevice() {
            return false;
        }

        @Override
        public boolean isXiaomiDevice() {
            return false;
        }
    }

    /**
     * 空实现sportsAdapter
     */
    private static class NullSportsAdapterImpl implements SportsAdapterInterface{

        /**
         * Lifecycle callbacks for the ext service do nothing by default.
         */
        @Override
        public void extService_onCreate(Context context) {

        }

        @Override
        public void extService_onDestroy(Context context) {

        }

        @Override
        public Map<String, String> getStartInfoMap() {
            // Returns null, not an empty map, so callers must check before reading entries.
            return null;
        }

        @Override
        public void stepService_onClean(Context context) {

        }

        @Override
        public WeakReference<Activity> getTopActivity() {
            // Returns null rather than an empty WeakReference, so callers must test the reference
            // itself before calling get.
            return null;
        }

        @Override
        public boolean isRpCOnBackgroundForbidden() {
            // Background RPC is not reported as forbidden by default.
            return false;
        }

        @Override
        public String getDeviceId() {
            // Device id and user id are both null until a real adapter is injected.
            return null;
        }

        @Override
        public String getUserId() {
            return null;
        }
    }
}
