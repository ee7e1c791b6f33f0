package com.ixritec.face.scanner.zodiac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import com.vk.sdk.VKSdk;

/** Starts the app as its launcher does and takes it through the scan; shared by the tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    ActivityController<MainActivity> controller;
    MainActivity a;

    /**
     * Moves the main looper's fake clock on by ms and runs the tasks that fall due. With 0 it runs
     * only what is already due.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the app's background tasks run until the condition holds, for five seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 rounds of 50 ms make the five seconds. If the condition never holds, the loop just
        // ends, and the caller's own assertions then fail.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            // This is a real sleep, because background threads run on real time. idle(0) then runs
            // the main-thread work they posted.
            Thread.sleep(50);
            idle(0);
        }
    }

    /** Registers the app's two sounds, so that MediaPlayer.create finds them as on a device. */
    @Before
    public void registerSounds() {
        Context context = RuntimeEnvironment.getApplication();
        for (int sound : new int[]{R.raw.ok, R.raw.camera_click}) {
            // The Uri must match the one the app hands to MediaPlayer.create. 300 is the duration
            // in ms and 0 the preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    /** Signs out of the VK stand-in, whose session lasts as long as the process. */
    @Before
    public void signOutOfVk() {
        // Clearing the static token makes every test start signed out, which
        // assertVkSignsInAndShares relies on.
        ReflectionHelpers.setStaticField(VKSdk.class, "token", null);
    }

    /** Starts the app from its launcher intent. */
    void launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        a = controller.get();
    }

    /** Starts the app and waits for the menu. */
    void start() {
        launch();
        // Five seconds of fake time cover the loading screen. StartTest shows the menu hidden
        // before this and visible after it.
        idle(5000);
    }

    /** Starts the app and taps Start. */
    void startScan() {
        start();
        a.findViewById(R.id.menu_start).performClick();
        idle(1000);
    }

    /** An NV21 frame: light grey, with a dark square whose corner is at (x, y) when size > 0. */
    static byte[] frame(int width, int height, int x, int y, int size) {
        // NV21 is a full-size Y plane followed by a half-size interleaved VU plane: 640x480 gives
        // 307200 + 153600 = 460800 bytes. A value of 128 in the VU plane means no colour.
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, (byte) 200);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        // The square must lie inside the frame. Past the right edge it wraps into the next row;
        // past the bottom it runs into the VU plane or off the array.
        for (int j = y; j < y + size; j++) {
            Arrays.fill(data, j * width + x, j * width + x + size, (byte) 30);
        }
        return data;
    }

    void deliver(int x, int y, int size) {
        // mCam is read by reflection, so renaming that field breaks every scan test.
        Camera camera = ReflectionHelpers.getField(a, "mCam");
        Camera.Size preview = camera.getParameters().getPreviewSize();
        idle(200);
        shadowOf(camera).invokePreviewCallback(frame(preview.width, preview.height, x, y, size));
    }

    /** Taps photo and waits for the analysis to end; returns the face shown during the analysis. */
    Bitmap capture() {
        a.findViewById(R.id.photo).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.anal).getVisibility());
        // The face is read right after the tap, while the analysis screen shows it. The 5300 ms
        // then cover the whole analysis.
        Bitmap face = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.cutface_anal)).getDrawable()).getBitmap();
        idle(5300);
        return face;
    }

    void assertResultShown() {
        assertEquals(View.VISIBLE, a.findViewById(R.id.mask).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.anal).getVisibility());
        String text = ((TextView) a.findViewById(R.id.tresult)).getText().toString();
        // The result text must be in R.array.q, and its picture sits at the same index of
        // R.array.res_images, so the two arrays must stay in step.
        int index = Arrays.asList(a.getResources().getStringArray(R.array.q)).indexOf(text);
        assertTrue(index >= 0);
        String picture = a.getResources().getStringArray(R.array.res_images)[index];
        ImageView catimg = a.findViewById(R.id.catimg);
        assertEquals(a.getResources().getIdentifier(picture, "drawable", a.getPackageName()),
                shadowOf(catimg.getDrawable()).getCreatedFromResId());
    }

    String scanCount() {
        // scanCnt is stored as a string, in preferences named var_ plus the package. "" means no
        // scan was ever counted.
        return a.getSharedPreferences("var_" + a.getPackageName(), Context.MODE_PRIVATE).getString("scanCnt", "");
    }

    /** Taps a VK button while signed out: it signs in, then the share dialog shows a picture and the texts. */
    void assertVkSignsInAndShares(int button, String... texts) {
        a.findViewById(button).performClick();
        // This is checked right after the click, so the click itself must sign in.
        assertTrue(VKSdk.wakeUpSession());
        idle(500);
        List<View> views = vkShareDialogViews();
        assertNotNull(views);
        for (String text : texts) {
            assertTrue(texts(views).contains(text));
        }
        assertTrue(showsPicture(views));
    }

    /** The views of the VK share dialog that shows, or null. */
    List<View> vkShareDialogViews() {
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
        // A dialog that is dismissed but still attached counts as not shown.
        if (dialog == null || !dialog.getDialog().isShowing()) {
            return null;
        }
        List<View> views = new ArrayList<>();
        collect(dialog.getDialog().getWindow().getDecorView(), views);
        return views;
    }

    static void collect(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), views);
            }
        }
    }

    static String texts(List<View> views) {
        StringBuilder all = new StringBuilder();
        for (View view : views) {
            // The texts are joined with newlines, so contains also matches part of one view's
            // text.
            if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        }
        return all.toString();
    }

    static boolean showsPicture(List<View> views) {
        for (View view : views) {
            if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() != null) return true;
        }
        return false;
    }
}
