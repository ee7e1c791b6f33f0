// Stand-in for the VK SDK (a sign-in and posting service that can't be had here): sign-in issues a
// token for the asked scope at once and tells the listener; no VK server is asked.
package com.vk.sdk;

import java.util.UUID;

public class VKSdk {
    private static VKSdkListener listener;
    private static VKAccessToken token;

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    public static void authorize(String... scope) {
        token = new VKAccessToken(UUID.randomUUID().toString(), scope);
        if (listener != null) {
            listener.onReceiveNewToken(token);
        }
    }

    public static boolean wakeUpSession() {
        return token != null;
    }
}
