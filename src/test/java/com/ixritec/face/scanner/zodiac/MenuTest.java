/*
 * Checks the menu's outward actions and the return from the scan by tapping views on the launched
 * activity and reading back the intents it started. installViewer registers a viewing activity for
 * one URI scheme in Robolectric's package manager so that intents with that scheme resolve, and
 * started drains the queue of started intents into their data strings. The rate and more test
 * turns on checkActivities, so what the app starts depends on which viewers are installed.
 */
package com.ixritec.face.scanner.zodiac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The menu actions, and the way back from the scan. */
public class MenuTest extends AppTestBase {

    /** Installs an app that views the given URI scheme. */
    static void installViewer(String scheme) {
        // The component is added before its filter, and its names come from the scheme, so each
        // scheme gets its own viewer and a second call for the same scheme adds no second
        // component.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName("viewer." + scheme, "viewer." + scheme + ".View");
        pm.addActivityIfNotPresent(viewer);
        // Implicit intents passed to startActivity match only filters that carry CATEGORY_DEFAULT,
        // so without it the viewer would not count as a handler.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        pm.addIntentFilterForActivity(viewer, filter);
    }

    List<String> started() {
        List<String> uris = new ArrayList<>();
        Intent intent;
        // getNextStartedActivity takes the most recent intent first, so inserting each at index 0
        // gives the order the app started them in; the loop also empties the queue, so a later
        // call sees only later starts.
        while ((intent = shadowOf(a).getNextStartedActivity()) != null) {
            uris.add(0, intent.getDataString());
        }
        return uris;
    }

    @Test
    public void rateAndMoreOpenTheMarketAndTheWebOnlyWithoutIt() {
        // With checkActivities on, startActivity throws when no installed activity resolves the
        // intent, so at first only the http viewer can take the app's links.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        installViewer("http");
        start();
        String pkg = a.getPackageName();
        a.findViewById(R.id.rate_menu).performClick();
        a.findViewById(R.id.menu_more).performClick();
        // With only http viewable, rate opens this package's details page on the web store and
        // more opens the publisher search there.
        assertEquals(List.of("http://play.google.com/store/apps/details?id=" + pkg,
                "http://play.google.com/store/search?q=pub:IxriTec"), started());

        // Once market links resolve, the same two taps start the market links and nothing else,
        // since the list holds exactly two entries.
        installViewer("market");
        a.findViewById(R.id.rate_menu).performClick();
        a.findViewById(R.id.menu_more).performClick();
        assertEquals(List.of("market://details?id=" + pkg, "market://search?q=pub:IxriTec"), started());
    }

    @Test
    public void facebookAndTwitterFallBackToTheirWebPages() {
        start();
        a.findViewById(R.id.fb_menu).performClick();
        a.findViewById(R.id.tw_menu).performClick();
        // Exactly two intents are recorded, the Facebook sharer with the store link and the tweet
        // with R.string.post_text, so neither tap starts anything else.
        assertEquals(List.of("https://www.facebook.com/sharer/sharer.php?u=https://play.google.com/store/apps/details?id="
                        + a.getPackageName(), "https://twitter.com/intent/tweet?text=" + a.getString(R.string.post_text)),
                started());
    }

    @Test
    public void vkMenuSignsInThenSharesTheIconAndText() {
        start();
        // The base class clears the VK token before each test, so this tap starts signed out and
        // must sign in before the dialog shows.
        assertVkSignsInAndShares(R.id.vk_menu, a.getString(R.string.post_text_vk), a.getString(R.string.app_name));
    }

    @Test
    public void backAndTheBackKeyReturnFromTheScanAndTheMenuKeyIsSwallowed() {
        startScan();
        a.findViewById(R.id.back).performClick();
        // startScan hides the menu, and the back view must bring back both the menu and its inner
        // panel.
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_inner).getVisibility());

        a.findViewById(R.id.menu_start).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.menu).getVisibility());
        // During the scan the back key only returns to the menu; the activity keeps running.
        a.onBackPressed();
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertFalse(a.isFinishing());

        // A true return means the activity consumed the menu key.
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }
}
