// Task list page ('5', or a tap on the quest icon of the HUD): the hero's quests
// (Player.companions, battle.Quest) in a ui.SelectionList whose "taskdesc:" column holds the
// quest ids, so the list shows the selected quest's kind, state and first steps. 放弃 gives the
// selected quest up (20.3 quest id; the server answers 20.2 with the remove flag, which
// PacketHandler applies). Soft-R or the corner icon closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var Pages = com.melmelix.crown.ui3.UiManager;
var SelectionList = com.melmelix.crown.ui.SelectionList;
var Widget = com.melmelix.crown.ui.Widget;
var Str = java.lang.String;

var list = null;
var ids = [];
var stale = true;
var asking = false;

function start() {
    page.activate(true, true);
}

function build() {
    var w = GameCanvas.screenWidth;
    var rows = Math.floor((GameCanvas.screenHeight - Widget.BAR_HEIGHT * 3 - ConnectTask.lineHeight * 4 - 30) / ConnectTask.lineHeight);
    list = new SelectionList(5, Widget.BAR_HEIGHT + 10, w - 10, rows * ConnectTask.lineHeight,
            ["任务", "taskdesc:"], [-1, 0]);
    list.emptyText = "没有任务";
    list.detailMode = true;
    list.active = true;
    var hero = GameConfig.flags;
    var all = hero.getCompanionIds();
    ids = [];
    var names = [];
    for (var i = 0; i < all.length; i++) {
        var q = hero.findCompanion(all[i]);
        ids.push(q.id);
        names.push(q.getKindName() + q.name);
    }
    list.addItem("任务", toJava(names), 0, null, null);
    list.addItem("taskdesc:", toJava(ids.map(String)), 0, null, null);
    stale = false;
}

function toJava(a) {
    var out = java.lang.reflect.Array.newInstance(Str, a.length);
    for (var i = 0; i < a.length; i++) {
        out[i] = a[i];
    }
    return out;
}

// quests change with 20.2 (accepted, removed) and 20.12 (progress); PacketHandler applies them
function input(msg) {
    if (msg.major == 20 && (msg.minor == 2 || msg.minor == 12)) {
        stale = true;
    }
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function buttonY() {
    return GameCanvas.screenHeight - Widget.BAR_HEIGHT - 5;
}

function update() {
    if (stale) {
        build();
    }
    if (asking) {
        return;
    }
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT)) {
        page.markDisposed();
        return;
    }
    if (GameCanvas.pointerX != -1) {
        list.onTouch(GameCanvas.pointerX, GameCanvas.pointerY);
    }
    list.onTap();
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    if (ids.length > 0 && (ConnectTask.checkKey(9, true) || tapped(10, buttonY(), bw, Widget.BAR_HEIGHT))) {
        GameCanvas.clearTouchState();
        asking = true;
        page.showDialog("是否放弃该任务？", 3, ["是", "否"], true);
    } else if (tapped(10 + bw, buttonY(), bw, Widget.BAR_HEIGHT)) {
        page.markDisposed();
    }
}

// the give-up question closed: page.step is the chosen button + 1
function result(v) {
    asking = false;
    if (page.step == 1) {
        var m = new DataReader(20, 3);
        m.writeInt(ids[list.getBarIndex()]);
        m.finish();
        ConnectTask.executeTask(m);
    }
}

function paint(g) {
    Widget.drawSectionHeader(g, 0, 0, "任务列表");
    if (list != null) {
        list.render(g);
    }
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    Widget.drawTitledBox(g, "放弃", 10, buttonY(), bw, Widget.BAR_HEIGHT);
    Widget.drawTitledBox(g, "关闭", 10 + bw, buttonY(), bw, Widget.BAR_HEIGHT);
}
