/*
 * Checks the start against GameServer: with two pictures the first battle loads both variants and
 * the menu shows over the battle screen, and with one picture, which the server answers with
 * no_battle, the menu still shows and both loaders are hidden.
 */
package com.ixritec.votemonster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void startLoadsBattleAndShowsMenu() throws Exception {
        startOnMenu("red_circle.png", "green_square.png");
        assertEquals(1, GameStateManager.getGameState());
        assertFalse(shown(R.id.screen_loader));
        assertNotNull(((ImageView) activity.findViewById(R.id.variant_1)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.variant_2)).getDrawable());
        assertTrue(shown(R.id.screen_battle));
    }

    @Test
    public void noBattleStillReachesMenuAndHidesLoader() throws Exception {
        // One picture is below the server's two-picture minimum for a battle.
        startOnMenu("red_circle.png");
        assertFalse(shown(R.id.loader));
        assertFalse(shown(R.id.screen_loader));
    }
}
