/*
 * Shows one tutorial hint box while its tutorial flag is on. The constructor picks the text once
 * from the hero's companion quests; the static methods flip the shared flags in
 * Player.skillEnabled that render checks on every frame, so a screen can stay attached and simply
 * stop drawing when its flag turns off.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.actor.Player;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.ui.TextPager;
import com.melmelix.crown.ui.Widget;

import javax.microedition.ui.Graphics;

/**
 * The tutorial overlay (GameCanvas.keyScreen). A quest whose taskId is a tutorial index turns
 * Player.skillEnabled[taskId] on when accepted and off when completed; while it is on, this screen
 * shows the quest's description in a box above the message scroller.
 */
public final class KeyHandlerScreen extends Widget {
    private int taskId;
    private TextPager hint;

    public KeyHandlerScreen(int taskId) {
        this.taskId = taskId;
        // An out-of-range index leaves hint null, which render relies on before it indexes
        // skillEnabled.
        if (taskId >= 0 && taskId < Player.skillEnabled.length) {
            Player hero = GameConfig.flags;
            int[] ids = hero.getCompanionIds();
            // The first matching quest with a description wins; with none, hint stays null and
            // nothing is ever drawn.
            for (int i = 0; i < ids.length; i++) {
                Quest quest = hero.findCompanion(ids[i]);
                if (quest.taskId == taskId && quest.description != null) {
                    this.hint = new TextPager(quest.description, GameCanvas.screenWidth - 48, -1);
                    break;
                }
            }
        }
    }

    /**
     * ev 0: the quest with this tutorial index was accepted; 1: it was completed.
     */
    public static void handleEvent(int taskId, int ev) {
        // Indices outside the flag array are ignored.
        if (taskId >= 0 && taskId < Player.skillEnabled.length) {
            Player.skillEnabled[taskId] = ev == 0;
        }
    }

    /**
     * Turns every tutorial off (on logout).
     */
    public static void resetFlags() {
        for (int i = 0; i < Player.skillEnabled.length; i++) {
            Player.skillEnabled[i] = false;
        }
    }

    @Override
    public final void render(Graphics g) {
        if (this.hint == null || !Player.skillEnabled[this.taskId]) {
            return;
        }
        // Height is the wrapped lines plus 6 px padding, and the box sits 5 px above the scroller;
        // e.g. 2 lines at a line height of 16 give 38 px, so boxY = barY - 43.
        int boxHeight = this.hint.getLineCount() * ConnectTask.lineHeight + 6;
        int boxY = ScrollNotice.barY - boxHeight - 5;
        drawBevelBox(g, 20, boxY, GameCanvas.screenWidth - 40, boxHeight, 991291, 15984063, 13411183, 0);
        this.hint.drawShadowed(g, 24, boxY + 3, 4068355, 12762787, true);
    }
}
