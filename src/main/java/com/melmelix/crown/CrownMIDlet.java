/*
 * Starts and stops the game. The first startApp builds a GameCanvas on the display and runs it on
 * its own thread. destroyApp saves the settings bytes (when present) and the charge records, then
 * cancels the network handler. The constructor fills UiManager's static values and layout table,
 * and openAsset loads a bundled file by its last path segment.
 */
package com.melmelix.crown;

import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.ui.Display;
import javax.microedition.midlet.MIDlet;

public class CrownMIDlet extends MIDlet {
    public static CrownMIDlet instance;
    private static Display display;
    public static boolean started;
    @Override
    protected final void startApp() {
        // started stops a second startApp, such as after a pause, from building another canvas and
        // thread; destroyApp clears it so the next start builds both again.
        if (!started) {
            started = true;
            display = Display.getDisplay();
            gameLoop = new GameCanvas(display);
            Display.setCurrent(gameLoop);
            // The canvas itself is the thread's Runnable, so the game loop runs off the caller's
            // thread.
            Thread frameTimer=new Thread(gameLoop);
            gameThread=frameTimer;
            frameTimer.start();
        }
    }

    private static Thread gameThread;
    private GameCanvas gameLoop;
    public static InputStream openAsset(String str) {
        InputStream inputStream = null;
        // Only the text after the last slash names the asset, so "/img/a.png" and "a.png" open the
        // same file; a name with no slash is used whole.
        String substring = str.substring(str.lastIndexOf("/") + 1);
        try {
            return MIDlet.getActivity().getResources().getAssets().open(substring);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.print("资源未找到！！！" + substring);
            // On a missing asset the caller gets null, after the stack trace and a not-found
            // message are printed.
            return inputStream;
        }
    }

   @Override
   public final void destroyApp() {
        if (MapManager.flagBytes != null) {
            ScriptVm.saveRecord("CROWN_OTHER_SETTING", MapManager.flagBytes);
        }
        ConnectTask.saveChargeRecords();
        started = false;
        ConnectTask.cancelHandler();
    }
    public CrownMIDlet() {
        instance = this;
        int i=0;
        // i stays 0, so each field receives the negation of its constant; the layout rows below
        // read these fields, so they must be assigned first.
        UiManager.flagValueBit20 = i-1;
        UiManager.flagValueBit21 = i-75641;
        UiManager.flagValueBit22 = i-14733;
        UiManager.flagValueBit24 = i-4443;
        UiManager.flagValueBit27 = i-6661544;
       UiManager.extraFlagValue = i-1;
        UiManager.flagValueBit26 = i-16777216;
        UiManager.flagValueBit28 = i-6661544;
        UiManager.flagValueBit29 = i-7829368;
       UiManager.flagValueBit31 = i-75641;
        UiManager.flagValueBit30 = i-5202;
        UiManager.flagValueBit19 = i-6583659;
       UiManager.flagValueBit18 = i-5267036;
       UiManager.layoutTable = new int[][]{new int[]{i-15850207, i-605326, i-15850207}, new int[]{UiManager.flagValueBit21}, new int[]{UiManager.flagValueBit28}, new int[]{UiManager.flagValueBit28, UiManager.flagValueBit26, UiManager.flagValueBit20}, new int[]{UiManager.flagValueBit22}, new int[]{UiManager.flagValueBit21}, new int[]{UiManager.flagValueBit22}, new int[]{UiManager.flagValueBit24}, new int[]{UiManager.flagValueBit28}, new int[]{UiManager.flagValueBit29}};
    }
}
