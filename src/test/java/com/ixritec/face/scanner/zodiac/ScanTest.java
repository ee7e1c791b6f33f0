package com.ixritec.face.scanner.zodiac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** An NV21 frame: light grey, with a dark square whose corner is at (x, y) when size > 0. */
    static byte[] frame(int width, int height, int x, int y, int size) {
        byte[] data = new byte[width * height * 3 / 2];
        Arrays.fill(data, 0, width * height, (byte) 200);
        Arrays.fill(data, width * height, data.length, (byte) 128);
        for (int j = y; j < y + size; j++) {
            Arrays.fill(data, j * width + x, j * width + x + size, (byte) 30);
        }
        return data;
    }

    static MainActivity startScan() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(5000);
        a.findViewById(R.id.menu_start).performClick();
        idle(1000);
        return a;
    }

    static void deliver(MainActivity a, int x, int y, int size) {
        Camera camera = ReflectionHelpers.getField(a, "mCam");
        Camera.Size preview = camera.getParameters().getPreviewSize();
        idle(200);
        shadowOf(camera).invokePreviewCallback(frame(preview.width, preview.height, x, y, size));
    }

    @Test
    public void frameWithFaceEnablesPhotoAndDrawsBrackets() {
        MainActivity a = startScan();
        deliver(a, 100, 60, 80);
        assertEquals(1f, a.findViewById(R.id.photo).getAlpha(), 0f);
        ImageView iv = a.findViewById(R.id.iv);
        assertEquals(View.VISIBLE, iv.getVisibility());
        assertNotNull(((BitmapDrawable) iv.getDrawable()).getBitmap());
        deliver(a, 0, 0, 0);
        assertEquals(0.5f, a.findViewById(R.id.photo).getAlpha(), 0f);
    }
}
