// World map page (key 7, a tap on the minimap): the area of the hero's map (battle.MapData:
// areaFor, loadTiles/loadPositions/loadStrings of worldmap<area>.map in the resource package
// raw_res.pkg, read once with core.ResourceLoader) on a ui2.BoardView whose cursor keeps to the
// maps' cells, starting on the hero's map. Fire, or a second tap on the chosen cell, auto-walks
// to that map (Player.setAutoWalk: cell id = map id << 16 | tile x << 8 | tile y) over the
// portals of MapManager.topoData; soft-right or 返回 closes the page.
// Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var PackageStore = com.melmelix.crown.core.PackageStore;
var ResourceLoader = com.melmelix.crown.core.ResourceLoader;
var MapData = com.melmelix.crown.battle.MapData;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var ImageCache = com.melmelix.crown.sprite.ImageCache;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var Draw = com.melmelix.crown.net2.UiManager;
var ui2 = com.melmelix.crown.ui2;

var board = null;
var back = null;
var cells = null;
var ids = null;
var names = null;

function start() {
    page.activate(true, true);
    if (PackageStore.getVersion() < 0) {
        new ResourceLoader(java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, 0));
    }
}

function build() {
    var area = MapData.areaFor(GameConfig.flags.spawnX);
    var tiles = MapData.loadTiles(area);
    cells = MapData.loadPositions(area, 0);
    ids = MapData.loadPositions(area, 1);
    names = MapData.loadStrings(area);
    var w = MapData.width * 20;
    var h = MapData.height * 20;
    board = new ui2.BoardView("worldmap", 20, 20, w, h, tiles, ImageCache.loadSprite("worldmap.idg"), 0, 0);
    board.setPosition((GameCanvas.screenWidth - w) >> 1, 40);
    back = new ui2.Control("返回", 0);
    back.setBounds((GameCanvas.screenWidth - 100) >> 1, 60 + h + 2 * ConnectTask.lineHeight, 100, ConnectTask.lineHeight + 10);
    page.overlay = new ui2.Menu();
    page.overlay.add(board);
    page.overlay.add(back);
    page.overlay.layout();
    board.setCells(cells);
    for (var i = 0; i < ids.length; i++) {
        if (ids[i] >> 16 == GameConfig.flags.spawnX) {
            board.selectCell(cells[i] >> 16, cells[i] & 65535);
        }
    }
    ui2.Menu.setCurrent(board);
}

// the index of the map cell under the cursor, or -1
function chosen() {
    for (var i = 0; i < cells.length; i++) {
        if (cells[i] >> 16 == board.getCursorRow() && (cells[i] & 65535) == board.getCursorCol()) {
            return i;
        }
    }
    return -1;
}

function update() {
    if (board == null) {
        if (PackageStore.getVersion() >= 0) {
            build();
        }
        return;
    }
    ui2.Menu.setCurrent(board);
    if (ConnectTask.checkKey(10, true) || back.consumeTrigger()) {
        page.markDisposed();
        // the tap that closed the page is not a tap on the map
        GameCanvas.clearTouchState();
    } else if (ConnectTask.checkKey(4, true) && chosen() >= 0) {
        var id = ids[chosen()];
        GameConfig.flags.setAutoWalk(true, id >> 16, (id >> 8) & 255, id & 255);
        page.markDisposed();
        GameCanvas.clearTouchState();
    }
}

function paint(g) {
    g.setColor(1315860);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // anchor 17 = HCENTER | TOP
    Draw.drawStyledText(g, "世界地图", GameCanvas.screenWidth >> 1, 10, 16777215, 0, 17);
    if (board != null) {
        page.overlay.paint(g);
        var i = chosen();
        if (i >= 0) {
            Draw.drawStyledText(g, names[i] + "（再点一下前往）", GameCanvas.screenWidth >> 1,
                    50 + MapData.height * 20, 11134198, 2892322, 17);
        }
    }
}
