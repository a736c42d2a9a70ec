/*
 * Shows four weekly step pages in a ViewPager inside a pull-to-refresh scroll view, with a header
 * of totals for the selected week. Pulling asks the hosting StepActivity to fetch data, and the
 * activity calls back updateDataSuccess or updateDataError, both of which end the refresh spinner.
 * Data arrives as a two-dimensional array whose row i feeds page i through WeekPagerAdapter. The
 * pager then jumps to page 3, and onPageSelected copies that page's interval, steps, distance and
 * calorie totals into the header. The inflated view is cached in contentView and reused across
 * onCreateView calls.
 */
package com.taobao.alijk.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.taobao.alijk.activity.StepActivity;
import com.taobao.alijk.base.BaseFragment;
import com.taobao.alijk.bean.StepDataBean;
import com.taobao.alijk.sport.R;

public class StepWeekFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<ScrollView>, ViewPager.OnPageChangeListener {
    private PullToRefreshScrollView pullToRefreshScrollView;
    private WeekPagerAdapter weekPagerAdapter;

    private TextView alijkStepRememberWeekDataTv;
    private TextView alijkStepRememberWeekAllStepcountTv;
    private TextView alijkStepRememberWeekAllDistanceTv;
    private TextView alijkStepRememberWeekAllCalorieTv;

    private LinearLayout alijkStepRememberWeekDataLL;

    private ViewPager alijkStepRememberWeekViewPage;

    private View contentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once. On later calls the cached view is first detached from its old
        // parent, because adding a view that still has a parent throws IllegalStateException.
        if (contentView == null) {
            contentView = initView(inflater);
        } else {
            ViewParent parent = contentView.getParent();
            if (parent != null) {
                ViewGroup viewGroup = (ViewGroup)parent;
                viewGroup.removeView(contentView);
            }
        }

