/*
 * Shows a pager of 28 daily step pages under a scrollable weekday tab strip inside a
 * pull-to-refresh scroll view. Pulling down asks the hosting StepActivity for fresh data;
 * updateDataSuccess and updateDataError, called from outside, end the refresh, while initData
 * fills pages without touching it. Data flows into the inner adapter, which hands each bean to its
 * page, selects today's tab and titles tabs by weekday. The tab strip's scroll position is tracked
 * in offset so onPageSelected can bring a selected tab into view.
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.taobao.alijk.ScreenUtils;
import com.taobao.alijk.activity.StepActivity;
import com.taobao.alijk.base.BaseFragment;
import com.taobao.alijk.bean.StepDataBean;
import com.taobao.alijk.sport.R;
import com.taobao.alijk.view.StepTabPageIndicator;

public class StepDayFragment extends BaseFragment implements PullToRefreshBase.OnRefreshListener<ScrollView>,
        ViewPager.OnPageChangeListener, StepTabPageIndicator.OnScrollChangeListener{

    private View contentView;
    private PullToRefreshScrollView pullToRefreshScrollView;
    private StepTabPageIndicator tabPageIndicator;
    private ViewPager viewPager;
    private RememberStepPagerAdapter rememberStepPagerAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Same view caching as the day page: reuse the view and detach it from its old parent.
        if(contentView == null){
            contentView = initView(inflater);
        }else{
            ViewParent parent =  contentView.getParent();
            if(parent != null){
                ((ViewGroup)parent).removeView(contentView);
            }
        }
        return contentView;
    }

    private View initView(LayoutInflater inflater) {
        View contentView = inflater.inflate(R.layout.alijk_step_day_layout, null);
        // Built on the child fragment manager, where the pager's page fragments live and are
        // restored.
        rememberStepPagerAdapter = new RememberStepPagerAdapter(getChildFragmentManager());
        pullToRefreshScrollView = (PullToRefreshScrollView)contentView.findViewById(R.id.alijk_step_remember_step_pulltorefresh_scrollview);
        pullToRefreshScrollView.setOnRefreshListener(this);
        pullToRefreshScrollView.setPullToRefreshEnabled(true);

        tabPageIndicator = (StepTabPageIndicator)contentView.findViewById(R.id.alijk_step_remember_step_tab_page_indicator);
        tabPageIndicator.setOnPageChangeListener(this);
        tabPageIndicator.setOnScrollChangeListener(this);
        viewPager = (ViewPager) contentView.findViewById(R.id.alijk_step_remember_step_viewpage);
        // Posted so it runs after layout, when tabPageIndicator.getHeight() is measured rather
        // than 0.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // ViewPager 高度 = 屏幕可用高度 - 标签栏高度
                int height = ScreenUtils.getViewHeigth(getActivity());
                height -= tabPageIndicator.getHeight();
                viewPager.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,height));
            }
        });
        // The adapter is set before setViewPager, so the indicator binds to a pager that already
        // has its pages.
        viewPager.setAdapter(rememberStepPagerAdapter);
        tabPageIndicator.setViewPager(viewPager);
        return contentView;
    }

    @Override
    public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        requestData();
    }

    private void requestData(){
        // The cast assumes the host activity is a StepActivity; any other host throws
        // ClassCastException.
        StepActivity stepActivity = (StepActivity)getActivity();
        if(stepActivity != null){
            stepActivity.requestStepData();
        }else{
            // With no activity nothing will answer the request, so the refresh is ended here.
            if(pullToRefreshScrollView != null){
                pullToRefreshScrollView.onRefreshComplete();
            }
        }
    }

    /**
     * Horizontal scroll position of the tab strip, written by onScrollChange and read by
     * onPageSelected; 0 before any scroll.
     */
    private int offset = 0;

    public void updateDataError(){
        if(pullToRefreshScrollView != null){
            pullToRefreshScrollView.onRefreshComplete();
        }
    }

    public void updateDataSuccess(StepDataBean[] stepDataBeans){
        // Only a non-null array ends the refresh and reaches the pages.
        if(stepDataBeans != null) {
            if(pullToRefreshScrollView != null){
                pullToRefreshScrollView.onRefreshComplete();
            }
            if (rememberStepPagerAdapter != null) {
                rememberStepPagerAdapter.updateData(stepDataBeans);
            }
        }
    }

    public void initData(StepDataBean[] stepDataBeans){
        // Same page update as a successful refresh but leaves the pull-to-refresh state alone.
        if(stepDataBeans != null && rememberStepPagerAdapter != null){
            rememberStepPagerAdapter.updateData(stepDataBeans);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // 选中的标签超出可见区域时，滚动标签栏使其可见
        int width = tabPageIndicator.getWidth();
        View view = tabPageIndicator.getView(position);
        int left = view.getLeft();
        int right = view.getRight();
        // The visible strip spans offset to offset+width. Example: width 300, offset 100, marginX
        // 20; a tab ending at 450 scrolls by 450-(400-20)=70, leaving it 20 px inside the right
        // edge; a tab starting at 60 scrolls by 60-100-20=-60, leaving it 20 px inside the left
        // edge.
        int offsetLeft = offset;
        int posRight = offset + width;
        int padding = tabPageIndicator.marginX;
        if(posRight < right){
            tabPageIndicator.smoothScrollBy(right - (posRight - padding),0);
        }
        if(offsetLeft > left){
            tabPageIndicator.smoothScrollBy(left - offsetLeft - padding,0);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        offset = scrollX;
    }

    private class RememberStepPagerAdapter extends FragmentPagerAdapter{
        /**
         * All 28 pages are created once, reusing those the fragment manager restored, and getItem
         * returns these same instances for the adapter's lifetime.
         */
        private StepDayDataFragment fragments[] = new StepDayDataFragment[28];
        private StepDataBean stepDataBeans[];
        private RememberStepPagerAdapter(FragmentManager fm) {
            super(fm);
            for(int i = 0; i < fragments.length; i ++){
                // A restored page is the one the pager shows, under the pager's tag for it.
                Fragment restored = fm.findFragmentByTag("android:switcher:" + R.id.alijk_step_remember_step_viewpage + ":" + i);
                StepDayDataFragment stepDayDataFragment = restored != null ? (StepDayDataFragment) restored : new StepDayDataFragment();
                fragments[i] = stepDayDataFragment;
            }
        }

        @Override
        public Fragment getItem(int position) {
            return fragments == null? null : fragments[position];
        }

        @Override
        public int getCount() {
            return fragments == null? 0 : fragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles come from each bean's week number once data is set; before that the
            // superclass default is used.
            return stepDataBeans != null ? changeChinese(stepDataBeans[position].week) : super.getPageTitle(position);
        }

        /**
         * stepDataBeans needs at least 28 non-null entries, one per page, since each index is read
         * without checks. todayIndex ends as the last entry flagged today, or 0 when none is.
         */
        private void updateData(StepDataBean stepDataBeans[]){
            this.stepDataBeans = stepDataBeans;
            int todayIndex = 0;
            for(int i = 0; i < fragments.length; i ++){
                fragments[i].updateData(stepDataBeans[i]);
                if(stepDataBeans[i].today){
                    todayIndex = i;
                }
            }
            if(tabPageIndicator != null) {
                // The indicator rebuilds its tabs from the new titles, then today's page is
                // selected.
                tabPageIndicator.notifyDataSetChanged();
                tabPageIndicator.setCurrentItem(todayIndex);
                // Posted so it runs after the tab strip has laid out its new tabs; it scrolls
                // right by four strip widths.
                tabPageIndicator.post(new Runnable() {
                    @Override
                    public void run() {
                        tabPageIndicator.smoothScrollBy(tabPageIndicator.getWidth() * 4, 0);
                    }
                });
            }
            // Tells the pager its pages changed so it re-reads count and titles.
            notifyDataSetChanged();
        }
    }

    /**
     * Maps week 1 to 7 onto the alijk_step_day_1 to _7 strings; any other value comes back as its
     * number text, and the result is empty without a context.
     */
    private String changeChinese(int week) {
        if (null == getContext())
            return "";
        if (1 == week) {
            return getContext().getResources().getString(R.string.alijk_step_day_1);
        } else if (2 == week) {
            return getContext().getResources().getString(R.string.alijk_step_day_2);
        } else if (3 == week) {
            return getContext().getResources().getString(R.string.alijk_step_day_3);
        } else if (4 == week) {
            return getContext().getResources().getString(R.string.alijk_step_day_4);
        } else if (5 == week) {
            return getContext().getResources().getString(R.string.alijk_step_day_5);
        } else if (6 == week) {
            return getContext().getResources().getString(R.string.alijk_step_day_6);
        } else if (7 == week) {
            return getContext().getResources().getString(R.string.alijk_step_day_7);
        }
        return "" + week;
    }
}
