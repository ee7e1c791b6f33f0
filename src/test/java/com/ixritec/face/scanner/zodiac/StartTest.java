/*
 * Checks the start screen and the analytics tracker the activity uses. The first test launches
 * without idling, so the loading view and its tip are still up, then idles five seconds for the
 * menu; the second compares the activity's tracker with the application's cached one.
 */
package com.ixritec.face.scanner.zodiac;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

/** The start, and the analytics tracker it sets up. */
public class StartTest extends AppTestBase {
    @Test
    public void startShowsATipThenTheMenu() {
        launch();
        // The tip shown at launch must be one of R.array.tips.
        String tip = ((TextView) a.findViewById(R.id.tip)).getText().toString();
        assertTrue(Arrays.asList(a.getResources().getStringArray(R.array.tips)).contains(tip));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.menu_inner).getVisibility());
        idle(5000);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_inner).getVisibility());
    }

    @Test
    public void clicksGoThroughTheApplicationsTrackerForItsTrackingId() {
        start();
        GoogleAnalyticsApp app = (GoogleAnalyticsApp) a.getApplication();
        // assertSame shows the activity holds the very tracker the application caches for
        // APP_TRACKER, and its tid field carries R.string.ga_trackingId.
        assertSame(app.getTracker(GoogleAnalyticsApp.TrackerName.APP_TRACKER), a.newTracker);
        assertEquals(a.getString(R.string.ga_trackingId), a.newTracker.get("&tid"));
    }
}
