/*
 * Request fields for a device step upload, set by StepBusiness.
 */
package com.taobao.alijk.step.business.in;

import com.taobao.ecoupon.network.DianApiInData;

public class UploadStepData extends DianApiInData {
    public String deviceId;//手环id
    public int stepCount;//手环回传的步数
}
