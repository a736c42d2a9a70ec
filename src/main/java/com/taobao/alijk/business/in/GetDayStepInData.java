/*
 * Request input for step statistics: query start and end times as longs.
 */
package com.taobao.alijk.business.in;

import com.taobao.ecoupon.network.DianApiInData;

/**
 *  步数统计请求参数：开始时间，结束时间。
 */
public class GetDayStepInData extends DianApiInData {

    public long queryStartDate;
    public long queryEndDate;

}
