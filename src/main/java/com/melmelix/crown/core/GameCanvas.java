/*
 * Runs the game's main loop and draws its screen. run() is the logic thread: each pass of roughly
 * 75 ms drains queued network packets, handles keys and touch, advances the player and the map,
 * scrolls notices, refreshes the quick-slot items and trims caches, then asks for a repaint.
 * paint() sizes the screen on its first call and from then on draws the map, HUD, toolbar, side
 * panels, UI pages and pointer, reading the same static state that run() updates. The touch
 * callbacks only record coordinates in static fields; run() reads and clears them on its next
 * pass, and resetTouchState() marks a touch as already used. Static helpers load resources from a
 * chain of sources, queue scrolling notices and send the player's position to the server.
 */
package com.melmelix.crown.core;

import com.melmelix.crown.CrownMIDlet;
import com.melmelix.crown.actor.Actor;
import com.melmelix.crown.actor.Npc;
import com.melmelix.crown.actor.Npc2;
import com.melmelix.crown.actor.Player;
import com.melmelix.crown.battle.BattleManager;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.KeyHandlerScreen;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.ParticleEmitter;
import com.melmelix.crown.battle.Quest;
import com.melmelix.crown.battle.ScrollNotice;
import com.melmelix.crown.battle.TierInfo;
import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net.LocalRequest;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.EquipSprite;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.sprite.SpriteSheet;
import com.melmelix.crown.ui.DialogBox;
import com.melmelix.crown.ui.PopupMenu;
import com.melmelix.crown.ui.TextPager;
import com.melmelix.crown.ui.Widget;
import com.melmelix.crown.ui2.BoardView;
import com.melmelix.crown.ui3.UiLayer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Most state is static so other classes can read and write it directly. The constructor stores the
 * newest object in instance, and the Runnable side is the logic loop in run(). That loop and
 * paint() share the fields below without locking; only the pending packet queue is synchronized.
 */
public final class GameCanvas extends javax.microedition.ui.base.BaseWidget implements Runnable {
    /**
     * Set by the constructor; not read anywhere in this class.
     */
    private static javax.microedition.ui.Display display;
    private static boolean frameReady;
    /**
     * Milliseconds counted by tickAutoWalk since the last position query, with at least 75 added
     * per pass. sendPositionQuery sets it back to zero when it sends, and once it goes past 10000
     * a query is forced. It is held in a short.
     */
    private static short idleTicks;
    /**
     * State of the notice that scrolls across the HUD: its pager, colour, position and pixel
     * width. run() moves noticeX left by 3 each pass and takes the next queued notice once noticeX
     * + noticeWidth falls below zero.
     */
    private static TextPager noticePager;
    private static int noticeColor;
    private static int noticeX;
    private static int noticeY;
    private static int noticeWidth;
    private static int frameCount;
    private static int paintCount;
    /**
     * Counts logic passes while an NPC wait is active and feeds the progress bar in paint();
     * paint() sets it back to zero whenever no NPC wait is active.
     */
    private static long waitTicks;
    /**
     * screenWidth and screenHeight are the rounded drawing area and viewHeight is the map part of
     * it. All three are fixed on the first paint() call, so code that uses them before the first
     * frame sees zero.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int viewHeight;
    /**
     * Set by a tap on toolbar column 5 and read later in the same run() pass to use the left quick
     * item; that pass then clears it again.
     */
    public static boolean cannotEvolve;
    /**
     * Same as cannotEvolve for toolbar column 6 and the right quick item.
     */
    public static boolean sixthSlotRequested;
    public static GameCanvas instance;
    /**
     * Incremented once per logic pass. It drives the bobbing marker, the flashing low-HP bar and
     * the particle countdown in paint().
     */
    public static long frameCounter;
    /**
     * Radar centre, computed on the first paint from MapManager.radarRadius. paint() draws the
     * radar frame around it and run() uses it as the hit box that opens the world map.
     */
    public static int radarX;
    public static int radarY;
    public static KeyHandlerScreen keyScreen;
    public static boolean extraFlag;
    public static boolean standbyFlag;
    public static boolean suspended;
    public static boolean selectionChanged;
    public static boolean loadingShown;
    public static boolean loadingDone;
    public static int widthThreshold = 320;
    public static Object bigFont;
    public static Object littleFont;
    public static boolean holdFlag;
    public static int count;
    /**
     * Rendered by paint() and updated by run() only while particleTicks and count are both
     * positive; paint() lowers particleTicks by one every 15th frame.
     */
    public static ParticleEmitter particleEmiter;
    /**
     * First source tried by loadResource; when it is null or lacks the name, the other sources are
     * tried.
     */
    public static ResourceArchive loader = null;
    /**
     * Archives added by addResourcePack. loadResource searches them last and from the newest
     * backwards, so a later pack overrides an earlier one with the same name.
     */
    private static Vector resourcePacks = null;
    /**
     * Second source tried by loadResource. This class only reads entries and removes them; it
     * never adds any.
     */
    public static Hashtable resourceCache = new Hashtable();
    public static boolean hudVisible = false;
    public static boolean initialized = false;
    /**
     * Pending notices stored as "text.value". run() shows them one at a time from the front.
     */
    private static Vector noticeQueue = new Vector();
    public static boolean auxFlag = false;
    public static String auxText = "";
    /**
     * Toggled by key 20 or by a tap on the toggle at the right edge of the bottom row on narrow
     * screens. While it is false, taps near the bottom of the screen go to the map instead of the
     * toolbar.
     */
    private static boolean toolbarVisible = true;
    /**
     * Duration of the last logic pass, excluding its sleep. tickAutoWalk counts it as at least 75
     * ms.
     */
    private static long lastFrameTime = 0L;
    public static boolean reserveFlag = false;
    public static int maxViewHeight = 400;
    private static int auxIndex = -1;
    public static int particleTicks = -1;
    /**
     * While gcRounds is positive, each logic pass lowers it by one and, if gcPause is positive,
     * runs a collection and sleeps that many ms.
     */
    private static long gcPause = 0L;
    private static long gcRounds = 0L;
    /**
     * Release position: -1 means nothing is pending, -2 means the release of the current touch is
     * to be ignored, and zero or more is a release that run() can turn into a map tap before
     * resetting it to -1.
     */
    public static int releaseX = -1;
    public static int releaseY = -1;
    /**
     * Press position, kept for one logic pass; run() sets both back to -1 at the end of every pass
     * that gets that far.
     */
    public static int pointerX = -1;
    public static int pointerY = -1;
    /**
     * Position of a held pointer, cleared on release. While it is set, run() steps the player one
     * tile towards it.
     */
    public static int dragX = -1;
    public static int dragY = -1;
    /**
     * Cleared on every release. While it is true, run() turns neither releases nor drags into
     * player movement.
     */
    public static boolean touchLocked = false;
    /**
     * Time of the last keep-alive packet, compared with packetTime to space them 15 seconds apart.
     */
    private long lastPingTime;
    /**
     * pointerDown makes paint() draw the pointer image at pointerX and pointerY. pointerUp is set
     * on release and cleared by the next paint().
     */
    private boolean pointerDown;
    private boolean pointerUp;
    /**
     * Shows the active-effects panel. It is toggled by key 10 when the player isn't auto-walking,
     * or by a tap on the right-edge control halfway down the screen.
     */
    private boolean showEffects;
    /**
     * Each holds a start time during a pass and the elapsed time afterwards: packetTime for the
     * packet step, logicTime for the whole logic step.
     */
    private long packetTime;
    private long logicTime;
    /**
     * The packet being dispatched by run(). It is null between packets, even when handling throws.
     */
    public DataReader currentPacket;
    /**
     * Whether the last handled touch hit the toolbar toggle or the effects control. While set, the
     * release of that touch does not also start a walk on the map.
     */
    private boolean toggleTapped = false;
    private boolean effectsTapped = false;
    private long auxStartTime = -1L;
    private long auxElapsed = 0L;
    /**
     * Guards paint() against running inside itself; the finally block at the end of paint() clears
     * it.
     */
    private boolean painting = false;
    private int auxSelection = -1;
    private int layoutX = 0;
    private int layoutY = 0;
    private int layoutW = 0;
    private int layoutH = 0;
    private int layoutDx = 0;
    private int layoutDy = 0;

    /**
     * Publishes this object in the static fields first, then initialises config and sprite caches.
     * It restores the stored display choice and loads the charge records.
     */
    public GameCanvas(javax.microedition.ui.Display display) {
        GameCanvas.display = display;
        instance = this;
        GameConfig.init();
        EquipSprite.initCaches();
        byte[] record = ScriptVm.loadRecord("CROWN_DISPLAY_QUANLIT");
        // With no stored record the MapManager defaults stay. The second byte is optional, so a
        // one-byte record sets only promptIndex.
        if (record != null) {
            MapManager.promptIndex = record[0];
            if (record.length > 1) {
                MapManager.displayExtra = record[1];
            }
        }
        ConnectTask.loadChargeRecords();
    }

    /**
     * Queues a notice for the HUD ticker. The value is joined after the last dot and read back by
     * run() as the text colour. Because run() splits at the last dot, text that holds dots
     * survives: "a.b" with 5 becomes "a.b.5" and is shown as "a.b" in colour 5.
     */
    public static void addMessage(String text, int value, boolean atFront) {
        if (atFront) {
            // Putting it at index 0 makes it the next notice shown, ahead of older ones.
            noticeQueue.insertElementAt(String.valueOf(text) + "." + value, 0);
        } else {
            noticeQueue.addElement(String.valueOf(text) + "." + value);
        }
    }

