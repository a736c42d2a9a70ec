/*
 * Shows four weeks of steps in two switchable fragments, a per-day view and a per-week view,
 * driven by tabs in a custom action bar. On each resume it builds 28 dated beans from Monday to
 * Sunday and hands them to both fragments. It then asks StepBusiness for that date range. Server
 * items are matched to beans through a map keyed by "yyyy-MM-dd" date strings, and both fragments
 * are refreshed. The week fragment gets the same beans cut into four rows of seven.
 */
package com.taobao.alijk.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.alijk.base.DdtBaseActivity;
import com.taobao.alijk.bean.StepDataBean;
import com.taobao.alijk.business.StepBusiness;
import com.taobao.alijk.business.out.StepDataItem;
import com.taobao.alijk.business.out.StepDataOutData;
import com.taobao.alijk.fragment.StepDayFragment;
import com.taobao.alijk.fragment.StepWeekFragment;
import com.taobao.alijk.sport.R;
import com.taobao.alijk.utils.MessageUtils;
import com.taobao.alijk.view.iconfont.IconFont;
import com.taobao.ecoupon.network.IRemoteBusinessRequestListener;
import com.taobao.ecoupon.network.business.RemoteBusiness;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import mtopsdk.mtop.domain.MtopResponse;

public class StepActivity extends DdtBaseActivity implements IRemoteBusinessRequestListener {

    private FragmentManager fm;
    private String STEP_DAY_FRAGMET_TAG = StepDayFragment.class.getSimpleName();
    private String STEP_WEEK_FRAGMET_TAG = StepWeekFragment.class.getSimpleName();
    private StepDayFragment mStepDayFragment;
    private StepWeekFragment mStepWeekFragment;

    private TextView alijkStepSportEntryText;
    private TextView alijkStepWeekEntryText;
    private IconFont alijkStepSportEntryIcon;
    private IconFont alijkStepWeekEntryIcon;
    private int selectColorResId = R.color.white;
    private int unSelectColorResId = R.color.ddt_white_50;

    /**
     * Always 28 entries once built, oldest first, with index 0 a Monday and index 27 a Sunday.
     */
    private StepDataBean[] stepDataBeans;
    /**
     * Rebuilt with the array on every request. Keys are unique because the 28 dates are
     * consecutive.
     */
    private Map<String, StepDataBean> stepDataMap;

