/*
 * Checks MainActivity's ads with Robolectric: the banner text that AdView writes when loaded, when
 * the interstitial dialog appears on the main looper's clock, which showAd calls and back presses
 * trigger it, and how VKUIHelper follows the activity lifecycle. Each test starts through
 * AppTestBase, which runs a GameServer and builds the activity. later() moves the looper clock, so
 * timed posts run without real waiting.
 */
package com.ixritec.votemonster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.TextView;

import com.vk.sdk.VKUIHelper;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class AdsTest extends AppTestBase {
    /**
     * Takes the newest dialog Robolectric recorded and asserts that it is open and is the
     * interstitial; InterstitialAd.show builds an AlertDialog with the message Ad, so any other
     * dialog fails the test.
     */
    private AlertDialog shownAd() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("Ad", shadowOf((AlertDialog) dialog).getMessage().toString());
        return (AlertDialog) dialog;
    }

    @Test
    public void bannerLoadsAndInterstitialShowsAfterFiveSecondsAndReloadsWhenClosed() throws Exception {
        startOnMenu("green_square.png", "red_circle.png");
        // The banner text counts the test devices in the AdRequest, so 1 means the activity added
        // exactly one test device before loadAd.
        assertEquals("Ad (test devices: 1)", ((TextView) activity.findViewById(R.id.adViewLayout)).getText());
        // The first look comes 5 s after onCreate; setup() itself moves the clock on by about 0.5 s.
        later(4000);
        // About 4.5 s have passed here, so the 5 s check has not run yet; the next 1000 ms takes
        // the clock to about 5.5 s, past it.
        assertNull(ShadowDialog.getLatestDialog());
        later(1000);
        AlertDialog ad = shownAd();
        // show() clears the loaded flag, so false here means the ad was shown and has not been
        // reloaded yet.
        assertFalse(activity.admobLoader.interstitial.isLoaded());
        ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // later(0) runs the tasks already due on the main looper without moving the clock, so work
        // posted by the close has run before the reload is checked.
        later(0);
        assertTrue(activity.admobLoader.interstitial.isLoaded());
    }

    @Test
    public void everyFourthShowAdAndEveryBackShowInterstitial() throws Exception {
        startOnMenu("green_square.png", "red_circle.png");
        // The start's showNext was the first call.
        activity.showAd();
        activity.showAd();
        assertNull(ShadowDialog.getLatestDialog());
        activity.showAd();
        // The ad is closed and the looper run, so the interstitial loads again; show() cleared the
        // flag, and the back press below expects a fresh ad.
        shownAd().dismiss();
        later(0);
        // Back must both finish the activity and show the interstitial.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        shownAd();
    }

    @Test
    public void interstitialRetriesEveryTwoSecondsUntilLoaded() throws Exception {
        startOnMenu("green_square.png", "red_circle.png");
        for (int i = 0; i < 3; i++) activity.showAd();
        AlertDialog first = shownAd();
        // While the first ad stays open, no new dialog appears in 7 s, a span that covers several
        // 2 s retries.
        later(7000);
        assertSame(first, ShadowDialog.getLatestDialog());
        first.dismiss();
        // After the close, one 2 s period is enough for a further ad; it is a new AlertDialog
        // object, so assertNotSame tells it from the first.
        later(2000);
        assertNotSame(first, shownAd());
    }

    @Test
    public void menuKeyIsSwallowedAndLifecycleReachesVkHelperAndAdLoader() throws Exception {
        launch();
        // The menu key is consumed (true), while other keys are left to default handling (false).
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));

        ActivityController<MainActivity> first = controller;
        // A second activity is launched while the first stays alive, so VKUIHelper's single top
        // slot can be watched moving between them.
        launch();
        assertSame(activity, VKUIHelper.getTopActivity());
        first.pause().resume();
        // onResume overwrites the slot, so resuming the first makes it the top again.
        assertSame(first.get(), VKUIHelper.getTopActivity());
        first.pause().stop().destroy();
        // VKUIHelper.onDestroy clears the slot only when the destroyed activity is the one held,
        // as the first now is.
        assertNull(VKUIHelper.getTopActivity());
        // The destroyed activity no longer looks for its interstitial; the living one shows its own.
        later(6000);
        // 6 s takes the clock past the second activity's 5 s check.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
