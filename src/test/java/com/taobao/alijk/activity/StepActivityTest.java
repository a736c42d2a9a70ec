/*
 * Drives StepActivity under Robolectric against a loopback HealthServer and checks what its day
 * and week fragments show. setUp sets the default zone to GMT+8, points RemoteBusiness at the
 * server through a system property, signs in user 10001, reports SportService as running and seeds
 * three days; tearDown undoes the server, the property and the zone. Each test calls open() first,
 * then mixes actions (clicks, pulls, recreation, reseeding) with await, which idles the main
 * looper until the screen shows the expected answer. Pages are found by the pager's fragment tags,
 * and expected dates and tab positions are derived from today and dow.
 */
package com.taobao.alijk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.taobao.alijk.bean.StepDataBean;
import com.taobao.alijk.service.SportService;
import com.taobao.alijk.sport.R;
import com.taobao.ecoupon.network.business.RemoteBusiness;
import com.taobao.ecoupon.network.server.HealthServer;
import com.taobao.login4android.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The step screen against the health server stand-in holding today (5000 of 8000 steps), yesterday
 * (10000 of 8000) and a day of the week before.
 */
@RunWith(RobolectricTestRunner.class)
public class StepActivityTest {

    /**
     * Tab labels in the screen's week order, Monday first; tab i is labelled DAYS[i % 7].
     */
    private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    /**
     * Taken in setUp after the zone is set to GMT+8, so seed and date work from the GMT+8 day even
     * when a test later moves the default zone; clones of this Calendar keep that zone.
     */
    private Calendar today;
    /** Monday = 0. */
    private int dow;
    private StepActivity activity;
    private ActivityController<StepActivity> controller;
    /**
     * The default zone before setUp, put back by tearDown so the GMT+8 setting does not outlive
     * the test.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        // The screen and the server count days in GMT+8; so does the phone unless a test moves it.
        zone = TimeZone.getDefault();
        // Must come before Calendar.getInstance below, or today would be in the phone's original
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8:00"));
        // Port 0 lets the server pick a port; the port it returns goes into the request URL.
        int port = HealthServer.start(0);
        System.setProperty(RemoteBusiness.KEY_URL, "http://127.0.0.1:" + port + "/mtop");
        // The user id the seeds below are stored under; serverErrorShowsItsMessageAndEndsThePull
        // replaces it with null before opening.
        Login.setSession("10001");
        // The phone reports the SportService the app started as running.
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, SportService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        today = Calendar.getInstance();
        // Maps DAY_OF_WEEK (Sunday 1 to Saturday 7) to Monday 0 to Sunday 6: Monday 2 gives (2 +
        // 5) % 7 = 0, Sunday 1 gives 6 % 7 = 6.
        dow = (today.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // Today 5000 and yesterday 10000 steps, each with goal 8000; nine days ago always lies
        // before the current week, which reaches back at most six days, so its 4000 is not in the
        // week totals.
        seed(0, 5000);
        seed(1, 10000);
        seed(9, 4000);
    }

    @After
    public void tearDown() {
        HealthServer.stop();
        System.clearProperty(RemoteBusiness.KEY_URL);
        TimeZone.setDefault(zone);
    }

    /**
     * Clones today so repeated seeds do not shift it; a later seed for the same day replaces the
     * earlier count, as the pull tests expect 6000 or 7000 and not a sum.
     */
    private void seed(int daysAgo, int steps) {
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DATE, -daysAgo);
        HealthServer.seed("10001", new SimpleDateFormat("yyyy-MM-dd").format(c.getTime()), steps, 8000);
    }

    /**
     * Month then day without padding (MONTH is zero-based, hence + 1): March 7 gives 3/7. A
     * negative daysAgo gives a later day, which the week test uses for days after today.
     */
    private String date(int daysAgo) {
        Calendar c = (Calendar) today.clone();
        c.add(Calendar.DATE, -daysAgo);
        return (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DATE);
    }

    /**
     * Idles the main looper before each check so posted results are applied, then sleeps 10 ms;
     * after 500 rounds, roughly five seconds, the test fails. An exception thrown by the condition
     * propagates at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The page the pager shows at index, as the fragment manager holds it. */
    private static View shownPage(Fragment parent, int pagerId, int index) {
        // FragmentPagerAdapter tags each page it adds with android:switcher:<pager id>:<position>;
        // a page not created yet gives null.
        Fragment page = parent.getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + index);
        return page == null ? null : page.getView();
    }

    private View dayPage(int index) {
        // Index counts tabs: 0 is Monday three weeks back, 27 is Sunday of the current week.
        return shownPage(fragment("StepDayFragment"), R.id.alijk_step_remember_step_viewpage, index);
    }

    /** Drags the view down by most of the screen and lets go. */
    private static void pull(View view) {
        // Event times are offsets from one start so they increase: down at y 10, moves every 30 px
        // from 40 to 1180, up at 1200 after 1300 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 40; y <= 1200; y += 30) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1300, MotionEvent.ACTION_UP, 100, 1200, 0));
    }

    private StepActivity open() throws Exception {
        // setup() runs create, start and resume and attaches the window, so the views exist when
        // the test looks them up.
        controller = Robolectric.buildActivity(StepActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    @Test
    public void dayViewShowsFourWeeksOfTabsAndTodaysData() throws Exception {
        open();
        // 28 tabs cover four Monday-first weeks, the last one current, so today is tab 21 + dow: a
        // Wednesday (dow 2) is tab 23.
        final int todayIndex = 21 + dow;
        await(() -> "5000".equals(text(dayPage(todayIndex), R.id.alijk_step_remember_step_count)));

        // The day entry is white while the week entry uses ddt_white_50.
        assertEquals(activity.getResources().getColor(R.color.white),
                ((TextView) activity.findViewById(R.id.alijk_step_sport_entry_text)).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.ddt_white_50),
                ((TextView) activity.findViewById(R.id.alijk_step_week_entry_text)).getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.alijk_step_sport_actionbar_back).isShown());

        // The tabs sit in the indicator's first child, one TextView per day.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) fragment("StepDayFragment").getView()
                .findViewById(R.id.alijk_step_remember_step_tab_page_indicator)).getChildAt(0);
        assertEquals(28, tabs.getChildCount());
        for (int i = 0; i < 28; i++) {
            assertEquals(DAYS[i % 7], ((TextView) tabs.getChildAt(i)).getText().toString());
            assertEquals(i == todayIndex, tabs.getChildAt(i).isSelected());
        }

        View page = dayPage(todayIndex);
        assertEquals(date(0), text(page, R.id.alijk_step_remember_step_date));
        // The expected numbers agree with 0.7 and 0.04 per step: 5000 steps give 3.5 and 200, and
        // the week's 15000 give 10.5 and 600.
        assertEquals("3.5", text(page, R.id.alijk_step_remember_step_distance));
        assertEquals("200", text(page, R.id.alijk_step_remember_step_calorie));
        assertEquals("Goal 8000 steps", text(page, R.id.alijk_step_remember_step_goal_count));
        // The neighbouring page exists too; on a Monday it is the previous week's Sunday at tab
        // 20.
        View yesterday = dayPage(todayIndex - 1);
        assertEquals(date(1), text(yesterday, R.id.alijk_step_remember_step_date));
        assertEquals("10000", text(yesterday, R.id.alijk_step_remember_step_count));
    }

    @Test
    public void weekEntryShowsTheWeekAndItsTotalsAndSportEntryGoesBack() throws Exception {
        open();
        activity.findViewById(R.id.alijk_step_week_entry).performClick();
        final View week = fragment("StepWeekFragment").getView();
        await(() -> !text(week, R.id.alijk_step_remember_week_data_tv).isEmpty());
        assertTrue(fragment("StepDayFragment").isHidden());
        assertFalse(fragment("StepWeekFragment").isHidden());

        ViewPager pager = week.findViewById(R.id.alijk_step_remember_week_viewpage);
        assertEquals(4, pager.getAdapter().getCount());
        // Four weeks, the last being the current one and selected.
        assertEquals(3, pager.getCurrentItem());
        View page = ((FragmentPagerAdapter) pager.getAdapter()).getItem(3).getView();
        int[] ids = {R.id.alijk_step_week_data_monday_tv, R.id.alijk_step_week_data_tuesday_tv,
                R.id.alijk_step_week_data_wednesday_tv, R.id.alijk_step_week_data_thursday_tv,
                R.id.alijk_step_week_data_friday_tv, R.id.alijk_step_week_data_saturday_tv,
                R.id.alijk_step_week_data_sunday_tv};
        for (int i = 0; i < 7; i++) {
            // Label i is day i of this week: date(dow - i) goes back dow days to Monday and then
            // forward, e.g. on Wednesday (dow 2) Sunday is date(-4), four days ahead. Only the day
            // of month is compared.
            assertEquals(date(dow - i).split("/")[1], text(page, ids[i]));
        }
        // Monday to Sunday of this week joined by two dashes, e.g. 3/4--3/10.
        assertEquals(date(dow) + "--" + date(dow - 6), text(week, R.id.alijk_step_remember_week_data_tv));
        // Yesterday belongs to this week unless today is Monday.
        assertEquals(dow > 0 ? "15000" : "5000", text(week, R.id.alijk_step_remember_week_all_stepcount_tv));
        assertEquals(dow > 0 ? "10.5" : "3.5", text(week, R.id.alijk_step_remember_week_all_distance_tv));
        assertEquals(dow > 0 ? "600" : "200", text(week, R.id.alijk_step_remember_week_all_calorie_tv));
        // The trend array is indexed Monday 0, so today sits at dow.
        assertEquals(5000, trendSteps(page, dow));

        // A pull on the week view asks the server again.
        seed(0, 6000);
        pull(week.findViewById(R.id.alijk_step_remember_week_pulltorefresh_scrollview));
        await(() -> text(week, R.id.alijk_step_remember_week_all_stepcount_tv).equals(dow > 0 ? "16000" : "6000"));
        // The trend line draws the new answer.
        assertEquals(6000, trendSteps(page, dow));

        activity.findViewById(R.id.alijk_step_sport_entry).performClick();
        // Idles so anything the click posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment("StepDayFragment").isHidden());
        assertTrue(fragment("StepWeekFragment").isHidden());
        assertEquals(activity.getResources().getColor(R.color.white),
                ((TextView) activity.findViewById(R.id.alijk_step_sport_entry_icon)).getCurrentTextColor());
    }

    /** The steps the week page's trend line holds for a day, Monday = 0. */
    private static int trendSteps(View weekPage, int day) throws Exception {
        // Reads the private stepDataBeans array by reflection; getDeclaredField looks only in the
        // view's own class, not in its superclasses.
        View trend = weekPage.findViewById(R.id.alijk_step_week_data_week_trend_view);
        Field beans = trend.getClass().getDeclaredField("stepDataBeans");
        beans.setAccessible(true);
        return ((StepDataBean[]) beans.get(trend))[day].stepDataItem.actualSteps;
    }

    @Test
    public void pagesRestoredAfterRecreationShowTheData() throws Exception {
        open();
        activity.findViewById(R.id.alijk_step_week_entry).performClick();
        await(() -> !text(fragment("StepWeekFragment").getView(), R.id.alijk_step_remember_week_data_tv).isEmpty());

        // recreate() destroys the activity and builds a new one from its saved state, so activity
        // is reassigned and fragments are looked up again on the new one.
        activity = controller.recreate().get();
        final int todayIndex = 21 + dow;
        // The restored pager may not have made today's page yet, hence the null check before
        // reading it.
        await(() -> dayPage(todayIndex) != null && "5000".equals(text(dayPage(todayIndex), R.id.alijk_step_remember_step_count)));
        activity.findViewById(R.id.alijk_step_week_entry).performClick();
        final Fragment week = fragment("StepWeekFragment");
        // Waits for the restored week pager to create page 3, the current week.
        await(() -> shownPage(week, R.id.alijk_step_remember_week_viewpage, 3) != null);
        assertEquals(date(dow).split("/")[1],
                text(shownPage(week, R.id.alijk_step_remember_week_viewpage, 3), R.id.alijk_step_week_data_monday_tv));
    }

    @Test
    public void dayViewShowsServerDaysWhenThePhoneIsInAnotherZone() throws Exception {
        // A zone where it is still yesterday while GMT+8 has today; the screen and server count in GMT+8.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d:00", 7 - today.get(Calendar.HOUR_OF_DAY))));
        // The zone set above is GMT(7 - H) for a GMT+8 hour H, so the phone's clock reads H - 8 +
        // 7 - H = -1, that is 23:xx of the previous day: at 10:00 in GMT+8 the zone is GMT-3,
        // where it is 23:00.
        open();
        final int todayIndex = 21 + dow;
        await(() -> "5000".equals(text(dayPage(todayIndex), R.id.alijk_step_remember_step_count)));
        assertEquals("10000", text(dayPage(todayIndex - 1), R.id.alijk_step_remember_step_count));
    }

    @Test
    public void pullOnDayViewAsksTheServerAgain() throws Exception {
        open();
        final int todayIndex = 21 + dow;
        await(() -> "5000".equals(text(dayPage(todayIndex), R.id.alijk_step_remember_step_count)));
        // Changes today's count only after the first answer is shown, so 7000 can only come from
        // the pull's request.
        seed(0, 7000);
        final PullToRefreshScrollView ptr = fragment("StepDayFragment").getView()
                .findViewById(R.id.alijk_step_remember_step_pulltorefresh_scrollview);
        pull(ptr);
        // Checked before any idling: the pull itself puts the view into refreshing.
        assertTrue(ptr.isRefreshing());
        await(() -> "7000".equals(text(dayPage(todayIndex), R.id.alijk_step_remember_step_count)));
        assertFalse(ptr.isRefreshing());
    }

    @Test
    public void serverErrorShowsItsMessageAndEndsThePull() throws Exception {
        // No session: the server answers with an error whose message the screen shows as a toast.
        Login.setSession(null);
        open();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("session expired, please sign in", ShadowToast.getTextOfLatestToast());
        // Clears recorded toasts so the later check needs a toast from the pull.
        ShadowToast.reset();

        final PullToRefreshScrollView ptr = fragment("StepDayFragment").getView()
                .findViewById(R.id.alijk_step_remember_step_pulltorefresh_scrollview);
        pull(ptr);
        assertTrue(ptr.isRefreshing());
        // The failed reply must also end the refresh, or this wait times out.
        await(() -> !ptr.isRefreshing());
        assertEquals("session expired, please sign in", ShadowToast.getTextOfLatestToast());
        // No data arrived, so today's page shows 0.
        assertEquals("0", text(dayPage(21 + dow), R.id.alijk_step_remember_step_count));
    }
}
