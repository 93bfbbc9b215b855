/*
 * Keeps a bounded log of wrapped chat and system lines and draws the newest ones in a band near
 * the screen bottom with a slide-in animation. addMessage wraps and appends a line and raises
 * scrollY by its height; tickMessages lowers scrollY each tick; paintMessages draws with that
 * offset, so new text starts below the band and rises into view. The log is shared with ChatState
 * and guarded by its own lock in both adding and painting.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.ui.ChatState;
import com.melmelix.crown.ui.TextPager;

import javax.microedition.ui.Graphics;

/**
 * The message scroller over the bottom of the map. System and chat lines (addMessage) are kept in
 * ChatState.messageLog, wrapped to textWidth; new lines slide up into the area barY..limitX and
 * older ones move out at its top. GameCanvas sets the layout on its first paint.
 */
public final class ScrollNotice {
    /** Lines kept in ChatState.messageLog. */
    private static final int MAX_MESSAGES = 20;
    public static boolean drawBackdrop;
    /** While set, GameCanvas keeps taps and updates away from the world. */
    public static boolean paused;
    /** Top of the scroller area. */
    public static int barY;
    /** Bottom of the scroller area. */
    public static int limitX;
    /** Height above the screen bottom that pop-up hints keep clear of (OptionDialog). */
    public static int idleFrames;
    public static int textWidth;
    /** Emote faces (UiManager.emoteFaceActionSet); TextPager draws the faces of "#n*" marks. */
    public static FrameCursor font;
    /** Pixels the newest lines still have to slide up. */
    private static int scrollY;

    /**
     * Adds "tag text" in color; kind is the channel (0 system).
     */
    public static void addMessage(String tag, String text, int color, int kind) {
        // The color is masked to 24 bits and written in hex without leading zeros, e.g. 0xFF00FF00
        // becomes <cff00>; the tag and text go in one wrapped pager.
        TextPager pager = new TextPager("<c" + Integer.toHexString(color & 0xFFFFFF) + ">" + tag + text + "</c>",
                textWidth, -1);
        synchronized (ChatState.messageLog) {
            ChatState.messageLog.addElement(pager);
            // Only the oldest entry is dropped, so the log holds at most 20 messages.
            if (ChatState.messageLog.size() > MAX_MESSAGES) {
                ChatState.messageLog.removeElementAt(0);
            }
            scrollY += pager.getLineCount() * ConnectTask.lineHeight;
        }
    }

    public static void tickMessages() {
        if (scrollY > 0) {
            // Two pixels per tick, e.g. a two-line message with line height 16 adds 32 and
            // finishes sliding after 16 ticks.
            scrollY -= 2;
            if (scrollY < 0) {
                scrollY = 0;
            }
        }
    }

    /**
     * Draws the newest messages upwards from limitX, clipped to the area.
     */
    public static void paintMessages(Graphics g) {
        synchronized (ChatState.messageLog) {
            if (ChatState.messageLog.size() == 0) {
                return;
            }
            if (drawBackdrop) {
                UiManager.fillColorRect(g, 0x60000000, 0, barY, GameCanvas.screenWidth, limitX - barY);
            }
            g.clipRect(0, barY, GameCanvas.screenWidth, limitX - barY);
            // Adding scrollY starts the newest lines below limitX, where the clip hides them until
            // they slide up.
            int y = limitX + scrollY;
            // Draws newest to oldest, each above the previous, and stops once the next start would
            // be at or above barY.
            for (int i = ChatState.messageLog.size() - 1; i >= 0 && y > barY; i--) {
                TextPager pager = (TextPager) ChatState.messageLog.elementAt(i);
                y -= pager.getLineCount() * ConnectTask.lineHeight;
                pager.drawShadowed(g, 5, y, 16777215, 0, false);
            }
            // Resets the clip to the full screen for later drawing.
            g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
    }
}
