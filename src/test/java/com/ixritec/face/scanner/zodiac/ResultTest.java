/*
 * Checks what the result screen's buttons do after a completed scan, and the ways from the result
 * back to the menu. result drives a camera scan with a face through to the shown result, and
 * assertSavedPicture checks that a shared or scanned Uri names a readable image in the Pictures
 * subfolder named by R.string.folder. Tests read the intents and broadcasts the activity sent and
 * the latest alert dialog.
 */
package com.ixritec.face.scanner.zodiac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The result actions, and the way back from the result. */
public class ResultTest extends AppTestBase {

    void result() {
        startScan();
        // The face must be delivered before capture, because the photo tap is ignored while no
        // face is found.
        deliver(100, 60, 80);
        capture();
        assertResultShown();
    }

    /** Checks that the Uri names a JPEG that was saved in Pictures/folder. */
    void assertSavedPicture(Uri uri) {
        // The Uri's path is used as a file path, so this holds only for file Uris.
        File file = new File(uri.getPath());
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                a.getString(R.string.folder));
        assertEquals(folder, file.getParentFile());
        // decodeFile gives null for a missing file or one that is not a picture.
        assertNotNull(BitmapFactory.decodeFile(file.getPath()));
    }

    @Test
    public void shareSavesTheResultAndSendsItWithTheCaption() {
        result();
        a.findViewById(R.id.share).performClick();
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertSavedPicture(send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The caption is post_title, post_desc and applink joined by single spaces.
        assertEquals(a.getString(R.string.post_title) + " " + a.getString(R.string.post_desc) + " "
                + a.getString(R.string.applink), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void instagramWithoutTheAppOffersAChooser() {
        result();
        a.findViewById(R.id.in).performClick();
        // Here the send intent is wrapped in a chooser and sits in its EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertSavedPicture(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveToGalleryScansTheFileAndSaysSo() {
        result();
        a.findViewById(R.id.gal).performClick();
        List<Intent> broadcasts = shadowOf(a.getApplication()).getBroadcastIntents();
        // Only the last broadcast is checked, so any earlier broadcasts do not matter.
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertSavedPicture(scan.getData());
        AlertDialog saved = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.saved), shadowOf(saved).getMessage().toString());
    }

    @Test
    public void shareButtonsDoNothingBeforeAResult() {
        // start leaves the app at the menu with no result, so all three buttons must start nothing
        // and show no dialog.
        start();
        a.findViewById(R.id.share).performClick();
        a.findViewById(R.id.in).performClick();
        a.findViewById(R.id.gal).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void vkSignsInThenSharesTheResultPicture() {
        result();
        // The dialog must show post_desc, and post_title followed on a new line by this package's
        // store page.
        assertVkSignsInAndShares(R.id.vk, a.getString(R.string.post_desc),
                a.getString(R.string.post_title) + "\nhttps://play.google.com/store/apps/details?id=" + a.getPackageName());
    }

    void assertBackAtTheMenu() {
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.mask).getVisibility());
        // Back at the menu the photo button is dimmed to exactly 0.5 and the progress is reset to
        // 0.
        assertEquals(0.5f, a.findViewById(R.id.photo).getAlpha(), 0f);
        assertEquals(0, ((DonutProgress) a.findViewById(R.id.donut_progress)).getProgress());
    }

    @Test
    public void repeatBack2AndTheBackKeyReturnToTheMenuWhichTheBackKeyLeaves() {
        // Zero stands for the back key; each round calls result, which launches a new activity
        // into a.
        for (int way : new int[]{R.id.repeat, R.id.back2, 0}) {
            result();
            ((DonutProgress) a.findViewById(R.id.donut_progress)).setProgress(100);
            if (way == 0) {
                a.onBackPressed();
            } else {
                a.findViewById(way).performClick();
            }
            assertBackAtTheMenu();
        }
        // At the menu the back key is not taken by the app, so the activity finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
