// Stand-in for the VK SDK (a sign-in and posting service that can't be had here): an image to
// attach to a post.
package com.vk.sdk.api.photo;

import android.graphics.Bitmap;

public class VKUploadImage {
    public final Bitmap mImageData;

    public VKUploadImage(Bitmap data, VKImageParameters params) {
        mImageData = data;
    }
}