    private StepBusiness stepBusiness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alijk_step_mian_layout);
        fm = getSupportFragmentManager();

        stepBusiness = new StepBusiness();
        stepBusiness.setRemoteBusinessRequestListener(this);

        initActionBar();

        // Must follow initActionBar, because it colours the tab views that initActionBar assigns.
        // Called earlier, those fields would be null.
        stateCheckFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the date range and re-requests on every resume, so the data follows the current
        // date.
        requestStepData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stepBusiness.destroy();
    }

    private void stateCheckFragment() {
        if (fm != null) {
            // Looking up by tag reuses fragments the manager restored after recreation, instead of
            // adding duplicates to the container.
            mStepDayFragment = (StepDayFragment) fm.findFragmentByTag(STEP_DAY_FRAGMET_TAG);
            if (mStepDayFragment == null) {
                mStepDayFragment = new StepDayFragment();
                fm.beginTransaction().add(R.id.alijk_step_fragment_container, mStepDayFragment, STEP_DAY_FRAGMET_TAG)
                        .commit();
            }

            mStepWeekFragment = (StepWeekFragment) fm.findFragmentByTag(STEP_WEEK_FRAGMET_TAG);
            if (mStepWeekFragment == null) {
                mStepWeekFragment = new StepWeekFragment();
                fm.beginTransaction().add(R.id.alijk_step_fragment_container, mStepWeekFragment, STEP_WEEK_FRAGMET_TAG)
                        .commit();
            }
            // The day view is shown first, matching the tab colours set below.
            fm.beginTransaction().show(mStepDayFragment).hide(mStepWeekFragment).commit();
        }
        alijkStepSportEntryIcon.setTextColor(getResources().getColor(selectColorResId));
        alijkStepSportEntryText.setTextColor(getResources().getColor(selectColorResId));
        alijkStepWeekEntryIcon.setTextColor(getResources().getColor(unSelectColorResId));
        alijkStepWeekEntryText.setTextColor(getResources().getColor(unSelectColorResId));
    }

    private void skipStepSportFragment() {
        if (fm != null) {
            mStepDayFragment = (StepDayFragment) fm.findFragmentByTag(STEP_DAY_FRAGMET_TAG);
            if (mStepDayFragment == null) {
                mStepDayFragment = new StepDayFragment();
                fm.beginTransaction().add(R.id.alijk_step_fragment_container, mStepDayFragment, STEP_DAY_FRAGMET_TAG)
                        .commit();
            }
            fm.beginTransaction().show(mStepDayFragment).commit();

            mStepWeekFragment = (StepWeekFragment) fm.findFragmentByTag(STEP_WEEK_FRAGMET_TAG);
            // Hiding is skipped if the week fragment was never added.
            if (mStepWeekFragment != null) {
                fm.beginTransaction().hide(mStepWeekFragment).commit();
            }
        }
        alijkStepSportEntryIcon.setTextColor(getResources().getColor(selectColorResId));
        alijkStepSportEntryText.setTextColor(getResources().getColor(selectColorResId));
        alijkStepWeekEntryIcon.setTextColor(getResources().getColor(unSelectColorResId));
        alijkStepWeekEntryText.setTextColor(getResources().getColor(unSelectColorResId));
    }

    private void skipStepWeekFragment() {
        if (fm != null) {
            mStepWeekFragment = (StepWeekFragment) fm.findFragmentByTag(STEP_WEEK_FRAGMET_TAG);
            if (mStepWeekFragment == null) {
                mStepWeekFragment = new StepWeekFragment();
                fm.beginTransaction().add(R.id.alijk_step_fragment_container, mStepWeekFragment, STEP_WEEK_FRAGMET_TAG)
                        .commit();
            }
            fm.beginTransaction().show(mStepWeekFragment).commit();

            mStepDayFragment = (StepDayFragment) fm.findFragmentByTag(STEP_DAY_FRAGMET_TAG);
            // Hiding is skipped if the day fragment was never added.
            if (mStepDayFragment != null) {
                fm.beginTransaction().hide(mStepDayFragment).commit();
            }
        }
        alijkStepSportEntryIcon.setTextColor(getResources().getColor(unSelectColorResId));
        alijkStepSportEntryText.setTextColor(getResources().getColor(unSelectColorResId));
        alijkStepWeekEntryIcon.setTextColor(getResources().getColor(selectColorResId));
        alijkStepWeekEntryText.setTextColor(getResources().getColor(selectColorResId));
    }

    private void initActionBar() {
        ActionBar mActionBar = getSupportActionBar();
        View actionBarView = LayoutInflater.from(this).inflate(R.layout.alijk_step_main_actionbar, null);
        LinearLayout alijkStepSportEntry = (LinearLayout) actionBarView.findViewById(R.id.alijk_step_sport_entry);
        alijkStepSportEntryIcon = (IconFont) actionBarView.findViewById(R.id.alijk_step_sport_entry_icon);
        alijkStepSportEntryText = (TextView) actionBarView.findViewById(R.id.alijk_step_sport_entry_text);
        LinearLayout alijkStepWeekEntry = (LinearLayout) actionBarView.findViewById(R.id.alijk_step_week_entry);
        alijkStepWeekEntryIcon = (IconFont) actionBarView.findViewById(R.id.alijk_step_week_entry_icon);
        alijkStepWeekEntryText = (TextView) actionBarView.findViewById(R.id.alijk_step_week_entry_text);

        alijkStepSportEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipStepSportFragment();
            }
        });

        alijkStepWeekEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipStepWeekFragment();
            }
        });

        View left = actionBarView.findViewById(R.id.alijk_step_sport_actionbar_back);
        left.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // MATCH_PARENT on both axes lets the custom view fill the whole action bar.
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);
        mActionBar.setCustomView(actionBarView, lp);
        mActionBar.show();
    }

    public void requestStepData() {
        // buildStepDataBeans also rebuilds stepDataMap, which onSuccess needs to place server results.
        stepDataBeans = buildStepDataBeans();
        // Fragments get the dates before the server replies, so they can draw before results
        // arrive.
        initData();
        // Bean timestamps keep the current time of day, so the range runs from now on the first
        // Monday to now on the last Sunday.
        long startData = stepDataBeans[0].data;
        long endData = stepDataBeans[stepDataBeans.length - 1].data;
        stepBusiness.getStepData(startData, endData);
    }

    /**
     * 生成以本周日结束的最近四周（28天）的日期数据
     */
    private StepDataBean[] buildStepDataBeans() {
        // Normalises DAY_OF_WEEK (Sunday=1 … Saturday=7) to Monday=1 … Sunday=7. It then moves to
        // this week's Sunday and steps back 27 days. Example: on a Wednesday, DAY_OF_WEEK 4 gives
        // week 3. Adding 4 days reaches Sunday S, and S-27 is the Monday three weeks before this
        // week's Monday.
        StepDataBean[] stepDataBeans = new StepDataBean[28];

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        calendar.setFirstDayOfWeek(Calendar.MONDAY);
        int week = calendar.get(Calendar.DAY_OF_WEEK);
        if (--week == 0) {
            week = 7;
        }

        // Captured before the calendar is shifted, so each bean can be compared against the real
        // current date.
        int toMonth = calendar.get(Calendar.MONTH) + 1;
        int toDay = calendar.get(Calendar.DATE);
        calendar.add(Calendar.DATE, 7 - week);
        calendar.add(Calendar.DATE, -27);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Keys name the day in the calendar's GMT+8 zone too.
        sdf.setTimeZone(calendar.getTimeZone());
        stepDataMap = new HashMap<String, StepDataBean>();

        for (int i = 0; i < stepDataBeans.length; i++) {
            StepDataBean stepDataBean = new StepDataBean();
            stepDataBean.year = calendar.get(Calendar.YEAR);
            stepDataBean.month = calendar.get(Calendar.MONTH) + 1;
            stepDataBean.day = calendar.get(Calendar.DATE);
            // The same Monday=1 … Sunday=7 mapping is applied to each bean.
            stepDataBean.week = calendar.get(Calendar.DAY_OF_WEEK);
            if (--stepDataBean.week == 0) {
                stepDataBean.week = 7;
            }
            stepDataBean.data = calendar.getTimeInMillis();
            stepDataBean.dataS = sdf.format(new Date(stepDataBean.data));
            // Compares month and day only. Within 28 consecutive days a matching pair can only be
            // today.
            stepDataBean.today = toMonth == stepDataBean.month && toDay == stepDataBean.day;
            stepDataBeans[i] = stepDataBean;
            stepDataMap.put(stepDataBean.dataS, stepDataBean);
            calendar.add(Calendar.DATE, 1);
        }

        return stepDataBeans;
    }

    @Override
    public void onError(RemoteBusiness remoteBusiness, Object context, int requestType, MtopResponse mtopResponse) {
        // A toast is shown for any failed request type.
        MessageUtils.showToast(mtopResponse.getRetMsg());
        // Both views get the error state, but the toast is shown for every request type.
        if (requestType == StepBusiness.TYPE_API_GET_DAY_STEPS_TO_JK) {
            if (mStepDayFragment != null) {
                mStepDayFragment.updateDataError();
            }
            if (mStepWeekFragment != null) {
                mStepWeekFragment.updateDataError();
            }
        }
    }

    @Override
    public void onSuccess(RemoteBusiness remoteBusiness, Object context, int requestType, Object data) {
        if (requestType == StepBusiness.TYPE_API_GET_DAY_STEPS_TO_JK) {
            try {
                StepDataOutData stepDataOutData = (StepDataOutData) data;
                if (stepDataOutData != null) {
                    // Both formats use the device's default zone, so parsing and reformatting
                    // keeps the date part of the server string as written. For example,
                    // "2000-01-05 23:10:00" gives the key "2000-01-05".
                    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
                    List<StepDataItem> result = stepDataOutData.result;
                    // A ParseException on any item ends the loop, and updateData is then not
                    // called.
                    for (int i = 0; i < result.size(); i++) {
                        StepDataItem stepDataItem = result.get(i);
                        String day = dayFormat.format(timeFormat.parse(stepDataItem.dataGenerationTime));
                        // A day outside the 28 shown is skipped.
                        if (stepDataMap != null && stepDataMap.get(day) != null) {
                            StepDataBean stepDataBean = stepDataMap.get(day);
                            // If several items fall on one day, the last one wins.
                            stepDataBean.stepDataItem = stepDataItem;
                        }
                    }
                    updateData();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateData() {
        if (mStepDayFragment != null) {
            mStepDayFragment.updateDataSuccess(stepDataBeans);
        }
        if (mStepWeekFragment != null) {
            // Row i receives indexes 7i to 7i+6; row 2, for example, takes beans 14 to 20. Each
            // row therefore runs Monday to Sunday.
            StepDataBean[][] beans = new StepDataBean[4][7];
            for (int i = 0; i < beans.length; i++) {
                System.arraycopy(stepDataBeans, i * beans[i].length, beans[i], 0, beans[i].length);
            }
            mStepWeekFragment.updateDataSuccess(beans);
        }
    }

    private void initData() {
        if (mStepDayFragment != null) {
            mStepDayFragment.initData(stepDataBeans);
        }
        if (mStepWeekFragment != null) {
            // Uses the same four-by-seven split as updateData, so both fragments index identical
            // rows.
            StepDataBean[][] beans = new StepDataBean[4][7];
            for (int i = 0; i < beans.length; i++) {
                System.arraycopy(stepDataBeans, i * beans[i].length, beans[i], 0, beans[i].length);
            }
            mStepWeekFragment.initData(beans);
        }
    }
}
