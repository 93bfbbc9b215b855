package com.melmelix.crown;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.ui2.FormField;
import com.melmelix.crown.ui2.Menu;
import com.melmelix.crown.ui3.UiManager;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The login with no server: typed text shows in the login field; entering shows the connection error. */
@RunWith(MidpTestRunner.class)
public class LoginPageTest {
    @Test
    public void typeThenEnterWithNoServer() {
        Play play = new Play();
        assertTrue(play.waitUntil(() -> Play.shown("login"), 10000));
        // No server is started: nothing listens on this run's port.
        ConnectTask.baseUrl = "http://127.0.0.1:" + Integer.getInteger("port", 8350) + "/";
        Bitmap before = play.screen();
        play.fill(180, 170, "hero");
        FormField account = (FormField) Menu.getCurrent();
        // Focus moves to the password field: the account field commits its text and draws it.
        play.tapUntil(180, 210, () -> "hero".equals(account.getText()));
        // The game thread draws the committed text at its next paint.
        assertTrue("text drawn in the field", play.waitUntil(() -> {
            Bitmap after = play.screen();
            int changed = 0;
            for (int x = 76; x < 200; x++) {
                for (int y = 158; y < 184; y++) {
                    changed += before.getPixel(x, y) != after.getPixel(x, y) ? 1 : 0;
                }
            }
            return changed > 20;
        }, 10000));

        play.tap(160, 262);
        // ProxyDetector waits up to 30 s for a probe to get through; then the error dialog.
        assertTrue(play.waitUntil(() -> UiManager.currentDialog != null && UiManager.currentDialog.state == 1, 40000));
        assertTrue(UiManager.isPageOpen("login"));
        play.tapUntil(160, 400, () -> UiManager.currentDialog == null);
        play.tapUntil(160, 262, () -> UiManager.currentDialog != null);
        assertTrue("entering again shows the loading dialog", UiManager.currentDialog != null
                && UiManager.currentDialog.state == 0 && !UiManager.currentDialog.isClosed());
    }
}
