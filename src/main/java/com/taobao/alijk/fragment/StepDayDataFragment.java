/*
 * Shows one day's steps, distance, calories, goal and a circular progress toward the goal. The
 * view is inflated once and kept across onCreateView calls. updateData may run before or after
 * that, since it stores the bean and only touches views that already exist, and onCreateView
 * reapplies the stored bean once the views are bound.
 */
package com.taobao.alijk.fragment;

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
import com.taobao.alijk.view.CircleProgress;

public class StepDayDataFragment extends BaseFragment {

    private View contentView;
    private TextView stepDate;
    private TextView stepCount;
    private TextView stepDistance;
    private TextView stepGoalCount;
    private TextView stepCalorie;
    private CircleProgress circleProgress;
    private StepDataBean stepDataBean;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A reused view is removed from its previous parent first, because Android refuses to add
        // a view that already has a parent.
        if(contentView == null){
            contentView = initView(inflater);
        }else{
            ViewParent parent =  contentView.getParent();
            if(parent != null){
                ((ViewGroup)parent).removeView(contentView);
            }
        }
        // Applies data handed in before the views existed.
        updateData(stepDataBean);
        return contentView;
    }

    private View initView(LayoutInflater inflater) {
        contentView = inflater.inflate(R.layout.alijk_step_day_data_layout, null);
        stepDate = (TextView)contentView.findViewById(R.id.alijk_step_remember_step_date);
        stepCount = (TextView)contentView.findViewById(R.id.alijk_step_remember_step_count);
        stepDistance = (TextView)contentView.findViewById(R.id.alijk_step_remember_step_distance);
        stepGoalCount = (TextView)contentView.findViewById(R.id.alijk_step_remember_step_goal_count);
        stepCalorie = (TextView)contentView.findViewById(R.id.alijk_step_remember_step_calorie);
        circleProgress = (CircleProgress)contentView.findViewById(R.id.alijk_step_remember_step_progress);
        // Placeholder range until updateData sets max to the day's expectSteps.
        circleProgress.setMax(10000);
        circleProgress.setFinishedStrokeColor(getContext().getResources().getColor(R.color.alijk_ui_color_green_00caab));
        circleProgress.setUnfinishedStrokeColor(getContext().getResources().getColor(R.color.alijk_ui_color_gray_eeeeee));
        circleProgress.setProgress(0);
        circleProgress.setFinishedStrokeWidth(getResources().getDimension(R.dimen.alijk_space_30));
        circleProgress.setUnfinishedStrokeWidth(getResources().getDimension(R.dimen.alijk_space_30));
        circleProgress.setStartingDegree(270);
        circleProgress.showStartEndArc(true);
        return contentView;
    }

    public void updateData(StepDataBean stepDataBean){
        this.stepDataBean = stepDataBean;
        // A null bean is stored but leaves all texts and progress as they were.
        if(this.stepDataBean == null){
            return;
        }
        // Date text is the month, the month suffix resource, the day, then the day suffix
        // resource; skipped without a context.
        if(stepDate != null && getContext() != null){
            String dayS = stepDataBean.month
                    + getContext().getResources().getString(R.string.alijk_step_month)
                    + stepDataBean.day + getContext().getResources().getString(R.string.alijk_step_day);
            stepDate.setText(dayS);
        }
        // Without a StepDataItem only the date is refreshed; the other fields keep their earlier
        // values.
        if(stepDataBean.stepDataItem != null) {
            if(stepCount != null){
                stepCount.setText("" + stepDataBean.stepDataItem.actualSteps);
            }
            if(stepDistance != null){
                stepDistance.setText("" + stepDataBean.stepDataItem.distance );
            }
            if(stepCalorie != null) {
                stepCalorie.setText("" + stepDataBean.stepDataItem.calorie);
            }
            if(circleProgress != null){
                // Progress is min(actual, expected): 12000 actual steps against a 10000 goal gives
                // progress 10000, equal to max; 4000 actual steps gives 4000.
                circleProgress.setProgress( stepDataBean.stepDataItem.actualSteps < stepDataBean.stepDataItem.expectSteps ? stepDataBean.stepDataItem.actualSteps : stepDataBean.stepDataItem.expectSteps);
                circleProgress.setMax(stepDataBean.stepDataItem.expectSteps);
            }
            // Goal text is the target prefix resource, expectSteps, then the step-unit resource.
            if(stepGoalCount != null && getContext() != null) {
                stepGoalCount.setText(getContext().getResources().getString(R.string.alijk_step_target) + stepDataBean.stepDataItem.expectSteps
                        +getContext().getResources().getString(R.string.alijk_step_step));
            }
        }
    }
}
