/*
 * Resolves step settings by key, asking the remote "alijk_step_config" namespace first and falling
 * back to a built-in default table. getIntegerConfig and getLongConfig parse the string result and
 * report -1 when it is missing or not a number. A separate flag, set through init, records the
 * isTaobao mode for the other step classes.
 */
package com.taobao.alijk.step;

import com.taobao.diandian.util.TaoLog;
import com.taobao.orange.OrangeConfig;
import com.taobao.orange.OrangeConfigListenerV1;

import java.util.HashMap;
import java.util.Map;

public class StepConfig {

    private static String TAG = "AlijkStepConfig";

    private static StepConfig sInstance = null;

    private static String ALIJK_STEP_CONFIG_NAME_SPACE = "alijk_step_config";

    private static Map<String, String> sStepDefaultConfig;

    /**
     * Stays true until init is called.
     */
    private boolean mIsTaobao = true;

    static {
        // Defaults are strings holding milliseconds or "HH:mm" times. For example,
        // "step_upload_period" is 7200000 ms (two hours) and "step_allow_upload_start_time" is
        // 06:00. Keys absent here, such as "alijk_step_inteval", resolve to null.
        sStepDefaultConfig = new HashMap<String, String>();
        sStepDefaultConfig.put("step_register_startup_delay" , "60000");
        sStepDefaultConfig.put("step_register_startup_delay_windows" , "3600000");
        sStepDefaultConfig.put("step_upload_delay" , "60000");
        sStepDefaultConfig.put("step_upload_delay_window" , "3600000");
        sStepDefaultConfig.put("step_upload_period" , "7200000");
        sStepDefaultConfig.put("step_background_upload_to_briretec" , "false");
        sStepDefaultConfig.put("step_background_upload_to_alipay" , "false");
        sStepDefaultConfig.put("step_allow_upload_start_time" , "06:00");
        sStepDefaultConfig.put("step_allow_upload_end_time" , "22:00");
    }

    private StepConfig() {
        // The value read here is discarded, and the listener below only logs updates. Each getter
        // queries OrangeConfig afresh, so new remote values apply on the next read.
        OrangeConfig.getInstance().getConfig(ALIJK_STEP_CONFIG_NAME_SPACE, "step_upload_delay", null);

        OrangeConfig.getInstance().registerListener(new String[]{ALIJK_STEP_CONFIG_NAME_SPACE}, new OrangeConfigListenerV1() {
                @Override
                public void onConfigUpdate(String namespace, boolean fromCache) {
                TaoLog.Logw(TAG, "onConfigUpdate, fromCache: " + fromCache);
            }
        });
    }

    public static StepConfig getInstance(){
        if(sInstance == null){
            sInstance = new StepConfig();
    }
        return sInstance;
    }

    public void init(boolean isTaobao) {
        mIsTaobao = isTaobao;
    }

    public boolean isTaobaoEnv() {
        return mIsTaobao;
    }

    public String getConfig(String keyName){
        String value = OrangeConfig.getInstance().getConfig(ALIJK_STEP_CONFIG_NAME_SPACE, keyName, null);
        TaoLog.Logw(TAG, "getConfig from config manager, key: " + keyName + ", value: "  + value);

        if (value == null) {
            value = getDefaultConfig(keyName);
            TaoLog.Logw(TAG, "default key: " + keyName + ", value: "  + value);
        }

        return value;
    }

    public Long getLongConfig(String keyName) {
        // -1 doubles as the failure value, so a configured "-1" looks the same to callers as a
        // missing or malformed value.
        long result = -1;
        try {
            result = Long.valueOf(getConfig(keyName)).longValue();
        } catch (Exception e) {
        }
        return result;
    }

    public Integer getIntegerConfig(String keyName) {
        int result = -1;
        try {
            result = Integer.valueOf(getConfig(keyName)).intValue();
        } catch (Exception e) {
        }
        return result;
    }

    private static String getDefaultConfig(String keyName) {
        return sStepDefaultConfig.get(keyName);
    }

    /**
     * Writes into the static default table shared by every caller; a remote value for the same key
     * still takes precedence in getConfig.
     */
    public void setValue(String key, String value) {
        sStepDefaultConfig.put(key, value);
    }
}
