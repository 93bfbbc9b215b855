/*
 * Drives the real game under Robolectric as a player would. The constructor starts the activity
 * and fakes the drawing surface with a bitmap, so frames render and screenshots work. Every input
 * goes through waitFor, which runs the main looper in 10 ms steps while sleeping the same time so
 * the game thread runs. Page, dialog and script state are read through reflection on the game's
 * private fields. server() must run before received, count, logIn or answered, which read the
 * server it stored.
 */
package com.melmelix.crown;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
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

import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.core.ToolbarPanel;
import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.ui.ChatState;
import com.melmelix.crown.ui.PopupMenu;
import com.melmelix.crown.ui.TextPager;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.crown.ui3.UiPage;
import com.melmelix.crown.ui3.UiStack;
import com.melmelix.stub.GameServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.ui.PositionParams;

import org.junit.Assert;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives the game as a player would: starts CrownMIDlet, lets its game thread run in real time
 * while the main looper keeps up, and taps, holds, presses keys, types and takes screenshots.
 */
public final class Play {
    /**
     * Keeps the activity's lifecycle controller, so a test can move the activity through its
     * lifecycle itself.
     */
    public final ActivityController<CrownMIDlet> controller;
    public final CrownMIDlet activity;
    /** The server that server() started last. */
    private static GameServer started;

    /**
     * setup() takes the activity through create, start and resume before the surface is faked
     * below.
     */
    public Play() {
        controller = Robolectric.buildActivity(CrownMIDlet.class).setup();
        activity = controller.get();
        // The surface is the system's to create; under Robolectric nobody does, and its holder
        // gives no canvas. Here it is a bitmap of the view's size.
        SurfaceView canvas = find(activity.getWindow().getDecorView(), SurfaceView.class);
        // Bitmaps cannot be zero-sized, so a view not yet laid out still gets a 1 by 1 bitmap.
        Bitmap surface = Bitmap.createBitmap(Math.max(1, canvas.getWidth()), Math.max(1, canvas.getHeight()),
                Bitmap.Config.ARGB_8888);
        // lockCanvas returns a new Canvas over the same bitmap each time, so every frame lands in
        // it; every other holder method returns null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class },
                (proxy, method, args) -> method.getName().equals("lockCanvas") ? new Canvas(surface) : null);
        try {
            Field field = canvas.getClass().getDeclaredField("holder");
            field.setAccessible(true);
            // The game's view keeps its holder in a private field named holder, which is
            // overwritten before any drawing.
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
        // The port comes from -Dport, 8350 when unset; the client's base URL uses the same port.
        int port = Integer.getInteger("port", 8350);
        GameServer server = new GameServer(port);
        server.start();
        // Remembered so count() and received() read the server started last.
        started = server;
        ConnectTask.baseUrl = "http://127.0.0.1:" + port + "/";
        return server;
    }

