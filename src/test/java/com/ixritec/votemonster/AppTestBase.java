/*
 * Shared Robolectric setup for the app tests: start copies the chosen pictures into a temporary
 * folder, starts GameServer on the port from the db_url string, then builds MainActivity, and
 * startOnMenu also waits for the menu. Subclasses drive the activity with tap and shown and move
 * time with later or waitFor. The After hook stops the server that a test started.
 */
package com.ixritec.votemonster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** Starts the stand-in game server on a folder of the shipped pictures, then MainActivity against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Null when a test calls launch without start, a case stopServer skips.
     */
    GameServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    MainActivity start(String... pictures) throws Exception {
        File folder = Files.createTempDirectory("pictures").toFile();
        for (String picture : pictures) {
            // Files.copy throws if a name is given twice, because the target file then exists; the
            // source path is relative to the working directory.
            Files.copy(Paths.get("stubs/server/pictures", picture), new File(folder, picture).toPath());
        }
        String dbUrl = RuntimeEnvironment.getApplication().getString(R.string.db_url);
        // Only the port is taken from db_url; the server always binds localhost.
        server = new GameServer(folder, Uri.parse(dbUrl).getPort());
        return launch();
    }

    /** MainActivity as its host starts it, with sounds that play. */
    MainActivity launch() {
        // Every media source reports a 150 ms duration and no preparation delay, so the activity's
        // sounds can prepare and play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0));
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // before the test goes on.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** The battle that the start loads is on the menu. */
    MainActivity startOnMenu(String... pictures) throws Exception {
        start(pictures);
        waitFor(() -> shown(R.id.screen_menu));
        return activity;
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs the main looper, with the server's answers, until done holds. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        // Real time, not looper time, bounds the wait at 10 s, because the server answers on other
        // threads; each pass runs the main looper's due tasks, then sleeps 10 ms to give those
        // threads time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    void later(long millis) {
        // Moves the main looper's clock on by millis and runs every task due by then, with no real
        // waiting; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void tap(int id) {
        // Calls the activity's own onClick with the view rather than clicking it, so only views
        // that the activity handles itself can be tapped this way.
        activity.onClick(activity.findViewById(id));
    }

    boolean shown(int id) {
        // A view that is INVISIBLE or GONE counts as not shown; its parents' visibility is not
        // checked.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
