/*
 * Loads a page's script text into a Rhino scope and calls its named handler functions as the page
 * receives events. load creates the scope and runs the top-level code once; resume then maps an
 * event number to a function name and calls it, first delivering any pending result. A separate
 * set of static helpers reads and writes single-record stores and plays music and sound effects
 * through Android MediaPlayer, keeping at most one music player at a time.
 */
package com.melmelix.crown.model;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.ui3.UiPage;

import java.nio.charset.StandardCharsets;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Runs the script of one page (Rhino, interpreted). A page file /NAME.ui is the zlib-compressed
 * UTF-8 JavaScript text of src/main/pages/NAME.js. The script sees `page` (its UiPage), `vm`
 * (this) and the project's classes through `Packages` / `com` (com.melmelix.crown....). It
 * defines any of these functions; a missing one is skipped:
 * <ul>
 * <li>start() - event 0, once, when the page is added to the stack. Call page.activate(transparent,
 * visible) to get tick events.</li>
 * <li>tick() - event 1, every frame, only once the page is activated.</li>
 * <li>input(msg) - event 2, a message from the server (net.DataReader, rewound). Set its handled
 * flag to keep it from the pages below and from PacketHandler.</li>
 * <li>update() - event 3, every frame for the topmost page (and chat).</li>
 * <li>paint(g) - event 4, the Graphics being painted (the clip covers the screen).</li>
 * <li>destroy() - event 5, after page.markDisposed(), before the page is removed.</li>
 * <li>result(v) - the result of what the page waits for, handed over before its next event other
 * than paint: a dialog opened with callback true (v = 0; page.step is then the chosen button + 1)
 * or a ConnectTask made with `vm` (v = 1 ok, 0 failed).</li>
 * </ul>
 * Script errors are printed and the game goes on.
 */
public final class ScriptVm {
    /**
     * Indexed by event number, so resume's event must be 0 to 5 and the order must match the event
     * numbers.
     */
    private static final String[] EVENTS = { "start", "tick", "input", "update", "paint", "destroy" };

    /**
     * The one music player; replaced and released on every new track.
     */
    private static MediaPlayer music;

    private final UiPage page;

    private Scriptable scope;

    /**
     * Volatile so a value set on a network thread is seen by the game thread; null means nothing
     * pending.
     */
    private volatile Integer resumeSlot;

    public ScriptVm(UiPage page) {
        this.page = page;
    }

    private static Context enter() {
        Context cx = Context.enter();
        // Level -1 makes Rhino interpret the script rather than compile it to bytecode.
        cx.setOptimizationLevel(-1);
        // Lets Packages and com in scripts resolve the game's own classes.
        cx.setApplicationClassLoader(ScriptVm.class.getClassLoader());
        return cx;
    }

    public final void load(byte[] decoded) {
        Context cx = enter();
        try {
            // A new scope per load, so a reloaded script starts with no globals from the previous
            // one.
            this.scope = cx.initStandardObjects();
            ScriptableObject.putProperty(this.scope, "page", Context.javaToJS(this.page, this.scope));
            ScriptableObject.putProperty(this.scope, "vm", Context.javaToJS(this, this.scope));
            cx.evaluateString(this.scope, new String(decoded, StandardCharsets.UTF_8), this.page.pageName + ".js", 1, null);
        } catch (RhinoException e) {
            e.printStackTrace();
        } finally {
            // Every enter is paired with exit, also when the script throws.
            Context.exit();
        }
    }

    public final void resume(int event) {
        // Before load, or after reset, events are ignored.
        if (this.scope == null) {
            return;
        }
        // Read once into a local so the null check and the call use the same value; paint (4)
        // leaves it pending, so result runs before the next other event.
        Integer slot = this.resumeSlot;
        if (slot != null && event != 4) {
            this.resumeSlot = null;
            call("result", slot);
        }
        Object arg = null;
        // Only input and paint get an argument; the other handlers are called with none.
        if (event == 2) {
            arg = GameCanvas.instance.currentPacket;
        } else if (event == 4) {
            // the one Graphics the canvas paints with, kept at the first paint
            arg = ConnectTask.sessionConnection;
        }
        call(EVENTS[event], arg);
    }

    private void call(String name, Object arg) {
        Context cx = enter();
        try {
            Object f = ScriptableObject.getProperty(this.scope, name);
            // A name the script did not define, or defined as a non-function, is silently skipped.
            if (f instanceof Function) {
                // A null argument means an empty argument list rather than passing null to the
                // script.
                Object[] args = arg == null ? new Object[0] : new Object[] { Context.javaToJS(arg, this.scope) };
                ((Function) f).call(cx, this.scope, this.scope, args);
            }
        } catch (RhinoException e) {
            e.printStackTrace();
        } finally {
            Context.exit();
        }
    }

    public final void reset() {
        // Dropping the scope makes resume a no-op until load runs again.
        this.scope = null;
        this.resumeSlot = null;
    }

    /**
     * May come from another thread (ConnectTask); the script gets it as result(v) on the game
     * thread.
     */
    public final void setResumeSlot(int value) {
        this.resumeSlot = value;
    }

    /**
     * Record 1 of the store, or null when the store or the record is missing.
     */
    public static byte[] loadRecord(String store) {
        RecordStore rs = null;
        try {
            // Opened without create, so a missing store lands in the catch and gives null.
            rs = RecordStore.open(store, false);
            return rs.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            // Closed in finally also when getRecord fails.
            if (rs != null) {
                rs.close();
            }
        }
    }

    public static void saveRecord(String store, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.open(store, true);
            // The first save adds record 1; later saves overwrite it, so repeated saves keep one
            // record.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, data.length);
            } else {
                rs.setRecord(data, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    /**
     * Plays an asset once or looping; a missing or unplayable file gives null and a log line.
     */
    private static MediaPlayer play(String file, boolean loop) {
        MediaPlayer player = null;
        try {
            AssetFileDescriptor fd = MIDlet.getContext().getAssets().openFd(file);
            player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor can be closed once the data source is set.
            fd.close();
            player.setLooping(loop);
            // prepare is synchronous, so start follows on a ready player.
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            System.out.println("sound not played: " + file + " " + e);
            // A player that failed after creation is released before returning null.
            if (player != null) {
                player.release();
            }
            return null;
        }
    }

    /** Setting bytes 15 and 16 (Player.load defaults both to on) switch music and sound effects. */
    private static boolean soundOn(int setting) {
        return MapManager.flagBytes == null || MapManager.flagBytes[setting] != 0;
    }

    private static void playMusic(String file, boolean loop) {
        // The old track stops and frees its player before the new one starts; with music off,
        // music becomes null and nothing plays.
        if (music != null) {
            music.release();
        }
        music = soundOn(15) ? play(file, loop) : null;
    }

    /**
     * Background music, looping.
     */
    public static void loadResource(String file) {
        playMusic(file, true);
    }

    /**
     * Music soundFiles[i] played once in place of the background music (win/lose at battle end).
     */
    public static void clearEntry(int i) {
        playMusic(UiManager.soundFiles[i], false);
    }

    /**
     * Sound effect soundFiles[i] over the music.
     */
    public static void clearEntryTwo(int i) {
        if (!soundOn(16)) {
            return;
        }
        MediaPlayer effect = play(UiManager.soundFiles[i], false);
        if (effect != null) {
            // Effects are not stored anywhere, so each releases itself when it finishes and never
            // stops the music.
            effect.setOnCompletionListener(MediaPlayer::release);
        }
    }
}
