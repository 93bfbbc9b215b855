// Team page (toolbar social tab, sixth icon, only with a team): the members of
// GameConfig.questList (battle.EntityList: the leader, then those who follow him, front, and
// those who don't, back) in a ui.SelectionList. 离队 leaves the team (32.6; the server answers
// 32.7, which PacketHandler applies: no team), 关闭 or soft-R closes the page. The list is built
// again when a team message (32.7, 32.11, 32.15) has been applied.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var SelectionList = com.melmelix.crown.ui.SelectionList;
var Widget = com.melmelix.crown.ui.Widget;

var list = null;
var stale = true;

function strings(a) {
    var out = java.lang.reflect.Array.newInstance(java.lang.String, a.length);
    for (var i = 0; i < a.length; i++) {
        out[i] = a[i];
    }
    return out;
}

function start() {
    page.activate(true, true);
}

function build() {
    var team = GameConfig.questList;
    var names = [];
    var roles = [];
    if (team.current != null) {
        names.push(team.current.name);
        roles.push("队长");
    }
    for (var i = 0; i < team.front.size(); i++) {
        names.push(team.front.elementAt(i).name);
        roles.push("跟随");
    }
    for (var i = 0; i < team.back.size(); i++) {
        names.push(team.back.elementAt(i).name);
        roles.push("暂离");
    }
    var rows = Math.floor((GameCanvas.screenHeight - Widget.BAR_HEIGHT * 3 - 40) / 20);
    list = new SelectionList(5, Widget.BAR_HEIGHT + 10 + ConnectTask.lineHeight, GameCanvas.screenWidth - 10,
            rows * 20, ["队员", "状态"], [-1, 60]);
    list.showLabels = true;
    list.emptyText = "没有队伍";
    list.addItem("队员", strings(names), 0, null, null);
    list.addItem("状态", strings(roles), 0, null, null);
    list.active = true;
    stale = false;
}

function input(msg) {
    if (msg.major == 32 && (msg.minor == 7 || msg.minor == 11 || msg.minor == 15)) {
        stale = true;
    }
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function update() {
    if (stale) {
        build();
    }
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    var by = GameCanvas.screenHeight - Widget.BAR_HEIGHT - 5;
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT) || tapped(10 + bw, by, bw, Widget.BAR_HEIGHT)) {
        GameCanvas.clearTouchState();
        page.markDisposed();
        return;
    }
    if (GameCanvas.pointerX != -1) {
        list.onTouch(GameCanvas.pointerX, GameCanvas.pointerY);
    }
    list.onTap();
    if (GameConfig.questList.isActive() && tapped(10, by, bw, Widget.BAR_HEIGHT)) {
        GameCanvas.clearTouchState();
        var m = new DataReader(32, 6);
        ConnectTask.executeTask(m);
    }
}

function paint(g) {
    Widget.drawSectionHeader(g, 0, 0, "我的队伍");
    if (list != null) {
        list.render(g);
    }
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    var by = GameCanvas.screenHeight - Widget.BAR_HEIGHT - 5;
    Widget.drawTitledBox(g, "离队", 10, by, bw, Widget.BAR_HEIGHT);
    Widget.drawTitledBox(g, "关闭", 10 + bw, by, bw, Widget.BAR_HEIGHT);
}
