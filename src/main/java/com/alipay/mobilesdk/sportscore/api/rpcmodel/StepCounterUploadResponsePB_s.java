/*
 * Plain data holder; its four boxed fields default to null.
 */
package com.alipay.mobilesdk.sportscore.api.rpcmodel;

public class StepCounterUploadResponsePB_s {
    /**
     * 表示服务调用是否成功
     */
    public Boolean success;
    public String memo;
    public Long serverTime;
    public Integer totalStep;
}
