/*
 * Plays rounds against GameServer: moving between menu and game, voting on one of two pictures,
 * loading the next battle, the rating list and an unreachable server. The checks read the views,
 * GameStateManager's state and the activity's VoteMonster log lines, from which lastRequest
 * rebuilds the URLs the app asked for. waitFor and later move the looper while the server's
 * replies arrive on other threads.
 */
package com.ixritec.votemonster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GameTest extends AppTestBase {
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Keeps the last log line that begins with Start req: and contains page, and parses the rest
     * as a Uri, or gives null if none matched; for a logged URL ending in setbattle.php?ans=x,
     * lastRequest("/setbattle.php") gives a Uri whose ans is x.
     */
    private Uri lastRequest(String page) {
        Uri last = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("VoteMonster")) {
            if (item.msg.startsWith("Start req: ") && item.msg.contains(page)) {
                last = Uri.parse(item.msg.substring("Start req: ".length()));
            }
        }
        return last;
    }

    private long volleyThreads() {
        // Counts live Volley NetworkDispatcher threads; comparing counts shows whether a new
        // request queue, with its own dispatchers, was made.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    /** Runs the clock on until the next battle has loaded and btn_next shows. */
    private void waitForNext() throws InterruptedException {
        waitFor(() -> {
            // Each check moves the clock 100 ms, so delayed posts keep running while the server's
            // threads answer.
            later(100);
            return shown(R.id.btn_next);
        });
    }

    @Test
    public void playShowsGameAndBackShowsMenu() throws Exception {
        startOnMenu("green_square.png", "red_circle.png");
        tap(R.id.btn_start);
        // State 2 goes with the game screen and 1 with the menu, as the screens checked alongside
        // show.
        assertEquals(2, GameStateManager.getGameState());
        assertTrue(shown(R.id.screen_main));
        assertFalse(shown(R.id.screen_menu));
        tap(R.id.btn_back);
        assertEquals(1, GameStateManager.getGameState());
        assertTrue(shown(R.id.screen_menu));
        assertFalse(shown(R.id.screen_main));
    }

    @Test
    public void voteCountsOnceShowsLikesAndLoadsNextBattle() throws Exception {
        startOnMenu("green_square.png", "red_circle.png");
        tap(R.id.btn_start);
        later(500);
        // Counted after the start's requests, so the later check sees only threads added by the
        // vote or the next battle.
        long threads = volleyThreads();
        tap(R.id.variant_1);
        // The chosen picture's count rises at once, from 0 to 1, while the likes views appear only
        // within the next 400 ms.
        assertEquals("1", text(R.id.variant_1_text));
        assertFalse(shown(R.id.variant_1_likes));
        later(400);
        assertTrue(shown(R.id.variant_1_likes));
        assertTrue(shown(R.id.variant_2_likes));
        assertEquals("0", text(R.id.variant_2_text));

        tap(R.id.variant_2);
        // A second vote in the same battle is ignored, so the other count stays 0.
        assertEquals("0", text(R.id.variant_2_text));

        waitForNext();
        // The vote and the next battle's requests share the start's queue and its threads.
        assertEquals(threads, volleyThreads());
        Uri vote = lastRequest("/setbattle.php");
        // The vote carries the picture's name in ans, and k2 must equal md5Custom of k1, the name
        // and the salt joined; k1 is read back from the request itself.
        assertEquals("green_square.png", vote.getQueryParameter("ans"));
        String k1 = vote.getQueryParameter("k1");
        assertEquals(GameStateManager.md5Custom(k1 + "green_square.png" + "SALT_PLACEHOLDER"),
                vote.getQueryParameter("k2"));
    }

    @Test
    public void md5CustomPadsToThirtyTwoDigits() {
        // md5Custom must keep leading zeros: this digest starts with eight zeros and the result is
        // still 32 hex digits.
        assertEquals("0000000018e6137ac2caab16074784a6", GameStateManager.md5Custom("jk8ssl"));
    }

    @Test
    public void nextShowsNewBattleAndAllowsAnotherVote() throws Exception {
        startOnMenu("green_square.png", "red_circle.png");
        tap(R.id.btn_start);
        later(500);
        ImageView variant1 = (ImageView) activity.findViewById(R.id.variant_1);
        // The bitmap object is kept so the test can prove that Next changes the picture itself.
        Object before = ((BitmapDrawable) variant1.getDrawable()).getBitmap();
        tap(R.id.variant_1);
        waitForNext();
        tap(R.id.btn_next);
        // Next hides itself and the likes until the player votes again.
        assertFalse(shown(R.id.btn_next));
        assertFalse(shown(R.id.variant_1_likes));
        assertNotSame(before, ((BitmapDrawable) variant1.getDrawable()).getBitmap());
        later(500);
        // The server makes battle n from pictures n and n+1 modulo the count, so with green_square
        // and red_circle sorted, battle 1 is index 1 then index 0, which puts green_square on the
        // right.
        tap(R.id.variant_2);
        // The new battle is red_circle against green_square, which has the first vote.
        assertEquals("2", text(R.id.variant_2_text));
    }

    @Test
    public void ratingListsMostVotesFirstWithPicturesOfMetMonstersOnly() throws Exception {
        // Names sort to blue_triangle, green_square, red_circle, so the first battle is
        // blue_triangle against green_square and the vote goes to green_square.
        startOnMenu("blue_triangle.png", "green_square.png", "red_circle.png");
        tap(R.id.btn_start);
        later(500);
        tap(R.id.variant_2);
        // The server's setted reply in the log shows the vote was counted before the rating is
        // asked for.
        waitFor(() -> ShadowLog.getLogsForTag("VoteMonster").stream().anyMatch(i -> i.msg.contains("setted")));
        tap(R.id.btn_rating);
        // The loader screen covers the wait for the rating and is hidden once the list shows.
        assertTrue(shown(R.id.screen_loader));
        waitFor(() -> shown(R.id.rating_screen));
        assertFalse(shown(R.id.screen_loader));
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.rating_list);
        assertEquals(3, list.getChildCount());
        // The server sorts by votes and List.sort is stable, so the ties keep name order:
        // green_square (1), blue_triangle (0), red_circle (0).
        assertEquals("Rating: 1\nVote: 1", ((TextView) list.getChildAt(0).findViewById(R.id.rating_text)).getText());
        assertEquals("Rating: 3\nVote: 0", ((TextView) list.getChildAt(2).findViewById(R.id.rating_text)).getText());
        ImageView met = list.getChildAt(0).findViewById(R.id.rating_image);
        // A row's picture arrives later, so the test waits for a drawable before reading its size.
        waitFor(() -> met.getDrawable() != null);
        assertEquals(64, met.getDrawable().getIntrinsicWidth());
        ImageView notMet = list.getChildAt(2).findViewById(R.id.rating_image);
        // The red_circle row keeps the ucat drawable, set from a resource, instead of a loaded
        // picture.
        assertEquals(R.drawable.ucat, shadowOf(notMet.getDrawable()).getCreatedFromResId());

        // Back from the rating returns to the game screen, not the menu.
        tap(R.id.btn_back2);
        assertFalse(shown(R.id.rating_screen));
        assertTrue(shown(R.id.screen_main));
    }

    @Test
    public void unreachableServerIsLoggedAndAppStaysOnLoader() throws Exception {
        // No GameServer is started, so the battle request fails; the app must log an Error: line
        // and stay on the loader.
        launch();
        waitFor(() -> ShadowLog.getLogsForTag("VoteMonster").stream().anyMatch(i -> i.msg.startsWith("Error: ")));
        assertTrue(shown(R.id.screen_loader));
        assertFalse(shown(R.id.screen_menu));
    }
}
