// Stand-in for the VK SDK (a sign-in and share service, not rebuilt): a session starts signed out,
// and authorising signs in at once with a new token.
package com.vk.sdk;

public class VKSdk {
    private static VKSdkListener listener;
    private static VKAccessToken token;

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
        token = null;
    }

    public static boolean wakeUpSession() {
        return token != null;
    }

    public static void authorize(String... scope) {
        token = new VKAccessToken();
        listener.onReceiveNewToken(token);
    }
}