        return contentView;
    }

    private View initView(LayoutInflater inflater) {
        contentView = inflater.inflate(R.layout.alijk_step_week_layout, null);
        pullToRefreshScrollView = (PullToRefreshScrollView) contentView.findViewById(R.id.alijk_step_remember_week_pulltorefresh_scrollview);
        pullToRefreshScrollView.setOnRefreshListener(this);
        pullToRefreshScrollView.setPullToRefreshEnabled(true);

        alijkStepRememberWeekViewPage = (ViewPager) contentView.findViewById(R.id.alijk_step_remember_week_viewpage);
        alijkStepRememberWeekViewPage.setOnPageChangeListener(this);

        alijkStepRememberWeekDataTv = (TextView) contentView.findViewById(R.id.alijk_step_remember_week_data_tv);

        alijkStepRememberWeekAllStepcountTv = (TextView) contentView.findViewById(R.id.alijk_step_remember_week_all_stepcount_tv);
        alijkStepRememberWeekAllDistanceTv = (TextView) contentView.findViewById(R.id.alijk_step_remember_week_all_distance_tv);
        alijkStepRememberWeekAllCalorieTv = (TextView) contentView.findViewById(R.id.alijk_step_remember_week_all_calorie_tv);

        alijkStepRememberWeekDataLL = (LinearLayout) contentView.findViewById(R.id.alijk_step_remember_week_data_ll);

        // The child fragment manager makes the page fragments belong to this fragment, so they are
        // saved and restored along with it.
        weekPagerAdapter = new WeekPagerAdapter(getChildFragmentManager());
        alijkStepRememberWeekViewPage.setAdapter(weekPagerAdapter);

        return contentView;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        requestData();
    }


    /**
     * When the fragment is detached, getActivity returns null, so the spinner is closed at once
     * instead of waiting for a callback that will not come. A host that is not a StepActivity
     * makes the cast throw ClassCastException.
     */
    private void requestData() {
        StepActivity stepActivity = (StepActivity) getActivity();
        if (stepActivity != null) {
            stepActivity.requestStepData();
        } else {
            if (pullToRefreshScrollView != null) {
                pullToRefreshScrollView.onRefreshComplete();
            }
        }
    }

    public void updateDataError() {
        if (pullToRefreshScrollView != null) {
            pullToRefreshScrollView.onRefreshComplete();
        }
    }

    /**
     * Pages are refreshed with the flag true, and then the pager moves to index 3, the last of the
     * four pages. onPageSelected is called directly because setCurrentItem does not notify the
     * listener when page 3 is already current, and the header would otherwise keep old totals.
     */
    public void updateDataSuccess(StepDataBean[][] stepDataBeans) {
        if (stepDataBeans == null) return;
        if (pullToRefreshScrollView != null) {
            pullToRefreshScrollView.onRefreshComplete();
        }

        if (weekPagerAdapter != null) {
            weekPagerAdapter.updateData(stepDataBeans);
        }

        if (alijkStepRememberWeekViewPage != null) {
            alijkStepRememberWeekViewPage.setCurrentItem(3);
        }

        if (weekPagerAdapter != null) {
            onPageSelected(3);
        }
    }

    /**
     * Fills the pages with the flag false and moves to page 3. Unlike updateDataSuccess, it
     * neither ends a refresh nor calls onPageSelected itself.
     */
    public void initData(StepDataBean[][] stepDataBeans) {
        if (stepDataBeans == null) return;

        if (weekPagerAdapter != null) {
            weekPagerAdapter.initData(stepDataBeans);
        }

        if (alijkStepRememberWeekViewPage != null) {
            alijkStepRememberWeekViewPage.setCurrentItem(3);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Reads the adapter's array directly, so position must be 0 to 3. For example, position 3
        // puts the fourth page's interval and totals into the four header text views.
        StepWeekDataFragment[] fragments = weekPagerAdapter.fragments;
        if (fragments[position] != null) {
            alijkStepRememberWeekDataTv.setText(fragments[position].getTimeInterval());
            alijkStepRememberWeekAllStepcountTv.setText(fragments[position].getAllActualSteps() + "");
            alijkStepRememberWeekAllDistanceTv.setText(fragments[position].getAllDistance() + "");
            alijkStepRememberWeekAllCalorieTv.setText(fragments[position].getAllCalorie() + "");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Builds exactly four pages up front, reusing those the fragment manager restored, and getItem
     * returns those same instances. Any data array passed in must have at least four rows, or the
     * loops throw ArrayIndexOutOfBoundsException.
     */
    private class WeekPagerAdapter extends FragmentPagerAdapter {

        /**
         * The fixed length of four sets getCount. The constructor fills every slot before the
         * adapter is used.
         */
        private StepWeekDataFragment[] fragments = new StepWeekDataFragment[4];

        private WeekPagerAdapter(FragmentManager fm) {
            super(fm);

            for (int i = 0; i < fragments.length; i ++) {
                // A restored page is the one the pager shows, under the pager's tag for it.
                Fragment restored = fm.findFragmentByTag("android:switcher:" + R.id.alijk_step_remember_week_viewpage + ":" + i);
                // A restored fragment is reused so that the instance the pager shows is the same
                // one that later receives updateData.
                StepWeekDataFragment stepWeekDataFragment = restored != null ? (StepWeekDataFragment) restored : new StepWeekDataFragment();
                fragments[i] = stepWeekDataFragment;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            return fragments == null ? 0 : fragments.length;
        }

        private void updateData(StepDataBean[][] stepDataBeans) {
            for (int i = 0; i < fragments.length; i ++) {
                // Row i of the input goes to page i, and rows beyond the fourth are ignored.
                fragments[i].updateData(stepDataBeans[i], true, getContext());
            }
            // With the default getItemPosition, which reports items as unchanged,
            // notifyDataSetChanged keeps the same four fragments instead of recreating them.
            notifyDataSetChanged();
        }

        private void initData(StepDataBean[][] stepDataBeans) {
            for (int i = 0; i < fragments.length; i ++) {
                fragments[i].updateData(stepDataBeans[i], false, getContext());
            }
            notifyDataSetChanged();
        }
    }
}
