/*
 * Serves tab-separated tips from a local server on the port of R.string.web and checks the partner
 * dialog the app builds from them after a second scan. writeTips makes a fresh folder holding the
 * partner image for each test, serve rewrites tips.tsv and builds the server on its first call,
 * and stop shuts the server down and restores the default locale. startAndScanForTheSecondTime
 * takes the app from launch to the point where the dialog should show.
 */
package com.ixritec.face.scanner.zodiac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import tipserver.TipServer;

/** The partner dialog from the tip server that R.string.web names. */
public class PartnerDialogTest extends AppTestBase {
    Path folder;
    Path tips;
    TipServer server;
    /**
     * Saved at construction so that stop can undo a test's Locale.setDefault, which is
     * process-wide and would carry over into later tests.
     */
    final Locale locale = Locale.getDefault();

    @Before
    public void writeTips() throws Exception {
        folder = Files.createTempDirectory("tips");
        // The image sits beside tips.tsv, where each tip's fourth field names it.
        Files.copy(Paths.get("stubs/tipserver/partner.png"), folder.resolve("partner.png"));
        tips = folder.resolve("tips.tsv");
    }

    @After
    public void stop() {
        // server stays null in the test where nothing is served.
        if (server != null) server.stop();
        Locale.setDefault(locale);
    }

    void serve(String... lines) throws Exception {
        // Later calls only rewrite the file under the running server, which the first test relies
        // on to serve a changed tip for the fetch after Yes.
        Files.write(tips, String.join("\n", lines).getBytes("UTF-8"));
        if (server == null) {
            // Only the port of R.string.web is taken; the tips file is what the server serves.
            server = new TipServer(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.web)).getPort(), tips);
        }
    }

    /** Starts the app, waits for its tip and icon, and completes the scan that makes scanCnt even. */
    void startAndScanForTheSecondTime() throws Exception {
        start();
        // windowDialog becomes non-null once the tip and icon have arrived; waitFor gives up after
        // about five seconds without failing, so with no server this goes on with the field still
        // null.
        waitFor(() -> ReflectionHelpers.getField(a, "windowDialog") != null);
        // Seeding "1" makes this scan the second one, which must leave scanCnt at "2".
        a.getSharedPreferences("var_" + a.getPackageName(), 0).edit().putString("scanCnt", "1").commit();
        a.findViewById(R.id.menu_start).performClick();
        idle(1000);
        // An 80-pixel dark square at (100, 60) is found as a face, so the photo tap is taken.
        deliver(100, 60, 80);
        capture();
        assertEquals("2", scanCount());
        idle(2000);
    }

    /**
     * Fields in order: language, text, link, image file, positive button label, negative button
     * label.
     */
    static final String EN = "en\tTry the star chart\thttps://example.com/stars\tpartner.png\tGet it\tNo";
    static final String RU = "ru\tЗвёздная карта\thttps://example.com/stars-ru\tpartner.png\tДа\tНет";

    @Test
    public void dialogShowsTheTipForTheDeviceLanguageAndYesOpensTheLinkAndFetchesANewTip() throws Exception {
        // With Russian as the device language the dialog must use the RU line, although EN comes
        // first.
        Locale.setDefault(new Locale("ru"));
        serve(EN, RU);
        startAndScanForTheSecondTime();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Звёздная карта", ((TextView) dialog.findViewById(R.id.alert_text)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.alert_image)).getDrawable()).getBitmap());
        assertEquals("Да", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Нет", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // The tip changes before Yes is tapped, so the dialog built after the tap shows whether a
        // new tip was fetched.
        serve(EN, RU.replace("Звёздная карта", "Новая карта"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent link = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.com/stars-ru", link.getDataString());
        // Yes must replace windowDialog with a dialog from the new fetch; the new one is shown
        // here so that its views can be read.
        waitFor(() -> ReflectionHelpers.getField(a, "windowDialog") != dialog);
        AlertDialog next = ReflectionHelpers.getField(a, "windowDialog");
        next.show();
        assertEquals("Новая карта", ((TextView) next.findViewById(R.id.alert_text)).getText().toString());
    }

    @Test
    public void noneInTheTextOrTheLinkTurnsTheDialogOff() throws Exception {
        // The word none in either the text field or the link field turns the dialog off; each
        // round launches a new activity while the server keeps running.
        for (String tip : new String[]{EN.replace("Try the star chart", "None"), EN.replace("https://example.com/stars", "none")}) {
            serve(tip);
            startAndScanForTheSecondTime();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void withTheServerDownTheAppStartsAndNoDialogShows() throws Exception {
        // serve is never called, so nothing listens on the port; the app must still start and
        // scan, and no dialog may show.
        startAndScanForTheSecondTime();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
