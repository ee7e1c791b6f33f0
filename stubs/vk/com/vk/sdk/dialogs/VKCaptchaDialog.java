// Stand-in for the VK SDK (a sign-in and posting service that can't be had here): the captcha
// prompt, a plain dialog on the SDK's activity.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {
    public VKCaptchaDialog(VKError error) {
    }

    public void show() {
        new AlertDialog.Builder(VKUIHelper.getTopActivity()).setMessage("Captcha").show();
    }
}
