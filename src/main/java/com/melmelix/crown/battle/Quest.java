/*
 * Models one quest read from a stream together with its steps, and keeps static HUD state shared
 * by all quests. read fills the fields and step array; updateRoute and the text helpers work from
 * that array. The static progress list is written by updateProgress and read and pruned by
 * paintProgress, both under a lock on the list, so entries can be added while painting drops
 * expired ones.
 */
package com.melmelix.crown.battle;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.ui.Graphics;

/**
 * A quest of the hero (Player.companions) with its steps, plus the quest state of the HUD: the
 * auto-path targets offered after 20/2 (targetPos) and 20/12 (fallbackPos, hintText), and the
 * progress lines drawn under the minimap.
 */
public final class Quest {
    /** {mapId, x, y} of the new quest's route, offered by the 20/2 prompt (action 2). */
    public static short[] targetPos;
    /** {mapId, x, y} to hand in a completed quest, offered by ui3.UiManager.update (action 3). */
    public static short[] fallbackPos;
    public static String hintText;
    /** Progress lines are shown for this long after their last update. */
    private static final long PROGRESS_TIME = 8000L;
    private static Vector progress = new Vector();

    public int id;
    /** Tutorial index (Player.skillEnabled) for KeyHandlerScreen; -1 for none. */
    public int taskId;
    /** 0 main quest, otherwise a side quest. */
    public byte kind;
    /** 3 = complete (20/12). */
    public byte level;
    /** Sort key of the quest list. */
    public int order;
    public String name;
    public String description;
    public Step[] steps = new Step[0];

    /**
     * Layout: int id, int taskId, byte kind, byte level, int order, UTF name, UTF description,
     * byte step count, the steps (Step.read). A read error leaves the fields read so far.
     */
    public final void read(DataInputStream in) {
        // Errors are swallowed: fields read before the failure keep their new values, later ones
        // their old, e.g. a stream cut after name leaves description as it was.
        try {
            this.id = in.readInt();
            this.taskId = in.readInt();
            this.kind = in.readByte();
            this.level = in.readByte();
            this.order = in.readInt();
            this.name = in.readUTF();
            this.description = in.readUTF();
            // The step array is built locally and assigned only after every step is read, so a
            // failure midway keeps the previous array (empty for a new quest) rather than one with
            // null entries.
            Step[] read = new Step[in.readByte()];
            for (int i = 0; i < read.length; i++) {
                read[i] = new Step();
                read[i].read(in);
            }
            this.steps = read;
        } catch (IOException ex) {
        }
    }

    public final Step findStep(int stepId) {
        for (int i = 0; i < this.steps.length; i++) {
            if (this.steps[i].id == stepId) {
                return this.steps[i];
            }
        }
        return null;
    }

    /**
     * Sets targetPos to the place of the first unfinished step that has one.
     */
    public final void updateRoute() {
        for (int i = 0; i < this.steps.length; i++) {
            Step step = this.steps[i];
            // Steps are scanned in order, skipping done ones (state 3) and ones with nowhere to
            // go; when none qualifies targetPos is left as it was.
            if (step.stepState != 3 && step.mapId != -1) {
                targetPos = new short[] { step.mapId, step.x, step.y };
                return;
            }
        }
    }

    /**
     * The description and one line per step; the task list shows it when a row rests.
     */
    public final String describeSteps() {
        // A null description becomes an empty first line, and each step adds a line, with a
        // completion marker for state 3.
        StringBuffer buf = new StringBuffer(this.description == null ? "" : this.description);
        for (int i = 0; i < this.steps.length; i++) {
            buf.append('\n');
            buf.append(this.steps[i].text);
            if (this.steps[i].stepState == 3) {
                buf.append("(\u5b8c\u6210)");
            }
        }
        return buf.toString();
    }

    /**
     * The texts of the first two steps, or null when the quest has none.
     */
    public final String[] getFirstSteps() {
        if (this.steps.length == 0) {
            return null;
        }
        // Length is the smaller of the step count and 2, e.g. 1 step gives a one-element array.
        String[] texts = new String[this.steps.length < 2 ? this.steps.length : 2];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = this.steps[i].text;
        }
        return texts;
    }

    public final String getKindName() {
        return this.kind == 0 ? "[\u4e3b\u7ebf]" : "[\u652f\u7ebf]";
    }

    public final String getTypeName() {
        return this.level == 3 ? "\u5b8c\u6210" : "\u8fdb\u884c\u4e2d";
    }

    /**
     * Shows text as the progress line of taskId (quest id, or quest << 16 | step), replacing that
     * id's old line; at most 3 lines are kept.
     */
    public static void updateProgress(int taskId, String text) {
        synchronized (progress) {
            // Any line already shown for this id is removed first, so it moves to the end with a
            // fresh timestamp instead of appearing twice.
            for (int i = progress.size() - 1; i >= 0; i--) {
                if (((Progress) progress.elementAt(i)).taskId == taskId) {
                    progress.removeElementAt(i);
                }
            }
            progress.addElement(new Progress(taskId, text));
            // The oldest line is dropped once a fourth arrives, e.g. ids 1, 2, 3 then 4 leaves 2,
            // 3, 4; re-sending 2 instead would give 1, 3, 2.
            if (progress.size() > 3) {
                progress.removeElementAt(0);
            }
        }
    }

    /**
     * Draws the progress lines right-aligned under the minimap and drops the expired ones.
     */
    public static void paintProgress(Graphics g) {
        long now = System.currentTimeMillis();
        // The first line sits 10 px below twice radarY; each further line goes one line height
        // lower.
        int y = (GameCanvas.radarY << 1) + 10;
        synchronized (progress) {
            for (int i = 0; i < progress.size(); i++) {
                Progress line = (Progress) progress.elementAt(i);
                if (now - line.time > PROGRESS_TIME) {
                    // i-- keeps the index on the element that slid into the removed slot, so none
                    // is skipped.
                    progress.removeElementAt(i--);
                } else {
                    UiManager.drawStyledText(g, line.text, GameCanvas.screenWidth - 5, y, 16776960, 2892322, 24);
                    y += ConnectTask.lineHeight;
                }
            }
        }
    }

    private static final class Progress {
        int taskId;
        String text;
        /**
         * The timestamp is set at construction, which is why updateProgress replaces rather than
         * edits a line to restart its 8 s.
         */
        long time = System.currentTimeMillis();

        Progress(int taskId, String text) {
            this.taskId = taskId;
            this.text = text;
        }
    }
}
