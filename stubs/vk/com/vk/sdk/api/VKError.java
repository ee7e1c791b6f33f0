// Stand-in for the VK SDK (a sign-in and posting service that can't be had here): an error the
// service reports.
package com.vk.sdk.api;

public class VKError {
}
