/*
 * Checks the log of played sounds. main.mid has to start with the game. Then two pairs of ScriptVm
 * calls run under opposite switch settings, and only the sound that each setting allows may
 * appear. With byte 16 on, only hit.wav is logged. With byte 15 on and 16 off, only lose.mid is
 * logged.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.model.ScriptVm;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The main music starts with the game; the settings' music and sound switches (bytes 15
 * and 16) keep the battle's music and sound effects quiet when off.
 */
@RunWith(MidpTestRunner.class)
public class SoundTest {
    @Test
    public void musicAtStartAndSwitches() throws Exception {
        // The log is taken before Play is created. It is a live list the game appends to, read
        // again by both checks.
        List<String> played = Play.sounds();
        Play play = new Play();
        assertTrue("main music", play.waitUntil(() -> played.contains("main.mid"), 8000));
        // A fresh 32-byte array is used, so no setting left from launch affects the calls below.
        MapManager.flagBytes = new byte[32];
        MapManager.flagBytes[16] = 1;
        ScriptVm.clearEntry(3);
        ScriptVm.clearEntryTwo(5);
        MapManager.flagBytes[15] = 1;
        MapManager.flagBytes[16] = 0;
        ScriptVm.clearEntry(4);
        ScriptVm.clearEntryTwo(6);
        assertEquals(Arrays.asList("main.mid", "hit.wav", "lose.mid"), played);
    }
}