    /**
     * Draws one row of the party list: a frame, the actor's sprite, an optional marker and, for
     * actors with stat maxima, HP and MP bars with a level badge. The top edge is y + 5 and the
     * left edge is x.
     */
    private static void drawEntityPanel(javax.microedition.ui.Graphics g, Actor actor, int x, int y) {
        int top = y + 15 - 10;
        int left = (x - 15) + 15;
        g.clipRect(0, 0, screenWidth, screenHeight);
        UiManager.mainUiImages.draw(g, 28, left - 2, top);
        // paintAt draws from the sprite's sheet, so the actor's equipment and default slots are
        // copied into that sheet first; otherwise the sheet keeps whatever was set there last.
        actor.sprite.sheet.helmetSlot = actor.skinId;
        actor.sprite.sheet.clothSlot = actor.weaponId;
        actor.sprite.sheet.weaponSlot = actor.hatId;
        actor.sprite.sheet.shieldSlot = actor.shieldFlag;
        actor.sprite.sheet.rideSlot = actor.weaponSlot;
        actor.sprite.sheet.defaultHelmet = actor.accessoryA;
        actor.sprite.sheet.defaultCloth = actor.accessoryB;
        actor.sprite.sheet.defaultWeapon = actor.accessoryC;
        actor.sprite.sheet.defaultShield = actor.accessoryD;
        actor.sprite.sheet.defaultRide = actor.accessoryE;
        actor.paintAt(g, left + 1, top);
        // The marker shows which row is questList.current.
        if (GameConfig.questList.current == actor) {
            UiManager.mainUiImages.draw(g, 26, left + 50, top + 20, 0, 36);
        }
        int i = top + 16;
        int barX = left + 25;
        Npc2 npc = (Npc2) actor;
        // Bars are drawn only when at least one of the two maxima is positive. A zero maximum
        // gives a zero-width bar, which also avoids dividing by zero.
        boolean hasHpMp = npc != null && (npc.防 > 0 || npc.速度 > 0);
        if (hasHpMp) {
            // Each bar is at most 21 pixels inside a 22-pixel frame. For example, 体力 150 of 防 300
            // gives 150*21/300 = 10 pixels.
            int hpWidth = npc.防 > 0 ? (npc.体力 * 21) / npc.防 : 0;
            int mpWidth = npc.速度 > 0 ? (npc.攻 * 21) / npc.速度 : 0;
            g.setColor(4068355);
            g.drawRect(barX, i, 22.0f, 4.0f);
            g.setColor(13764878);
            g.fillRect(barX + 1, i + 1, hpWidth, 3.0f);
            int i2 = i + 6;
            g.setColor(4068355);
            g.drawRect(barX, i2, 22.0f, 4.0f);
            g.setColor(617396);
            g.fillRect(barX + 1, i2 + 1, mpWidth, 3.0f);
            // i3 moves back up 4 pixels above the HP bar to place the level badge, and the level
            // digits start 16 pixels right of it.
            int i3 = i2 - 10;
            UiManager.mainUiImages.draw(g, 23, barX, i3, 0, 36);
            String levelText = String.valueOf(npc.level);
            barX += 16;
            UiManager.drawGlyphString(levelText, g, barX, i3, 36, -1);
        }
    }

    /**
     * Wraps the bytes in a ResourceArchive and appends it as the newest pack. Returns false and
     * adds nothing when the archive constructor throws, although the list is still created.
     */
    public static boolean addResourcePack(byte[] data) {
        boolean ok = false;
        try {
            if (resourcePacks == null) {
                resourcePacks = new Vector();
            }
            resourcePacks.addElement(new ResourceArchive(data));
            ok = true;
        } catch (Exception e) {
        }
        return ok;
    }

    /**
     * Same lookup with removeAfter false, so packs keep their entries.
     */
    public static byte[] loadResource(String name) {
        return loadResource(name, false);
    }

    /**
     * Tries the sources in a fixed order and returns the first non-null result: loader,
     * resourceCache, a bundled asset stream, PackageStore, then the packs from newest to oldest.
     * Returns null when none has the name.
     */
    public static byte[] loadResource(String name, boolean removeAfter) {
        byte[] bArr = null;
        if (loader != null && (bArr = loader.getResource(name)) != null) {
            return bArr;
        }
        try {
            // An exception here or in the next two sources is logged and the search goes on to the
            // packs, so one failing source does not end the lookup.
            bArr = (byte[]) resourceCache.get(name);
            if (bArr != null) {
                return bArr;
            }
            InputStream inputStreamOpenAsset = CrownMIDlet.openAsset(name);
            if (inputStreamOpenAsset != null) {
                // The stream is read to the end and closed before its bytes are returned.
                bArr = ConnectTask.readAll(inputStreamOpenAsset);
                inputStreamOpenAsset.close();
                return bArr;
            }
            bArr = PackageStore.loadBytes(name);
            if (bArr != null) {
                return bArr;
            }
        } catch (Exception e) {
            System.out.println("load resource " + name + " failed!");
            e.printStackTrace();
        }
        if (resourcePacks != null) {
            for (int size = resourcePacks.size() - 1; size >= 0; size--) {
                ResourceArchive resourceArchive = (ResourceArchive) resourcePacks.elementAt(size);
                byte[] bArr2 = resourceArchive.getResource(name);
                if (bArr2 != null) {
                    // removeAfter only applies to the packs: the entry is deleted from that
                    // archive after being found, so the next lookup of the same name goes on to
                    // older packs.
                    if (removeAfter) {
                        resourceArchive.removeResource(name);
                    }
                    return bArr2;
                }
            }
        }
        return null;
    }

    public static void removeCachedResource(String name) {
        resourceCache.remove(name);
    }

    /**
     * Clears the press and drag positions. With keepButtons false the release fields become -2, so
     * the release of the touch now in progress is dropped and cannot also walk the player. With
     * true they become -1, which lets the next release through.
     */
    public static void resetTouchState(boolean keepButtons) {
        pointerX = -1;
        pointerY = -1;
        if (!keepButtons) {
            releaseX = -2;
            releaseY = -2;
        } else {
            releaseX = -1;
            releaseY = -1;
        }
        dragX = -1;
        dragY = -1;
    }

    /**
     * Handles the answer to a menu. bits picks the menu and action 0 carries out its choice. Menu
     * 1 opens the "addvalue" page, 2 walks to Quest.targetPos, 3 walks to Quest.fallbackPos, 4
     * logs out with the flag and 5 logs out without it.
     */
    public static void handleMenuAction(int bits, int action) {
        if (bits == 1) {
            if (action == 0) {
                com.melmelix.crown.ui3.UiManager.setLayersHidden(false);
                com.melmelix.crown.ui3.UiManager.openPage("addvalue");
            }
        } else if (bits == 2) {
            if (action == 0) {
                // Both positions are cleared only when action is 0, so a different answer leaves
                // them in place.
                if (Quest.targetPos != null) {
                    GameConfig.flags.setAutoWalk(true, Quest.targetPos[0], Quest.targetPos[1], Quest.targetPos[2]);
                }
                Quest.targetPos = null;
                Quest.fallbackPos = null;
            }
        } else if (bits == 3) {
            // Unlike menu 2, both positions are cleared whatever the action, even when no walk
            // starts.
            if (action == 0 && Quest.fallbackPos != null) {
                GameConfig.flags.setAutoWalk(true, Quest.fallbackPos[0], Quest.fallbackPos[1], Quest.fallbackPos[2]);
            }
            Quest.targetPos = null;
            Quest.fallbackPos = null;
        } else if (bits == 4) {
            if (action == 0) {
                ToolbarPanel.logoutWithFlag();
            }
        } else if (bits == 5) {
            if (action == 0) {
                ToolbarPanel.logoutWithoutFlag();
            }
        }
    }

    // a tap on the map outside the effects toggle starts walking to the tapped 16-pixel cell
    private static void handleMapTap(int screenX, int screenY) {
        // The tap is also ignored while an activated NPC wait is in progress or before the map and
        // the player are ready.
        if (MapManager.mapLoaded && GameConfig.flags.ready && (!Npc.activated || Npc.activeNpc == null)
                && (screenX <= screenWidth - 30 || screenX >= screenWidth || screenY <= (screenHeight >> 1) - 30 || screenY >= screenHeight >> 1)) {
            // A walk starts only with no page open, or with just the chat page open. The layer
            // must also not be in state 1, and the tap must be above viewHeight, which keeps
            // toolbar taps out.
            int depth = com.melmelix.crown.ui3.UiManager.getLayer().getPageCount();
            if (depth <= 1 && (depth <= 0 || com.melmelix.crown.ui3.UiManager.isPageOpen("chat")) && com.melmelix.crown.ui3.UiManager.getLayer().getState() != 1
                    && screenY < viewHeight) {
                // The tap is turned into map pixels and snapped down to the 16-pixel grid. For
                // example, mapX 100 and screenX 37 give 137, which becomes 128.
                int packed = GameConfig.flags.findPathTo(((MapManager.mapX + screenX) >> 4) << 4, ((MapManager.mapY + screenY) >> 4) << 4);
                // findPathTo packs its result as x in the low 16 bits and y in the upper bits.
                int x = 65535 & packed;
                int y = packed >> 16;
                if (x != GameConfig.flags.posY || y != GameConfig.flags.posX) {
                    // Replaces any current route with a single waypoint holding the packed target,
                    // resets the walk cursor and sets the player to state 2.
                    GameConfig.flags.waypointIndex = 0;
                    GameConfig.flags.waypointDir = 1;
                    GameConfig.flags.loopMode = 2;
                    GameConfig.flags.waypoints = new Vector();
                    GameConfig.flags.waypoints.addElement(new Integer(packed));
                    GameConfig.flags.setState((byte) 2);
                }
            }
        }
    }

