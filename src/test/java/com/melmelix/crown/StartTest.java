/*
 * Starts the game and checks the page order: the logo page opens, the login page follows, and by
 * then the logo page is closed. The test then sets a known settings array and takes the Activity
 * through pause, stop and destroy. It expects the stored CROWN_OTHER_SETTING record to equal that
 * array byte for byte.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.ui3.UiManager;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The launcher Activity starts the game; the logo page comes first, then the login page.
 * Closing the Activity saves the settings record.
 */
@RunWith(MidpTestRunner.class)
public class StartTest {
    @Test
    public void logoThenLogin() {
        Play play = new Play();
        assertTrue("logo page", play.waitUntil(() -> UiManager.isPageOpen("logo"), 5000));
        assertTrue("login page", play.waitUntil(() -> Play.shown("login"), 8000));
        assertFalse(UiManager.isPageOpen("logo"));
        // Closing the Activity saves the settings (the player data sets them after login).
        MapManager.flagBytes = new byte[32];
        MapManager.flagBytes[15] = 1;
        // All three lifecycle steps run in order, and the record is read only after destroy
        // returns.
        play.controller.pause().stop().destroy();
        assertArrayEquals(MapManager.flagBytes, ScriptVm.loadRecord("CROWN_OTHER_SETTING"));
    }
}
