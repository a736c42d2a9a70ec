/*
 * Holds one day's step record together with its calendar position (year, month, day, weekday
 * number) and a today flag. Equality and hashing use only the calendar fields and the attached
 * StepDataItem, so today, data and dataS never affect either.
 */
package com.taobao.alijk.bean;

import com.taobao.alijk.business.out.StepDataItem;

public class StepDataBean {

    public StepDataItem stepDataItem; // 数据
    public boolean today; // 是不是今天
    public int year;
    public int month;
    public int day;
    public int week;
    public long data;
    public String dataS; // 表示日期
    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof StepDataBean){
            StepDataBean stepDataBean = (StepDataBean)o;
            if(this.year == stepDataBean.year
               && this.month == stepDataBean.month
               && this.day == stepDataBean.day
               && this.week == stepDataBean.week){
                if(this.stepDataItem == null && stepDataBean.stepDataItem == null){
                    return true;
                }else if(this.stepDataItem != null && stepDataBean.stepDataItem != null){
                    if(this.stepDataItem.equals(stepDataBean.stepDataItem)){
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal beans build the same digit string, so hashCode agrees with equals; the item's own
        // hash is appended only when an item is present.
        String hashCodeS = "" + this.year + this.month + this.day + this.week;
        if(this.stepDataItem != null){
            hashCodeS += this.stepDataItem.hashCode();
        }
        return hashCodeS.hashCode();
    }
}
