// Stand-in for the VK SDK (a sign-in and posting service that can't be had here): how an attached
// image is encoded; the stand-in posts nothing, so it holds nothing.
package com.vk.sdk.api.photo;

public class VKImageParameters {

    public static VKImageParameters pngImage() {
        return new VKImageParameters();
    }
}
