// Stand-in for the VK SDK (a sign-in and share service, not rebuilt): how a picture is uploaded.
package com.vk.sdk.api.photo;

public class VKImageParameters {
    public static VKImageParameters pngImage() {
        return new VKImageParameters();
    }
}
