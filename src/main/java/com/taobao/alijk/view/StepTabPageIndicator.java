/*
 * Keeps one TextView per adapter page inside a horizontal LinearLayout, which is the scroll view's
 * only child. notifyDataSetChanged rebuilds the tabs from the pager's adapter. onMeasure sizes
 * each tab to a seventh of the strip's width. The selected index is tracked in selectedTabIndex
 * and shown by markSelected through the selected state, white or half-white text colour, and bold
 * type. Selection follows pager page events, tab clicks, and setCurrentItem. A pager must be bound
 * with setViewPager before notifyDataSetChanged or setCurrentItem is called.
 */
package com.taobao.alijk.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.alijk.sport.R;

/**
 * A horizontally scrolling strip of tabs, one per page of the bound ViewPager, titled by the
 * adapter's getPageTitle. Seven tabs fill the strip's width; the selected tab is marked. The
 * pager's page events are forwarded to the listener set with setOnPageChangeListener.
 */
public class StepTabPageIndicator extends HorizontalScrollView implements PageIndicator {

    /**
     * Tabs shown across the strip's width.
     */
    private static final int VISIBLE_TABS = 7;

    /**
     * Horizontal margin of every tab, in pixels.
     */
    public int marginX;

    /**
     * Holds only TextViews created in notifyDataSetChanged, which lets markSelected cast every
     * child.
     */
    private final LinearLayout tabLayout;
    private ViewPager viewPager;
    /**
     * May be null; the pager events are then only used to mark the tab.
     */
    private ViewPager.OnPageChangeListener listener;
    private OnScrollChangeListener onScrollChangeListener;
    /**
     * Starts at 0 and is clamped to the last page whenever the tabs are rebuilt.
     */
    private int selectedTabIndex;

    public interface OnScrollChangeListener {
        void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The click does not mark the tab itself; the pager's onPageSelected does, if the page
            // changes.
            int index = tabLayout.indexOfChild(view);
            if (viewPager != null && index >= 0) {
                viewPager.setCurrentItem(index);
            }
        }
    };

    public StepTabPageIndicator(Context context) {
        this(context, null);
    }

    public StepTabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        marginX = (int) getResources().getDimension(R.dimen.alijk_space_6);
        tabLayout = new LinearLayout(context);
        tabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Every scroll of the strip, whether by the user or by the code, is passed on.
     */
    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        onScrollChangeListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangeListener != null) {
            onScrollChangeListener.onScrollChange(this, l, t, oldl, oldt);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (width > 0) {
            // Example: a 1080 px strip with a 12 px margin gives 1080 / 7 = 154, minus 24, so each
            // tab is 130 px. A result below zero is raised to 0.
            int tabWidth = Math.max(0, width / VISIBLE_TABS - 2 * marginX);
            for (int i = 0; i < tabLayout.getChildCount(); i++) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLayout.getChildAt(i).getLayoutParams();
                // Set before super.onMeasure so this measure pass already uses the new widths.
                lp.width = tabWidth;
            }
        }
        // A zero width (for example an unspecified spec) leaves the tabs at their last width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The tab view of the given page.
     */
    public View getView(int position) {
        // Null when the position has no tab.
        return tabLayout.getChildAt(position);
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Rebinding the same pager does nothing and does not rebuild the tabs.
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            // Detaches from the old pager first so its events stop reaching this strip.
            viewPager.removeOnPageChangeListener(this);
        }
        if (view.getAdapter() == null) {
            // Thrown before any field changes, but after the old pager was detached.
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        viewPager = view;
        view.addOnPageChangeListener(this);
        // Builds the tabs right away, so they match the new adapter.
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        // Binding runs first because setCurrentItem throws while no pager is bound.
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        tabLayout.removeAllViews();
        // Needs a bound pager; called before setViewPager it fails on the null pager.
        PagerAdapter adapter = viewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.alijk_space_30));
            // The tab text is whatever getPageTitle returns for that page.
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(tabClickListener);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // marginX is read here only when the tabs are created; a later change alters tab
            // widths at the next measure but not these margins until the next rebuild.
            lp.leftMargin = marginX;
            lp.rightMargin = marginX;
            tabLayout.addView(tab, lp);
        }
        if (selectedTabIndex > count - 1) {
            // With no pages this becomes -1 and no tab is marked.
            selectedTabIndex = count - 1;
        }
        markSelected(selectedTabIndex);
        // Asks for a new layout so onMeasure gives the new tabs their width.
        requestLayout();
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        // If the pager does not fire onPageSelected (for example for the page already shown), the
        // mark below still updates the tab.
        viewPager.setCurrentItem(item);
        markSelected(item);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private void markSelected(int item) {
        selectedTabIndex = item;
        // Any index outside the tabs leaves every tab unmarked.
        for (int i = 0; i < tabLayout.getChildCount(); i++) {
            TextView tab = (TextView) tabLayout.getChildAt(i);
            boolean selected = i == item;
            tab.setSelected(selected);
            tab.setTextColor(getResources().getColor(selected ? R.color.white : R.color.ddt_white_50));
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The tab is marked before the outside listener runs, so that listener already sees the
        // new selection.
        markSelected(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