    /**
     * Lets MediaPlayer play the sound assets (under Robolectric it knows no media of its own): the
     * list gets, and the log names, the file name of each sound as the game hands it to a player.
     */
    public static List<String> sounds() throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        Map<DataSource, String> names = new HashMap<>();
        // Turns each file descriptor and offset into the key "asset@" plus the offset, so each
        // asset is found by its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : assets.list("")) {
            if (file.endsWith(".mid") || file.endsWith(".wav")) {
                try (AssetFileDescriptor fd = assets.openFd(file)) {
                    names.put(DataSource.toDataSource("asset@" + fd.getStartOffset()), file);
                }
            }
        }
        List<String> played = Collections.synchronizedList(new ArrayList<>());
        // Called for each data source a player is given; an unknown source adds null to the list.
        // Each sound reports a length of 600000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(names.get(source));
            System.out.println("sound " + names.get(source));
            return new ShadowMediaPlayer.MediaInfo(600000, 0);
        });
        return played;
    }

    /** Runs the main looper and the clock for ms milliseconds of real time. */
    public void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Always at least one 10 ms step, even for 0 ms; 150 ms is about 15 steps of idling the
        // looper clock and sleeping, so both clocks move together.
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
        // Tests before each wait, so a condition already true returns at once; it is then polled
        // about every 50 ms until the deadline passes.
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
        // Game coordinates are scaled to view pixels by the MIDlet's factors; at a scale of 2,
        // (160, 262) becomes (320, 524).
        MotionEvent e = MotionEvent.obtain(now, now, action, x * MIDlet.scaleX, y * MIDlet.scaleY, 0);
        canvas.dispatchTouchEvent(e);
        e.recycle();
    }

    public void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        // 150 ms pauses let the game see the press before the release, and let the release take
        // effect before the next input.
        waitFor(150);
        touch(MotionEvent.ACTION_UP, x, y);
        waitFor(150);
    }

    /** Presses a key code of the phone's keypad (1-4 arrows, 5 fire, 6/7 soft keys, 48-57 digits). */
    public void key(int code) {
        // Only marks the key as pressed, then gives the game thread 300 ms to act on it.
        ConnectTask.setKey(code, true);
        waitFor(300);
    }

    /** Types into the text field that is shown: the canvas's editor or the latest dialog's. */
    public void type(String text) {
        // A one-element array, so the lambda can hand back the field it found.
        EditText[] field = new EditText[1];
        Assert.assertTrue("a text field", waitUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                    : activity.getWindow().getDecorView();
            return (field[0] = find(root, EditText.class)) != null;
        }, 5000));
        // Focus first, so the text is set into the field that has it.
        field[0].requestFocus();
        field[0].setText(text);
        waitFor(200);
    }

    /** Presses the positive button (确定) of the dialog that is shown. */
    public void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(200);
    }

    /**
     * Taps; when what the tap opens has not come in 5 s (the page had not started yet, or was
     * waiting for an answer), taps once more.
     */
    public void tapUntil(int x, int y, BooleanSupplier shown) {
        // Up to 5 s after the first tap, and a second tap only if it was not enough. After that,
        // up to 10 s more before the assertion fails.
        tap(x, y);
        if (!waitUntil(shown, 5000)) {
            tap(x, y);
        }
        Assert.assertTrue("opened by the tap at " + x + " " + y, waitUntil(shown, 10000));
    }

    /** Taps a field of the canvas and types into its text box once the box stands there. */
    public void fill(int x, int y, String text) {
        // The tap counts as done only when a shown text box sits on it: its PositionParams
        // rectangle must contain the tap point in view pixels.
        tapUntil(x, y, () -> {
            EditText box = find(activity.getWindow().getDecorView(), EditText.class);
            if (box == null || !(box.getLayoutParams() instanceof PositionParams)) {
                return false;
            }
            PositionParams p = (PositionParams) box.getLayoutParams();
            float px = x * MIDlet.scaleX;
            float py = y * MIDlet.scaleY;
            return px >= p.x && px < p.x + p.width && py >= p.y && py < p.y + p.height;
        });
        type(text);
    }

    /** Taps the character form's name box, types the name into the input it opens, confirms. */
    public void name(String text) {
        // The name box opens a dialog, and the tap is retried until one is showing.
        tapUntil(200, 238, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        type(text);
        ok();
    }

    /** Whether the server has received a message of this kind. */
    public static boolean received(int major, int minor) {
        return count(major, minor) > 0;
    }

    /** How many messages of this kind the server has received. */
    public static int count(int major, int minor) {
        int n = 0;
        // m[0] and m[1] are signed bytes, so only kinds from -128 to 127 can ever match.
        for (byte[] m : started.received) {
            if (m[0] == major && m[1] == minor) {
                n++;
            }
        }
        return n;
    }

    /** Taps 进入游戏 on the login page until the login (10.1) goes out. */
    public void logIn() {
        // Counts before tapping, so a retry is judged by a new login message, not one sent
        // earlier.
        int before = count(10, 1);
        tapUntil(160, 262, () -> count(10, 1) > before);
    }

    /** Waits for the message of this kind to reach the server and the page's wait for its answer to end. */
    public void answered(int major, int minor) {
        Assert.assertTrue("sent " + major + "." + minor, waitUntil(() -> received(major, minor), 15000));
        // The pause lets a wait dialog open before checking that none is shown, so the check does
        // not pass early.
        waitFor(300);
        Assert.assertTrue("answered " + major + "." + minor, waitUntil(() -> UiManager.currentDialog == null, 15000));
    }

    /**
     * Logs in as a new account, creates a character and enters the game with it, as
     * steps/characters.txt does; waits until the enter flow is over (entered).
     */
    public void enterWorld(String account, String name) {
        // The login fields and buttons, then the character page taps, follow each other in this
        // order. The 10.3 and 10.5 answers must be in before the taps that use them.
        waitUntil(() -> shown("login"), 10000);
        fill(180, 170, account);
        fill(180, 210, "pw");
        logIn();
        answered(10, 3);
        tap(47, 80);
        tap(47, 80);
        waitFor(500);
        name(name);
        tap(160, 450);
        answered(10, 5);
        tap(47, 80);
        tap(85, 450);
        Assert.assertTrue("in the world", waitUntil(() -> entered(name), 20000));
    }

    /**
     * Whether the enter flow of the hero named so is over: the map is shown, the loading page is
     * gone and the server's welcome has passed (a dialog for 3 s, then a system line); until then
     * a dialog of the player's own would be replaced by the welcome.
     */
    public static boolean entered(String name) {
        // All four must hold at once; the dialog check excludes the welcome while it is still up.
        return MapManager.mapLoaded && !UiManager.isPageOpen("loading") && logged("欢迎" + name)
                && UiManager.currentDialog == null;
    }

    /**
     * Whether the page is open and its script has started (activated it): until then a tap or a
     * key meant for it goes to what lies below.
     */
    public static boolean shown(String name) {
        UiPage p = page(name);
        // started is a private Boolean of UiPage; a page that is open but not started counts as
        // not shown.
        return p != null && (Boolean) field(UiPage.class, "started", p);
    }

    /** The open page named so (not disposed), or null. */
    private static UiPage page(String name) {
        if (UiManager.getLayer() instanceof UiStack) {
            // Iterates a snapshot array rather than the live list; the first page with the name
            // that is not disposed wins.
            for (Object page : ((List<?>) field(UiStack.class, "pages", UiManager.getLayer())).toArray()) {
                UiPage p = (UiPage) page;
                if (p.pageName.equals(name) && !p.isDisposed()) {
                    return p;
                }
            }
        }
        return null;
    }

    /** The text of the dialog shown, or null. */
    public static String dialog() {
        PopupMenu dialog = UiManager.currentDialog;
        // The title field of the current PopupMenu holds the text shown.
        return dialog == null ? null : (String) field(PopupMenu.class, "title", dialog);
    }

    /** The value of a field that the game keeps private. */
    static Object field(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A global of the script of the open page named so, as Java sees it (the object a Java value
     * wraps; a script number is a Number, a script array a List); null when the page is not open.
     */
    public static Object var(String name, String global) {
        UiPage p = page(name);
        Object script = p == null ? null : field(UiPage.class, "scriptVm", p);
        // Goes from the page to its script VM, then to the VM's scope; any missing link gives
        // null.
        Scriptable globals = script == null ? null : (Scriptable) field(ScriptVm.class, "scope", script);
        if (globals == null) {
            return null;
        }
        // A global the script never defined comes back as Rhino's Scriptable.NOT_FOUND, not null.
        Object value = ScriptableObject.getProperty(globals, global);
        return value instanceof Wrapper ? ((Wrapper) value).unwrap() : value;
    }

    /** The toolbar's selected tab (ToolbarPanel.selectedTab, 0-3). */
    public static int tab() {
        return (Integer) field(ToolbarPanel.class, "selectedTab", ToolbarPanel.getInstance());
    }

    /** Whether a line of the message scroller (ChatState.messageLog) holds the text. */
    public static boolean logged(String text) {
        // Holds the log's lock while reading, since the game thread adds lines to it. Only the
        // first line of each TextPager is searched.
        synchronized (ChatState.messageLog) {
            for (Object line : ChatState.messageLog) {
                if (((TextPager) line).lines[0].contains(text)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** What the player sees: the game canvas, or the window when a native screen has taken its place. */
    public Bitmap screen() {
        View window = activity.getWindow().getDecorView();
        if (find(window, SurfaceView.class) != null) {
            // Copies the game's bitmap, so later frames do not change the picture a test compares.
            return ConnectTask.sessionConnection.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        }
        Bitmap shown = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shown));
        return shown;
    }

    public void shot(String file) throws IOException {
        File out = new File(file);
        // Creates missing folders, so a path such as shots/t-saved.png works on a fresh checkout.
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
                // Splits off the command with a limit of 2, so type keeps its whole text, spaces
                // included; "hold 100 200 800" gives a = {100, 200, 800}.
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
                // Blank lines and unknown commands are skipped; a known command with too few
                // arguments throws.
                default: break;
                }
            }
        }
    }

    /**
     * Depth first, in child order; only a view that is shown can match.
     */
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
