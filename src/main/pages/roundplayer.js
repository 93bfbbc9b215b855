// Nearby players (toolbar social tab, first icon): the other players on the map
// (MapManager.netPlayers) in a ui.SelectionList. 组队 invites the selected one into a team
// (32.14 playerId; the server answers the team, 32.15, which PacketHandler keeps in
// GameConfig.questList), 菜单 opens his player menu (as PlayerListPanel does), 关闭 or soft-R
// closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var Pages = com.melmelix.crown.ui3.UiManager;
var MapManager = com.melmelix.crown.core.MapManager;
var SelectionList = com.melmelix.crown.ui.SelectionList;
var Widget = com.melmelix.crown.ui.Widget;

var list = null;
var players = [];

function strings(a) {
    var out = java.lang.reflect.Array.newInstance(java.lang.String, a.length);
    for (var i = 0; i < a.length; i++) {
        out[i] = a[i];
    }
    return out;
}

function start() {
    page.activate(true, true);
    var names = [];
    var levels = [];
    for (var i = 0; i < MapManager.netPlayers.size(); i++) {
        var p = MapManager.netPlayers.elementAt(i);
        players.push(p);
        names.push(p.name);
        levels.push(String(p.level));
    }
    var rows = Math.floor((GameCanvas.screenHeight - Widget.BAR_HEIGHT * 3 - 40) / 20);
    list = new SelectionList(5, Widget.BAR_HEIGHT + 10 + ConnectTask.lineHeight, GameCanvas.screenWidth - 10,
            rows * 20, ["玩家", "等级"], [-1, 60]);
    list.showLabels = true;
    list.emptyText = "附近没有玩家";
    list.addItem("玩家", strings(names), 0, null, null);
    list.addItem("等级", strings(levels), 0, null, null);
    list.active = true;
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function update() {
    var bw = (GameCanvas.screenWidth - 20) / 3 | 0;
    var by = GameCanvas.screenHeight - Widget.BAR_HEIGHT - 5;
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT) || tapped(10 + 2 * bw, by, bw, Widget.BAR_HEIGHT)) {
        GameCanvas.clearTouchState();
        page.markDisposed();
        return;
    }
    if (GameCanvas.pointerX != -1) {
        list.onTouch(GameCanvas.pointerX, GameCanvas.pointerY);
    }
    list.onTap();
    if (players.length > 0 && tapped(10, by, bw, Widget.BAR_HEIGHT)) {
        GameCanvas.clearTouchState();
        var m = new DataReader(32, 14);
        m.writeInt(players[list.getBarIndex()].spriteIndex);
        ConnectTask.executeTask(m);
        page.markDisposed();
    } else if (players.length > 0 && tapped(10 + bw, by, bw, Widget.BAR_HEIGHT)) {
        GameCanvas.clearTouchState();
        GameConfig.flags.lockedTarget = players[list.getBarIndex()];
        Pages.openPage("playermenu");
        page.markDisposed();
    }
}

function paint(g) {
    Widget.drawSectionHeader(g, 0, 0, "周边玩家");
    list.render(g);
    var bw = (GameCanvas.screenWidth - 20) / 3 | 0;
    var by = GameCanvas.screenHeight - Widget.BAR_HEIGHT - 5;
    Widget.drawTitledBox(g, "组队", 10, by, bw, Widget.BAR_HEIGHT);
    Widget.drawTitledBox(g, "菜单", 10 + bw, by, bw, Widget.BAR_HEIGHT);
    Widget.drawTitledBox(g, "关闭", 10 + 2 * bw, by, bw, Widget.BAR_HEIGHT);
}
