/*
 * Runs a new user's whole session against the stub server in one test, each step waiting on UI or
 * server state before the next. received parses the last message of a kind from the server's log,
 * and screen and page read the character page's script variables. The steps depend on their order:
 * the ids made early (Alice 1, Bob 2) are used by the delete and enter steps, and logging in again
 * needs the log-out to have cleared the hero's state.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.ui.CharacterScreen;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Log in, characters, relogin in the order a new user does them (steps/characters.txt): log in, create (an empty
 * name refused), delete, enter, log out, a wrong password, log in again, quit. The toolbar that
 * offers log out and quit is drawn once a map has loaded.
 */
@RunWith(MidpTestRunner.class)
public class CharactersTest {
    private final Play play = new Play();
    private GameServer server;

    /** The last message of this kind the server received, rewound, or null. */
    private DataReader received(int major, int minor) {
        DataReader last = null;
        // Scans the whole log and keeps the last match; bytes 0 and 1 of each message hold its
        // major and minor.
        for (byte[] m : server.received) {
            if (m[0] == major && m[1] == minor) {
                try {
                    // Builds a new reader over the full bytes on every call, so reads always start
                    // at the front even after an earlier caller has consumed fields.
                    last = new DataReader(new DataInputStream(new ByteArrayInputStream(m)));
                } catch (IOException e) {
                    // Made unchecked so the helper can be called from the wait lambdas.
                    throw new IllegalStateException(e);
                }
            }
        }
        return last;
    }

    /** The character page's list screen. */
    private static CharacterScreen screen() {
        return (CharacterScreen) Play.var("character", "screen");
    }

    /** A flag of the character page's script: creating (the form is open) or asking (the delete question). */
    private static boolean page(String flag) {
        // Boolean.TRUE.equals treats an unset or non-Boolean variable as false.
        return Boolean.TRUE.equals(Play.var("character", flag));
    }

    private void logIn(String password) {
        // The login page's account and password fields, at x 180 and y 170 and 210.
        play.fill(180, 170, "hero1");
        play.fill(180, 210, password);
        play.logIn();
    }

    /** Opens the create form on an empty slot (a double tap), names the character, confirms. */
    private void create(int slotX, String name) throws IOException {
        // The first tap leaves the empty slot unselected and the second opens the form; polling
        // each one until its state shows makes the pair a double tap.
        play.tapUntil(slotX, 80, () -> screen().getSelectedActor() == null);
        play.tapUntil(slotX, 80, () -> page("creating"));
        play.waitFor(500);
        play.name(name);
        play.tap(160, 450);
        // The create message 10.5 starts with the name; because only the latest 10.5 is read, an
        // earlier create with another name does not satisfy this check.
        assertTrue(name, play.waitUntil(() -> received(10, 5) != null && received(10, 5).readString().equals(name), 5000));
        play.waitFor(300);
        // Waits until no dialog is open, so the next tap reaches the page.
        assertTrue(play.waitUntil(() -> UiManager.currentDialog == null, 10000));
    }

