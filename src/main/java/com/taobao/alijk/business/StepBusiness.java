/*
 * Issues the weekly step-statistics remote call: getStepData packs the query range into a
 * GetDayStepInData, marks it as needing an ecode and a session, and hands it to startRequest with
 * StepDataOutData as the response class.
 */
package com.taobao.alijk.business;

import com.taobao.alijk.business.in.GetDayStepInData;
import com.taobao.alijk.business.out.StepDataOutData;
import com.taobao.ecoupon.network.business.RemoteBusiness;

public class StepBusiness extends BaseRemoteBusiness {

    public static final int TYPE_API_GET_DAY_STEPS_TO_JK = 1002;// 获取步数统计
    private static final String API_GET_DAY_STEPS_TO_JK = "mtop.briretec.weekstep.statistics";

    /**
     *  获取时间段内的步数数据
     * @param beginDate 开始时间
     * @param endDate 结束时间
     * @return RemoteBusiness
     */
    public RemoteBusiness getStepData(long beginDate, long endDate){
        GetDayStepInData getDayStepInData = new GetDayStepInData();
        getDayStepInData.queryStartDate = beginDate;
        getDayStepInData.queryEndDate = endDate;
        getDayStepInData.setAPI_NAME(API_GET_DAY_STEPS_TO_JK);
        getDayStepInData.setVERSION("1.0");
        getDayStepInData.setNEED_ECODE(true);
        getDayStepInData.setNEED_SESSION(true);
        // The returned RemoteBusiness comes straight from startRequest; the range values are
        // passed through unchecked.
        return this.startRequest(getDayStepInData, StepDataOutData.class, TYPE_API_GET_DAY_STEPS_TO_JK);
    }
}
