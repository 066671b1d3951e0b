/*
 * Tests how MainActivity starts and how its tabs move. A first launch is sent through
 * OnboardingActivity once. The ViewPager2 pages and the bottom navigation items follow each other
 * in both directions. Back from another tab returns to Home before it closes the app. The Home
 * buttons switch to the Recent and Settings tabs.
 */
package com.solratro.photoandvideosaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends AppTestCase {

    @Test
    public void firstLaunchGoesThroughOnboardingOnce() {
        // With no onboarding flag stored, MainActivity finishes at once and starts
        // OnboardingActivity instead.
        MainActivity first = start(new Intent(Intent.ACTION_MAIN));
        assertTrue(first.isFinishing());
        Intent next = nextStarted(first);
        assertEquals(OnboardingActivity.class.getName(), next.getComponent().getClassName());

        OnboardingActivity onboarding = launch(OnboardingActivity.class, next);
        onboarding.findViewById(R.id.button_get_started).performClick();
        assertTrue(prefs.getBoolean("onboarding_completed", false));
        assertTrue(onboarding.isFinishing());

        // The intent the onboarding screen started is fed back into MainActivity. The stored flag
        // now keeps it open, and the assertNull shows there is no second redirect.
        MainActivity main = start(nextStarted(onboarding));
        assertFalse(main.isFinishing());
        assertNull(nextStarted(main));
        assertNotNull(main.getSupportActionBar());
        // Page 0 is Home; the other tests here use pages 1 and 2 for Recent and Settings.
        assertEquals(0, ((ViewPager2) main.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals(R.id.navigation_home, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void pagerAndBottomNavigationFollowEachOtherAndBackReturnsHome() {
        MainActivity activity = startOnTab(0);
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        BottomNavigationView navigation = activity.findViewById(R.id.nav_view);

        // A menu selection moves the pager, and a pager move selects the menu item, so each
        // direction is checked on its own.
        navigation.setSelectedItemId(R.id.settingsActivity);
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1, false);
        assertEquals(R.id.navigation_recent, navigation.getSelectedItemId());

        // The first Back, from tab 1, only returns to Home; the second, on Home, finishes the
        // activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(R.id.navigation_home, navigation.getSelectedItemId());
        assertFalse(activity.isFinishing());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void homeButtonsOpenRecentAndSettings() {
        MainActivity activity = startOnTab(0);
        ViewPager2 pager = activity.findViewById(R.id.view_pager);
        BottomNavigationView navigation = activity.findViewById(R.id.nav_view);
        // This test saves nothing, so the Home counter reads a missing preference and shows 0.
        assertEquals("0", text(activity, R.id.saved_files_count));

        // The history button is looked up while Home is shown and clicked after moving to
        // Settings, so the tab switch is checked from another tab.
        View history = activity.findViewById(R.id.button_history);
        activity.findViewById(R.id.button_settings).performClick();
        // Tabs are checked only after the main looper has run the work the click posted.
        ShadowLooper.idleMainLooper();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(R.id.settingsActivity, navigation.getSelectedItemId());
        history.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.id.navigation_recent, navigation.getSelectedItemId());
    }
}
