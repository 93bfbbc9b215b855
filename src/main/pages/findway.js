// Find-way page (toolbar: 寻路): one button (ui2.Control) for each NPC and each portal of the
// hero's map (MapManager.npcs, decos; a portal's tooltip names the map it leads to). A choice
// auto-walks there (Player.setAutoWalk: an NPC's walk ends talking to it, a portal's takes the
// hero to its map) and closes the page; soft-right or 返回 closes it.
// Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var MapManager = com.melmelix.crown.core.MapManager;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var Draw = com.melmelix.crown.net2.UiManager;
var ui2 = com.melmelix.crown.ui2;

// [control, tile x, tile y]
var targets = [];
var back = null;

function add(label, x, y) {
    var h = ConnectTask.lineHeight + 10;
    var c = new ui2.Control(label, 0);
    c.setBounds(40, 40 + targets.length * (h + 6), GameCanvas.screenWidth - 80, h);
    page.overlay.add(c);
    targets.push([c, x, y]);
}

function start() {
    page.activate(true, true);
    page.overlay = new ui2.Menu();
    var npcs = MapManager.npcs;
    for (var i = 0; i < npcs.length; i++) {
        // the NPC's own spot: its tile x, and the row under its tile (posY = its feet)
        add("NPC：" + npcs[i].name, npcs[i].tileX, npcs[i].tileY + 1);
    }
    var decos = MapManager.decos;
    for (var i = 0; i < decos.length; i++) {
        add("传送点：" + decos[i].tooltip, decos[i].tileX, decos[i].tileY + 1);
    }
    back = new ui2.Control("返回", 0);
    back.setBounds((GameCanvas.screenWidth - 100) >> 1, 50 + targets.length * (ConnectTask.lineHeight + 16), 100,
            ConnectTask.lineHeight + 10);
    page.overlay.add(back);
    page.overlay.layout();
}

function update() {
    if (ConnectTask.checkKey(10, true) || back.consumeTrigger()) {
        page.markDisposed();
        // the tap that closed the page is not a tap on the map
        GameCanvas.clearTouchState();
        return;
    }
    for (var i = 0; i < targets.length; i++) {
        if (targets[i][0].consumeTrigger()) {
            GameConfig.flags.setAutoWalk(true, GameConfig.flags.spawnX, targets[i][1], targets[i][2]);
            page.markDisposed();
            GameCanvas.clearTouchState();
            return;
        }
    }
}

function paint(g) {
    g.setColor(1315860);
    g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // anchor 17 = HCENTER | TOP
    Draw.drawStyledText(g, "自动寻路", GameCanvas.screenWidth >> 1, 10, 16777215, 0, 17);
    page.overlay.paint(g);
}
