/*
 * Serializable record holding a device id, its last record time and a type code.
 */
package com.alipay.mpaas.stepcounter.core.model;

import java.io.Serializable;

public class StepCounterDeviceInfo implements Serializable {

    public String deviceId;
    public long   lastRecordTime;
    public int    type;
}
