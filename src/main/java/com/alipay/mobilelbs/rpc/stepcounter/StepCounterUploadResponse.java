/*
 * Plain Serializable reply to a step upload: outcome, memo, error code, the day's summed steps and
 * a server time.
 */
package com.alipay.mobilelbs.rpc.stepcounter;

import java.io.Serializable;

public class StepCounterUploadResponse implements Serializable {
    public boolean success;
    public String  memo;
    public int     errCode;
    public int     totalStep; // 目前当天所有设备总的sum
    public long serverTime;
}
