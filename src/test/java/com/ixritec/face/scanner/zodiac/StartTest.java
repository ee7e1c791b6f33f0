package com.ixritec.face.scanner.zodiac;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTipThenMenu() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        String tip = ((TextView) a.findViewById(R.id.tip)).getText().toString();
        assertTrue(Arrays.asList(a.getResources().getStringArray(R.array.tips)).contains(tip));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.INVISIBLE, a.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.menu_inner).getVisibility());
    }
}
