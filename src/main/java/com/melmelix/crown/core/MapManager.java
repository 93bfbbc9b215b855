/*
 * Keeps the one active map as static state and runs its life cycle: readDataFile_idg unpacks a map
 * package into imageCache, readDataFile_mid builds the tile grid of one submap from a blob in that
 * cache, and enterMap or clearMap tear the map down again. Each tick, updateEntityPositions
 * advances NPCs, net players, markers and battle units, while moveCamera and centerCamera place
 * the camera. For drawing, paintMap draws the background strip and a cached image of the whole
 * map, then buildRenderList fills renderCommands with sprites and tile layers sorted by y, which
 * paintObjects draws, so the list must be built before it is painted. drawRadar and drawMapName
 * draw the mini-map and title from the same state. The npcs, markers and decos arrays are mostly
 * walked under a lock on the array object, and growing or shrinking them builds a new array.
 */
package com.melmelix.crown.core;

import com.melmelix.crown.CrownMIDlet;
import com.melmelix.crown.actor.Actor;
import com.melmelix.crown.actor.SpriteEntity;
import com.melmelix.crown.actor.Npc;
import com.melmelix.crown.actor.Npc2;
import com.melmelix.crown.actor.ObjectFinder;
import com.melmelix.crown.battle.BattleManager;
import com.melmelix.crown.battle.Decoration;
import com.melmelix.crown.battle.EntityList;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.MapTopology;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.ByteCodec;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.sprite.ImageCache;
import com.melmelix.crown.sprite.SpriteSheet;
import com.melmelix.crown.ui.ChatState;
import com.melmelix.crown.ui.PlayerListPanel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.ui.Graphics;
import javax.microedition.ui.BitmapImage;

/**
 * Every field is static, so only one map exists at a time. Growing or shrinking npcs and markers
 * builds a new array and assigns it inside a block synchronized on the old one, so a loop that
 * already holds the old array keeps a consistent list.
 */
public final class MapManager {
    /**
     * Closed and cleared at the start of every readDataFile_mid call; nothing in this class opens
     * it.
     */
    public static javax.microedition.file.FileAccess tileCache;
    /**
     * Camera origin in world pixels, the top-left of the visible map. moveCamera clamps both to
     * 0..maxMapX and 0..maxMapY, and every draw subtracts them from world positions; mapY is
     * further shifted by viewYOffset when drawing.
     */
    public static short mapX;
    public static short mapY;
    /**
     * Map width in radar units: readDataFile_mid sets it to mapWidthTiles * 16 / 10, the same
     * tenth-of-a-pixel scale drawRadar uses. When it fits in radarWidth, centerOffsetX is half the
     * spare width; a 50-tile map gives 80 and (100 - 80) / 2 = 10, otherwise the offset is 0.
     */
    private static int scaledWidth;
    private static int centerOffsetX;
    /**
     * Set by readSubmap and overwritten by the name stored in the submap blob that
     * readDataFile_mid reads; drawRadar and drawMapName print it.
     */
    private static String mapName;
    private static String mapSubtitle;
    /**
     * Read by readSubmap. A value of 4 makes the title compare scoreA with scoreB to pick a camp
     * logo and a colour; 0, 1 and 3 select fixed colours.
     */
    private static int teamMode;
    private static int scoreA;
    private static int scoreB;
    /**
     * First tile row of the background strip. With bgCols and bgRows it describes a small tile
     * image that paintMap repeats across the screen behind the map.
     */
    private static int bgTopRow;
    private static short prevTileY;
    /**
     * Version int from the package header; readPackageVersion reads the same field from a packaged
     * asset without loading it.
     */
    private static int mapVersion;
    /**
     * Height of the background strip in tiles, derived in readDataFile_mid as last row minus
     * bgTopRow plus one; zero when the strip is empty.
     */
    private static int bgRows;
    private static int bgCols;
    /**
     * Background strip tile indices in row-major order, bgCols per row, filled from cell entries
     * carrying bit 0x400. An empty array means no strip is drawn.
     */
    private static short[] bgTiles;
    private static short[] regionMarkData;
    /**
     * Cell indices (row * mapWidthTiles + col) that isOpenCell reports as closed. The list is
     * scanned linearly, so each lookup costs its length.
     */
    private static int[] blockedCells;
    /**
     * Timed animations added by loadMarkers. Each updateEntityPositions call advances their states
     * and removes at most one entry that reached state 2.
     */
    private static SpriteEntity[] markers;
    /**
     * Image of the visible area made by createSnapshot; paintMap draws it instead of the strip
     * cache while hasLayers is set.
     */
    private static BitmapImage snapshotImage;
    private static BitmapImage spareImage;
    /**
     * Background strip rendered once per map from bgTiles by paintMap; createSnapshot draws it
     * into the snapshot as well.
     */
    private static BitmapImage backgroundImage;
    /**
     * Horizontal offset of the background strip in pixels, kept between 0 and bgCols * 16 by
     * wrapping. moveCamera shifts it by a quarter of the camera's horizontal movement, and
     * paintMap lowers it by one every fourth frame when bit 1 of mapFlags is set.
     */
    private static int waterScroll;
    /**
     * Visible tile range: viewTileX and viewTileY give the top-left cell, viewBlocksW and
     * viewBlocksH the number of columns and rows. paintMap recomputes them each frame and
     * createSnapshot sizes its image from them.
     */
    private static int viewTileX;
    private static int viewTileY;
    private static int viewBlocksW;
    private static int viewBlocksH;
    /**
     * The view range of the previous frame, copied by paintMap before it computes the current one.
     */
    private static int prevViewX;
    private static int prevViewY;
    private static int prevViewRight;
    private static int prevViewBottom;
    private static short prevTileX;
    public static String mapLabel;
    /**
     * Map size in tiles of 16 by 16 pixels; a cell index is row * mapWidthTiles + col throughout
     * this class.
     */
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    /**
     * Tile stack of each cell, indexed by cell. In every entry the low ten bits pick a tile of the
     * tile sheet, bit 0x400 marks a background strip tile and bits 11-15 hold the depth read by
     * depthOffset. The strip cache and snapshot paint each stack from its last entry to index 0,
     * so index 0 ends on top.
     */
    public static short[][] tileLayers;
    /**
     * Gates image requests in buildRenderList, a zero byte allowing the request: byte 0 for NPCs
     * without status bit 1, byte 1 for NPCs with it, net players' targets and summon and enemy
     * units.
     */
    public static byte[] flagBytes;
    /**
     * NPCs of the current floor. readDataFile_mid and enterMap leave an empty array, clearMap
     * leaves null; addNpc and removeNpcById replace the whole array under a lock on the old one.
     */
    public static Npc[] npcs;
    /**
     * Decorations, including the portals that checkTriggers tests against. Replaced with an empty
     * array on every map or floor change.
     */
    public static Decoration[] decos;
    /**
     * Load percentage: updateProgress raises it by one per call up to a cap, setProgress sets it
     * to the smaller of its two arguments, and readDataFile_mid ends at 100.
     */
    public static int loadProgress;
    /**
     * Sheet built from the shadow.idg entry of a package; the previous sheet's cache is cleared
     * first.
     */
    public static SpriteSheet shadowSheet;
    /**
     * mapLoaded turns true at the end of readDataFile_mid and when enterMap moves within the
     * current map; mapDrawn turns true once paintMap has drawn the strip cache.
     */
    public static boolean mapLoaded;
    public static boolean mapDrawn;
    /**
     * Prefix of the imageCache key holding a submap blob; readDataFile_mid appends the submap id,
     * giving keys such as submap_3.
     */
    private static String submapPrefix = "submap_";
    /**
     * imageCache key of the tile sheet that getTileSheet returns.
     */
    private static String tileSheetKey = "resunit.idg";
    /**
     * Set true when a submap finishes loading and false once checkTriggers has sent a portal
     * request.
     */
    public static boolean autoTrack = true;
    /**
     * Number of decorations the hero did not touch in the current checkTriggers pass; a count
     * equal to decos.length means no portal lies under the hero.
     */
    private static int missCount = 0;
    public static boolean trackAll = true;
    public static boolean fogEnabled = true;
    /**
     * While true, touching a new portal sends one enter request; checkTriggers clears it after
     * sending and sets it again once the hero touches no decoration.
     */
    private static boolean firstTaskPending = true;
    /**
     * Radar placement and size: drawRadar uses radarRadius for its clip and edge clamping, and
     * readDataFile_mid compares the scaled map width with radarWidth.
     */
    public static int radarLeft = 138;
    private static int radarShift = -6;
    public static int radarTop = 25;
    public static int radarWidth = 100;
    public static int radarRadius = 30;
    public static int radarStyle = 0;
    /**
     * Keyed by file name. readDataFile_idg stores raw bytes first, then replaces each .idg entry
     * with a prepared SpriteSheet; other entries, such as submap blobs, stay byte arrays.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Base map id from the package header, combined with a submap id into mapKeyInt = submapId |
     * baseMid << 4; baseMid 3 and submap 2 give 2 | 48 = 50. Net players are listed for drawing
     * only when their spawnX equals mapKeyInt.
     */
    public static short baseMid = -1;
    public static int mapKeyInt = -1;
    private static int[] colorSlots = new int[16];
    private static int[] radarColors = {-14527130, -8355712, -8355712, -8355712, -8355712, -8355712, -8355712, -8355712,
            -8355712, -8355712, -8355712, -8355712, -8355712, -8355712, -8355712, -8355712};
    private static byte[] scratchBytes = new byte[256];
    private static int mapFlags = 0;
    public static boolean physicsPaused = false;
    /** Set while the battle snapshot replaces the map view; BattleManager.reset clears it. */
    public static boolean hasLayers = false;
    /**
     * Three entries selected by promptIndex; buildRenderList maps index 0, 1 and 2 to a cap of 10,
     * 5 and 0 shown net players and any other index to 20.
     */
    private static String[] prompts = {"\u9ad8", "\u4e2d", "\u4f4e"};
    public static int promptIndex = 0;
    public static int displayExtra = 0;
    public static boolean manualMove = true;
    private static short[][] mapLayers = null;
    /**
     * Pre-rendered map in horizontal strips of four tile rows (64 pixels). Built lazily by
     * paintMap when null; setting it to null, as releaseCache does, forces a rebuild on the next
     * paint.
     */
    private static BitmapImage[] cacheImages = null;
    /**
     * Vertical shift subtracted from mapY wherever the map or sprites are placed on screen;
     * getMapY returns the shifted value.
     */
    public static int viewYOffset = 0;
    /**
     * paintMap and paintObjects draw nothing while this is false.
     */
    public static boolean drawEnabled = false;
    /**
     * Area title sheet from area_title.idg. Its timer is advanced by updateEntityPositions and
     * drives the animation in paintObjects; the title is dropped once the timer passes 60.
     */
    private static SpriteSheet areaTitle = null;
    private static int areaTitleTimer = 0;
    /**
     * Portal the hero currently stands on, so checkTriggers does not request the same one again
     * while the hero stays on it.
     */
    private static Decoration currentPortal = null;
    public static int cachedMapId = -1;
    /** Slot and bank of the map package SlotLoader is loading. */
    public static int mapIndex;
    public static int currentMapId;
    /** Zero lets the loaders write the downloaded package to the file cache. */
    public static int loadState = 0;
    public static PlayerListPanel playerSprite = null;
    /**
     * Result of readTopo; null when the record store is missing or unreadable, in which case
     * topoVersion is -1.
     */
    public static MapTopology topoData = null;
    private static javax.microedition.rms.RecordStore topoStore = null;
    public static int topoVersion = -1;
    private static String enterMsg = "";
    /**
     * Draw list of four shorts per entry: type, index, sort key and extra. It holds 300 entries;
     * commandCount counts shorts, not entries, so paintObjects steps by four.
     */
    private static short[] renderCommands = new short[1200];
    public static int commandCount = 0;
    public static int mailCount;
    public static boolean unitsLoaded;
    public static boolean copyMode;
    public static boolean loading;
    public static String unusedString;
    public static boolean inDungeon = false;
    /**
     * Tile layers that sprites overlap, packed with the cell in the low 16 bits and the layer
     * entry (layer index plus mask byte) above. Capacity 200 matches the cap in mergeColors.
     */
    private static int[] overlapTiles = new int[200];
    private static int overlapCount = 0;
    private static int[] growthTable = {1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548, 7983, 17961, 40412, 90927, 204585,
            460316, 1035711, 2330349};
    /**
     * Scratch for the sort in buildRenderList: groupTable maps a sort key to its Vector,
     * groupVectors and groupKeys hold up to 100 groups in use, and commandRows holds up to 200
     * copied entries.
     */
    private static Hashtable groupTable = new Hashtable(20);
    private static Vector[] groupVectors = new Vector[120];
    private static short[] groupKeys = new short[120];
    private static short[][] commandRows = new short[200][4];
    /**
     * Shared read buffer for encoded package entries of up to 4096 bytes.
     */
    private static byte[] readBuffer = new byte[4096];
    /**
     * Camera x at the last background scroll step; -1 until moveCamera has run once.
     */
    private static int lastCameraX = -1;
    /**
     * Largest camera origin, computed by moveCamera on first use after readDataFile_mid resets
     * both to -1.
     */
    private static short maxMapX = -1;
    private static short maxMapY = -1;
    public static boolean clearNetActors = false;
    /**
     * Part of the camera movement below four pixels that has not yet moved the background strip.
     */
    private static int scrollRemainder = 0;
    /**
     * Other players on the server, filled by addNetPlayer and updateNetPlayer and matched by
     * spriteIndex.
     */
    public static Vector netPlayers = new Vector();

