/*
 * Checks each share button once a game is on screen: VK signs in and then opens its share dialog
 * with the captured picture, Twitter and Instagram go to their installed app or else to a web page
 * or a chooser, and the other button sends an image intent. Saved captures are looked for under
 * the public Pictures folder. install() registers an app in Robolectric's package manager so that
 * the paths where the app is present can run, and nextStarted reads the intents the activity
 * started.
 */
package com.ixritec.votemonster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

import java.io.File;

public class ShareTest extends AppTestBase {
    /**
     * Title, text and hashtag joined with spaces plus a trailing space, as shareTwitter("t",
     * "text", "#h", "u") gives t text %23h u; the tests append each target's url string.
     */
    private static final String CAPTION = "Vote Monster Vote for the best monster! #votemonster ";

    private MainActivity startOnGame() throws Exception {
        startOnMenu("green_square.png", "red_circle.png");
        tap(R.id.btn_start);
        later(500);
        return activity;
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one,
        // and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The one JPEG that a share saved under Pictures/<folder>/. */
    private Uri savedPicture() {
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.folder)).listFiles();
        // Exactly one non-empty .jpg must be there, so two saving shares in one test would fail
        // this check.
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg") && saved[0].length() > 0);
        return Uri.fromFile(saved[0]);
    }

    private AlertDialog vkDialog() {
        // Null when no share dialog was added, a case the null-capture test checks through
        // findFragmentByTag.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG");
        return (AlertDialog) dialog.getDialog();
    }

    private Bitmap vkPicture() {
        // VKShareDialog's view is a LinearLayout with one ImageView per attached image; the first
        // child holds the capture.
        ImageView picture = (ImageView) ((LinearLayout) shadowOf(vkDialog()).getView()).getChildAt(0);
        return ((BitmapDrawable) picture.getDrawable()).getBitmap();
    }

    private void install(String packageName, Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        // Registers the app for intents equal to the one given, so a lookup for an image share or
        // the web store page finds it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private Intent imageShare() {
        return new Intent(Intent.ACTION_SEND).setType("image/*");
    }

    @Test
    public void vkSignsInThenShowsShareDialogWithCapture() throws Exception {
        startOnGame();
        tap(R.id.btn_vk_share);
        assertNotNull(activity.share_pic);
        // Tapping VK takes the capture at once and hides share_bg.
        assertFalse(shown(R.id.share_bg));
        // VKSdk.authorize here reports a new token at once, so 200 ms is enough for the dialog
        // fragment to show.
        later(200);
        String url = activity.getString(R.string.vk_url);
        // VKShareDialog shows the text, a newline, then the link title, a colon and the url; here
        // the text ends with vk_url and the title is Vote Monster.
        assertEquals("Vote for the best monster! #votemonster " + url + "\nVote Monster: " + url,
                shadowOf(vkDialog()).getMessage().toString());
        // Same object: the dialog shows the capture itself.
        assertSame(activity.share_pic, vkPicture());
    }

    @Test
    public void twitterWithoutAppOpensTweetPageWithEscapedHash() throws Exception {
        startOnGame();
        tap(R.id.btn_twitter_share);
        // With no Twitter app registered, the picture is still saved; the tweet page then opens in
        // a view intent with each # written as %23.
        savedPicture();
        Intent tweet = nextStarted();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("https://twitter.com/intent/tweet?text="
                + (CAPTION + activity.getString(R.string.tw_url)).replace("#", "%23"), tweet.getDataString());
    }

    @Test
    public void instagramWithoutAppOffersChooser() throws Exception {
        startOnGame();
        tap(R.id.btn_instagram_share);
        Intent chooser = nextStarted();
        // Without Instagram the image share is wrapped in a chooser titled Share to, whose stream
        // is the saved file's Uri.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share to", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(savedPicture(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void otherShareSendsPictureWithCaption() throws Exception {
        startOnGame();
        tap(R.id.btn_other_share);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals(savedPicture(), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(CAPTION + activity.getString(R.string.def_url), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void installedAppsGetTheShareDirectly() throws Exception {
        startOnGame();
        install("com.twitter.android", imageShare());
        install("com.instagram.android", imageShare());
        tap(R.id.btn_twitter_share);
        // Once the apps are registered, the share intent names the app's package, so no chooser or
        // web page appears.
        assertEquals("com.twitter.android", nextStarted().getPackage());
        tap(R.id.btn_instagram_share);
        Intent share = nextStarted();
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals(CAPTION + activity.getString(R.string.in_url), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutCaptureOnlyTextAndDrawableSharesStart() throws Exception {
        startOnGame();
        activity.sharer.shareVk("t", "text", "#h", "u", (Bitmap) null);
        activity.sharer.shareTwitter("t", "text", "#h", "u", null);
        activity.sharer.shareInstagram("t", "text", "#h", "u", null);
        activity.sharer.shareImage("t", "text", "#h", "u", null);
        later(200);
        // A null capture makes the four bitmap shares start nothing: no activity and no VK dialog.
        assertNull(nextStarted());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("VK_SHARE_DIALOG"));

        activity.sharer.shareTwitter("t", "text", "#h", "u");
        // The text-only Twitter share needs no capture; its parts are joined with spaces and #
        // becomes %23.
        assertEquals("https://twitter.com/intent/tweet?text=t text %23h u", nextStarted().getDataString());
        activity.sharer.shareVk("t", "text", "#h", "u", R.drawable.ucat);
        later(200);
        // VK with a drawable id attaches a bitmap created from that resource.
        assertEquals(R.drawable.ucat, shadowOf(vkPicture()).getCreatedFromResId());
    }

    @Test
    public void moreGamesOpensMarketOrElseWebStore() throws Exception {
        startOnMenu("green_square.png", "red_circle.png");
        tap(R.id.btn_more_games);
        // Robolectric starts any intent by default, so the market intent goes through.
        assertEquals("market", nextStarted().getData().getScheme());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:ExampleStudio"));
        install("com.android.browser", web);
        // With checkActivities(true), startActivity throws for intents that nothing resolves, so
        // the market intent now fails and the app falls back to the web store page, which the
        // browser entry resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        tap(R.id.btn_more_games);
        assertEquals(web.getData(), nextStarted().getData());
    }
}
