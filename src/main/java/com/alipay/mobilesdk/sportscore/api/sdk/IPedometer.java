package com.alipay.mobilesdk.sportscore.api.sdk;

/**
 * 获取计步器中的数据
 */
public interface IPedometer {
    /**
     * This is the shared log tag. The error codes below are negative, so they can't be confused
     * with a step count, which is zero or more.
     */
    String TAG = "PedoMeter";
    /**
     * 返回的错误码，获取步数失败
     */
    int STEP_FAILURE = -1;
    /**
     * 返回的错误码，该设备不支持计步
     */
    int STEP_UNSUPPORTED = -2;


    /**
     * 获取今天的步数，STEP_FAILURE表示失败，STEP_UNSUPPORTED表示不支持。
     */
    int getTodayStepCount();

    /**
     * 显示获取授权的提示框。
     */
    void showPermissionDialog();

    /**
     * 用于获取开始时间startDate到结束时间endDate的步数，并且返回实际查询的startDate和endDate。
     * @param startDate 查询历史步数的开始时间
     * @param endDate 查询历史步数的结束时间
     * @return long[0]: steps, long[1]: startResDate , long[2]: endResDate.
     */
    long[] getStepCount(long startDate, long endDate);
}