    public static void clearTouchState() {
        resetTouchState(false);
    }

    /**
     * True when the runtime reports a FileConnection API version through its system property.
     */
    public static boolean hasFileConnection() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static void clearResourcePacks() {
        resourcePacks = null;
    }

    /**
     * Sends the player's map id value, position and direction as packet (21, 92) and returns the
     * packet's sequence id. Returns -1 when the map is not loaded or drawn, when nothing is sent,
     * or when writing fails.
     */
    public static int sendPositionQuery() {
        int i;
        if (!MapManager.mapLoaded || !MapManager.mapDrawn) {
            return -1;
        }
        // Nothing is sent when spawnX is zero and both positions are negative. Otherwise the sent
        // values are saved into velocityX, velocityY and attackRange, which tickAutoWalk later
        // compares against.
        if (GameConfig.flags.spawnX != 0 || GameConfig.flags.posX >= 0 || GameConfig.flags.posY >= 0) {
            idleTicks = 0;
            GameConfig.flags.velocityX = GameConfig.flags.posX;
            GameConfig.flags.velocityY = GameConfig.flags.posY;
            GameConfig.flags.attackRange = GameConfig.flags.spawnX;
            // The four ints are written in the order spawnX, posX, posY, direction; the reader on
            // the server side must expect the same order.
            DataReader dataReader = new DataReader((byte) 21, (byte) 92);
            try {
                dataReader.writeInt(GameConfig.flags.spawnX);
                dataReader.writeInt(GameConfig.flags.posX);
                dataReader.writeInt(GameConfig.flags.posY);
                dataReader.writeInt(GameConfig.flags.getDirection());
                dataReader.finish();
                ConnectTask.executeTask(dataReader);
                i = dataReader.sequenceId;
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            i = -1;
        }
        return i;
    }

    /**
     * Decides once per logic pass whether the server needs a fresh position. Runs only with a map
     * loaded, a live connection handler and no layered map. A query is sent after more than 10 s
     * since the last one, after a move past the threshold, after a change of the stored spawnX, or
     * after a change of facing.
     */
    private static void tickAutoWalk() {
        if (MapManager.mapLoaded && ConnectTask.activeHandler != null && !MapManager.hasLayers) {
            boolean needsCheck = false;
            // Counts the last pass's work time, raised to at least 75 ms. For example, a 20 ms
            // pass still adds 75.
            idleTicks = (short) (idleTicks + (lastFrameTime < 75L ? 75L : lastFrameTime));
            if (idleTicks <= 10000) {
                int absDX;
                int absDY;
                // The threshold is ten times speedBase. With speedBase 4 it is 40, so a posX of
                // 145 against a last sent 100 (difference 45) triggers a query.
                int threshold = GameConfig.flags.speedBase * 10;
                if (GameConfig.flags.velocityX > GameConfig.flags.posX) {
                    absDX = GameConfig.flags.velocityX - GameConfig.flags.posX;
                } else {
                    absDX = GameConfig.flags.posX - GameConfig.flags.velocityX;
                }
                if (GameConfig.flags.velocityY > GameConfig.flags.posY) {
                    absDY = GameConfig.flags.velocityY - GameConfig.flags.posY;
                } else {
                    absDY = GameConfig.flags.posY - GameConfig.flags.velocityY;
                }
                if (absDX > threshold || absDY > threshold || GameConfig.flags.attackRange != GameConfig.flags.spawnX) {
                    needsCheck = true;
                }
                // Storing the new facing here means one change of facing causes one query, not a
                // query on every pass.
                if (GameConfig.flags.lastActionState != GameConfig.flags.getFacing()) {
                    GameConfig.flags.lastActionState = GameConfig.flags.getFacing();
                    needsCheck = true;
                }
            } else {
                needsCheck = true;
            }
            if (needsCheck) {
                sendPositionQuery();
            }
        }
    }

    /**
     * Only records the touch; run() acts on it on its next pass. The drag position starts at the
     * press point.
     */
    @Override
    public final void onPointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        dragX = x;
        dragY = y;
        // A -2 left from resetTouchState belongs to the previous touch, so a new press lets this
        // touch's release count again.
        if (releaseX == -2 && releaseY == -2) {
            releaseX = -1;
            releaseY = -1;
        }
        BoardView.keyRepeatArmed = true;
        this.pointerUp = false;
        this.pointerDown = true;
    }

