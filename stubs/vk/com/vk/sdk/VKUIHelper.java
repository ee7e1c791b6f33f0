// Stand-in for the VK SDK (a sign-in and posting service that can't be had here): it keeps the
// activity that the SDK's dialogs show on.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
    private static Activity topActivity;

    public static Activity getTopActivity() {
        return topActivity;
    }

    public static void onCreate(Activity activity) {
        topActivity = activity;
    }

    public static void onResume(Activity activity) {
        topActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (topActivity == activity) {
            topActivity = null;
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
