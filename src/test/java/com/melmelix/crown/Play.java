package com.melmelix.crown;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.stub.GameServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the game as a player would: starts CrownMIDlet, lets its game thread run in real time
 * while the main looper keeps up, and taps, holds, presses keys, types and takes screenshots.
 */
public final class Play {
    public final ActivityController<CrownMIDlet> controller;
    public final CrownMIDlet activity;

    public Play() {
        controller = Robolectric.buildActivity(CrownMIDlet.class).setup();
        activity = controller.get();
        // The surface is the system's to create; under Robolectric nobody does, and its holder
        // gives no canvas. Here it is a bitmap of the view's size.
        SurfaceView canvas = find(activity.getWindow().getDecorView(), SurfaceView.class);
        Bitmap surface = Bitmap.createBitmap(Math.max(1, canvas.getWidth()), Math.max(1, canvas.getHeight()),
                Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class },
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
        try {
            Field field = canvas.getClass().getDeclaredField("holder");
            field.setAccessible(true);
            field.set(canvas, holder);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ((SurfaceHolder.Callback) canvas).surfaceCreated(holder);
    }

    /**
     * Starts the server stand-in on the port given by -Dport (8350 by default, as the shipped
     * setting says) and points the client at it. Call it once the game has started.
     */
    public static GameServer server() throws IOException {
        int port = Integer.getInteger("port", 8350);
        GameServer server = new GameServer(port);
        server.start();
        ConnectTask.baseUrl = "http://127.0.0.1:" + port + "/";
        return server;
    }

    /** Runs the main looper and the clock for ms milliseconds of real time. */
    public void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits up to ms milliseconds for the condition; says whether it came. */
    public boolean waitUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            waitFor(50);
        }
        return true;
    }

    /** A touch on the canvas; none when a native screen has taken its place (QuickMsgPanel). */
    public void touch(int action, int x, int y) {
        SurfaceView canvas = find(activity.getWindow().getDecorView(), SurfaceView.class);
        if (canvas == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x * MIDlet.scaleX, y * MIDlet.scaleY, 0);
        canvas.dispatchTouchEvent(e);
        e.recycle();
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        waitFor(150);
        touch(MotionEvent.ACTION_UP, x, y);
        waitFor(150);
    }

    /** Presses a key code of the phone's keypad (1-4 arrows, 5 fire, 6/7 soft keys, 48-57 digits). */
    public void key(int code) {
        ConnectTask.setKey(code, true);
        waitFor(300);
    }

    /** Types into the text field that is shown: the canvas's editor or the latest dialog's. */
    public void type(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        EditText field = find(root, EditText.class);
        field.requestFocus();
        field.setText(text);
        waitFor(200);
    }

    /** Presses the positive button (确定) of the dialog that is shown. */
    public void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(200);
    }

    /**
     * Logs in as a new account, creates a character and enters the game with it, as
     * steps/characters.txt does; waits until the hero and the map are loaded and the welcome is gone.
     */
    public void enterWorld(String account, String name) {
        waitUntil(() -> com.melmelix.crown.ui3.UiManager.isPageOpen("login"), 10000);
        tap(180, 170);
        type(account);
        tap(180, 210);
        type("pw");
        tap(160, 262);
        waitUntil(() -> com.melmelix.crown.ui3.UiManager.isPageOpen("character"), 10000);
        waitFor(2000);
        tap(47, 80);
        tap(47, 80);
        waitFor(1000);
        tap(200, 238);
        waitFor(500);
        type(name);
        ok();
        tap(160, 450);
        waitFor(2000);
        tap(47, 80);
        tap(85, 450);
        waitUntil(() -> com.melmelix.crown.core.MapManager.drawEnabled, 10000);
        awaitWelcome();
    }

    /**
     * Waits for the map, and for the welcome dialog (20.51 style 0, 3 s) that
     * the stand-in sends with it to come and go, since a dialog takes the keys and taps.
     */
    private void awaitWelcome() {
        waitUntil(() -> com.melmelix.crown.core.MapManager.mapLoaded, 10000);
        waitUntil(() -> com.melmelix.crown.ui3.UiManager.currentDialog != null
                && com.melmelix.crown.ui3.UiManager.currentDialog.state == 0, 3000);
        waitUntil(() -> com.melmelix.crown.ui3.UiManager.currentDialog == null, 6000);
    }

    /** The game canvas as the player sees it. */
    public Bitmap screen() {
        return ConnectTask.sessionConnection.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    public void shot(String file) throws IOException {
        File out = new File(file);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        try (FileOutputStream os = new FileOutputStream(out)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("shot " + out.getPath());
    }

    /** Follows a steps file: tap x y, hold x y ms, key code, type text, ok, wait ms, shot file.png. */
    public void run(String steps) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(steps))) {
            for (String line; (line = in.readLine()) != null;) {
                String[] w = line.trim().split("\\s+", 2);
                String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
                switch (w[0]) {
                case "tap": tap(Integer.parseInt(a[0]), Integer.parseInt(a[1])); break;
                case "hold":
                    touch(MotionEvent.ACTION_DOWN, Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                    waitFor(Long.parseLong(a[2]));
                    touch(MotionEvent.ACTION_UP, Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                    break;
                case "key": key(Integer.parseInt(a[0])); break;
                case "type": type(w[1]); break;
                case "ok": ok(); break;
                case "wait": waitFor(Long.parseLong(a[0])); break;
                case "shot": shot(a[0]); break;
                default: break;
                }
            }
        }
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = find(g.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
