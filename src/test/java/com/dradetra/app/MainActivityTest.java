/*
 * Starts the main activity under Robolectric and checks its tab bar from the outside. It checks
 * the tab count and titles, the first tab's fragment and action bar, and which tabs send a
 * logged-out user to the login screen. Each test builds a fresh activity after the shared setup in
 * setUp. MineTest also uses the static tap helper to press tabs the way a finger would.
 */
package com.dradetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dradetra.app.Activity.LoginActivity_;
import com.dradetra.app.Fragment.Near.MemberFragment_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, so each activity is built on whatever state TestSupport.setUp
        // leaves.
        TestSupport.setUp();
    }

    /**
     * Sends a down event and then an up event at point (1, 1) with the same timestamp, so any
     * touch listener on the view sees the gesture; performClick would bypass touch listeners.
     */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void startsWithFourTabsAndTheNearPage() {
        // setup() takes the activity through create, start and resume, so the tabs and the first
        // fragment exist before the asserts.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        TabWidget tabs = activity.getTabHost().getTabWidget();

        assertEquals(4, tabs.getTabCount());
        String[] titles = {"附近", "社区", "消息", "我的"};
        for (int i = 0; i < 4; i++) {
            // Each tab view's title TextView must carry the expected title, in order from index 0
            // to 3.
            assertEquals(titles[i], ((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.txt_tab_title)).getText().toString());
        }
        assertEquals(0, activity.getTabHost().getCurrentTab());
        // The first tab's fragment is looked up by its tag, which is the tab's title.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("附近") instanceof MemberFragment_);
        View bar = activity.getSupportActionBar().getCustomView();
        assertNotNull(bar.findViewById(R.id.txtNear));
        assertEquals(View.VISIBLE, bar.findViewById(R.id.imgSearch).getVisibility());
    }

    @Test
    public void chatAndMineAskForALoginWhenLoggedOut() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        TabWidget tabs = activity.getTabHost().getTabWidget();

        // While logged out, a tap on tab 2 or tab 3 must start the login screen and leave tab 0
        // current.
        for (int tab : new int[]{2, 3}) {
            tap(tabs.getChildTabViewAt(tab));
            // getNextStartedActivity consumes the recorded intent, so the next loop pass sees only
            // the intent from its own tap.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity_.class.getName(), next.getComponent().getClassName());
            assertEquals(0, activity.getTabHost().getCurrentTab());
        }

        // the community tab needs no login
        tap(tabs.getChildTabViewAt(1));
        // performClick follows the tap so the click path also runs; tab 1 must then be current,
        // and the action bar title must match it.
        tabs.getChildTabViewAt(1).performClick();
        assertEquals(1, activity.getTabHost().getCurrentTab());
        assertEquals("社区", ((TextView) activity.getSupportActionBar().getCustomView().findViewById(R.id.txtTitle)).getText().toString());
    }
}
