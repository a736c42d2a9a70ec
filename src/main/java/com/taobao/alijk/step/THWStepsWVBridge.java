/*
 * Provides a WindVane JS bridge that answers three actions from web pages: isHealthDataAvailable,
 * getStepsByDay and isAuthorizationStatusDetermined. The first and last reply synchronously with a
 * single boolean. getStepsByDay turns counting on if it is off and shows the pedometer permission
 * dialog. It then replies asynchronously with today's count keyed by date and uploads that count
 * through StepUploader. execute returns true for these actions and false for any other.
 */
package com.taobao.alijk.step;

import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.text.TextUtils;

import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.mobilesdk.sportscore.api.SportsCoreFactory;
import com.alipay.mobilesdk.sportscore.api.interfaces.GetStepsListener;
import com.alipay.mobilesdk.sportscore.api.sdk.IPedometer;
import com.alipay.mobilesdk.sportscore.api.sdk.PedometerFactory;
import com.taobao.diandian.util.TaoLog;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class THWStepsWVBridge extends WVApiPlugin {
    public static final String TAG = "AlijkStepTHWStepsWVBridge";
    /**
     * One formatter per plugin instance; it formats only the date key in the getStepsByDay reply.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public boolean execute(String action, String params, final WVCallBackContext callback) {
        long startTime = System.currentTimeMillis();
        if ("isHealthDataAvailable".equals(action)) {
            WVResult result = new WVResult();
            JSONObject jsonObject = new JSONObject();
            // mContext is inherited from WVApiPlugin.
            boolean isAvailable = SportsCoreFactory.getSportsContext().deviceSupport(mContext);
            TaoLog.Loge(TAG, "isHealthDataAvailable:" + isAvailable);
            try {
                jsonObject.put("isAvailable", isAvailable);
            } catch (JSONException e) {
                TaoLog.Loge(TAG, "isHealthDataAvailable JSONException:" + e);
            }
            result.setData(jsonObject);
            callback.success(result);
            TaoLog.Logd(TAG, "isHealthDataAvailable cost time:" + (System.currentTimeMillis() - startTime));
            return true;
        } else if ("getStepsByDay".equals(action)) {
            if (SportsCoreFactory.getSportsContext().deviceSupport(mContext)) {
                // The first call that finds the counter off persists the flag and starts counting;
                // later calls skip this step.
                if (!StepSharePreferencesUtil.isStepCounterOn(mContext)) {
                    StepSharePreferencesUtil.setStepCounterOn(mContext, true);
                    StepCounter.getInstance().startStepCounting();
                }

                // Any Throwable from obtaining the pedometer or showing the dialog is logged, so
                // the step query below still runs.
                try {
                    IPedometer pedometerService = PedometerFactory.getInstance(mContext).getThirdpartyPedometer();
                    if (null != pedometerService) {
                        pedometerService.showPermissionDialog();
                    } else {
                        LoggerFactory.getTraceLogger().warn("PedoMeter", "H5HealthKitPlugin#handlePermissionDialog IPedometer == null");
                    }
                } catch (Throwable throwable) {
                    LoggerFactory.getTraceLogger().error("PedoMeter", throwable);
                }
                // The listener fires later, so execute returns before the page gets its reply and
                // the logged cost time covers only the setup.
                SportsCoreFactory.getSportsContext().getCurrentDailySteps(mContext, new GetStepsListener() {
                    @Override
                    public void onStepsGet(int step) {
                        TaoLog.Loge(TAG, "onStepsGet:" + step);
                        WVResult result = new WVResult();
                        try {
                            JSONObject jsonObject = new JSONObject();
                            // Error codes sent to the page: 105 when isAlert is set on an EMUI
                            // device, 99 when the count is -1, and 1 below when the device is not
                            // supported.
                            if (SportsCoreFactory.getSportsContext().isAlert(mContext) && isEMUI()) {
                                TaoLog.Loge(TAG, "onStepsGet:HUAWEI permission denied");
                                jsonObject.put("error", 105);
                                result.setData(jsonObject);
                                callback.error(result);
                            } else {
                                if (step == -1) {
                                    jsonObject.put("error", 99);
                                    result.setData(jsonObject);
                                    callback.error(result);
                                } else {
                                    JSONArray jsonArray = new JSONArray();
                                    JSONObject step2Json = new JSONObject();
                                    // Example reply for 3200 steps: {"steps":[{"<today as
                                    // yyyy-MM-dd>":3200}]}.
                                    step2Json.put(dateFormat.format(new Date()), step);
                                    jsonArray.put(step2Json);
                                    jsonObject.put("steps", jsonArray);
                                    result.setData(jsonObject);
                                    // After replying, the same count is uploaded through
                                    // uploadStepToJk, the device-id path, whatever isTaobaoEnv
                                    // says.
                                    callback.success(result);
                                    //上传
                                    StepUploader.getInstance().uploadStepToJk(step);
                                }
                            }
                        } catch (JSONException e) {
                            TaoLog.Loge(TAG, "getStepsByDay JSONException:" + e);
                        }
                    }
                });

            } else {
                WVResult result = new WVResult();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("error", 1);
                } catch (JSONException e) {
                    TaoLog.Loge(TAG, "getStepsByDay device not support JSONException:" + e);
                }
                result.setData(jsonObject);
                callback.error(result);
            }
            TaoLog.Logd(TAG, "getStepsByDay cost time:" + (System.currentTimeMillis() - startTime));
            return true;
        } else if ("isAuthorizationStatusDetermined".equals(action)) {
            WVResult result = new WVResult();
            JSONObject jsonObject = new JSONObject();
            // Here "determined" is simply the persisted counter-on flag, which getStepsByDay sets
            // to true.
            boolean isDetermined = StepSharePreferencesUtil.isStepCounterOn(mContext);
            TaoLog.Loge(TAG, "isAuthorizationStatusDetermined:" + isDetermined);
            try {
                jsonObject.put("isDetermined", isDetermined);
            } catch (JSONException e) {
                TaoLog.Loge(TAG, "isAuthorizationStatusDetermined JSONException:" + e);
            }
            result.setData(jsonObject);
            callback.success(result);
            TaoLog.Logd(TAG, "isAuthorizationStatusDetermined cost time:" + (System.currentTimeMillis() - startTime));
            return true;
        }

        // Returning false reports the action as not handled by this plugin.
        return false;
    }

    /**
     * Reads the ro.build.version.emui system property through reflection on the hidden
     * SystemProperties.get. Any reflection failure leaves the property null, and a null or empty
     * value gives false. invoke gets the Class object as its receiver, which a static method
     * ignores.
     */
    public boolean isEMUI() {
        String property = null;
        try {
            Class<?> clzSystemProperties = Class.forName("android.os.SystemProperties");
            Method getMethod = clzSystemProperties.getDeclaredMethod("get", String.class);
            property = (String) getMethod.invoke(clzSystemProperties, "ro.build.version.emui");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return !TextUtils.isEmpty(property);
    }

}
