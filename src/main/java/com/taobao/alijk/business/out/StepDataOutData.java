/*
 * Response body of the step-statistics call: a list of per-day StepDataItem records.
 */
package com.taobao.alijk.business.out;

import java.util.List;

import mtopsdk.mtop.domain.IMTOPDataObject;

/**
 * 步数统计
 *
 */
public class StepDataOutData implements IMTOPDataObject {
    public List<StepDataItem> result; // 获取到的数据
}
