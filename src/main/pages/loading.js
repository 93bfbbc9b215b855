// Loading page (server 20.72 with loading on, or MapManager.enterMap on a change of map): loads the
// map the hero stands on from the map package /s<base>.pkg (map id = base << 4 | submap) with
// core.SlotLoader, shows MapManager.loadProgress meanwhile, then tells the server the map is loaded
// (20.41; it answers with the map's header, NPCs and portals) and closes.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var MapManager = com.melmelix.crown.core.MapManager;
var SlotLoader = com.melmelix.crown.core.SlotLoader;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var Draw = com.melmelix.crown.net2.UiManager;

function start() {
    page.activate(true, true);
    var base = GameConfig.flags.spawnX >> 4;
    MapManager.setProgress(0, 100);
    // while the hero keeps to the maps of the loaded package only the submap is read (no data)
    new SlotLoader(MapManager.baseMid == base ? null : java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, 0),
            base, -1);
}

function update() {
    if (SlotLoader.status == 1 && MapManager.mapLoaded) {
        var m = new DataReader(20, 41);
        m.finish();
        ConnectTask.executeTask(m);
        // the world's status bars, minimap and toolbar
        GameCanvas.hudVisible = true;
        page.markDisposed();
    }
}

function paint(g) {
    var w = GameCanvas.screenWidth;
    var y = GameCanvas.screenHeight >> 1;
    g.setColor(0);
    g.fillRect(0, 0, w, GameCanvas.screenHeight);
    // anchor 17 = HCENTER | TOP
    Draw.drawStyledText(g, "正在加载地图...", w >> 1, y - ConnectTask.lineHeight - 8, 16777215, 0, 17);
    g.setColor(5263440);
    g.fillRect(40, y, w - 80, 6);
    g.setColor(14725184);
    g.fillRect(40, y, (w - 80) * MapManager.loadProgress / 100, 6);
}
