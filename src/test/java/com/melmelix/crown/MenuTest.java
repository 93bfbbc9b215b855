/*
 * Covers the main menu, the settings page, the toolbar's help and the shortcut keys, and checks
 * both the device records and the server message. The settings must change in memory (flag byte 7,
 * prompt index), in the records, and in message 10.25. The shortcut part saves '*' as the bag key
 * and then presses '*' on the map. Every tap that opens or changes something is retried until the
 * game shows it.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.ui2.Control;
import com.melmelix.crown.ui2.Menu;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * From steps/menu.txt: '1' opens the main menu, whose 设置 opens the settings; the
 * minimap is switched off and the quality set to middle; 保存 keeps both on the device and sends
 * the setting bytes (10.25); the minimap is gone. The toolbar's 帮助 (tab 1) opens the help, its
 * 快捷键 sets '*' to open the bag.
 */
@RunWith(MidpTestRunner.class)
public class MenuTest {
    @Test
    public void menuSettingsHelp() throws Exception {
        Play play = new Play();
        GameServer server = Play.server();
        play.enterWorld("hero1", "Alice");
        // Key code 49 is the character '1'.
        play.key(49);
        assertTrue("main menu", play.waitUntil(() -> Play.shown("mainmenu"), 3000));
        play.waitFor(500);
        play.tapUntil(80, 265, () -> Play.shown("setting"));
        assertFalse(UiManager.isPageOpen("mainmenu"));
        play.waitFor(500);
        // Flag byte 7 starts at 0 with the minimap shown; the save below must turn it to 1.
        assertEquals(0, MapManager.flagBytes[7]);
        // each tap waits for its change: the minimap box unchecked, the quality one step on
        play.tapUntil(100, 55, () -> Menu.getCurrent() instanceof Control && Menu.getCurrent().contains(100, 55)
                && !((Control) Menu.getCurrent()).isChecked());
        // The quality tap moves the script's level from its start value to 1, read through the
        // page's script globals.
        play.tapUntil(80, 290, () -> ((Number) Play.var("setting", "level")).intValue() == 1);
        play.tap(80, 453);
        assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("setting"), 3000));
        play.waitFor(500);
        assertFalse("the tap on 保存 stays on the page", UiManager.isPageOpen("bag"));
        assertEquals("minimap off", 1, MapManager.flagBytes[7]);
        // The saved quality is mirrored in promptIndex, the same 1 as the script's level.
        assertEquals(1, MapManager.promptIndex);
        assertArrayEquals(MapManager.flagBytes, ScriptVm.loadRecord("CROWN_OTHER_SETTING"));
        // The quality record is two bytes; after one step it is {1, 0}.
        assertArrayEquals(new byte[] { 1, 0 }, ScriptVm.loadRecord("CROWN_DISPLAY_QUANLIT"));
        // The setting bytes sit at offsets 7 to 38 of message 10.25, 32 bytes, so they match only
        // if flagBytes is 32 bytes long and equal in every byte.
        assertTrue(play.waitUntil(() -> server.received.stream().anyMatch(m -> m[0] == 10 && m[1] == 25
                && Arrays.equals(Arrays.copyOfRange(m, 7, 39), MapManager.flagBytes)), 3000));
        play.shot("shots/t-saved.png");

        // the toolbar: tab 1, then its third icon
        assertTrue(play.waitUntil(() -> UiManager.currentDialog == null, 5000));
        // The toolbar tab must read 1 before its icons are tapped, since the icons at y 460 differ
        // by tab.
        play.tapUntil(87, 418, () -> Play.tab() == 1);
        play.tapUntil(120, 460, () -> Play.shown("help"));
        play.waitFor(500);
        // Key code 7 is the right soft key, which closes the help page.
        play.key(7);
        assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("help"), 3000));

        // its fifth icon, the shortcut keys: '*' set to the bag and saved; '*' on the map
        // opens the bag
        play.tapUntil(87, 418, () -> Play.tab() == 1);
        play.tapUntil(200, 460, () -> Play.shown("quickmenu"));
        play.waitFor(500);
        // The first entry of the script's chosen list turns to 1 when the bag is picked for '*'.
        play.tapUntil(80, 77, () -> ((Number) ((List<?>) Play.var("quickmenu", "chosen")).get(0)).intValue() == 1);
        play.tap(80, 453);
        assertTrue(play.waitUntil(() -> !UiManager.isPageOpen("quickmenu"), 3000));
        // The shortcut record holds the page names in UTF-8, comma-ended; here just "bag,".
        assertArrayEquals("bag,".getBytes(StandardCharsets.UTF_8), ScriptVm.loadRecord("CROWN_QUICKKEY"));
        // A dialog would take the '*' key, so the test waits for none before pressing it.
        assertTrue(play.waitUntil(() -> UiManager.currentDialog == null, 5000));
        play.key(42);
        assertTrue("'*' opens the bag", play.waitUntil(() -> Play.shown("bag"), 3000));
        server.stop();
    }
}