    /**
     * Draws one frame over the whole screen. The first call also sizes the screen and loads UI
     * resources. Any Throwable is logged so a drawing error costs one frame rather than the paint
     * thread.
     */
    @Override
    public final void paint(javax.microedition.ui.Graphics g) {
        // A paint that arrives while one is already running is skipped instead of drawing on top
        // of it.
        if (this.painting) {
            return;
        }
        this.painting = true;
        if (!initialized) {
            ConnectTask.sessionConnection = g;
            initialized = true;
            // The width is rounded up to a multiple of 16. For example, 250 becomes 256.
            if (getScreenWidth() % 16 != 0) {
                screenWidth = ((getScreenWidth() / 16) + 1) * 16;
            } else {
                screenWidth = getScreenWidth();
            }
            // On narrow screens the whole height is map. A remainder below 8 rounds up and
            // anything else rounds down: 244 becomes 256, 250 becomes 240.
            if (screenWidth < 320) {
                int remainder = getScreenHeight() % 16;
                if (remainder != 0) {
                    if (remainder < 8) {
                        viewHeight = ((getScreenHeight() / 16) + 1) * 16;
                    } else {
                        viewHeight = (getScreenHeight() / 16) * 16;
                    }
                } else {
                    viewHeight = getScreenHeight();
                }
                screenHeight = viewHeight;
            } else {
                // On wide screens the toolbar panel keeps its height and the map takes the rest,
                // capped at 400 with the extra going to the panel. Otherwise the map height is
                // rounded to the nearest multiple of 16 and the panel absorbs the difference. For
                // example, 480 with a 100-pixel panel leaves 380, which rounds up to 384, and the
                // panel becomes 96.
                int screenHeight = getScreenHeight();
                GameCanvas.screenHeight = screenHeight;
                int remainingHeight = screenHeight - ToolbarPanel.panelHeight;
                viewHeight = remainingHeight;
                if (remainingHeight > 400) {
                    viewHeight = 400;
                    ToolbarPanel.panelHeight = screenHeight - 400;
                } else {
                    if (viewHeight % 16 != 0) {
                        if (viewHeight % 16 < 8) {
                            viewHeight = (viewHeight / 16) * 16;
                        } else {
                            viewHeight = ((viewHeight / 16) + 1) * 16;
                        }
                    }
                    ToolbarPanel.panelHeight = screenHeight - viewHeight;
                }
                ToolbarPanel.getInstance().setOrigin(viewHeight);
            }
            // The radar sits in the top-right corner; run() uses the same centre for its tap
            // target.
            radarX = screenWidth - (MapManager.radarRadius << 1) + 15;
            radarY = MapManager.radarRadius + 2;
            ScrollNotice.drawBackdrop = true;
            // Places the scrolling message bar three text lines above the bottom of the screen on
            // narrow screens, or of the map view on wide ones.
            if (screenWidth < 320) {
                ScrollNotice.barY = screenHeight - (ConnectTask.lineHeight * 3);
                ScrollNotice.limitX = screenHeight - (ConnectTask.lineHeight * 2);
                ScrollNotice.idleFrames = screenHeight - 240;
                ScrollNotice.textWidth = screenWidth - 10;
            } else {
                ScrollNotice.barY = viewHeight - (ConnectTask.lineHeight * 3);
                ScrollNotice.limitX = viewHeight;
                ScrollNotice.idleFrames = (ConnectTask.lineHeight * 3) - 7;
                ScrollNotice.textWidth = screenWidth - 10;
            }
            UiManager.loadResources();
            try {
                EquipSprite.initCaches();
                ScrollNotice.font = FrameCursor.create(UiManager.emoteFaceActionSet, 0, 0, 0, true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            MapManager.radarWidth = (screenWidth >> 2) + 20;
            MapManager.radarTop = 24;
            MapManager.radarLeft = screenWidth - MapManager.radarWidth;
            // The logo page is the first page opened, and MapManager.readTopo() is the last step
            // of the first-call setup.
            com.melmelix.crown.ui3.UiManager.openPage("logo");
            ScriptVm.loadResource(UiManager.soundFiles[0]);
            bigFont = null;
            MapManager.readTopo();
        }
        // The whole frame is cleared to black before anything is drawn, so parts not drawn this
        // frame stay black.
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0.0f, 0.0f, screenWidth, screenHeight);
        g.setFont(ConnectTask.fontMetrics);
        try {
            // The map, objects and HUD are drawn only with a map loaded and no page covering the
            // bottom; UI pages and overlays further down are drawn either way.
            if (com.melmelix.crown.ui3.UiManager.isIdleBottom() && MapManager.mapLoaded) {
                MapManager.paintMap(g);
                MapManager.paintObjects(g);
                if (GameConfig.flags.idle && !GameConfig.flags.screenFixed && GameConfig.flags.ready) {
                    Player player = GameConfig.flags;
                    // The marker sits one text line above the player's head, and one line higher
                    // again while the player has chat text showing.
                    int baseY = ((player.getScreenY() - player.getHeight()) - (ConnectTask.lineHeight - 3)) - 1;
                    if (!"".equals(player.chatBuffer.toString())) {
                        baseY -= ConnectTask.lineHeight;
                    }
                    // marker above the player bobs up and down with the frame counter
                    int bob = (int) (frameCounter % 10);
                    // frameCounter values 0 to 9 give offsets 0,1,2,3,4,5,3,2,1,0, so the marker
                    // rises and falls.
                    if (bob > 5) {
                        bob = 9 - bob;
                    }
                    UiManager.mainUiImages.draw(g, 27, player.getScreenX() + 8 - 3, baseY - bob, 0, 33);
                }
                g.setFont(ConnectTask.fontMetrics);
                if (MapManager.drawEnabled) {
                    // Particles are drawn here, but update() is called in run(); particleTicks
                    // falls by one every 15th painted frame until the effect stops.
                    if (particleTicks > 0 && count > 0 && particleEmiter != null) {
                        particleEmiter.render(g);
                        if (frameCounter % 15 == 0) {
                            particleTicks--;
                        }
                    }
                    if (hudVisible) {
                        UiManager.mainUiImages.draw(g, 29, 5, 4);
                        // Only helmet, cloth and shield slots are copied before drawing the
                        // player's portrait; the other sheet slots keep their last values.
                        GameConfig.flags.sprite.sheet.helmetSlot = GameConfig.flags.skinId;
                        GameConfig.flags.sprite.sheet.clothSlot = GameConfig.flags.weaponId;
                        GameConfig.flags.sprite.sheet.shieldSlot = GameConfig.flags.shieldFlag;
                        GameConfig.flags.sprite.sheet.defaultHelmet = GameConfig.flags.accessoryA;
                        GameConfig.flags.sprite.sheet.defaultCloth = GameConfig.flags.accessoryB;
                        GameConfig.flags.sprite.sheet.defaultShield = GameConfig.flags.accessoryD;
                        GameConfig.flags.paintAt(g, 10, 6);
                        UiManager.drawGlyphString(String.valueOf(GameConfig.flags.rank), g, 22, 33, 36, -1);
                        // Bars are 52 pixels wide at most. For example, hp 30 of maxHp 100 gives
                        // 15.
                        int hpBar = (GameConfig.flags.hp * 52) / GameConfig.flags.maxHp;
                        if (hpBar > 52) {
                            hpBar = 52;
                        }
                        // Under 24 pixels the HP bar flashes: (frameCounter & 3) > 1 holds on two
                        // frames out of four, so the colours swap every two frames.
                        if (hpBar >= 24) {
                            g.clipRect(38, 8, hpBar, 4);
                            g.setColor(14177844);
                            g.fillRect(37.0f, 8.0f, hpBar, 2.0f);
                            g.setColor(13764878);
                        } else {
                            g.clipRect(38, 8, hpBar, 4);
                            if ((frameCounter & 3) > 1) {
                                g.setColor(14177844);
                            } else {
                                g.setColor(16295540);
                            }
                            g.fillRect(37.0f, 8.0f, hpBar, 2.0f);
                            if ((frameCounter & 3) > 1) {
                                g.setColor(13764878);
                            } else {
                                g.setColor(15882590);
                            }
                        }
                        g.fillRect(37.0f, 10.0f, hpBar, 2.0f);
                        int mpBar = (GameConfig.flags.mp * 52) / GameConfig.flags.maxMp;
                        g.clipRect(0, 0, screenWidth, screenHeight);
                        if (mpBar > 52) {
                            mpBar = 52;
                        }
                        g.clipRect(38, 13, mpBar, 4);
                        g.setColor(2591677);
                        g.fillRect(37.0f, 13.0f, mpBar, 2.0f);
                        g.setColor(617396);
                        g.fillRect(37.0f, 15.0f, mpBar, 2.0f);
                        int xpBar = 0;
                        // With nextExp at zero or below the bar stays empty.
                        if (GameConfig.flags.nextExp > 0) {
                            xpBar = (GameConfig.flags.exp * 52) / GameConfig.flags.nextExp;
                        }
                        g.clipRect(0, 0, screenWidth, screenHeight);
                        if (xpBar > 52) {
                            xpBar = 52;
                        }
                        // The XP bar is 5 pixels shorter than its computed width, so a value of 5
                        // or less draws nothing.
                        g.clipRect(38, 18, xpBar - 5, 5);
                        g.setColor(6660920);
                        g.fillRect(37.0f, 18.0f, xpBar - 5, 4.0f);
                        g.clipRect(0, 0, screenWidth, screenHeight);
                        if (GameConfig.flags.getTarget() != null) {
                            // The target bar is up to 28 pixels wide, with the target's level
                            // drawn under it.
                            int targetBar = (GameConfig.flags.getTarget().health * 28) / GameConfig.flags.getTarget().maxHealth;
                            if (targetBar > 28) {
                                targetBar = 28;
                            }
                            g.setColor(14177844);
                            g.fillRect(53.0f, 28.0f, targetBar, 1.0f);
                            g.setColor(13764878);
                            g.fillRect(53.0f, 29.0f, targetBar, 2.0f);
                            UiManager.drawGlyphString(String.valueOf(GameConfig.flags.getTarget().level), g, 53, 33, 20, -1);
                        }
                        // flagBytes[7] selects between drawing the radar and drawing the map name;
                        // neither is drawn while the screen is fixed.
                        if (MapManager.flagBytes != null) {
                            if (MapManager.flagBytes[7] == 0) {
                                if (!GameConfig.flags.screenFixed) {
                                    UiManager.fillColorRect(g, -1879048192, radarX - MapManager.radarRadius + 6, radarY - MapManager.radarRadius + 3, (MapManager.radarRadius << 1) - 5, (MapManager.radarRadius << 1) - 5);
                                    g.clipRect(0, 0, screenWidth, screenHeight);
                                    g.setColor(16559727);
                                    g.drawRoundRectOutline(radarX - MapManager.radarRadius + 6, radarY - MapManager.radarRadius + 3, (MapManager.radarRadius << 1) - 5, (MapManager.radarRadius << 1) - 5, 2.0f, 2.0f);
                                    g.setColor(2892322);
                                    g.drawRoundRectOutline(radarX - MapManager.radarRadius + 5, radarY - MapManager.radarRadius + 2, (MapManager.radarRadius << 1) - 3, (MapManager.radarRadius << 1) - 3, 5.0f, 5.0f);
                                    MapManager.drawRadar(g);
                                }
                            } else if (!GameConfig.flags.screenFixed) {
                                MapManager.drawMapName(g);
                            }
                        }
                        // The two extra images appear only when battleState is -1, the second at
                        // the right edge halfway down, where run() also checks its tap zone for
                        // the effects toggle.
                        if (BattleManager.battleState == -1) {
                            g.clipRect(0, 0, screenWidth, screenHeight);
                            UiManager.sysMenuImages.draw(g, 5, 95, 5, 0, 20);
                            UiManager.mainUiImages.draw(g, 37, screenWidth, screenHeight >> 1, 6, 40);
                        }
                        // Narrow screens draw the seven-cell toolbar here; wide screens hand it to
                        // ToolbarPanel.
                        if (screenWidth < 320) {
                            if (MapManager.flagBytes != null && BattleManager.battleState == -1 && toolbarVisible) {
                                int cellSize = 30;
                                if (screenWidth >= 500) {
                                    cellSize = 40;
                                }
                                // The cells are centred on the screen. For a 240-wide screen slotX
                                // starts at 120-105-10+3 = 8, each cell is 30 pixels apart, and
                                // the quick slots land at 158 and 188.
                                int slotX = ((screenWidth >> 1) - ((cellSize * 7) >> 1)) - 10;
                                int rowY = screenHeight - 27;
                                int baseY = screenWidth >= 500 ? screenHeight - 40 : rowY;
                                slotX += 3;
                                int slotY = baseY + 1;
                                int slotInnerSize = cellSize - 5;
                                int leftSlotX = slotX + (slotInnerSize + 5) * 5;
                                int rightSlotX = slotX + (slotInnerSize + 5) * 6;
                                int rightSlotY = slotY - 1;
                                int leftSlotY = slotY - 1;
                                // Cells 0 to 4 get fixed menu icons; cells 5 and 6 are the
                                // quick-item slots drawn after the loop.
                                for (int slotIndex = 0; slotIndex < 7; slotIndex++) {
                                    if (screenWidth >= 500) {
                                        if (slotIndex < 5) {
                                            UiManager.mainUiImages.draw(g, 31, slotX - 2, slotY - 1, 0, 20);
                                        }
                                        if (slotIndex == 0) {
                                            UiManager.sysMenuImages.draw(g, 3, slotX + 2, slotY + 5, 0, 20);
                                        }
                                    } else if (slotIndex == 0) {
                                        UiManager.sysMenuImages.draw(g, 0, slotX, slotY - 7, 0, 20);
                                    } else if (slotIndex == 1) {
                                        UiManager.sysMenuImages.draw(g, 3, slotX, slotY - 7, 0, 20);
                                    } else if (slotIndex == 2) {
                                        UiManager.sysMenuImages.draw(g, 27, slotX, slotY - 7, 0, 20);
                                    } else if (slotIndex == 3) {
                                        UiManager.sysMenuImages.draw(g, 7, slotX, slotY - 7, 0, 20);
                                    } else if (slotIndex == 4) {
                                        UiManager.sysMenuImages.draw(g, 8, slotX, slotY - 7, 0, 20);
                                    }
                                    slotX = slotX + slotInnerSize + 5;
                                }
                                UiManager.mainUiImages.draw(g, 30, leftSlotX - 1, leftSlotY, 0, 20);
                                UiManager.mainUiImages.draw(g, 30, rightSlotX - 1, rightSlotY, 0, 20);
                                if (screenWidth <= 500) {
                                    // An item is drawn only when both the object and its id are
                                    // set; run() clears both together once a stack runs out with
                                    // no replacement.
                                    if (GameConfig.flags.leftQuickItem != null && GameConfig.flags.leftQuickItemId != -1) {
                                        GameConfig.flags.leftQuickItem.drawItemIcon(g, leftSlotX + 2, leftSlotY + 3, 20);
                                        UiManager.drawGlyphString(String.valueOf(GameConfig.flags.leftQuickItem.stackCount), g, leftSlotX + slotInnerSize, leftSlotY + slotInnerSize + 1, 40, -1);
                                    }
                                    if (GameConfig.flags.rightQuickItem != null && GameConfig.flags.rightQuickItemId != -1) {
                                        GameConfig.flags.rightQuickItem.drawItemIcon(g, rightSlotX + 2, rightSlotY + 3, 20);
                                        UiManager.drawGlyphString(String.valueOf(GameConfig.flags.rightQuickItem.stackCount), g, rightSlotX + slotInnerSize, rightSlotY + slotInnerSize + 1, 40, -1);
                                    }
                                } else {
                                    if (GameConfig.flags.leftQuickItem != null && GameConfig.flags.leftQuickItemId != -1) {
                                        GameConfig.flags.leftQuickItem.drawItemIcon(g, leftSlotX + 20, leftSlotY + 8, 20);
                                        UiManager.drawGlyphString(String.valueOf(GameConfig.flags.leftQuickItem.stackCount), g, leftSlotX + slotInnerSize, leftSlotY + slotInnerSize + 1, 40, -1);
                                    }
                                    if (GameConfig.flags.rightQuickItem != null && GameConfig.flags.rightQuickItemId != -1) {
                                        GameConfig.flags.rightQuickItem.drawItemIcon(g, rightSlotX + 20, rightSlotY + 8, 20);
                                        UiManager.drawGlyphString(String.valueOf(GameConfig.flags.rightQuickItem.stackCount), g, rightSlotX + slotInnerSize, rightSlotY + slotInnerSize + 1, 40, -1);
                                    }
                                }
                            }
                        } else {
                            ToolbarPanel.getInstance().paint(g);
                        }
                        if (MapManager.flagBytes != null && MapManager.flagBytes[11] == 0) {
                            ScrollNotice.paintMessages(g);
                        }
                        // Draws the party list: the current member first, then the front and back
                        // lists 35 pixels apart, skipping the player's own entry.
                        if (!GameConfig.flags.screenFixed && GameConfig.questList.isActive()) {
                            int rowY;
                            if (GameConfig.questList.current == GameConfig.flags) {
                                UiManager.mainUiImages.draw(g, 26, 10, 40, 0, 20);
                                rowY = 60;
                            } else {
                                drawEntityPanel(g, GameConfig.questList.current, 3, 58);
                                rowY = 60 + 35;
                            }
                            int size = GameConfig.questList.front.size();
                            for (int i5 = 0; i5 < size; i5++) {
                                Actor actor = (Actor) GameConfig.questList.front.elementAt(i5);
                                if (actor != GameConfig.flags) {
                                    drawEntityPanel(g, actor, 0, rowY);
                                    rowY += 35;
                                }
                            }
                            int size2 = GameConfig.questList.back.size();
                            for (int i6 = 0; i6 < size2; i6++) {
                                Actor actor2 = (Actor) GameConfig.questList.back.elementAt(i6);
                                if (actor2 != GameConfig.flags) {
                                    drawEntityPanel(g, actor2, 3, rowY - 2);
                                    rowY += 35;
                                }
                            }
                        }
                        g.clipRect(0, 0, screenWidth, screenHeight);
                        UiLayer pageByName = com.melmelix.crown.ui3.UiManager.getLayer();
                        // Quest progress is shown only while at most one page is open.
                        boolean showQuest = pageByName != null && !GameConfig.flags.screenFixed && pageByName.getPageCount() <= 1;
                        if (showQuest) {
                            Quest.paintProgress(g);
                        }
                        if (!GameConfig.flags.screenFixed) {
                            if (MapManager.mailCount > 0) {
                                UiManager.mainUiImages.draw(g, 2, 68 + 10, 43 + 5, 0, 36);
                                UiManager.drawGlyphString(" " + MapManager.mailCount, g, 68 + 22, 43 + 5, 36, -1);
                            }
                            if (MapManager.playerSprite != null) {
                                MapManager.playerSprite.render(g);
                            }
                        }
                        // Lists the active effects in a panel 80 pixels from the right edge, or a
                        // single label when there are none.
                        if (this.showEffects) {
                            int panelLeft = screenWidth - 80;
                            int rowHeight = ConnectTask.lineHeight + 2;
                            if (GameConfig.flags.activeEvents.size() == 0 && !GameConfig.flags.screenFixed) {
                                Widget.drawCircle(g, screenWidth - 80, 120 - ConnectTask.lineHeight, 85, rowHeight);
                                g.setColor(16711680);
                                g.drawString("无效果", panelLeft + 5, (120 - ConnectTask.lineHeight) + ((rowHeight - ConnectTask.fontHeight) >> 1), 20);
                            }
                            if (GameConfig.flags.activeEvents.size() > 0 && !GameConfig.flags.screenFixed) {
                                int size3 = GameConfig.flags.activeEvents.size();
                                // Screens 240 pixels high or less show 4 rows, larger ones 5;
                                // entries beyond that are not drawn.
                                if (screenHeight <= 240) {
                                    if (size3 > 4) {
                                        size3 = 4;
                                    }
                                } else if (size3 > 5) {
                                    size3 = 5;
                                }
                                int panelHeight = rowHeight * size3;
                                g.clipRect(screenWidth - 80, 120 - ConnectTask.lineHeight, 85, 146);
                                Widget.drawCircle(g, screenWidth - 80, 120 - ConnectTask.lineHeight, 85, panelHeight);
                                int i8 = 120;
                                for (int i9 = 0; i9 < size3; i9++) {
                                    TierInfo tierInfo = (TierInfo) GameConfig.flags.activeEvents.elementAt(i9);
                                    // Rows are drawn only for tier-1 entries with a positive
                                    // startTime or entries with time left; skipped entries don't
                                    // use a line.
                                    if ((tierInfo.tier == 1 && tierInfo.startTime > 0) || tierInfo.endTime > 0) {
                                        int stringWidth = ConnectTask.fontMetrics.stringWidth(tierInfo.title);
                                        UiManager.drawStyledText(g, tierInfo.title, panelLeft + 5, i8, tierInfo.getColor(), tierInfo.tier == 1 ? 4530722 : tierInfo.tier == 2 ? 1122867 : 0, 36);
                                        int i10 = panelLeft + (stringWidth + 4);
                                        String str;
                                        if (tierInfo.tier != 1) {
                                            // remaining time in minutes, shown as h:mm
                                            int minutes = (int) ((tierInfo.endTime / 1000) / 60) + 1;
                                            int i14 = minutes % 60;
                                            int i15 = minutes / 60;
                                            String valueOf = String.valueOf(i14);
                                            if (valueOf.length() < 2) {
                                                valueOf = "0" + valueOf;
                                            }
                                            str = String.valueOf(i15) + ":" + valueOf;
                                        } else {
                                            // Tier-1 entries show startTime as a plain number
                                            // instead of a time.
                                            str = String.valueOf(tierInfo.startTime);
                                        }
                                        UiManager.drawGlyphString(str, g, i10 + 5, i8, 36, tierInfo.getColor() | (-16777216));
                                        i8 = ConnectTask.lineHeight + i8;
                                        panelLeft = screenWidth - 80;
                                    }
                                }
                            }
                            g.clipRect(0, 0, screenWidth, screenHeight);
                        }
                        // The stop-auto-walk box is drawn at the same place run() checks for a
                        // tap, so the two position formulas must change together.
                        if (!GameConfig.flags.screenFixed && GameConfig.flags.isAutoWalking()) {
                            int panelLeft2 = screenWidth - 120;
                            int i17 = screenHeight - (ConnectTask.lineHeight * 2) - 15;
                            if (screenWidth >= 320) {
                                i17 = ((screenHeight - ToolbarPanel.panelHeight) - ConnectTask.lineHeight) - 15;
                            }
                            Widget.drawCircle(g, panelLeft2, i17, 110, ConnectTask.lineHeight + 3);
                            if (GameConfig.flags.isStandStill()) {
                                UiManager.drawStyledText(g, "正在停止...", panelLeft2 + 5, i17 + 3, 16777215, 0, 20);
                            } else {
                                UiManager.drawStyledText(g, "(停止自动寻路)", panelLeft2 + 5, i17 + 3, 16777215, 0, 20);
                            }
                        }
                        // The wait bar is driven by waitTicks, which run() increments every pass;
                        // leaving the wait sets it back to zero so the next wait starts empty.
                        if (Npc.activated && Npc.activeNpc != null) {
                            Widget.drawProgressBar(g, "请稍候", waitTicks);
                        } else {
                            waitTicks = 0L;
                        }
                        g.clipRect(0, 0, screenWidth, screenHeight);
                    }
                }
            }
            // Draws the toolbar toggle image, with a different frame for shown and hidden.
            if (screenWidth < 320 && BattleManager.battleState == -1 && MapManager.mapLoaded) {
                if (!toolbarVisible) {
                    UiManager.mainUiImages.draw(g, 37, screenWidth, screenHeight - 30, 6, 24);
                } else {
                    UiManager.mainUiImages.draw(g, 37, screenWidth, screenHeight - 30, 5, 24);
                }
            }
            // The clip limits the notice to one text line, so text scrolled past either edge is
            // cut off.
            if (hudVisible && noticePager != null) {
                g.clipRect(0, noticeY, screenWidth, ConnectTask.lineHeight);
                Widget.drawPlainFrame(g, -3, noticeY - 2, screenWidth + 6, ConnectTask.lineHeight + 4);
                noticePager.drawColored(g, noticeX, noticeY + 1, 15792814, 991291);
                g.clipRect(0, 0, screenWidth, screenHeight);
            }
            // In the fixed-screen view, HP and MP are shown as text, with the active unit's
            // attribute pair when battleFlag is zero or below, followed by the battle messages.
            if (GameConfig.flags.screenFixed) {
                int textX = (screenWidth >> 1) + 15;
                int textY = screenHeight - 15;
                String hpText = String.valueOf(GameConfig.flags.hp) + "/" + GameConfig.flags.maxHp;
                String mpText = String.valueOf(GameConfig.flags.mp) + "/" + GameConfig.flags.maxMp;
                UiManager.mainUiImages.draw(g, 20, textX, textY, 0, 36);
                UiManager.drawGlyphString(hpText, g, textX + 25, screenHeight - 15, 36, -1);
                UiManager.mainUiImages.draw(g, 21, textX, textY + 10, 0, 36);
                UiManager.drawGlyphString(mpText, g, textX + 25, screenHeight - 5, 36, -1);
                if (BattleManager.activeUnit != null && BattleManager.battleFlag <= 0) {
                    String qiText = String.valueOf(BattleManager.activeUnit.getAttribute((byte) 45)) + "/" + BattleManager.activeUnit.getAttribute((byte) 43);
                    UiManager.mainUiImages.draw(g, 20, 15, textY, 0, 36);
                    UiManager.drawGlyphString(qiText, g, 40, screenHeight - 15, 36, -1);
                }
                BattleManager.drawMessages(g);
            }
            g.setFont(ConnectTask.fontMetrics);
            // UI pages are drawn after the game layers, so they cover the map and HUD.
            com.melmelix.crown.ui3.UiManager.paintAll(g);
            g.clipRect(0, 0, screenWidth, screenHeight);
            paintCount++;
            UiLayer pageByName2 = com.melmelix.crown.ui3.UiManager.getLayer();
            // The key screen is drawn when at least one of these ten skill flags is set and at
            // most one page is open; run() calls its onTap under the same skill check.
            if (pageByName2 != null && !GameConfig.flags.screenFixed && pageByName2.getPageCount() <= 1
                    && (Player.skillEnabled[7] || Player.skillEnabled[8] || Player.skillEnabled[9] || Player.skillEnabled[10] || Player.skillEnabled[2] || Player.skillEnabled[0] || Player.skillEnabled[1] || Player.skillEnabled[4] || Player.skillEnabled[6] || Player.skillEnabled[3])) {
                keyScreen.render(g);
            }
            // Shows the pointer image only while pressed and only until run() clears pointerX at
            // the end of its pass.
            if (this.pointerDown && pointerX != -1 && pointerY != -1) {
                UiManager.pointerImages.draw(g, 0, pointerX, pointerY);
            }
            if (this.pointerUp) {
                this.pointerUp = false;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            this.painting = false;
        }
    }

    /**
     * Records the release for run(). The release is dropped to -1 when the current touch was
     * already used (both fields -2) or when more than one page is open, so it cannot walk the
     * player.
     */
    @Override
    public final void onPointerReleased(int x, int y) {
        if ((releaseX == -2 && releaseY == -2) || com.melmelix.crown.ui3.UiManager.getLayer().getPageCount() > 1) {
            releaseX = -1;
            releaseY = -1;
        } else {
            releaseX = x;
            releaseY = y;
        }
        // Releasing ends any drag, so the player stops stepping towards the held tile.
        dragX = -1;
        dragY = -1;
        touchLocked = false;
        BoardView.keyRepeatArmed = false;
        this.pointerDown = false;
        this.pointerUp = true;
    }

    /**
     * Logic loop. Each pass times itself, does the frame's work inside a try whose finally still
     * runs the auto-walk query and trigger checks, asks for a repaint and sleeps to keep passes
     * about 75 ms apart. After the loop it shuts the app down.
     */
    @Override
    public final void run() {
        long currentTimeMillis = System.currentTimeMillis();
        while (CrownMIDlet.started) {
            // The loop goes on only while ConnectTask.ready is false at the start of a pass; once
            // it is true, the current pass finishes and the loop ends.
            CrownMIDlet.started = !ConnectTask.ready;
            try {
                currentTimeMillis = System.currentTimeMillis();
                // The mask is saved before it is reduced, so code reading savedMask this pass sees
                // the previous value.
                ConnectTask.savedMask = ConnectTask.usedMask;
                ConnectTask.usedMask &= -6148914691236517206L;
                frameReady = true;
                frameCounter++;
                waitTicks++;
                this.logicTime = System.currentTimeMillis();
                try {
                    if (Player.skillEnabled[7] || Player.skillEnabled[8] || Player.skillEnabled[9] || Player.skillEnabled[10] || Player.skillEnabled[2] || Player.skillEnabled[0] || Player.skillEnabled[1] || Player.skillEnabled[4] || Player.skillEnabled[6] || Player.skillEnabled[3]) {
                        keyScreen.onTap();
                    }
                    this.packetTime = System.currentTimeMillis();
                    if (ConnectTask.activeHandler != null) {
                        // LocalRequest.sendPing() is called on every pass with a handler; the (80,
                        // 4) packet is sent at most once every 15 s.
                        LocalRequest.sendPing();
                        // keep-alive packet every 15 seconds
                        if (this.packetTime - this.lastPingTime > 15000L) {
                            try {
                                if (ConnectTask.activeHandler != null) {
                                    DataReader dataReader = new DataReader((byte) 80, (byte) 4);
                                    dataReader.writeInt(0);
                                    ConnectTask.executeTask(dataReader);
                                }
                            } catch (Exception e) {
                            }
                            this.lastPingTime = this.packetTime;
                        }
                    }
                    DataReader[] dataReaderArr = null;
                    // The queue is copied and emptied under its lock and handled afterwards, so
                    // the network side can keep adding while packets are dispatched.
                    synchronized (ConnectTask.pendingTasks) {
                        if (ConnectTask.pendingTasks.size() > 0) {
                            dataReaderArr = new DataReader[ConnectTask.pendingTasks.size()];
                            ConnectTask.pendingTasks.copyInto(dataReaderArr);
                            ConnectTask.pendingTasks.removeAllElements();
                        }
                    }
                    if (dataReaderArr != null) {
                        for (int i = 0; i < dataReaderArr.length; i++) {
                            DataReader dataReader3 = dataReaderArr[i];
                            dataReaderArr[i] = null;
                            this.currentPacket = dataReader3;
                            try {
                                // UI pages see each packet first; PacketHandler only gets it if no
                                // page marked it handled.
                                com.melmelix.crown.ui3.UiManager.forwardInput(dataReader3);
                                if (!dataReader3.handled) {
                                    PacketHandler.dispatch(dataReader3);
                                }
                            } finally {
                                this.currentPacket = null;
                            }
                        }
                    }
                    // packetTime now holds the time spent on pings and packets this pass.
                    this.packetTime = System.currentTimeMillis() - this.packetTime;
                    if (keyScreen != null && !GameConfig.flags.screenFixed && com.melmelix.crown.ui3.UiManager.getLayer().getPageCount() <= 1 && (ConnectTask.checkKey(4, false) || ConnectTask.checkKey(9, false) || ConnectTask.checkKey(10, false))) {
                        KeyHandlerScreen.resetFlags();
                    }
                    ScrollNotice.tickMessages();
                    com.melmelix.crown.ui3.UiManager.update();
                    // A queued action is dropped when any key in this mask is in use.
                    if (GameConfig.flags.queuedAction != -1 && (ConnectTask.usedMask & 0x2a22222aaa00L) != 0) {
                        GameConfig.flags.queuedAction = -1;
                    }
                    if (MapManager.mapLoaded) {
                        if (BattleManager.battleState == -1 && !MapManager.hasLayers) {
                            // The camera follows the player only outside battle and on maps
                            // without layers.
                            MapManager.centerCamera();
                        }
                        // The player, render list and sprites advance only while the UI is idle or
                        // a party is active, and notices are not paused.
                        if ((com.melmelix.crown.ui3.UiManager.isIdle() || GameConfig.questList.isActive()) && !ScrollNotice.paused) {
                            if (BattleManager.battleState == -1) {
                                GameConfig.flags.update();
                            }
                            MapManager.buildRenderList();
                            MapManager.updateEntityPositions();
                            if (MapManager.playerSprite != null) {
                                if (MapManager.playerSprite.isReleased()) {
                                    MapManager.playerSprite = null;
                                } else {
                                    MapManager.playerSprite.onTap();
                                }
                            }
                            if (!GameConfig.flags.screenFixed && ConnectTask.checkKey(9, true)) {
                                com.melmelix.crown.ui3.UiManager.openPage("mainmenu");
                            }
                            // With exactly one page open, at most one of these keys is handled per
                            // pass, in the order shown.
                            UiLayer f = com.melmelix.crown.ui3.UiManager.getLayer();
                            if (f != null && f.getPageCount() == 1) {
                                if (ConnectTask.checkKey(12, true)) {
                                    com.melmelix.crown.ui3.UiManager.openPage("mainmenu");
                                } else if (ConnectTask.checkKey(14, true)) {
                                    com.melmelix.crown.ui3.UiManager.openPage("bag");
                                } else if (ConnectTask.checkKey(16, true)) {
                                    com.melmelix.crown.ui3.UiManager.openPage("tasklist");
                                } else if (ConnectTask.checkKey(18, true)) {
                                    com.melmelix.crown.ui3.UiManager.openPage("worldmap");
                                } else if (ConnectTask.checkKey(20, true)) {
                                    toolbarVisible = !toolbarVisible;
                                } else if (ConnectTask.checkKey(10, true)) {
                                    if (GameConfig.flags.isAutoWalking()) {
                                        GameConfig.flags.setAutoWalk(false, (short) 0, (short) 0, (short) 0);
                                    } else {
                                        this.showEffects = !this.showEffects;
                                    }
                                }
                            }
                            GameConfig.flags.handleInput();
                        }
                        // Touch handling for this pass's press. Each check below that claims the
                        // tap calls resetTouchState, which clears pointerX, so later checks in
                        // this pass skip it.
                        if (pointerX != -1 && pointerY != -1) {
                            int i2 = screenWidth >= 500 ? 40 : 30;
                            int i3 = screenWidth >= 500 ? 40 : 30;
                            // On narrow screens the eight toolbar columns are centred, so i4 is
                            // the left margin: for 240 pixels with 30-pixel columns it is 0. i5 is
                            // the top of the toolbar row.
                            int i4 = (screenWidth - (i2 << 3)) >> 1;
                            int i5 = (screenHeight - ConnectTask.lineHeight) - 4;
                            int depth = com.melmelix.crown.ui3.UiManager.getLayer().getPageCount();
                            // Taps are blocked while more than one page is open, while a page
                            // other than chat is open, or while the layer is in state 1.
                            boolean blocked = (depth > 1 || (depth > 0 && !com.melmelix.crown.ui3.UiManager.isPageOpen("chat"))) || com.melmelix.crown.ui3.UiManager.getLayer().getState() == 1;
                            if (!DialogBox.isShowing() && GameConfig.flags.interactTarget != null) {
                                Npc npc = GameConfig.flags.interactTarget;
                                if (pointerX != -1 && pointerY != -1) {
                                    int width2 = npc.getWidth() >> 1;
                                    int drawX = npc.posX + 8 - MapManager.mapX;
                                    // The hit box spans half the NPC's width plus 10 pixels on
                                    // each side of its centre, and runs from its top to its feet.
                                    // A hit presses key 5 for the player's next input step.
                                    if (pointerX > (drawX - width2) - 10 && pointerX < drawX + width2 + 10 && pointerY > npc.getScreenY() - npc.getHeight() && pointerY < npc.getScreenY() && !blocked) {
                                        ConnectTask.setKey(5, true);
                                        resetTouchState(false);
                                    }
                                }
                            }
                            // The nearest monster uses the same hit box and key 5 as the interact
                            // target.
                            if (GameConfig.flags.nearestMonster != null && pointerX != -1 && pointerY != -1) {
                                int width3 = GameConfig.flags.nearestMonster.getWidth() >> 1;
                                int screenX = GameConfig.flags.nearestMonster.getScreenX() + 8;
                                if (pointerX > (screenX - width3) - 10 && pointerX < screenX + width3 + 10 && pointerY > GameConfig.flags.nearestMonster.getScreenY() - GameConfig.flags.nearestMonster.getHeight() && pointerY < GameConfig.flags.nearestMonster.getScreenY() && !blocked) {
                                    ConnectTask.setKey(5, true);
                                    resetTouchState(false);
                                }
                            }
                            // A tap in or within 10 pixels of the box paint() draws stops
                            // auto-walk.
                            if (GameConfig.flags.isAutoWalking()) {
                                int i6 = screenWidth - 120;
                                int i7 = screenHeight - (ConnectTask.lineHeight * 2) - 15;
                                if (screenWidth >= 320) {
                                    i7 = ((screenHeight - ToolbarPanel.panelHeight) - ConnectTask.lineHeight) - 15;
                                }
                                if (pointerX >= i6 - 10 && pointerX <= i6 + 125 && pointerY >= i7 - 10 && pointerY <= i7 + ConnectTask.lineHeight + 13 && GameConfig.flags.isAutoWalking()) {
                                    GameConfig.flags.setAutoWalk(false, (short) 0, (short) 0, (short) 0);
                                }
                            }
                            // HUD taps are handled only outside battle, on a drawn map, with the
                            // UI idle and nothing blocking.
                            if (MapManager.drawEnabled && com.melmelix.crown.ui3.UiManager.isIdle() && !ScrollNotice.paused && BattleManager.battleState == -1 && !blocked) {
                                if (screenWidth < 320) {
                                    // toggleTapped records whether this tap hit the toggle, so its
                                    // release does not also start a map walk.
                                    if (pointerX >= screenWidth - 30 && i5 <= pointerY && pointerY <= i5 + i3) {
                                        if (toolbarVisible) {
                                            toolbarVisible = false;
                                        } else {
                                            toolbarVisible = true;
                                        }
                                        this.toggleTapped = true;
                                    } else {
                                        this.toggleTapped = false;
                                    }
                                }
                                // The portrait at the top left opens player info; the area from 85
                                // to 135 pixels opens the task list.
                                if (pointerX > 0 && pointerX < 50 && pointerY > 0 && pointerY < 50) {
                                    com.melmelix.crown.ui3.UiManager.openPage("playerinfo");
                                    resetTouchState(false);
                                }
                                if (pointerX > 85 && pointerX < 135 && pointerY > 0 && pointerY < 50) {
                                    com.melmelix.crown.ui3.UiManager.openPage("tasklist");
                                    resetTouchState(false);
                                }
                                // While the effects panel is shown, any tap that reaches here
                                // closes it and is used up. Otherwise only the right-edge control
                                // halfway down opens it.
                                if (this.showEffects) {
                                    this.showEffects = false;
                                    this.effectsTapped = true;
                                    resetTouchState(false);
                                } else if (pointerX > screenWidth - 30 && pointerX < screenWidth && pointerY > (screenHeight >> 1) - 30 && pointerY < screenHeight >> 1) {
                                    this.showEffects = true;
                                    this.effectsTapped = true;
                                    resetTouchState(false);
                                } else {
                                    this.effectsTapped = false;
                                }
                                // The radar tap area is offset by 6 and 8 pixels to match the
                                // drawn frame and opens the world map.
                                if (MapManager.flagBytes != null && MapManager.flagBytes[7] == 0 && !GameConfig.flags.screenFixed && pointerX > radarX - MapManager.radarRadius + 6 && pointerX < radarX + MapManager.radarRadius + 6 && pointerY > radarY - MapManager.radarRadius + 8 && pointerY < radarY + MapManager.radarRadius + 8) {
                                    com.melmelix.crown.ui3.UiManager.openPage("worldmap");
                                    resetTouchState(false);
                                }
                            }
                            if (!ScrollNotice.paused && !blocked) {
                                if (screenWidth < 320) {
                                    if (i4 <= pointerX && pointerX <= screenWidth - i4 && i5 <= pointerY && pointerY <= i3 + i5 && toolbarVisible) {
                                        // The column is the tap's distance from the left margin
                                        // divided by the column width. For example, x 170 with
                                        // margin 0 and width 30 is column 5, which sets
                                        // cannotEvolve. Column 7 and beyond do nothing.
                                        switch ((pointerX - i4) / i2) {
                                            case 0:
                                                com.melmelix.crown.ui3.UiManager.openPage("mainmenu");
                                                resetTouchState(false);
                                                break;
                                            case 1:
                                                ConnectTask.setKey(48, true);
                                                resetTouchState(false);
                                                break;
                                            case 2:
                                                com.melmelix.crown.ui3.UiManager.openPage("equipment");
                                                resetTouchState(false);
                                                break;
                                            case 3:
                                                com.melmelix.crown.ui3.UiManager.openPage("bag");
                                                resetTouchState(false);
                                                break;
                                            case 4:
                                                com.melmelix.crown.ui3.UiManager.openPage("ride");
                                                resetTouchState(false);
                                                break;
                                            case 5:
                                                cannotEvolve = true;
                                                resetTouchState(false);
                                                break;
                                            case 6:
                                                sixthSlotRequested = true;
                                                resetTouchState(false);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    ToolbarPanel.getInstance().handleTap();
                                }
                                // Any tap that gets this far cancels a queued action.
                                GameConfig.flags.queuedAction = -1;
                            }
                        }
                        // Map walking by release or drag is ignored while auto-walking and while
                        // pages are open or visible.
                        if (!GameConfig.flags.isAutoWalking()) {
                            UiLayer f2 = com.melmelix.crown.ui3.UiManager.getLayer();
                            if (f2.getPageCount() <= 1 && f2.topVisibleIndex() < 0) {
                                if (releaseX >= 0 && releaseY >= 0 && !touchLocked && !ScrollNotice.paused && PopupMenu.redrawPending) {
                                    // With the toolbar shown, a release in the bottom text line is
                                    // left to the toolbar. With it hidden, taps that hit the
                                    // toggle or the effects control are skipped instead.
                                    if (releaseY < screenHeight - ConnectTask.lineHeight && toolbarVisible && !this.toggleTapped) {
                                        handleMapTap(releaseX, releaseY);
                                    } else if (!toolbarVisible && !this.toggleTapped && !this.effectsTapped) {
                                        handleMapTap(releaseX, releaseY);
                                    }
                                    // The release is used once whether or not a walk started.
                                    releaseX = -1;
                                    releaseY = -1;
                                } else if (dragX != -1 && dragY != -1 && !touchLocked && !ScrollNotice.paused && PopupMenu.redrawPending) {
                                    // holding the pointer steps the player towards the held tile
                                    int i8 = (dragX + MapManager.mapX) / 16;
                                    int i9 = (dragY + MapManager.mapY) / 16;
                                    // Horizontal distance is settled first; the player moves
                                    // vertically only once it is on the held column. Codes 8 to 11
                                    // replace 0 to 3 while weaponSlot is set.
                                    if (i8 < GameConfig.flags.tileX) {
                                        if (GameConfig.flags.weaponSlot != -1) {
                                            GameConfig.flags.updateAction((byte) 8, true);
                                        } else {
                                            GameConfig.flags.updateAction((byte) 0, true);
                                        }
                                    } else if (i8 > GameConfig.flags.tileX) {
                                        if (GameConfig.flags.weaponSlot != -1) {
                                            GameConfig.flags.updateAction((byte) 9, true);
                                        } else {
                                            GameConfig.flags.updateAction((byte) 1, true);
                                        }
                                    } else if (i9 < GameConfig.flags.tileY) {
                                        if (GameConfig.flags.weaponSlot != -1) {
                                            GameConfig.flags.updateAction((byte) 10, true);
                                        } else {
                                            GameConfig.flags.updateAction((byte) 2, true);
                                        }
                                    } else if (i9 > GameConfig.flags.tileY) {
                                        if (GameConfig.flags.weaponSlot != -1) {
                                            GameConfig.flags.updateAction((byte) 11, true);
                                        } else {
                                            GameConfig.flags.updateAction((byte) 3, true);
                                        }
                                    } else {
                                        // Once the player stands on the held tile the drag ends,
                                        // so holding still does not keep sending actions.
                                        dragX = -1;
                                        dragY = -1;
                                    }
                                }
                            }
                        }
                    }
                    // The press is cleared at the end of every pass that reaches here, so a press
                    // is acted on in one pass only.
                    pointerX = -1;
                    pointerY = -1;
                    BattleManager.updateMessages();
                    // Notices advance only while the HUD is visible; a hidden HUD leaves the queue
                    // and the current notice where they are.
                    if (hudVisible) {
                        if (noticePager == null || noticeX + noticeWidth < 0) {
                            int size = noticeQueue.size();
                            if (size > 0) {
                                noticeX = screenWidth;
                                noticeY = MapManager.viewYOffset + 55;
                                String str = (String) noticeQueue.elementAt(0);
                                noticeQueue.removeElementAt(0);
                                // queued entries are "text.color"
                                int lastIndexOf = str.lastIndexOf(46);
                                if (lastIndexOf >= 0) {
                                    // The suffix after the last dot becomes the colour, e.g.
                                    // "Hello.255" shows "Hello" in colour 255. A suffix that is
                                    // not a number throws, and the rest of this pass is skipped.
                                    noticeColor = Integer.parseInt(str.substring(lastIndexOf + 1));
                                    str = str.substring(0, lastIndexOf);
                                } else {
                                    noticeColor = 16777215;
                                }
                                noticeWidth = ConnectTask.fontMetrics.stringWidth(str);
                                // The pager is as wide as the text, so noticeX + noticeWidth tells
                                // when the text has fully left the screen.
                                noticePager = new TextPager(str, noticeWidth, ConnectTask.lineHeight);
                            } else {
                                noticePager = null;
                            }
                        } else if (noticePager != null) {
                            noticeX -= 3;
                        }
                        if (particleTicks > 0 && count > 0 && particleEmiter != null) {
                            particleEmiter.update();
                        }
                    }
                    // A tap on a quick slot (toolbar cell 5 or 6, ToolbarPanel's two slots) uses
                    // its item.
                    if (cannotEvolve && GameConfig.flags.leftQuickItem != null) {
                        GameConfig.flags.leftQuickItem.use();
                    }
                    if (sixthSlotRequested && GameConfig.flags.rightQuickItem != null) {
                        GameConfig.flags.rightQuickItem.use();
                    }
                    cannotEvolve = false;
                    sixthSlotRequested = false;
                    // When the left stack reaches zero, skillSlotList is searched from the end for
                    // another item with the same serial to refill the slot; with none the slot is
                    // emptied.
                    if (GameConfig.flags.leftQuickItem != null && GameConfig.flags.leftQuickItem.stackCount == 0) {
                        int i10 = 1;
                        int size2 = GameConfig.flags.skillSlotList.size() - 1;
                        while (true) {
                            if (size2 < 0) {
                                break;
                            }
                            Item item = (Item) GameConfig.flags.skillSlotList.elementAt(size2);
                            if (item.serial == GameConfig.flags.leftQuickItem.serial) {
                                GameConfig.flags.leftQuickItem = item;
                                GameConfig.flags.leftQuickItemId = GameConfig.flags.leftQuickItem.serial;
                                i10 = 0;
                                break;
                            }
                            size2--;
                        }
                        // i10 stays 1 only if no match was found.
                        if (i10 != 0) {
                            GameConfig.flags.leftQuickItemId = -1;
                            GameConfig.flags.leftQuickItem = null;
                        }
                    }
                    // The right slot is refilled the same way.
                    if (GameConfig.flags.rightQuickItem != null && GameConfig.flags.rightQuickItem.stackCount == 0) {
                        int i11 = 1;
                        int size3 = GameConfig.flags.skillSlotList.size() - 1;
                        while (true) {
                            if (size3 < 0) {
                                break;
                            }
                            Item item2 = (Item) GameConfig.flags.skillSlotList.elementAt(size3);
                            if (item2.serial == GameConfig.flags.rightQuickItem.serial) {
                                GameConfig.flags.rightQuickItem = item2;
                                GameConfig.flags.rightQuickItemId = GameConfig.flags.rightQuickItem.serial;
                                i11 = 0;
                                break;
                            }
                            size3--;
                        }
                        if (i11 != 0) {
                            GameConfig.flags.rightQuickItemId = -1;
                            GameConfig.flags.rightQuickItem = null;
                        }
                    }
                    // Sprite and item caches are trimmed on every pass, and the nearby list is
                    // emptied so it can be rebuilt.
                    SpriteSheet.cleanupCache();
                    EquipSprite.evictUnused();
                    Item.clearStaleEntries();
                    GameConfig.flags.nearbyList.removeAllElements();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs even after an exception, so the position query and map triggers still
                    // happen every pass with a map loaded.
                    if (MapManager.mapLoaded) {
                        tickAutoWalk();
                        MapManager.checkTriggers();
                    }
                }
                this.logicTime = System.currentTimeMillis() - this.logicTime;
                frameCount++;
                if (isContainerShown() && frameReady) {
                    repaint();
                }
                // Measured before the repaint request returns, this is the work time tickAutoWalk
                // reads on the next pass.
                lastFrameTime = System.currentTimeMillis() - currentTimeMillis;
            } catch (Throwable th) {
                lastFrameTime = System.currentTimeMillis() - currentTimeMillis;
                th.printStackTrace();
            } finally {
                // Passes aim for 75 ms: 30 ms of work sleeps 45, and 90 ms of work still sleeps
                // 10.
                long currentTimeMillis3 = System.currentTimeMillis() - currentTimeMillis;
                long sleepTime;
                if (MapManager.mapLoaded) {
                    sleepTime = currentTimeMillis3 < 75 ? 75 - currentTimeMillis3 : 10L;
                    // Cooldown falls by work plus sleep time and stops at zero; 30 ms of work with
                    // a 45 ms sleep takes off 75.
                    if (GameConfig.flags.cooldown != 0) {
                        Player player = GameConfig.flags;
                        player.cooldown = (int) (player.cooldown - (currentTimeMillis3 + sleepTime));
                        if (GameConfig.flags.cooldown < 0) {
                            GameConfig.flags.cooldown = 0;
                        }
                    }
                } else {
                    sleepTime = currentTimeMillis3 < 75 ? 75 - currentTimeMillis3 : 10L;
                }
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
                if (gcRounds > 0) {
                    if (gcPause > 0) {
                        try {
                            System.gc();
                            Thread.sleep(gcPause);
                        } catch (InterruptedException e4) {
                            e4.printStackTrace();
                        }
                    }
                    gcRounds--;
                }
                // When set, the loop sleeps 300 ms in total with two collections in between, then
                // clears the flag.
                if (MapManager.physicsPaused) {
                    try {
                        Thread.sleep(100L);
                        System.gc();
                        Thread.sleep(100L);
                        System.gc();
                        Thread.sleep(100L);
                    } catch (InterruptedException e5) {
                        e5.printStackTrace();
                    }
                    MapManager.physicsPaused = false;
                }
            }
        }
        // After the loop: clears ready, destroys the MIDlet and finishes the activity, logging any
        // exception.
        try {
            ConnectTask.ready = false;
            CrownMIDlet.instance.destroyApp();
            if (ConnectTask.fallbackUrl != null && !ConnectTask.fallbackUrl.equals("")) {
                ConnectTask.fallbackUrl.startsWith("http");
            }
            if (GameConfig.getInt("openWapOnExit") == 1 && ConnectTask.portalUrl != null && !ConnectTask.portalUrl.equals("")) {
                ConnectTask.portalUrl.startsWith("http");
            }
            javax.microedition.midlet.MIDlet.getActivity().finish();
        } catch (Exception e6) {
            e6.printStackTrace();
        }
    }
}