    /** Bits 11-15 of a tile entry hold a signed depth: the low bit is the sign, the rest the magnitude. */
    public static int depthOffset(short tile) {
        // Example: depth bits 00101 (5) have the low bit set, so the result is -(5 >> 1) = -2;
        // bits 00100 give +2.
        int depth = tile >> 11 & 0x1f;
        return (depth & 1) == 0 ? depth >> 1 : 0 - (depth >> 1);
    }

    /**
     * Appends each entry of srcColors whose low 24 bits match none of the first destCount entries
     * of destColors and returns the new length. Only entries present before the call are compared,
     * so two equal source entries are both added. For the packed overlap values the low 24 bits
     * are the cell and layer index, so the mask byte is ignored.
     */
    private static int mergeColors(int[] destColors, int destCount, int[] srcColors, int srcCount) {
        // Caps the result at 200 entries: with destCount 198 and srcCount 5, only the first two
        // source entries are examined.
        if (destCount + srcCount > 200) {
            srcCount = 200 - destCount;
        }
        int count;
        if (srcCount <= 0) {
            count = destCount;
        } else {
            count = destCount;
            // Sources are taken from last to first, so they are appended in reverse order.
            for (int src = srcCount - 1; src >= 0; src--) {
                boolean found = false;
                for (int dest = destCount - 1; dest >= 0; dest--) {
                    if ((destColors[dest] & 0xffffff) == (srcColors[src] & 0xffffff)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    destColors[count] = srcColors[src];
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Reads the version int and a MapTopology from the first record of "MapTopo". On any failure the
     * version is -1 and the data is null. The version is always published to GameConfig.
     */
    public static void readTopo() {
        try {
            // Any exception while opening or reading lands in the catch and resets both values.
            if ((topoStore = javax.microedition.rms.RecordStore.open("MapTopo", true)) == null) {
                topoData = null;
                topoVersion = -1;
                return;
            }
            byte[] data = topoStore.getRecord(1);
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            // Record layout: an int version followed by the block data that MapTopology.readBlocks
            // consumes; saveTopo must be given bytes in this form.
            topoVersion = dis.readInt();
            (topoData = new MapTopology()).readBlocks(dis);
            dis.close();
            bais.close();
            topoStore.close();
        } catch (Exception e) {
            topoData = null;
            topoVersion = -1;
            try {
                topoStore.close();
            } catch (Exception ignored) {}
        }
        GameConfig.setInt("mapTopoVersion", topoVersion);
    }

    /**
     * Builds the tile grid for one submap from the blob that readDataFile_idg stored under
     * submap_<id>. It first tears down the previous map's caches, NPCs and party paths, then
     * parses the blob, centres the camera on the hero and marks the map loaded. readDataFile_idg
     * must have run for the same package first.
     */
    public static void readDataFile_mid(int submapId) throws IOException {
        // The previous map's file cache is closed and cachedMapId reset, so nothing reads data
        // cached for the old map.
        if (tileCache != null) {
            tileCache.close();
            tileCache = null;
        }
        cachedMapId = -1;
        // A running particle emitter belongs to the old map and is released.
        if (GameCanvas.particleEmiter != null) {
            GameCanvas.particleEmiter.release();
            GameCanvas.particleEmiter = null;
        }
        // The tile sheet drops its cached tile images; getTileSheet returns null when no tile
        // sheet is loaded.
        SpriteSheet tiles = getTileSheet();
        if (tiles != null) {
            tiles.clearCache();
        }
        mapX = 0;
        mapY = 0;
        mapLoaded = false;
        mapDrawn = false;
        netPlayers.removeAllElements();
        // Clears the stored paths of the party's current, front and back members, since those
        // waypoints belong to the old map.
        EntityList party = GameConfig.questList;
        if (party.current != null) {
            party.current.waypoints = null;
        }
        for (int i = 0; i < party.front.size(); i++) {
            ((Actor) party.front.elementAt(i)).waypoints = null;
        }
        for (int i = 0; i < party.back.size(); i++) {
            ((Actor) party.back.elementAt(i)).waypoints = null;
        }
        cacheImages = null;
        backgroundImage = null;
        spareImage = null;
        tileLayers = null;
        bgTiles = null;
        // Each NPC is released and the array set to null under a lock on it; an empty array is put
        // back after parsing.
        if (npcs != null) {
            synchronized (npcs) {
                for (int i = 0; i < npcs.length; i++) {
                    npcs[i].release();
                    npcs[i] = null;
                }
                npcs = null;
            }
        }
        manualMove = true;
        ImageCache.clear();
        try {
            // physicsPaused is set and the thread sleeps 300 ms before the grid is replaced; this
            // method does not clear the flag.
            physicsPaused = true;
            Thread.sleep(300L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        prevTileY = 0;
        prevTileX = 0;
        GameConfig.flags.visible = true;
        String key = submapPrefix + submapId;
        // The blob must be present in imageCache; readDataFile_idg stores non-.idg entries there
        // as byte arrays.
        byte[] data = (byte[]) imageCache.get(key);
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(stream);
        // Key that buildRenderList compares with each net player's spawnX.
        mapKeyInt = submapId | baseMid << 4;
        // Blob layout: UTF name, short width and height in tiles, three bytes (first background
        // row, background columns, last background row), an int of flags, then one entry per cell
        // and finally the blocked-cell list.
        mapName = in.readUTF();
        mapWidthTiles = in.readShort();
        mapHeightTiles = in.readShort();
        if ((scaledWidth = mapWidthTiles * 16 / 10) <= radarWidth) {
            centerOffsetX = (radarWidth - scaledWidth) / 2;
        } else {
            centerOffsetX = 0;
        }
        bgTopRow = in.readByte();
        bgCols = in.readByte();
        // Rows from first to last inclusive: first 2 and last 5 give 4 rows. A last row above the
        // first makes the product non-positive, and the branch below then empties the strip.
        bgRows = in.readByte() - bgTopRow + 1;
        updateProgress(97);
        // Initial visible range in whole tiles; paintMap recomputes these each frame.
        viewBlocksW = GameCanvas.screenWidth / 16;
        viewBlocksH = GameCanvas.screenHeight / 16;
        prevViewX = 0;
        viewTileX = 0;
        prevViewY = 0;
        viewTileY = 0;
        // One stack per cell, filled in row-major order below.
        tileLayers = new short[mapWidthTiles * mapHeightTiles][];
        if (bgRows * bgCols <= 0) {
            bgTiles = new short[0];
            bgRows = 0;
            bgCols = 0;
        } else {
            bgTiles = new short[bgRows * bgCols];
        }
        // Only bit 1 is read in this class: it turns on the automatic drift of the background
        // strip in paintMap.
        mapFlags = in.readInt();
        Vector layers = new Vector();
        int rowStart = 0;
        int bgRowStart = 0;
        // Each cell is a count byte followed by that many shorts. A short with bit 0x400 goes to
        // the background strip at map row * bgCols + col with the flag stripped; when that index
        // is past the strip's end, the short is kept as a layer with the flag still set.
        for (int row = 0; row < mapHeightTiles; row++) {
            for (int col = 0; col < mapWidthTiles; col++) {
                int cell = rowStart + col;
                byte count = in.readByte();
                if (count != 0) {
                    // The scratch Vector is reused for every cell and holds its layers in file
                    // order.
                    layers.removeAllElements();
                    for (int k = 0; k < count; k++) {
                        short tile = in.readShort();
                        // bit 0x400 marks a tile of the scrolling background strip
                        if ((tile & 0x400) != 0 && bgRowStart + col < bgTiles.length) {
                            bgTiles[bgRowStart + col] = (short) (tile & 0x3ff);
                        } else {
                            layers.addElement(new Integer(tile));
                        }
                    }
                    // Copied into an exact-length array; the backward loop still keeps file order
                    // because each entry goes to its own index k.
                    tileLayers[cell] = new short[layers.size()];
                    for (int k = layers.size() - 1; k >= 0; k--) {
                        Integer entry = (Integer) layers.elementAt(k);
                        tileLayers[cell][k] = entry.shortValue();
                    }
                } else {
                    // A cell with no layers gets an empty array, so tileLayers holds no null after
                    // this loop.
                    tileLayers[cell] = new short[0];
                }
            }
            // rowStart advances by one map row and bgRowStart by one strip row, so map row r maps
            // onto strip row r.
            rowStart = mapWidthTiles + rowStart;
            bgRowStart += bgCols;
        }
        updateProgress(97);
        // A short count followed by that many int cell indices.
        short blockedCount = in.readShort();
        blockedCells = new int[blockedCount];
        for (int i = 0; i < blockedCount; i++) {
            blockedCells[i] = in.readInt();
        }
        updateProgress(99);
        // Ensures both lists exist so later loops can index them without a null check.
        if (npcs == null) {
            npcs = new Npc[0];
        }
        if (decos == null) {
            decos = new Decoration[0];
        }
        in.close();
        // Forces moveCamera to recompute the camera limits for the new map size.
        maxMapX = -1;
        maxMapY = -1;
        GameCanvas.resetTouchState(true);
        // The camera limits must be reset before this call, since centerCamera clamps through
        // moveCamera.
        centerCamera();
        // Progress reaches 100 before mapLoaded is raised.
        setProgress(100, 100);
        mapLoaded = true;
        // A pending portal request is cleared and tracking re-enabled for the new map.
        BattleManager.portalRequested = false;
        autoTrack = true;
    }

    /**
     * Sets loadProgress to the smaller of value and limit: (120, 100) gives 100, (40, 100) gives
     * 40.
     */
    public static void setProgress(int value, int limit) {
        if (value < limit) {
            loadProgress = value;
        } else {
            loadProgress = limit;
        }
    }

    /**
     * Reads a player id and a full update. An unknown id creates a new Npc2, a known one is
     * updated in place; either way the player is appended to netPlayers when it was not in that
     * list, which covers party members found through questList. A RuntimeException from the update
     * is logged and nothing is added.
     */
    public static void addNetPlayer(DataReader packet) {
        int id = packet.readInt();
        Npc2 player = findPlayerById(id);
        boolean isNew;
        if (player == null) {
            player = new Npc2();
            isNew = true;
        } else {
            isNew = false;
        }
        if (!isNew && netPlayers.indexOf(player) == -1) {
            isNew = true;
        }
        try {
            player.readFullUpdate(packet);
            System.out.println("load net player ID[" + id + "]Name[" + player.name + "]");
            if (!isNew) {
                return;
            }
        } catch (RuntimeException e) {
            System.out.println("load net player position information detail error [" + id + "]");
            return;
        }
        // spriteIndex carries the server id that findPlayerById later matches.
        player.spriteIndex = id;
        netPlayers.addElement(player);
    }

    /**
     * Appends by copying into an array one longer and swapping it in under a lock on the old
     * array. Does nothing while npcs is null, as after clearMap.
     */
    public static void addNpc(Npc npc) {
        if (npcs != null) {
            synchronized (npcs) {
                Npc[] grown = new Npc[npcs.length + 1];
                System.arraycopy(npcs, 0, grown, 0, npcs.length);
                grown[npcs.length] = npc;
                npcs = null;
                npcs = grown;
            }
        }
    }

    /**
     * Parses a map package: a skipped UTF string, the version, the base map id, a list of file
     * names, then per file a size int, an encoded flag and the bytes. A first pass stores raw data
     * and builds the area title and shadow sheets at once; a second pass turns every remaining
     * .idg entry into a prepared SpriteSheet. imageCache is emptied first, so entries of a
     * previous package are gone.
     */
    public static void readDataFile_idg(DataInputStream in) throws IOException {
        // Any portal still waiting for a reply is forgotten when a new package loads.
        GameConfig.flags.pendingPortalId = -1;
        try {
            imageCache.clear();
            in.readUTF();
            mapVersion = in.readInt();
            baseMid = in.readShort();
            short fileCount = in.readShort();
            String[] names = new String[fileCount];
            for (int i = 0; i < fileCount; i++) {
                names[i] = in.readUTF();
            }
            // Tracks whether this package carries an area title; without one, any title still
            // animating is dropped after the loop.
            boolean hasTitle = false;
            for (int i = 0; i < fileCount; i++) {
                int size = in.readInt();
                boolean encoded = in.readBoolean();
                byte[] data;
                // Encoded blobs up to 4096 bytes are read into the shared readBuffer. Such a blob is
                // stored in imageCache by reference only if decoding returns a new array, so the
                // next small blob overwrites it otherwise.
                if (size > 4096 || !encoded) {
                    data = new byte[size];
                } else {
                    data = readBuffer;
                }
                in.readFully(data, 0, size);
                if (encoded) {
                    // Encoded entries pass through ByteCodec, which is reset after each one; the
                    // decoded array replaces data for the rest of this iteration.
                    data = ByteCodec.decode(data, size);
                    ByteCodec.reset();
                }
                // area_title.idg and shadow.idg become sheets right away and never enter
                // imageCache.
                if (names[i].equals("area_title.idg")) {
                    areaTitleTimer = 0;
                    hasTitle = true;
                    if (areaTitle != null) {
                        areaTitle.clearCache();
                        areaTitle = null;
                    }
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    (areaTitle = new SpriteSheet(stream)).prepare();
                    stream.close();
                } else if (names[i].equals("shadow.idg")) {
                    if (shadowSheet != null) {
                        shadowSheet.clearCache();
                        shadowSheet = null;
                    }
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    (shadowSheet = new SpriteSheet(stream)).prepare();
                    stream.close();
                } else {
                    imageCache.put(names[i], data);
                }
                // Raises loadProgress by one per file, never past 85.
                updateProgress(85);
            }
            if (!hasTitle) {
                areaTitleTimer = 0;
                areaTitle = null;
            }
            // Second pass: only names ending in .idg that are still in imageCache are converted,
            // and each cached byte array is replaced by its prepared sheet.
            for (int i = 0; i < fileCount; i++) {
                String name = names[i];
                byte[] data = (byte[]) imageCache.get(name);
                if (data != null && name.endsWith(".idg")) {
                    ByteArrayInputStream stream = new ByteArrayInputStream(data);
                    SpriteSheet sheet = new SpriteSheet(stream);
                    sheet.prepare();
                    imageCache.remove(name);
                    imageCache.put(name, sheet);
                    updateProgress(85);
                    stream.close();
                }
            }
            SpriteSheet tiles = getTileSheet();
            if (tiles != null) {
                tiles.prepare();
            }
            // Sets progress to exactly 85, leaving the rest for readDataFile_mid.
            setProgress(85, 85);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Draws the mini-map around the hero at a tenth of world scale: portals as icons pinned to the
     * radar edge, marked NPCs as direction icons or dots, net players of the same map as blinking
     * squares and the hero at the centre, then the map title beside the radar.
     */
    public static void drawRadar(Graphics g1) {
        // 0 or 1, flipping every four frames; squares grow from 2 to 4 pixels on phase 1 and shift
        // up-left by one pixel to stay centred.
        int blink = (int) (GameCanvas.frameCounter >> 2) & 1;
        // World pixels divided by 10; the + 8 moves x to the middle of a 16-pixel sprite. Example:
        // posX 412 gives 42.
        int heroX = (GameConfig.flags.posX + 8) / 10;
        int heroY = GameConfig.flags.posY / 10;
        // The clip spans 2 * radarRadius - 10 pixels each way, starting 10 right and 5 below the
        // radar's top-left corner; radius 30 gives a 50-pixel square.
        g1.clipRect(GameCanvas.radarX - radarRadius + 10, GameCanvas.radarY - radarRadius + 5, (radarRadius << 1) - 10,
                (radarRadius << 1) - 10);
        if (decos != null) {
            synchronized (decos) {
                for (int i = 0; i < decos.length; i++) {
                    // Tile positions become radar units through * 16 / 10; the - 1 in y moves the
                    // icon one unit up.
                    int decoX = decos[i].tileX * 16 / 10;
                    int dy = heroY - (decos[i].tileY * 16 / 10 - 1);
                    // Offset from the hero in radar units around radarX: a decoration 20 units
                    // left of the hero lands at radarX - 20 + 6 before clamping.
                    int x = GameCanvas.radarX - (heroX - decoX) + 6;
                    // portals outside the radar stick to its edge
                    int clampedX = x > GameCanvas.radarX + radarRadius ? GameCanvas.radarX + radarRadius - 2
                            : x <= GameCanvas.radarX - radarRadius + 10 ? GameCanvas.radarX - radarRadius + 10 : x;
                    int y = GameCanvas.radarY - dy + 8;
                    int clampedY = y > GameCanvas.radarY + radarRadius ? GameCanvas.radarY + radarRadius - 2
                            : y < GameCanvas.radarY - radarRadius + 10 ? GameCanvas.radarY - radarRadius + 10 : y;
                    UiManager.mainUiImages.draw(g1, 58, clampedX, clampedY, 0, 3);
                }
            }
        }
        if (npcs != null) {
            synchronized (npcs) {
                for (int i = 0; i < npcs.length; i++) {
                    if (npcs[i].sprite != null) {
                        int npcX = (npcs[i].posX + 8) / 10;
                        int npcY = npcs[i].posY / 10;
                        int dx = heroX - npcX;
                        int dy = heroY - npcY;
                        // Only NPCs with status bit 1 set and bit 2 clear appear on the radar.
                        if ((npcs[i].statusFlags & 1) != 0 && (npcs[i].statusFlags & 2) == 0) {
                            // A non-negative direction2 shows a direction icon clamped to the
                            // radar edge: 1, 2 and 3 pick icons 57, 55 and 56, any other value
                            // icon 0. A negative direction2 shows a 2-pixel dot, only when the NPC
                            // lies inside the radar, coloured by whether canPass holds for the
                            // hero.
                            if (npcs[i].direction2 >= 0) {
                                int icon = 0;
                                switch (npcs[i].direction2) {
                                    case 1:
                                        icon = 57;
                                        break;
                                    case 2:
                                        icon = 55;
                                        break;
                                    case 3:
                                        icon = 56;
                                        break;
                                    default:
                                        break;
                                }
                                int x = GameCanvas.radarX - dx + 3;
                                int clampedX = x > GameCanvas.radarX + radarRadius ? GameCanvas.radarX + radarRadius - 2
                                        : x <= GameCanvas.radarX - radarRadius + 10 ? GameCanvas.radarX - radarRadius + 12 : x;
                                int y = GameCanvas.radarY - dy + 5;
                                int clampedY = y > GameCanvas.radarY + radarRadius ? GameCanvas.radarY + radarRadius - 2
                                        : y < GameCanvas.radarY - radarRadius + 10 ? GameCanvas.radarY - radarRadius + 12 : y;
                                UiManager.mainUiImages.draw(g1, icon, clampedX, clampedY, 0, 3);
                            } else {
                                int x = GameCanvas.radarX - dx + 3;
                                if (x <= GameCanvas.radarX + radarRadius && x >= GameCanvas.radarX - radarRadius + 10) {
                                    int y = GameCanvas.radarY - dy + 5;
                                    if (y <= GameCanvas.radarY + radarRadius && y >= GameCanvas.radarY - radarRadius + 10) {
                                        int color = npcs[i].canPass(GameConfig.flags) ? 16759296 : 16711680;
                                        int dotX = GameCanvas.radarX - dx + 3;
                                        int dotY = GameCanvas.radarY - dy + 5;
                                        g1.setColor(color);
                                        g1.fillRect(dotX - 1, dotY - 1, 2.0F, 2.0F);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        int size = netPlayers.size();
        for (int i = 0; i < size; i++) {
            Actor player = (Actor) netPlayers.elementAt(i);
            // Only players whose spawnX equals the hero's are drawn; x adds half the player's
            // width, as the hero's x adds 8.
            if (player.spawnX == GameConfig.flags.spawnX) {
                int playerX = (player.posX + (player.getWidth() >> 1)) / 10;
                int playerY = player.posY / 10;
                int dx = heroX - playerX;
                int dy = heroY - playerY;
                // Party members get 65280 while the party is active; every other player gets
                // 65535.
                g1.setColor(GameConfig.questList.isActive() && GameConfig.questList.findById(player.spriteIndex) != null ? 65280 : 65535);
                g1.fillRect(GameCanvas.radarX - dx - blink + 3, GameCanvas.radarY - dy - blink + 4, (blink << 1) + 2,
                        (blink << 1) + 2);
            }
        }
        // Hero marker: a blinking square at the radar centre.
        g1.setColor(16777215);
        g1.fillRect(GameCanvas.radarX - blink + 3, GameCanvas.radarY - blink + 4, (blink << 1) + 2, (blink << 1) + 2);
        // The clip is set back to the whole screen before the title is drawn outside the radar.
        g1.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        String title = mapName;
        // A positive floor appends a floor suffix to the title.
        if (GameConfig.flags.floor > 0) {
            title = new StringBuilder(String.valueOf(title)).append("\u7b2c").append(GameConfig.flags.floor)
                    .append("\u5c42").toString();
        }
        int textWidth = ConnectTask.fontMetrics.stringWidth(title);
        // Titles up to 80 pixels wide sit beside the radar with the dungeon tag and camp logo to
        // the left of the text; wider titles are drawn against the right screen edge with the logo
        // 13 pixels left of the text start.
        if (textWidth <= 80) {
            int iconX = GameCanvas.radarX - (textWidth >> 1) - 10;
            if (inDungeon) {
                UiManager.drawTextWithOutline(g1, "\u526f\u672c ", iconX, 5, 5635925, 0, 24, 0);
                iconX -= ConnectTask.fontMetrics.stringWidth("\u526f\u672c ");
            }
            int textX = GameCanvas.radarX + (textWidth >> 1) + 3;
            int textY = GameCanvas.radarY << 1;
            int color;
            // Camp mode: the side with the higher score gets its logo, 2 for scoreA and 3 for
            // scoreB. The text takes 16770432 when the hero's team (0 for A, 1 for B) leads or on
            // a tie, and 16746632 when the other side leads.
            if (teamMode == 4) {
                if (scoreA > scoreB) {
                    UiManager.campLogoImages.draw(g1, 2, iconX, textY + 2);
                    if (GameConfig.flags.team != 0) {
                        color = 16746632;
                    } else {
                        color = 16770432;
                    }
                } else if (scoreA < scoreB) {
                    UiManager.campLogoImages.draw(g1, 3, iconX, textY + 2);
                    if (GameConfig.flags.team != 1) {
                        color = 16746632;
                    } else {
                        color = 16770432;
                    }
                } else {
                    color = 16770432;
                }
            } else if (teamMode == 1 || teamMode == 3) {
                color = 16746632;
            } else if (teamMode == 0) {
                color = 5832616;
            } else {
                color = 16770432;
            }
            UiManager.drawTextWithOutline(g1, title, textX, textY, color, 0, 24, 0);
        } else {
            int iconX = GameCanvas.screenWidth - textWidth;
            int textY = GameCanvas.radarY << 1;
            int color;
            if (teamMode == 4) {
                if (scoreA > scoreB) {
                    UiManager.campLogoImages.draw(g1, 2, iconX - 13, textY);
                    if (GameConfig.flags.team != 0) {
                        color = 16746632;
                    } else {
                        color = 16770432;
                    }
                } else if (scoreA < scoreB) {
                    UiManager.campLogoImages.draw(g1, 3, iconX - 13, textY);
                    if (GameConfig.flags.team != 1) {
                        color = 16746632;
                    } else {
                        color = 16770432;
                    }
                } else {
                    color = 16770432;
                }
            } else if (teamMode == 1 || teamMode == 3) {
                color = 16746632;
            } else if (teamMode == 0) {
                color = 5832616;
            } else {
                color = 16770432;
            }
            UiManager.drawTextWithOutline(g1, title, GameCanvas.screenWidth, textY, color, 0, 24, 0);
            int tagX = GameCanvas.screenWidth - 75;
            if (inDungeon) {
                UiManager.drawTextWithOutline(g1, "\u526f\u672c ", tagX, 5, 5635925, 0, 24, 0);
            }
        }
    }

    /** Draws one tile layer of a cell; masked entries are blended with the hero's sprite mask. */
    private static void drawTile(Graphics g1, int cell, int entry, SpriteSheet sheet) {
        if (sheet == null) {
            sheet = getTileSheet();
        }
        // Screen position of the cell: col 5, row 3 with mapX 40, mapY 20 and viewYOffset 0 give x
        // 40, y 28.
        int col = cell % mapWidthTiles;
        int row = cell / mapWidthTiles;
        int x = col * 16 - mapX;
        int y = row * 16 - (mapY - viewYOffset);
        // entry packs the layer index in its low byte and the mask flag in the next byte, as built
        // by buildRenderList.
        int layer = entry & 0xff;
        byte masked = (byte) (entry >> 8);
        // A layer index past the cell's stack draws nothing.
        if (layer < tileLayers[cell].length) {
            int tile = tileLayers[cell][layer] & 0x3ff;
            // setScratchReuse brackets getPixels; the returned 16 by 16 array is changed in place
            // below before it is drawn.
            sheet.setScratchReuse(true);
            int[] pixels = sheet.getPixels(tile);
            sheet.setScratchReuse(false);
            if (masked != 0) {
                // Places the tile inside the hero's current frame: relCol and relRow are tile
                // offsets from the hero, shiftX and shiftY the hero's sub-tile offset, and startX,
                // startY where tile pixel 0 falls in the frame buffer. Example: posX 37 gives
                // shiftX -5.
                int relCol = col - GameConfig.flags.tileX;
                int[][] mask = GameConfig.flags.sprite.sheet.getFrameBuffer(GameConfig.flags.sprite.getSequence(), GameConfig.flags.sprite.getFrame());
                int[] maskPixels = mask[0];
                int[] maskOrigin = mask[1];
                int[] offset = GameConfig.flags.sprite.sheet.getOffset(GameConfig.flags.sprite.getSequence(),
                        GameConfig.flags.sprite.getFrame());
                int relRow = row - (GameConfig.flags.posY - offset[1]) / 16;
                int maskWidth = GameConfig.flags.sprite.sheet.getFrameWidth(GameConfig.flags.sprite.getSequence(), GameConfig.flags.sprite.getFrame());
                int maskHeight = GameConfig.flags.sprite.sheet.getFrameHeight(GameConfig.flags.sprite.getSequence(), GameConfig.flags.sprite.getFrame());
                int shiftX = -(GameConfig.flags.posX % 16);
                int shiftY = -((GameConfig.flags.posY - offset[1]) % 16);
                int startX = relCol * 16 + offset[0] - maskOrigin[0] + shiftX;
                int startY = relRow * 16 - maskOrigin[1] + shiftY;
                int px = 0;
                int py = 0;
                // Walks the 256 pixels row by row, px and py tracking the column and row inside
                // the tile.
                for (int k = 0; k < 256; k++) {
                    int color = pixels[k];
                    int maskX = px + startX;
                    int maskY = py + startY;
                    if (maskX >= 0 && maskY >= 0 && maskX < maskWidth && maskY < maskHeight) {
                        int index = maskX + maskY * maskWidth;
                        if (index < maskPixels.length) {
                            int maskColor = maskPixels[index];
                            // Blends only where both pixels have non-zero bits above the low 24,
                            // the alpha byte of an ARGB value.
                            if ((~0xffffff & color) != 0 && (~0xffffff & maskColor) != 0) {
                                pixels[k] = SpriteSheet.blend(color, maskColor);
                            }
                        }
                    }
                    if (++px >= 16) {
                        px = 0;
                        py++;
                    }
                }
            }
            g1.drawRGB(pixels, 0, 16, x, y, 16, 16);
        }
    }

    /**
     * Moves the hero to (x, y) on map mapId and the given floor. For the current map (mapId equal
     * to the hero's spawnX) it only repositions, emptying NPCs and decorations when the floor
     * changes. For another map it drops all tile and image data, stores the new id and position
     * and leaves mapLoaded false; a silent value of 0 opens the loading page.
     */
    public static void enterMap(short mapId, short x, short y, int floor, int silent) {
        GameConfig.flags.pendingPortalId = -1;
        // The hero stops: state 0, path and velocity cleared, pending portal forgotten.
        GameConfig.flags.setState((byte) 0);
        GameConfig.flags.waypoints = null;
        GameConfig.flags.velocityX = 0;
        GameConfig.flags.velocityY = 0;
        if (mapId == GameConfig.flags.spawnX) {
            // Without a grid nothing happens beyond the reset above.
            if (tileLayers == null) {
                return;
            }
            GameConfig.flags.posX = x;
            GameConfig.flags.posY = y;
            GameConfig.flags.translate(0, 0);
            mapLoaded = true;
            if (GameConfig.flags.floor != floor) {
                if (npcs != null) {
                    synchronized (npcs) {
                        for (int i = 0; i < npcs.length; i++) {
                            npcs[i].release();
                            npcs[i] = null;
                        }
                        npcs = null;
                        npcs = new Npc[0];
                    }
                }
                if (decos != null) {
                    synchronized (decos) {
                        decos = null;
                        decos = new Decoration[0];
                    }
                }
                GameConfig.flags.floor = floor;
            }
        } else {
            mapLoaded = false;
            cacheImages = null;
            backgroundImage = null;
            spareImage = null;
            tileLayers = null;
            bgTiles = null;
            regionMarkData = null;
            blockedCells = null;
            mapLayers = null;
            GameConfig.flags.spawnX = mapId;
            GameConfig.flags.posX = x;
            GameConfig.flags.posY = y;
            GameConfig.flags.translate(0, 0);
            GameConfig.flags.floor = floor;
            if (silent == 0) {
                GameCanvas.loadingShown = true;
                com.melmelix.crown.ui3.UiManager.openPage("loading");
            }
            if (npcs != null) {
                synchronized (npcs) {
                    for (int i = 0; i < npcs.length; i++) {
                        npcs[i].release();
                        npcs[i] = null;
                    }
                    npcs = null;
                }
            }
            decos = null;
            npcs = new Npc[0];
            decos = new Decoration[0];
        }
        GameConfig.flags.translate(0, 0);
    }

    /**
     * Writes the topology bytes as the store's only record, adding it when the store is empty and
     * overwriting otherwise; exceptions are swallowed. readTopo expects the bytes to start with an
     * int version.
     */
    public static void saveTopo(byte[] data) {
        try {
            if ((topoStore = javax.microedition.rms.RecordStore.open("MapTopo", true)) != null) {
                if (topoStore.getNumRecords() == 0) {
                    topoStore.addRecord(data, data.length);
                } else {
                    topoStore.setRecord(data, data.length);
                }
                topoStore.close();
            }
        } catch (Exception e) {}
    }

    /**
     * True when two rectangles overlap with positive area: the larger top must lie above the
     * smaller bottom, and likewise across. Rectangles that only share an edge do not intersect: y1
     * 0, h1 16 and y2 16 give 16 < 16, false.
     */
    private static boolean interSection(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return (y1 > y2 ? y1 : y2) < (y1 + h1 < y2 + h2 ? y1 + h1 : y2 + h2)
                && (x1 > x2 ? x1 : x2) < (x1 + w1 < x2 + w2 ? x1 + w1 : x2 + w2);
    }

    /**
     * Only sets physicsPaused.
     */
    public static void demandExit() {
        physicsPaused = true;
    }

    /**
     * Raises loadProgress by one per call while below limit: from 83 with limit 85, two calls
     * reach 85 and later calls change nothing.
     */
    public static void updateProgress(int limit) {
        if (loadProgress < limit) {
            loadProgress++;
        }
    }

    /**
     * Applies a short update to a known player only; for an unknown id nothing past the id is
     * read. A player found through the party but absent from netPlayers is added.
     */
    public static void updateNetPlayer(DataReader packet) {
        int id = packet.readInt();
        Npc2 player = findPlayerById(id);
        if (player != null) {
            try {
                player.readShortUpdate(packet);
                if (netPlayers.indexOf(player) == -1) {
                    netPlayers.addElement(player);
                }
            } catch (RuntimeException e) {
                System.out.println("update net player position information error [" + id + "]");
            }
        }
    }

    /**
     * Draws the map title at the top right with the same team-mode colouring as drawRadar. The
     * colour starts at 16746632, which modes 1 and 3 keep and mode 4 keeps when the other side
     * leads.
     */
    public static void drawMapName(Graphics g1) {
        int color = 16746632;
        // The title ends at the screen's right edge; the dungeon tag and camp logo go left of its
        // start.
        int nameX = GameCanvas.screenWidth - ConnectTask.fontMetrics.stringWidth(mapName);
        int iconX;
        if (inDungeon) {
            iconX = nameX - ConnectTask.fontMetrics.stringWidth("\u526f\u672c ");
        } else {
            iconX = nameX;
        }
        if (teamMode == 4) {
            if (scoreA > scoreB) {
                UiManager.campLogoImages.draw(g1, 2, iconX - 13, 7);
                if (GameConfig.flags.team == 0) {
                    color = 16770432;
                }
            } else if (scoreA < scoreB) {
                UiManager.campLogoImages.draw(g1, 3, iconX - 13, 7);
                if (GameConfig.flags.team == 1) {
                    color = 16770432;
                }
            } else {
                color = 16770432;
            }
        } else if (teamMode != 1 && teamMode != 3) {
            if (teamMode == 0) {
                color = 5832616;
            } else {
                color = 16770432;
            }
        }
        String name = mapName;
        String title = GameConfig.flags.floor > 0
                ? new StringBuilder(String.valueOf(name)).append("\u7b2c").append(GameConfig.flags.floor)
                .append("\u5c42").toString() : name;
        if (inDungeon) {
            UiManager.drawTextWithOutline(g1, "\u526f\u672c ", nameX, 5, 5635925, 0, 24, 0);
        }
        UiManager.drawTextWithOutline(g1, title, GameCanvas.screenWidth, 5, color, 0, 24, 0);
    }

    /**
     * Submap header blob: ints for team mode and both scores, then UTF name and subtitle.
     */
    public static void readSubmap(byte[] data) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(stream);
        teamMode = in.readInt();
        scoreA = in.readInt();
        scoreB = in.readInt();
        mapName = in.readUTF();
        mapSubtitle = in.readUTF();
        in.close();
        stream.close();
    }

    /**
     * Example: width 40, col 3 and row 2 give cell 83, open unless 83 is in blockedCells. Cells
     * outside the map are closed.
     */
    public static boolean isOpenCell(int col, int row) {
        if (col >= 0 && row >= 0 && col < mapWidthTiles && row < mapHeightTiles) {
            int cell = mapWidthTiles * row + col;
            for (int i = 0; i < blockedCells.length; i++) {
                if (blockedCells[i] == cell) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Drops the strip cache so the next paintMap rebuilds it, then runs two collections with
     * sleeps of 200 and 400 ms, blocking the caller for at least 600 ms.
     */
    public static void releaseCache() {
        cacheImages = null;
        prevTileX = 0;
        prevTileY = 0;
        try {
            System.gc();
            Thread.sleep(200L);
            System.gc();
            Thread.sleep(400L);
        } catch (Exception e) {}
    }

    /**
     * Moves the camera dx pixels horizontally; vertically it puts the hero two thirds down the
     * screen when the map is taller than the screen. Both axes are then clamped, and the
     * horizontal change scrolls the background strip at a quarter of its speed.
     */
    public static void moveCamera(int dx) {
        mapX += dx;
        int screenHeight = GameCanvas.screenHeight;
        if (mapHeightTiles * 16 > screenHeight) {
            // Example: a screen 320 high and hero posY 600 give mapY 600 - 213 = 387 before
            // clamping.
            mapY = (short) (GameConfig.flags.posY - (screenHeight << 1) / 3);
        }
        // Limits are computed once per map, after readDataFile_mid resets them to -1. A 40-tile
        // map (640 px) on a 480-pixel screen gives maxMapX 159. A map narrower than the screen
        // gives a negative maxMapX and the clamps below end at 0; for y, a negative limit is
        // replaced by the map height minus one.
        if (maxMapX < 0 || maxMapY < 0) {
            maxMapX = (short) (mapWidthTiles * 16 - GameCanvas.screenWidth - 1 & 0xffff);
            if ((maxMapY = (short) (mapHeightTiles * 16 - screenHeight - 1 & 0xffff)) < 0) {
                maxMapY = (short) (mapHeightTiles * 16 - 1);
            }
        }
        if (mapX > maxMapX) {
            mapX = maxMapX;
        }
        if (mapY > maxMapY) {
            mapY = maxMapY;
        }
        if (mapX < 0) {
            mapX = 0;
        }
        if (mapY < 0) {
            mapY = 0;
        }
        // The first call only records the camera x.
        if (lastCameraX == -1) {
            lastCameraX = mapX;
        } else {
            // the background strip follows the camera at a quarter of its speed
            int delta = mapX - lastCameraX + scrollRemainder;
            // Moves under four pixels are carried in scrollRemainder, larger ones drop their
            // remainder. Example: a 3-pixel move stores 3 with step 0, and a following 2-pixel
            // move makes delta 5 and step 1. lastCameraX only advances when delta is non-zero.
            if (delta != 0) {
                if ((delta < 0 ? -delta : delta) < 4) {
                    scrollRemainder = delta;
                } else {
                    scrollRemainder = 0;
                }
                int step = delta / 4;
                lastCameraX = mapX;
                // Wrapped into 0..bgCols * 16 so the tile copies can be placed from it.
                if ((waterScroll -= step) > bgCols * 16) {
                    waterScroll -= bgCols * 16;
                } else if (waterScroll < 0) {
                    waterScroll += bgCols * 16;
                }
            }
        }
    }

    /**
     * Draws the ground: the background strip and the cached map strips, or the battle snapshot in
     * their place while hasLayers is set and a snapshot exists. It also records the visible tile
     * range and builds the strip cache and background image the first time they are needed.
     */
    public static void paintMap(Graphics g1) {
        if (drawEnabled) {
            prevViewX = viewTileX;
            prevViewY = viewTileY;
            prevViewRight = viewTileX + viewBlocksW;
            prevViewBottom = viewTileY + viewBlocksH;
            viewTileX = mapX / 16;
            viewTileY = mapY / 16;
            if (viewTileX < 0) {
                viewTileX = 0;
            }
            if (viewTileY < 0) {
                viewTileY = 0;
            }
            // One extra column and row cover partly visible tiles; both ends are limited to the
            // map.
            int rightCol = (mapX + GameCanvas.screenWidth) / 16 + 1;
            int endCol = rightCol > mapWidthTiles ? mapWidthTiles : rightCol;
            int bottomRow = (mapY - viewYOffset + GameCanvas.screenHeight) / 16 + 1;
            int endRow = bottomRow > mapHeightTiles ? mapHeightTiles : bottomRow;
            viewBlocksW = endCol - viewTileX;
            viewBlocksH = endRow - viewTileY;
            if (!hasLayers || snapshotImage == null) {
                if (cacheImages == null) {
                    // pre-render the whole map into strips of four tile rows
                    int stripCount = mapHeightTiles / 4;
                    if (mapHeightTiles % 4 != 0) {
                        stripCount++;
                    }
                    cacheImages = new BitmapImage[stripCount];
                    // One pixel buffer sized for a full strip is reused for every strip; each pass
                    // first clears the rows of the current strip by copying an all-zero row over
                    // them.
                    int[] pixels = new int[mapWidthTiles * 16 * 4 * 16];
                    int[] blankRow = new int[mapWidthTiles * 16];
                    int strip = 0;
                    int startRow = 0;
                    int rows = 4;
                    while (strip < stripCount) {
                        int stripEnd = startRow + rows;
                        if (stripEnd > mapHeightTiles) {
                            stripEnd = mapHeightTiles;
                            rows = mapHeightTiles - startRow;
                        }
                        for (int k = 0; k < mapWidthTiles * rows * 16 * 16; k += blankRow.length) {
                            System.arraycopy(blankRow, 0, pixels, k, blankRow.length);
                        }
                        int width = mapWidthTiles;
                        SpriteSheet sheet = getTileSheet();
                        int cell = mapWidthTiles * (stripEnd - 1);
                        int lastX = (width - 1) * 16;
                        int top = startRow * 16;
                        int stride = width * 16;
                        int y = (stripEnd - 1) * 16;
                        // Cells are drawn from the bottom-right up to the top-left and each stack
                        // from its last layer to layer 0, so layer 0 ends on top.
                        for (int row = stripEnd - 1; row >= startRow; row--) {
                            int col = width - 1;
                            int x = lastX;
                            while (col >= 0) {
                                short[] layers = tileLayers[cell + col];
                                if (layers != null) {
                                    for (int k = layers.length - 1; k >= 0; k--) {
                                        sheet.drawToBuffer(pixels, stride, (short) (layers[k] & 0x3ff), x, y - top, 0);
                                    }
                                }
                                col--;
                                x -= 16;
                            }
                            cell -= mapWidthTiles;
                            y -= 16;
                        }
                        // The last strip may be shorter than 64 pixels.
                        cacheImages[strip] = BitmapImage.fromPixels(pixels, mapWidthTiles * 16, rows * 16);
                        strip++;
                        startRow += rows;
                    }
                    // After building, physicsPaused is set and the thread sleeps 300 ms; the view
                    // range is then stored as the previous one.
                    try {
                        physicsPaused = true;
                        Thread.sleep(300L);
                    } catch (InterruptedException e) {}
                    prevViewX = viewTileX;
                    prevViewY = viewTileY;
                    prevViewRight = viewTileX + viewBlocksW;
                    prevViewBottom = viewTileY + viewBlocksH;
                }
                // The background image is built once per map from bgTiles with the sheet's cache
                // mode set to 0 for the duration, then restored.
                if (backgroundImage == null && bgTiles.length > 0) {
                    SpriteSheet sheet = getTileSheet();
                    int mode = sheet.getCacheMode();
                    sheet.setCacheMode(0);
                    Graphics bg = (backgroundImage = BitmapImage.createBlank(bgCols * 16, bgRows * 16)).getGraphics();
                    int index = (bgRows - 1) * bgCols;
                    int y = (bgRows - 1) * 16;
                    int lastX = (bgCols - 1) * 16;
                    for (int row = bgRows - 1; row >= 0; row--) {
                        int col = bgCols - 1;
                        int x = lastX;
                        for (; col >= 0; col--) {
                            sheet.draw(bg, bgTiles[index + col], x, y);
                            x -= 16;
                        }
                        index -= bgCols;
                        y -= 16;
                    }
                    sheet.setCacheMode(mode);
                }
                // Bit 1 of mapFlags: the strip drifts one pixel every fourth frame on its own.
                if ((mapFlags & 1) != 0) {
                    if (GameCanvas.frameCounter % 4L == 0L) {
                        waterScroll--;
                    }
                    if (waterScroll > bgCols * 16) {
                        waterScroll -= bgCols * 16;
                    } else if (waterScroll < 0) {
                        waterScroll += bgCols * 16;
                    }
                }
                int bgWidth = bgCols * 16;
                // The strip moves vertically at half the camera speed. Example: bgTopRow 2, mapY
                // 100 and viewYOffset 0 give 32 + 50 - 100 = -18.
                int bgY = bgTopRow * 16 + (mapY >> 1) - (mapY - viewYOffset);
                if (bgTiles.length > 0) {
                    // Copies are drawn rightwards from waterScroll up to the screen width with
                    // anchor 20, then leftwards from waterScroll with anchor 24 while the position
                    // stays above 0, filling the row in both directions.
                    for (int x = waterScroll; x < GameCanvas.screenWidth; x += bgWidth) {
                        g1.drawImage(backgroundImage, x, bgY, 20);
                    }
                    for (int x = waterScroll; x > 0; x -= bgWidth) {
                        g1.drawImage(backgroundImage, x, bgY, 24);
                    }
                }
                int strips = mapHeightTiles >> 2;
                if (mapHeightTiles > strips << 2) {
                    strips++;
                }
                // Strips stack 64 pixels apart from the camera origin; all of them are drawn and
                // the clip keeps them within viewHeight.
                int y = -mapY + viewYOffset;
                g1.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.viewHeight);
                for (int k = 0; k < strips; k++) {
                    g1.drawImage(cacheImages[k], -mapX, y, 20);
                    y += 64;
                }
                if (!mapDrawn) {
                    mapDrawn = true;
                }
                return;
            }
            // Snapshot mode: the saved view is drawn at the battle shake offset.
            g1.drawImage(snapshotImage, BattleManager.shakeX, BattleManager.shakeY, 20);
        }
    }

    /**
     * Reads a layer byte and a signed count byte, then one marker per entry. Start and end arrive
     * as offsets: start is now plus the first long, end is start plus the second. Each marker
     * starts in state 0 with no image loaded, gets a frame cursor at its position and is appended
     * to markers by copy under a lock.
     */
    public static void loadMarkers(byte[] data) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(stream);
        byte layer = in.readByte();
        byte count = in.readByte();
        int i = 0;
        while (i < count) {
            SpriteEntity marker = new SpriteEntity();
            marker.id = in.readInt();
            marker.playMode = in.readInt();
            marker.imageId = in.readInt();
            marker.loaded = false;
            marker.startTime = System.currentTimeMillis() + in.readLong();
            marker.endTime = marker.startTime + in.readLong();
            marker.repeatCount = in.readInt();
            marker.frameLimit = in.readInt();
            marker.repeatDelay = in.readLong();
            marker.variant = in.readInt();
            marker.posX = in.readInt();
            marker.posY = in.readInt();
            marker.direction = (byte) in.readInt();
            marker.cursor = FrameCursor.create(UiManager.objectActionSet, 0, marker.posX, marker.posY, false);
            marker.cursor = marker.cursor;
            marker.state = 0;
            marker.layerIndex = layer;
            // Created empty on first use so there is an array to lock on.
            if (markers == null) {
                markers = new SpriteEntity[0];
            }
            synchronized (markers) {
                SpriteEntity[] grown = new SpriteEntity[markers.length + 1];
                System.arraycopy(markers, 0, grown, 0, markers.length);
                grown[markers.length] = marker;
                markers = null;
                markers = grown;
                i++;
            }
        }
        in.close();
        stream.close();
    }

    /** Renders the visible part of the map into a single image used while the hero is frozen. */
    public static void createSnapshot() {
        SpriteSheet sheet = getTileSheet();
        int mode = sheet.getCacheMode();
        sheet.setCacheMode(0);
        // The strip cache is released before the snapshot image is allocated; this blocks for the
        // sleeps in releaseCache.
        releaseCache();
        snapshotImage = null;
        // From here paintMap draws the snapshot instead of the strips.
        hasLayers = true;
        Graphics sg = (snapshotImage = BitmapImage.createBlank(viewBlocksW * 16, viewBlocksH * 16)).getGraphics();
        int startCol = viewTileX;
        int startRow = viewTileY;
        int endCol = viewTileX + viewBlocksW;
        int endRow = viewTileY + viewBlocksH;
        // Sub-tile camera offset, so the first column and row land at the snapshot's top-left less
        // the hidden part of the tile.
        int offsetX = -(mapX % 16);
        int offsetY = -(mapY % 16) + viewYOffset;
        if (backgroundImage != null) {
            // Background copies start aligned to the tile pattern: startCol 13 with bgCols 5 gives
            // -(3 * 16) + offsetX, and total + 1 copies cover the width.
            int x = -(startCol % bgCols) * 16 + offsetX;
            int width = (endCol - startCol) * 16;
            int height = (endRow - startRow) * 16;
            int bgWidth = bgCols * 16;
            int copies = width / bgWidth;
            int total = width % bgWidth != 0 ? copies + 1 : copies;
            sg.clipRect(offsetX, offsetY, width, height);
            for (int k = 0; k <= total; k++) {
                sg.drawImage(backgroundImage, x, offsetY, 20);
                x += backgroundImage.bitmap.getWidth();
            }
        }
        SpriteSheet tiles = getTileSheet();
        int cell = (endRow - 1) * mapWidthTiles;
        int lastX = (endCol - 1 - startCol) * 16;
        int y = (endRow - 1 - startRow) * 16;
        int row = endRow - 1;
        int x = lastX;
        // Same bottom-right to top-left order as the strip cache, so layer 0 stays on top.
        while (row >= startRow) {
            for (int col = endCol - 1; col >= startCol; col--) {
                short[] layers = tileLayers[cell + col];
                if (layers != null) {
                    for (int k = layers.length - 1; k >= 0; k--) {
                        tiles.draw(sg, (short) (layers[k] & 0x3ff), x + offsetX, y + offsetY);
                    }
                }
                x -= 16;
            }
            cell -= mapWidthTiles;
            row--;
            y -= 16;
            x = lastX;
        }
        // An offscreen Graphics on Android holds no resource to release.
        sheet.setCacheMode(mode);
        prevTileX = 0;
        prevTileY = 0;
    }

    /**
     * Removes the player from netPlayers and stops it: path cleared and state 0. A party member
     * not in netPlayers is still stopped.
     */
    public static void removeNetPlayer(int id) {
        Npc2 player = findPlayerById(id);
        if (player != null) {
            netPlayers.removeElement(player);
            player.waypoints = null;
            player.setState((byte) 0);
            System.out.println("net player leave ID[" + player.spriteIndex + "]Name[" + player.name + "]");
        }
    }

    /**
     * Plays the list built by buildRenderList in order, so entries with smaller sort keys are
     * painted first and end up behind. Types: 0 hero, 2 NPC, 3 decoration, 4 net player, 5 to 8
     * battle unit groups, 9 tile layer redrawn over sprites, 10 hero target, 11 a net player's
     * target, 12 marker. Indices are range-checked because arrays can shrink after the list is
     * built.
     */
    public static void paintObjects(Graphics g1) {
        if (drawEnabled) {
            // NPCs without status bit 4, decorations, net players and markers are collected for a
            // second pass of labels drawn over everything outside battle.
            Vector overlays = new Vector(20);
            SpriteSheet sheet = getTileSheet();
            for (int i = 0; i < commandCount; i += 4) {
                short type = renderCommands[i];
                short index = renderCommands[i + 1];
                switch (type) {
                    case 0:
                        GameConfig.flags.paint(g1);
                        break;
                    case 2:
                        if (npcs != null && index < npcs.length) {
                            if (npcs[index].highlighted) {
                                // A touch image, cycling through four frames, is centred above a
                                // highlighted NPC.
                                int x = npcs[index].getScreenX() + 8 - (UiManager.npcTouchImages.getFrameWidth(0) >> 1);
                                int y = npcs[index].getScreenY() - (UiManager.npcTouchImages.getFrameHeight(0) >> 1) - 3;
                                UiManager.npcTouchImages.draw(g1, (int) GameCanvas.frameCounter % 4, x, y);
                            }
                            npcs[index].paint(g1);
                            if ((npcs[index].statusFlags & 4) == 0) {
                                overlays.addElement(npcs[index]);
                            }
                        }
                        break;
                    case 3:
                        if (decos != null && index < decos.length) {
                            decos[index].draw(g1);
                            overlays.addElement(decos[index]);
                        }
                        break;
                    case 4:
                        if (index < netPlayers.size()) {
                            Npc2 player = (Npc2) netPlayers.elementAt(index);
                            player.paint(g1);
                            overlays.addElement(player);
                        }
                        break;
                    case 5:
                        if (BattleManager.heroUnits != null && index < BattleManager.heroUnits.length) {
                            BattleManager.heroUnits[index].paint(g1);
                        }
                        break;
                    case 6:
                        if (BattleManager.friendUnits != null && index < BattleManager.friendUnits.length) {
                            BattleManager.friendUnits[index].paint(g1);
                        }
                        break;
                    case 7:
                        if (BattleManager.summonUnits != null && index < BattleManager.summonUnits.length) {
                            BattleManager.summonUnits[index].paint(g1);
                        }
                        break;
                    case 8:
                        if (BattleManager.enemyUnits != null && index < BattleManager.enemyUnits.length) {
                            BattleManager.enemyUnits[index].paint(g1);
                        }
                        break;
                    case 9:
                        // The fourth short carries the layer entry with its mask flag.
                        drawTile(g1, index, renderCommands[i + 3], sheet);
                        break;
                    case 10:
                        if (GameConfig.flags.getTarget() != null) {
                            GameConfig.flags.getTarget().paint(g1);
                        }
                        break;
                    case 11:
                        if (index < netPlayers.size()) {
                            Npc2 player = (Npc2) netPlayers.elementAt(index);
                            if (player.getTarget() != null) {
                                player.getTarget().paint(g1);
                            }
                        }
                        break;
                    case 12:
                        if (markers != null && index < markers.length) {
                            SpriteEntity marker = markers[index];
                            // A marker draws only while playing (state 1) with its image loaded.
                            if (marker.cursor != null && marker.state == 1 && marker.loaded) {
                                marker.cursor.setSequence(marker.direction);
                                marker.cursor.draw(g1);
                            }
                            overlays.addElement(markers[index]);
                        }
                        break;
                    default:
                        break;
                }
            }
            // The label pass runs only outside battle and walks the collected list from last to
            // first.
            if (BattleManager.battleState == -1) {
                GameConfig.flags.paintOverlays(g1);
                for (int i = overlays.size() - 1; i >= 0; i--) {
                    Object entry = overlays.elementAt(i);
                    if (entry instanceof Decoration) {
                        ((Decoration) entry).drawLabel(g1);
                    } else if (entry instanceof Npc) {
                        ((Npc) entry).paintOverlays(g1);
                    } else if (entry instanceof Npc2) {
                        ((Npc2) entry).paintOverlays(g1);
                    }
                }
            }
            // Baseline of the area title: screen centre plus a tenth of the height.
            int titleY = (GameCanvas.screenHeight >> 1) + GameCanvas.screenHeight / 10;
            if (areaTitle != null) {
                // area title: a line grows from the centre, the two title frames slide out, then the line shrinks
                if (areaTitleTimer >= 10) {
                    // Timer 10 to 14: the line grows from the centre by a sixth of half the screen
                    // per tick on each side; a width of 480 gives 40 pixels, so at timer 12 it
                    // spans 159 to 321. Lines of colour 0 run one pixel above and below.
                    if (areaTitleTimer < 15) {
                        g1.setColor(16777215);
                        g1.drawLine((float) (GameCanvas.screenWidth >> 1), (float) titleY,
                                (float) ((GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth >> 1) / 6 * (areaTitleTimer - 10) - 1),
                                (float) titleY);
                        g1.drawLine((float) (GameCanvas.screenWidth >> 1), (float) titleY,
                                (float) ((GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth >> 1) / 6 * (areaTitleTimer - 10) + 1),
                                (float) titleY);
                        g1.setColor(0);
                        g1.drawLine((float) (GameCanvas.screenWidth >> 1), (float) (titleY - 1),
                                (float) ((GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth >> 1) / 6 * (areaTitleTimer - 10) - 1),
                                (float) (titleY - 1));
                        g1.drawLine((float) (GameCanvas.screenWidth >> 1), (float) (titleY - 1),
                                (float) ((GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth >> 1) / 6 * (areaTitleTimer - 10) + 1),
                                (float) (titleY - 1));
                        g1.setColor(0);
                        g1.drawLine((float) (GameCanvas.screenWidth >> 1), (float) (titleY + 1),
                                (float) ((GameCanvas.screenWidth >> 1) - (GameCanvas.screenWidth >> 1) / 6 * (areaTitleTimer - 10) - 1),
                                (float) (titleY + 1));
                        g1.drawLine((float) (GameCanvas.screenWidth >> 1), (float) (titleY + 1),
                                (float) ((GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth >> 1) / 6 * (areaTitleTimer - 10) + 1),
                                (float) (titleY + 1));
                    } else if (areaTitleTimer < 55) {
                        // Timer 15 to 54: the line holds at full length and the two title frames
                        // are clipped to the regions just above and below it.
                        g1.setColor(16777215);
                        g1.drawLine((float) ((GameCanvas.screenWidth >> 1) / 6), (float) titleY,
                                (float) (GameCanvas.screenWidth - (GameCanvas.screenWidth >> 1) / 6), (float) titleY);
                        g1.setColor(0);
                        g1.drawLine((float) ((GameCanvas.screenWidth >> 1) / 6), (float) (titleY - 1),
                                (float) (GameCanvas.screenWidth - (GameCanvas.screenWidth >> 1) / 6), (float) (titleY - 1));
                        g1.drawLine((float) ((GameCanvas.screenWidth >> 1) / 6), (float) (titleY + 1),
                                (float) (GameCanvas.screenWidth - (GameCanvas.screenWidth >> 1) / 6), (float) (titleY + 1));
                        g1.setColor(0);
                        int centerX = GameCanvas.screenWidth >> 1;
                        g1.clipRect(0, titleY - areaTitle.getHeight(0) - 2, GameCanvas.screenWidth,
                                areaTitle.getHeight(0) + 2);
                        // Shift binds weaker than subtraction, so rise is (timer - 15) * 2: frame
                        // 0 rises two pixels per tick until its height plus 2 shows, while frame 1
                        // drops one pixel per tick.
                        int rise = areaTitleTimer - 10 - 5 << 1;
                        int topY = rise < areaTitle.getHeight(0) + 2 ? titleY - rise
                                : titleY - areaTitle.getHeight(0) - 2;
                        areaTitle.drawAt(g1, 0, centerX, topY, 0, 17);
                        g1.clipRect(0, titleY, GameCanvas.screenWidth, areaTitle.getHeight(1) + 2);
                        int drop = areaTitleTimer - 10 - 5;
                        int bottomY = drop < areaTitle.getHeight(1) + 2 ? drop + titleY
                                : areaTitle.getHeight(1) + titleY + 2;
                        areaTitle.drawAt(g1, 1, centerX, bottomY, 0, 33);
                    } else if (areaTitleTimer < 61) {
                        // Timer 55 to 60: step runs from 1 to 6 and pulls both ends in by a sixth
                        // of half the screen each, so at step 6 the line has shrunk to about the
                        // centre.
                        int step = areaTitleTimer - 55 + 1;
                        g1.setColor(16777215);
                        g1.drawLine((float) ((GameCanvas.screenWidth >> 1) / 6 * step), (float) titleY,
                                (float) (GameCanvas.screenWidth - (GameCanvas.screenWidth >> 1) / 6 * step), (float) titleY);
                        g1.setColor(0);
                        g1.drawLine((float) ((GameCanvas.screenWidth >> 1) / 6 * step), (float) (titleY - 1),
                                (float) (GameCanvas.screenWidth - (GameCanvas.screenWidth >> 1) / 6 * step),
                                (float) (titleY - 1));
                        g1.drawLine((float) ((GameCanvas.screenWidth >> 1) / 6 * step), (float) (titleY + 1),
                                (float) (GameCanvas.screenWidth - step * ((GameCanvas.screenWidth >> 1) / 6)),
                                (float) (titleY + 1));
                        g1.setColor(0);
                    } else {
                        // Past the last phase the title is dropped, so the animation plays once.
                        areaTitleTimer = 0;
                        areaTitle = null;
                    }
                }
                g1.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
    }

    /**
     * Skips a leading int and hands the rest to readDataFile_idg; readPackageVersion reads the
     * same header fields. IO errors are printed and rethrown, and the streams are closed either
     * way.
     */
    public static void loadPackage(byte[] data) throws IOException {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        DataInputStream in = null;
        try {
            in = new DataInputStream(stream);
            in.readInt();
            readDataFile_idg(in);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (in != null) {
                try {
                    in.close();
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks in the party first and returns the member when it is an Npc2; otherwise searches
     * netPlayers by spriteIndex. Returns null when neither has the id.
     */
    public static Npc2 findPlayerById(int id) {
        Actor member = GameConfig.questList.findById(id);
        Npc2 player;
        if (member == null || !(member instanceof Npc2)) {
            int size = netPlayers.size();
            for (int i = 0; i < size; i++) {
                player = (Npc2) netPlayers.elementAt(i);
                if (player.spriteIndex == id) {
                    return player;
                }
            }
            return null;
        }
        player = (Npc2) member;
        return player;
    }

    /**
     * Drops the snapshot and runs two collections with sleeps of 100 and 200 ms.
     */
    public static void releaseMapImage() {
        snapshotImage = null;
        try {
            System.gc();
            Thread.sleep(100L);
            System.gc();
            Thread.sleep(200L);
        } catch (Exception e) {}
    }

    /**
     * Fills the render list with four shorts per entry (type, index, sort key, extra)
     * and orders it by sort key.
     */
    public static void buildRenderList() {
        int count = 0;
        // Visible tile range as in paintMap, widened by one column and row and limited to the map.
        int startCol = mapX / 16;
        if (startCol < 0) {
            startCol = 0;
        }
        if (renderCommands != null) {
            int startRow = (mapY - viewYOffset) / 16;
            if (startRow < 0) {
                startRow = 0;
            }
            int endCol = mapWidthTiles;
            int limitCol = (short) (mapX + GameCanvas.screenWidth) / 16 + 1;
            if (endCol >= limitCol) {
                endCol = limitCol;
            }
            int endRow = mapHeightTiles;
            int limitRow = (short) (mapY - viewYOffset + GameCanvas.screenHeight) / 16 + 1;
            if (endRow >= limitRow) {
                endRow = limitRow;
            }
            overlapCount = 0;
            int pos;
            // Outside battle the hero is the first entry, keyed by its y.
            if (BattleManager.battleState == -1) {
                renderCommands[0] = 0;
                renderCommands[1] = 0;
                renderCommands[2] = GameConfig.flags.posY;
                renderCommands[3] = 0;
                pos = 4;
                count = 1;
                // Each nearestPoint call on a sprite is followed by merging ObjectFinder's results
                // into overlapTiles, which become tile redraw entries at the end.
                GameConfig.flags.nearestPoint((byte) 1);
                overlapCount = mergeColors(overlapTiles, overlapCount, ObjectFinder.foundObjects, ObjectFinder.foundCount);
                if (GameConfig.flags.resolveTarget(false) != null) {
                    renderCommands[4] = 10;
                    renderCommands[5] = 0;
                    renderCommands[6] = GameConfig.flags.getTarget().posY;
                    renderCommands[7] = 0;
                    pos = 8;
                    count++;
                    if (!GameConfig.flags.getTarget().boundsDirty) {
                        ImageCache.requestImage(GameConfig.flags.getTarget().getBoxWidth(), GameConfig.flags.getTarget());
                    }
                    GameConfig.flags.getTarget().nearestPoint((byte) 0);
                    overlapCount = mergeColors(overlapTiles, overlapCount, ObjectFinder.foundObjects, ObjectFinder.foundCount);
                }
                if (npcs != null) {
                    synchronized (npcs) {
                        for (int i = npcs.length - 1; i >= 0; i--) {
                            // NPCs count when their tile lies in the range extended by one column
                            // to the right and two rows below, and ready is set.
                            if (npcs[i] != null && npcs[i].tileX >= startCol && npcs[i].tileX < endCol + 1
                                    && npcs[i].tileY >= startRow && npcs[i].tileY < endRow + 2 && npcs[i].ready) {
                                count++;
                                if (!npcs[i].boundsDirty) {
                                    if (npcs[i] == null) {
                                        continue;
                                    }
                                    // When boundsDirty is false, image requests are gated by
                                    // flagBytes: byte 0 for NPCs without status bit 1, byte 1 for
                                    // those with it.
                                    if ((npcs[i].statusFlags & 1) == 0 && flagBytes[0] == 0) {
                                        ImageCache.requestImage(npcs[i].getBoxWidth(), npcs[i]);
                                    } else if ((npcs[i].statusFlags & 1) != 0 && flagBytes[1] == 0) {
                                        ImageCache.requestImage(npcs[i].getBoxWidth(), npcs[i]);
                                    }
                                }
                                // Only NPCs with a sprite enter the list, though count rises for
                                // all in range.
                                if (npcs[i].sprite != null) {
                                    renderCommands[pos++] = 2;
                                    renderCommands[pos++] = (short) i;
                                    renderCommands[pos++] = npcs[i].posY;
                                    renderCommands[pos++] = 0;
                                    npcs[i].nearestPoint((byte) 0);
                                    overlapCount = mergeColors(overlapTiles, overlapCount, ObjectFinder.foundObjects,
                                            ObjectFinder.foundCount);
                                }
                            }
                        }
                    }
                }
                if (decos != null) {
                    synchronized (decos) {
                        for (int i = decos.length - 1; i >= 0; i--) {
                            if (decos[i].tileX >= startCol && decos[i].tileX < endCol && decos[i].tileY >= startRow
                                    && decos[i].tileY < endRow) {
                                count++;
                                renderCommands[pos++] = 3;
                                renderCommands[pos++] = (short) i;
                                // Decorations sort by the top of the tile above their own: tileY 5
                                // gives 64.
                                renderCommands[pos++] = (short) ((decos[i].tileY - 1) * 16);
                                renderCommands[pos++] = 0;
                                decos[i].collectVisible();
                                overlapCount = mergeColors(overlapTiles, overlapCount, Decoration.visibleIds,
                                        Decoration.visibleCount);
                            }
                        }
                    }
                }
                if (markers != null) {
                    synchronized (markers) {
                        for (int i = markers.length - 1; i >= 0; i--) {
                            if (markers[i] != null && markers[i].posX >> 4 >= startCol && markers[i].posX >> 4 < endCol + 1
                                    && markers[i].posY >> 4 >= startRow && markers[i].posY >> 4 < endRow + 2
                                    && markers[i].state == 1) {
                                count++;
                                if (markers[i].cursor != null) {
                                    renderCommands[pos++] = 12;
                                    renderCommands[pos++] = (short) i;
                                    // layer 2 sorts in front of everything, layer 1 behind
                                    if (markers[i].layerIndex == 2) {
                                        renderCommands[pos++] = (short) (markers[i].posY + 400);
                                    } else if (markers[i].layerIndex == 1) {
                                        renderCommands[pos++] = (short) (markers[i].posY - 400);
                                    } else {
                                        renderCommands[pos++] = (short) markers[i].posY;
                                    }
                                    renderCommands[pos++] = 0;
                                    // Layer 2 markers collect no overlap tiles.
                                    if (markers[i].layerIndex != 2) {
                                        SpriteEntity marker = markers[i];
                                        marker.collectInArea(marker.posX, marker.posY, (byte) 0);
                                        overlapCount = mergeColors(overlapTiles, overlapCount, ObjectFinder.foundObjects,
                                                ObjectFinder.foundCount);
                                    }
                                }
                            }
                        }
                    }
                }
                int maxPlayers;
                // Cap from promptIndex: 10, 5, 0, or 20 for any other value. shown starts at 1, so
                // a cap of 10 admits 9 non-party players; party members pass regardless.
                switch (promptIndex) {
                    case 0:
                        maxPlayers = 10;
                        break;
                    case 1:
                        maxPlayers = 5;
                        break;
                    case 2:
                        maxPlayers = 0;
                        break;
                    default:
                        maxPlayers = 20;
                        break;
                }
                synchronized (netPlayers) {
                    // first pass takes players next to the hero, second pass the rest, up to the cap
                    boolean nearPass = true;
                    int shown = 1;
                    while (true) {
                        for (int i = netPlayers.size() - 1; i >= 0; i--) {
                            Npc2 player = (Npc2) netPlayers.elementAt(i);
                            // Only players on this submap (spawnX equal to mapKeyInt) inside the
                            // tile range, end included, are considered; near means within two
                            // tiles of the hero on both axes.
                            if (player.spawnX == mapKeyInt && player.tileX >= startCol && player.tileX <= endCol
                                    && player.tileY >= startRow && player.tileY <= endRow) {
                                int dx = player.tileX - GameConfig.flags.tileX;
                                int dy = player.tileY - GameConfig.flags.tileY;
                                if ((!nearPass && (dx < -2 || dx > 2 || dy < -2 || dy > 2)
                                        || nearPass && dx >= -2 && dx <= 2 && dy >= -2 && dy <= 2)
                                        && (GameConfig.questList.findById(player.spriteIndex) != null || shown < maxPlayers)) {
                                    count++;
                                    renderCommands[pos++] = 4;
                                    renderCommands[pos++] = (short) i;
                                    renderCommands[pos++] = player.posY;
                                    renderCommands[pos++] = 0;
                                    shown++;
                                    player.nearestPoint((byte) 0);
                                    overlapCount = mergeColors(overlapTiles, overlapCount, ObjectFinder.foundObjects,
                                            ObjectFinder.foundCount);
                                    // A player's resolved target gets its own entry keyed by the
                                    // target's y.
                                    if (player.resolveTarget(false) != null) {
                                        renderCommands[pos++] = 11;
                                        renderCommands[pos++] = (short) i;
                                        renderCommands[pos++] = player.getTarget().posY;
                                        renderCommands[pos++] = 0;
                                        count++;
                                        if (!player.getTarget().boundsDirty && flagBytes[1] == 0) {
                                            ImageCache.requestImage(player.getTarget().getBoxWidth(), player.getTarget());
                                        }
                                        player.getTarget().nearestPoint((byte) 0);
                                        overlapCount = mergeColors(overlapTiles, overlapCount, ObjectFinder.foundObjects,
                                                ObjectFinder.foundCount);
                                    }
                                }
                            }
                        }
                        if (!nearPass) {
                            break;
                        }
                        nearPass = false;
                    }
                }
                // tile layers covered by sprites are redrawn on top of them
                int k = overlapCount - 1;
                while (k >= 0) {
                    // Unpacks cell and entry; the sort key is the cell row shifted by the layer's
                    // depth, in pixels. Example: row 10 with depth -2 gives 128, so the redraw
                    // sorts before a sprite standing at y 150.
                    int cell = overlapTiles[k] & 0xffff;
                    int entry = overlapTiles[k] >> 16;
                    int depth = depthOffset(tileLayers[cell][entry & 0xff]);
                    int row = cell / mapWidthTiles;
                    renderCommands[pos++] = 9;
                    renderCommands[pos++] = (short) cell;
                    renderCommands[pos++] = (short) ((depth + row) * 16);
                    renderCommands[pos++] = (short) entry;
                    count++;
                    k--;
                }
            } else {
                // In battle only the four unit groups are listed, keyed by screen y; the hero,
                // NPCs and tile redraws are left out.
                if (BattleManager.heroUnits != null) {
                    int i = BattleManager.heroUnits.length - 1;
                    pos = 0;
                    while (i >= 0) {
                        renderCommands[pos++] = 5;
                        renderCommands[pos++] = (short) i;
                        renderCommands[pos++] = (short) BattleManager.heroUnits[i].getScreenY();
                        renderCommands[pos++] = 0;
                        count++;
                        i--;
                    }
                } else {
                    pos = 0;
                    count = 0;
                }
                if (BattleManager.friendUnits != null) {
                    int i = BattleManager.friendUnits.length - 1;
                    while (i >= 0) {
                        renderCommands[pos++] = 6;
                        renderCommands[pos++] = (short) i;
                        renderCommands[pos++] = (short) BattleManager.friendUnits[i].getScreenY();
                        renderCommands[pos++] = 0;
                        count++;
                        i--;
                    }
                }
                if (BattleManager.summonUnits != null) {
                    for (int i = BattleManager.summonUnits.length - 1; i >= 0; i--) {
                        renderCommands[pos++] = 7;
                        renderCommands[pos++] = (short) i;
                        renderCommands[pos++] = (short) BattleManager.summonUnits[i].getScreenY();
                        renderCommands[pos++] = 0;
                        if (!BattleManager.summonUnits[i].boundsDirty && flagBytes[1] == 0) {
                            ImageCache.requestImage(BattleManager.summonUnits[i].getBoxWidth(), BattleManager.summonUnits[i]);
                        }
                        count++;
                    }
                }
                if (BattleManager.enemyUnits != null) {
                    for (int i = BattleManager.enemyUnits.length - 1; i >= 0; i--) {
                        renderCommands[pos++] = 8;
                        renderCommands[pos++] = (short) i;
                        renderCommands[pos++] = (short) BattleManager.enemyUnits[i].getScreenY();
                        renderCommands[pos++] = 0;
                        if (!BattleManager.enemyUnits[i].boundsDirty && flagBytes[1] == 0) {
                            ImageCache.requestImage(BattleManager.enemyUnits[i].getBoxWidth(), BattleManager.enemyUnits[i]);
                        }
                        count++;
                    }
                }
            }
            if (count >= 0) {
                // Sort: entries are copied into commandRows from the last one back and grouped by
                // key in groupTable, the group keys are ordered descending, then written back from
                // the last group, giving ascending keys. Within a group the write-back reverses
                // the read order again, so equal keys keep the order they were added in.
                commandCount = pos;
                short[] commands = renderCommands;
                int total = commandCount;
                groupTable.clear();
                int groups = 0;
                int rows = 0;
                int at = total - 4;
                while (at >= 0) {
                    short key = commands[at + 2];
                    // Only 200 entries are read, taken from the end of the list backwards.
                    if (rows >= 200) {
                        break;
                    }
                    commandRows[rows][0] = commands[at];
                    commandRows[rows][1] = commands[at + 1];
                    commandRows[rows][2] = commands[at + 2];
                    commandRows[rows][3] = commands[at + 3];
                    Vector group = (Vector) groupTable.get(new Integer(key));
                    if (group == null) {
                        // At most 100 distinct keys form groups; an entry whose key would open
                        // another group is not written back.
                        if (groups < 100) {
                            if (groupVectors[groups] == null) {
                                groupVectors[groups] = new Vector(10);
                            } else {
                                groupVectors[groups].removeAllElements();
                            }
                            groupVectors[groups].addElement(commandRows[rows]);
                            groupTable.put(new Integer(key), groupVectors[groups]);
                            groupKeys[groups] = key;
                            groups++;
                        }
                    } else {
                        group.addElement(commandRows[rows]);
                    }
                    at -= 4;
                    rows++;
                }
                // Each pass leaves the smallest remaining key at index a: keys 30, 10, 20 become
                // 30, 20, 10.
                for (int a = groups - 1; a >= 0; a--) {
                    for (int b = a - 1; b >= 0; b--) {
                        if (groupKeys[a] > groupKeys[b]) {
                            short key = groupKeys[a];
                            groupKeys[a] = groupKeys[b];
                            groupKeys[b] = key;
                            Vector group = groupVectors[a];
                            groupVectors[a] = groupVectors[b];
                            groupVectors[b] = group;
                        }
                    }
                }
                int out = 0;
                for (int group = groups - 1; group >= 0; group--) {
                    for (int e = groupVectors[group].size() - 1; e >= 0; e--) {
                        short[] row = (short[]) groupVectors[group].elementAt(e);
                        commands[out++] = row[0];
                        commands[out++] = row[1];
                        commands[out++] = row[2];
                        commands[out++] = row[3];
                    }
                    groupVectors[group].removeAllElements();
                }
                return;
            }
            commandCount = 0;
        }
    }

    /**
     * Finds the first NPC with the given spriteIndex, releases it and swaps in a copy one shorter
     * without it. Unknown ids and a null array change nothing.
     */
    public static void removeNpcById(int id) {
        int index = 0;
        if (npcs != null) {
            synchronized (npcs) {
                while (true) {
                    if (index >= npcs.length) {
                        index = -1;
                        break;
                    }
                    if (npcs[index].spriteIndex == id) {
                        break;
                    }
                    index++;
                }
                if (index != -1) {
                    npcs[index].release();
                    npcs[index] = null;
                    Npc[] shrunk = new Npc[npcs.length - 1];
                    System.arraycopy(npcs, 0, shrunk, 0, index);
                    System.arraycopy(npcs, index + 1, shrunk, index, shrunk.length - index);
                    npcs = shrunk;
                }
                return;
            }
        }
    }

    public static int getMapY() {
        return mapY - viewYOffset;
    }

    /**
     * The hero for its own id, otherwise a party member or net player through findPlayerById.
     */
    public static Actor findEntity(int id) {
        return id == GameConfig.flags.spriteIndex ? GameConfig.flags : findPlayerById(id);
    }

    /**
     * First NPC whose spriteIndex matches, searched under the array's lock; null when none matches
     * or npcs is null.
     */
    public static Npc find(int id) {
        if (npcs != null) {
            synchronized (npcs) {
                for (int i = 0; i < npcs.length; i++) {
                    if (npcs[i].spriteIndex == id) {
                        return npcs[i];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Passes the distance from the current origin to the one that centres the hero horizontally:
     * posX 500, screen 480 and mapX 0 give dx 260, then moveCamera clamps.
     */
    public static void centerCamera() {
        moveCamera(GameConfig.flags.posX - (GameCanvas.screenWidth >> 1) - mapX);
    }

    /**
     * Matches spriteId rather than spriteIndex.
     */
    public static Decoration find_deco(int id) {
        if (decos != null) {
            Decoration[] list;
            list = decos;
            synchronized (list) {
                for (int i = 0; i < decos.length; i++) {
                    if (decos[i].spriteId == id) {
                        return decos[i];
                    }
                }
                return null;
            }
        }
        return null;
    }

    /**
     * Per-tick update. Outside battle it finds the NPC the hero touches, advances NPCs, net
     * players and markers and ticks the hero's target; in battle it ticks the four unit groups.
     * Nothing runs until CrownMIDlet.started, after which the area title timer also advances while
     * a title exists.
     */
    public static void updateEntityPositions() {
        if (CrownMIDlet.started) {
            if (BattleManager.battleState == -1) {
                if (npcs != null) {
                    boolean touching;
                    synchronized (npcs) {
                        int[] heroBox = GameConfig.flags.getBounds();
                        int i = 0;
                        // Takes the first NPC with status bit 1, ready, within 64 pixels of the
                        // hero on both axes, whose bounds overlap the hero's; the loop stops
                        // there, so one NPC at most is touched per tick.
                        while (true) {
                            if (i >= npcs.length) {
                                touching = false;
                                break;
                            }
                            if (npcs[i] != null) {
                                Npc npc = npcs[i];
                                if ((npc.statusFlags & 1) != 0) {
                                    boolean hit;
                                    if (npc != null && npc.ready) {
                                        int dx = npc.posX - GameConfig.flags.posX;
                                        int dy = npc.posY - GameConfig.flags.posY;
                                        if (dx <= 64 && dx >= -64 && dy <= 64 && dy >= -64) {
                                            int[] box = npc.getBounds();
                                            hit = interSection(box[0], box[1], box[2], box[3], heroBox[0], heroBox[1],
                                                    heroBox[2], heroBox[3]);
                                        } else {
                                            hit = false;
                                        }
                                    } else {
                                        hit = false;
                                    }
                                    if (hit) {
                                        // A newly touched NPC becomes the interaction target and
                                        // is highlighted, the previous target loses its highlight,
                                        // and status bit 2 fires action 4 at once. Touching the
                                        // same target again changes nothing here but still adds it
                                        // to nearbyList.
                                        if (GameConfig.flags.interactTarget == null || GameConfig.flags.interactTarget != npc) {
                                            npc.highlighted = true;
                                            npc.needsRefresh = true;
                                            if (GameConfig.flags.interactTarget != null) {
                                                GameConfig.flags.interactTarget.highlighted = false;
                                                npc.needsRefresh = false;
                                            }
                                            GameConfig.flags.interactTarget = npc;
                                            if ((npc.statusFlags & 2) != 0) {
                                                GameConfig.flags.interactTarget.handleAction(4);
                                            }
                                        }
                                        touching = true;
                                        GameConfig.flags.nearbyList.addElement(npc);
                                        break;
                                    }
                                }
                            }
                            i++;
                        }
                    }
                    // Touching nothing clears the old target's highlight and the target itself.
                    if (!touching && GameConfig.flags.interactTarget != null) {
                        GameConfig.flags.interactTarget.highlighted = false;
                        GameConfig.flags.interactTarget = null;
                    }
                }
                if (npcs != null) {
                    synchronized (npcs) {
                        for (int i = 0; i < npcs.length; i++) {
                            if (npcs[i] != null) {
                                npcs[i].update();
                            }
                        }
                    }
                }
                if (netPlayers != null) {
                    int size = netPlayers.size();
                    for (int i = 0; i < size; i++) {
                        Npc2 player = (Npc2) netPlayers.elementAt(i);
                        player.update();
                        if (player.getTarget() != null) {
                            player.getTarget().tick();
                        }
                    }
                }
                if (markers != null) {
                    int finished;
                    synchronized (markers) {
                        finished = -1;
                        for (int i = 0; i < markers.length; i++) {
                            if (markers[i] != null) {
                                SpriteEntity marker = markers[i];
                                long now = System.currentTimeMillis();
                                if (marker.cursor != null && marker.cursor != null) {
                                    // SpriteEntity states: 0 waits for its image and start time, 1
                                    // plays, 2 is finished and removed.
                                    switch (marker.state) {
                                        case 0:
                                            if (!marker.loaded) {
                                                ImageCache.requestImage(marker.imageId, marker);
                                                break;
                                            }
                                            // Start of play: mode 0 moves endTime so the full
                                            // duration counts from now; mode 1 counts one more
                                            // play.
                                            if (now > marker.startTime) {
                                                marker.state = 1;
                                                if (marker.playMode == 0) {
                                                    marker.endTime = System.currentTimeMillis()
                                                            + (marker.endTime - marker.startTime);
                                                    break;
                                                }
                                                if (marker.playMode == 1) {
                                                    marker.playCount++;
                                                }
                                            }
                                            break;
                                        case 1:
                                            if (marker.playMode == 0) {
                                                // Mode 0 loops the animation until endTime, then
                                                // finishes.
                                                if (now < marker.endTime) {
                                                    marker.cursor.setOffset(marker.getScreenX(), marker.getScreenY());
                                                    if (marker.cursor.nextFrame() < 0) {
                                                        marker.cursor.reset();
                                                    }
                                                    break;
                                                }
                                                marker.state = 2;
                                                break;
                                            }
                                            // Mode 1 plays until the sequence ends or, when
                                            // frameLimit is positive, reaches that frame; it then
                                            // waits repeatDelay and replays while playCount is
                                            // below repeatCount, otherwise finishes. Example:
                                            // repeatCount 2 with sequences that run to their end
                                            // gives two plays.
                                            if (marker.playMode == 1) {
                                                marker.cursor.setOffset(marker.getScreenX(), marker.getScreenY());
                                                int frame = marker.cursor.nextFrame();
                                                if (frame < 0) {
                                                    if (marker.playCount < marker.repeatCount) {
                                                        marker.cursor.reset();
                                                        marker.startTime = now + marker.repeatDelay;
                                                        marker.state = 0;
                                                        break;
                                                    }
                                                    marker.state = 2;
                                                    break;
                                                }
                                                if (marker.frameLimit > 0 && frame >= marker.frameLimit) {
                                                    if (marker.playCount < marker.repeatCount) {
                                                        marker.cursor.reset();
                                                        marker.playCount++;
                                                        marker.startTime = now + marker.repeatDelay;
                                                        marker.state = 0;
                                                        break;
                                                    }
                                                    marker.state = 2;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                // Only the last finished marker found in this pass is remembered.
                                if (markers[i].state == 2) {
                                    finished = i;
                                }
                            }
                        }
                    }
                    // It is removed by id in a second locked pass that copies into an array one
                    // shorter; other finished markers go on later ticks.
                    if (finished >= 0) {
                        int id = markers[finished].id;
                        if (markers != null) {
                            synchronized (markers) {
                                int index = 0;
                                while (true) {
                                    if (index >= markers.length) {
                                        index = -1;
                                    } else if (markers[index].id != id) {
                                        index++;
                                        continue;
                                    }
                                    if (index != -1) {
                                        markers[index].release();
                                        markers[index] = null;
                                        SpriteEntity[] shrunk = new SpriteEntity[markers.length - 1];
                                        System.arraycopy(markers, 0, shrunk, 0, index);
                                        System.arraycopy(markers, index + 1, shrunk, index, shrunk.length - index);
                                        markers = null;
                                        markers = shrunk;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                if (GameConfig.flags.getTarget() != null) {
                    GameConfig.flags.getTarget().tick();
                }
            } else {
                // In battle every unit of each group ticks.
                if (BattleManager.heroUnits != null) {
                    int length = BattleManager.heroUnits.length;
                    for (int i = 0; i < length; i++) {
                        BattleManager.heroUnits[i].tick();
                    }
                }
                if (BattleManager.friendUnits != null) {
                    int length = BattleManager.friendUnits.length;
                    for (int i = 0; i < length; i++) {
                        BattleManager.friendUnits[i].tick();
                    }
                }
                if (BattleManager.summonUnits != null) {
                    int length = BattleManager.summonUnits.length;
                    for (int i = 0; i < length; i++) {
                        BattleManager.summonUnits[i].tick();
                    }
                }
                if (BattleManager.enemyUnits != null) {
                    int length = BattleManager.enemyUnits.length;
                    for (int i = 0; i < length; i++) {
                        BattleManager.enemyUnits[i].tick();
                    }
                }
            }
            if (areaTitle != null) {
                areaTitleTimer++;
            }
        }
    }

    /**
     * Removes the TASK_LABEL bubble from every NPC and sets direction2 to -1, which drawRadar
     * shows as a plain dot.
     */
    public static void clearTaskLabels() {
        if (npcs != null) {
            synchronized (npcs) {
                for (int i = 0; i < npcs.length; i++) {
                    npcs[i].removeBubble("TASK_LABEL");
                    npcs[i].direction2 = -1;
                }
                return;
            }
        }
    }

    /**
     * Splits a cell index back into column and row: width 40 and cell 83 give col 3, row 2.
     */
    public static boolean isOpenTile(int cell) {
        return isOpenCell(cell % mapWidthTiles, cell / mapWidthTiles);
    }

    /**
     * Opens the asset /s<index>.pkg, such as /s4.pkg; null when the asset is missing.
     */
    public static DataInputStream readPackage(int index) {
        InputStream stream = CrownMIDlet.openAsset("/s" + index + ".pkg");
        return stream == null ? null : new DataInputStream(stream);
    }

    /** Sends an enter request once the hero stands on a portal decoration. */
    public static void checkTriggers() {
        // Checks run outside battle, and for a hero with role 1 only while questList has no
        // current index.
        if ((GameConfig.flags.role != 1 || GameConfig.questList.currentIndex == -1) && BattleManager.battleState == -1) {
            int[] heroBox = GameConfig.flags.getBounds();
            if (decos != null) {
                synchronized (decos) {
                    int i = 0;
                    while (i < decos.length) {
                        // Trigger box: as wide as the decoration's frame, centred on the tile's
                        // middle, starting one tile above the tile row and 48 pixels tall.
                        // Example: tileX 10, tileY 5 and width 32 give x 152 to 184 and y 64 to
                        // 112.
                        int width = decos[i].getFrameWidth();
                        int x = decos[i].tileX * 16 + 8;
                        int y = decos[i].tileY * 16 - 16;
                        if (!interSection(heroBox[0], heroBox[1], heroBox[2], heroBox[3], x - (width >> 1), y, width, 48)) {
                            // Untouched decorations are counted; the first touched one ends the
                            // loop.
                            missCount++;
                            i++;
                            continue;
                        }
                        // Acts only when the hero is not in state 7 with a path target it has not
                        // yet reached.
                        if (GameConfig.flags.getState() != 7 || GameConfig.flags.pathFinder == null
                                || GameConfig.flags.pathFinder.toX == GameConfig.flags.posX
                                && GameConfig.flags.pathFinder.toY == GameConfig.flags.posY) {
                            // While walking (state 2) the last waypoint is unpacked as x in the
                            // high 16 bits and y in the low 16; if it lies more than 32 pixels
                            // from the trigger point on either axis, the method returns without
                            // sending.
                            if (GameConfig.flags.getState() == 2 && GameConfig.flags.waypoints.size() > 0) {
                                int last = GameConfig.flags.waypoints.size() - 1;
                                Integer step = (Integer) GameConfig.flags.waypoints.elementAt(last);
                                int stepY = step.intValue() & 0xffff;
                                int stepX = (step.intValue() & ~0xffff) >> 16;
                                if ((stepX > x ? stepX - x : x - stepX) > 32 || (stepY > y ? stepY - y : y - stepY) > 32) {
                                    return;
                                }
                            }
                            // The first check after manualMove was set only records the portal and
                            // sends nothing; manualMove is cleared at the end.
                            if (manualMove) {
                                currentPortal = decos[i];
                            } else {
                                Decoration deco = decos[i];
                                if (currentPortal != deco) {
                                    Decoration portal = decos[i];
                                    // Only persistent portals are remembered as current; others
                                    // can send again on a later tick once firstTaskPending allows.
                                    if (portal.persistent) {
                                        currentPortal = portal;
                                    }
                                    GameConfig.flags.pendingPortalId = portal.spriteId;
                                    if (firstTaskPending) {
                                        BattleManager.portalRequested = true;
                                        try {
                                            // Request 20, 70 carries the portal's spriteId; the
                                            // loading dialog opens and autoTrack turns off.
                                            DataReader packet = new DataReader((byte) 20, (byte) 70);
                                            packet.writeInt(portal.spriteId);
                                            ConnectTask.executeTask(packet);
                                            com.melmelix.crown.ui3.UiManager.startLoadingDialog();
                                            autoTrack = false;
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        firstTaskPending = false;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    // Touching no decoration re-arms the trigger and forgets the current portal.
                    if (missCount == decos.length) {
                        firstTaskPending = true;
                        trackAll = true;
                        currentPortal = null;
                    }
                }
                missCount = 0;
                manualMove = false;
            }
        }
    }

    /**
     * Reads the version of a packaged asset: skips an int and a UTF string and returns the next
     * int, the field readDataFile_idg stores in mapVersion. A missing asset or a read error gives
     * -1.
     */
    public static int readPackageVersion(int index) {
        DataInputStream in = readPackage(index);
        int version;
        if (in == null) {
            version = -1;
        } else {
            if (in != null) {
                try {
                    in.readInt();
                    in.readUTF();
                    version = in.readInt();
                    in.close();
                    return version;
                } catch (Exception e) {}
            }
            version = -1;
        }
        return version;
    }

    /**
     * Full reset: the current map plus the package data and base map id, so the next map needs a
     * new package.
     */
    public static void reset() {
        clearMap();
        baseMid = -1;
        imageCache.clear();
    }

    /**
     * Drops the current map's grid, lists and images, releasing every NPC and marker, and sets
     * decos to null. It then sets physicsPaused, sleeps 500 ms and empties the chat log.
     */
    public static void clearMap() {
        mapKeyInt = -1;
        tileLayers = null;
        bgTiles = null;
        regionMarkData = null;
        blockedCells = null;
        if (npcs != null) {
            synchronized (npcs) {
                int length = npcs.length;
                for (int i = 0; i < length; i++) {
                    npcs[i].release();
                    npcs[i] = null;
                }
                npcs = null;
            }
        }
        if (markers != null) {
            synchronized (markers) {
                int length = markers.length;
                for (int i = 0; i < length; i++) {
                    markers[i].release();
                    markers[i] = null;
                }
                markers = null;
            }
        }
        decos = null;
        mapLayers = null;
        cacheImages = null;
        backgroundImage = null;
        spareImage = null;
        try {
            physicsPaused = true;
            Thread.sleep(500L);
        } catch (InterruptedException e) {}
        ChatState.messageLog.removeAllElements();
    }

    /**
     * Tile sheet stored under resunit.idg; null when the loaded package has none.
     */
    private static SpriteSheet getTileSheet() {
        return (SpriteSheet) imageCache.get(tileSheetKey);
    }
}
