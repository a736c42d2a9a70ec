/*
 * Shows a week of step data: each weekday label gets its day of month, a start--end interval
 * string and 7-day totals of steps, calories and distance are built for the getters, and the array
 * may be passed to WeekTrendView. updateData stores the array and can run before the view exists;
 * then labels are skipped but totals and interval are still computed, and onCreateView reapplies
 * the stored array with the trend view enabled.
 */
package com.taobao.alijk.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import com.taobao.alijk.base.BaseFragment;
import com.taobao.alijk.bean.StepDataBean;
import com.taobao.alijk.sport.R;
import com.taobao.alijk.view.WeekTrendView;

/**
 * 一周步数数据
 *
 */
public class StepWeekDataFragment extends BaseFragment {

    private View contentView;
    private TextView monday;
    private TextView tuesday;
    private TextView wednesday;
    private TextView thursday;
    private TextView friday;
    private TextView saturday;
    private TextView sunday;
    private WeekTrendView weekTrendView;
    private StepDataBean stepDataBeans[]; // 网络得到的 七天的 数据
    private StringBuffer timeInterval; // 时间区间[开始时间-结束时间],从第一条，到最后一条 7天
    private int allActualSteps; // 7天内的所有步数
    private int allCalorie; // 7 天内的所有卡路里
    private double allDistance; // 7天内的所有距离

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated once and reused, detached from any old parent before being
        // returned.
        if(contentView == null){
            contentView = initView(inflater);
        }else{
            ViewParent parent =  contentView.getParent();
            if(parent != null){
                ((ViewGroup)parent).removeView(contentView);
            }
        }
        // Reapplies stored data now that the labels and trend view exist.
        updateData(stepDataBeans, true,getContext());
        return contentView;
    }

    private View initView(LayoutInflater inflater) {
        contentView = inflater.inflate(R.layout.alijk_step_week_data_layout, null);
        weekTrendView = (WeekTrendView)contentView.findViewById(R.id.alijk_step_week_data_week_trend_view);
        monday = (TextView)contentView.findViewById(R.id.alijk_step_week_data_monday_tv);
        tuesday = (TextView)contentView.findViewById(R.id.alijk_step_week_data_tuesday_tv);
        wednesday = (TextView)contentView.findViewById(R.id.alijk_step_week_data_wednesday_tv);
        thursday = (TextView)contentView.findViewById(R.id.alijk_step_week_data_thursday_tv);
        friday = (TextView)contentView.findViewById(R.id.alijk_step_week_data_friday_tv);
        saturday = (TextView)contentView.findViewById(R.id.alijk_step_week_data_saturday_tv);
        sunday = (TextView)contentView.findViewById(R.id.alijk_step_week_data_sunday_tv);
        return contentView;
    }

    /**
     * Empty until updateData has run with a non-null array.
     */
    public String getTimeInterval(){
        return timeInterval != null? timeInterval.toString() : "";
    }


    public int getAllActualSteps(){
        return allActualSteps;
    }


    public int getAllCalorie(){
        return allCalorie;
    }


    public double getAllDistance(){
        return allDistance;
    }

    public void updateData(StepDataBean stepDataBeans[],boolean updateTrendView,Context context){
        this.stepDataBeans = stepDataBeans;
        // A null array is stored but keeps the previous totals, interval and labels.
        if(this.stepDataBeans == null){
            return;
        }
        // Totals and interval restart on every call so repeated updates do not add up.
        timeInterval = new StringBuffer();
        allActualSteps = 0;
        allCalorie = 0;
        allDistance = 0;
        // Week numbers outside 1 to 7 set no label and add no interval text but still count toward
        // the totals.
        for(StepDataBean stepDataBean : stepDataBeans){
            if(stepDataBean != null) {
                // Week 1 opens the interval with a trailing "--" and week 7 closes it, in array
                // order; if the week 7 bean comes first, its part is written before the start.
                if (stepDataBean.week == 1 ) {
                    // Without a context the interval text is left out, yet the day labels and
                    // totals are still filled.
                    if (context != null) {
                        timeInterval.append(stepDataBean.month)
                                .append(context.getResources().getString(R.string.alijk_step_month))
                                .append(stepDataBean.day)
                                .append(context.getResources().getString(R.string.alijk_step_day)).append("--");
                    }
                    if (monday != null) {
                        monday.setText("" + stepDataBean.day);
                    }
                } else if (stepDataBean.week == 2) {
                    if (tuesday != null) {
                        tuesday.setText("" + stepDataBean.day);
                    }
                } else if (stepDataBean.week == 3) {
                    if (wednesday != null) {
                        wednesday.setText("" + stepDataBean.day);
                    }
                } else if (stepDataBean.week == 4) {
                    if (thursday != null) {
                        thursday.setText("" + stepDataBean.day);
                    }
                }else if(stepDataBean.week == 5){
                    if(friday != null) {
                        friday.setText("" + stepDataBean.day);
                    }
                }else if(stepDataBean.week == 6){
                    if(saturday != null) {
                        saturday.setText("" + stepDataBean.day);
                    }
                }else if(stepDataBean.week == 7){
                    if(sunday != null) {
                        sunday.setText("" + stepDataBean.day);
                    }
                    if (context != null) {
                        timeInterval.append(stepDataBean.month)
                                .append(context.getResources().getString(R.string.alijk_step_month))
                                .append(stepDataBean.day)
                                .append(context.getResources().getString(R.string.alijk_step_day));
                    }
                }
            }
            // Null beans and beans without a StepDataItem add nothing to the totals.
            if(stepDataBean != null && stepDataBean.stepDataItem != null) {
                allActualSteps += stepDataBean.stepDataItem.actualSteps;
                allCalorie += stepDataBean.stepDataItem.calorie;
                allDistance += stepDataBean.stepDataItem.distance;
            }
        }
        // The trend view gets the whole array only when updateTrendView is true.
        if(updateTrendView) {
            if (weekTrendView != null) {
                weekTrendView.setStepDataBeans(stepDataBeans); // 传入数据
            }
        }
    }
}
