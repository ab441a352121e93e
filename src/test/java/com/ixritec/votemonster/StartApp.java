package com.ixritec.votemonster;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: MainActivity in its host, Robolectric, against the game server already running at
 * db_url, until the first battle is on the menu. Run: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        launch();
        waitFor(() -> GameStateManager.getGameState() == 1);
        System.out.println("Menu shown (state 1), battle loaded: " + GameStateManager.loaded);
    }
}
