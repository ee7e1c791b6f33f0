// Stand-in for the VK SDK (a sign-in and posting service that can't be had here): the token that a
// sign-in issues, for the scope that was asked.
package com.vk.sdk;

public class VKAccessToken {
    public final String accessToken;
    public final String[] scope;

    VKAccessToken(String accessToken, String[] scope) {
        this.accessToken = accessToken;
        this.scope = scope;
    }
}
