// Stand-in for the VK SDK (a sign-in and share service, not rebuilt): follows the activity in front.
package com.vk.sdk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {
    private static Activity topActivity;

    public static void onCreate(Activity activity) {
        topActivity = activity;
    }

    public static void onResume(Activity activity) {
        topActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (topActivity == activity) topActivity = null;
    }

    /** The stand-in's sign-in answers at once, so no activity result is waited for. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static Activity getTopActivity() {
        return topActivity;
    }
}