    @Test
    public void newUserRound() throws Exception {
        server = Play.server();
        assertTrue(play.waitUntil(() -> Play.shown("login"), 8000));

        // log in: a new account is made; the character page asks for its (empty) list
        logIn("pw1");
        assertTrue("character page", play.waitUntil(() -> Play.shown("character"), 5000));
        assertFalse(UiManager.isPageOpen("login"));
        play.answered(10, 3);

        // create: slot 0 opens the form at the first tap; an empty name is refused
        play.tapUntil(47, 80, () -> page("creating"));
        play.waitFor(500);
        play.tapUntil(160, 450, () -> UiManager.currentDialog != null);
        play.waitFor(500);
        assertNull("no create sent", received(10, 5));
        assertEquals("名字不能为空", Play.dialog());
        // (160, 400) is the dialog button that dismisses the error.
        play.tap(160, 400);
        assertTrue(play.waitUntil(() -> UiManager.currentDialog == null, 2000));
        play.name("Alice");
        play.tap(160, 450);
        play.answered(10, 5);
        assertEquals("Alice", received(10, 5).readString());
        // Slots sit 75 apart: slot 0 at x 47, slot 1 at x 122.
        create(122, "Bob");

        // delete Bob (slot 1, selected since made) after the question, which is confirmed
        play.tapUntil(235, 450, () -> page("asking"));
        play.waitFor(500);
        // (85, 271) is the question's 是 button, used again for log out and quit.
        play.tap(85, 271);
        assertTrue("delete sent", play.waitUntil(() -> received(10, 7) != null, 3000));
        // Bob's id is 2, as the second character created.
        assertEquals(2, received(10, 7).readInt());
        play.answered(10, 7);

        // enter with Alice: 10.21 and 10.23 make the hero
        play.tap(47, 80);
        // (85, 450) is the enter button for the selected character.
        play.tap(85, 450);
        assertTrue("hero made", play.waitUntil(() -> MapManager.drawEnabled, 5000));
        assertEquals(1, received(10, 9).readInt());
        assertEquals("Alice", GameConfig.flags.name);
        assertEquals(1, GameConfig.flags.accountId);
        assertEquals(1, GameConfig.flags.spawnX);
        assertEquals(160, GameConfig.flags.posX);
        assertEquals(100, GameConfig.flags.maxHp);
        assertEquals("Alice", GameConfig.account.nickname);
        assertFalse(UiManager.isPageOpen("character"));
        // the map loads and the welcome passes (the loading page's progress dialog or the welcome
        // would take the place of the choice)
        assertTrue("map", play.waitUntil(() -> Play.entered("Alice"), 15000));

        // log out: the toolbar's relogin choice (ToolbarPanel tab 1, column 5), answered 是
        play.tapUntil(87, 407, () -> Play.tab() == 1);
        play.tapUntil(249, 450, () -> UiManager.currentDialog != null);
        play.tap(85, 271);
        assertTrue("login page", play.waitUntil(() -> UiManager.isPageOpen("login"), 5000));
        // The login page opens first, then the logo page shows again and closes.
        assertTrue("the logo again", play.waitUntil(() -> UiManager.isPageOpen("logo"), 5000));
        assertTrue("then login", play.waitUntil(() -> !UiManager.isPageOpen("logo"), 5000));
        assertFalse(MapManager.drawEnabled);
        // Logging out cleared the hero's name and the active network handler.
        assertEquals("", GameConfig.flags.name);
        assertNull(ConnectTask.activeHandler);

        // a wrong password shows the server's error and stays on the login page
        logIn("pw2");
        assertTrue(play.waitUntil(() -> "密码错误".equals(Play.dialog()), 5000));
        assertTrue(UiManager.isPageOpen("login"));
        // The login request 10.1 carries the account, then the password.
        DataReader wrong = received(10, 1);
        assertEquals("hero1", wrong.readString());
        assertEquals("pw2", wrong.readString());

        // log in again and enter with Alice, the first in the list
        play.tapUntil(160, 400, () -> UiManager.currentDialog == null);
        logIn("pw1");
        assertTrue("character page again", play.waitUntil(() -> Play.shown("character"), 5000));
        play.waitFor(1000);
        assertTrue(play.waitUntil(() -> UiManager.currentDialog == null, 10000));
        play.tap(47, 80);
        play.tap(85, 450);
        assertTrue(play.waitUntil(() -> Play.entered("Alice"), 15000));
        assertEquals("Alice", GameConfig.flags.name);

        // quit (the toolbar's 退出 choice): the loop ends, the settings (one changed in the
        // game) are saved, the Activity finishes
        MapManager.flagBytes[8] = 1;
        play.tapUntil(87, 407, () -> Play.tab() == 1);
        // (292, 450) is the toolbar's 退出 column, next to log out at 249.
        play.tapUntil(292, 450, () -> UiManager.currentDialog != null);
        play.tap(85, 271);
        assertTrue("finished", play.waitUntil(() -> play.activity.isFinishing(), 5000));
        assertFalse(CrownMIDlet.started);
        assertEquals(1, ScriptVm.loadRecord("CROWN_OTHER_SETTING")[8]);
        server.stop();
    }
}
