/*
 * Request fields for the app step upload, set by StepBusiness.
 */
package com.taobao.alijk.step.business.in;

import com.taobao.ecoupon.network.DianApiInData;

public class UploadStepDataFromJk extends DianApiInData {
    public String stepData;//json数组 各个时间点的步数
}
