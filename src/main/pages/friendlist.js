// The social tab's list pages, one script under three names (knightage.js and ranklist.js link
// here): 好友列表 (friendlist, 32.1), 骑士团 (knightage, 32.3), 排行榜 (ranklist, 32.5). Each asks for
// its list and shows the rows the server sends (name, level, note) in a ui.SelectionList. Soft-R,
// 关闭 or the corner icon closes it.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var SelectionList = com.melmelix.crown.ui.SelectionList;
var Widget = com.melmelix.crown.ui.Widget;

// page name: the list's minor, its first column, its title
var KINDS = { friendlist: [1, "好友", "好友列表"], knightage: [3, "团员", "骑士团"], ranklist: [5, "排名", "排行榜"] };
var kind = KINDS[String(page.pageName)];
var list = null;

function start() {
    page.activate(true, true);
    var m = new DataReader(32, kind[0]);
    m.finish();
    ConnectTask.executeTask(m);
}

// i8 n, n x (UTF name, i32 level, UTF note)
function input(msg) {
    if (msg.major != 32 || msg.minor != kind[0]) {
        return;
    }
    msg.handled = true;
    var n = msg.readByte();
    var names = java.lang.reflect.Array.newInstance(java.lang.String, n);
    var levels = java.lang.reflect.Array.newInstance(java.lang.String, n);
    var notes = java.lang.reflect.Array.newInstance(java.lang.String, n);
    for (var i = 0; i < n; i++) {
        names[i] = msg.readString();
        levels[i] = String(msg.readInt());
        notes[i] = msg.readString();
    }
    var rows = Math.floor((GameCanvas.screenHeight - Widget.BAR_HEIGHT * 3 - 40) / 20);
    list = new SelectionList(5, Widget.BAR_HEIGHT + 10 + ConnectTask.lineHeight, GameCanvas.screenWidth - 10,
            rows * 20, [kind[1], "等级", "备注"], [-1, 50, 80]);
    list.showLabels = true;
    list.addItem(kind[1], names, 0, null, null);
    list.addItem("等级", levels, 0, null, null);
    list.addItem("备注", notes, 0, null, null);
    list.active = true;
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function update() {
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT)
            || tapped((GameCanvas.screenWidth - bw) >> 1, GameCanvas.screenHeight - Widget.BAR_HEIGHT - 5, bw, Widget.BAR_HEIGHT)) {
        page.markDisposed();
        return;
    }
    if (list != null) {
        if (GameCanvas.pointerX != -1) {
            list.onTouch(GameCanvas.pointerX, GameCanvas.pointerY);
        }
        list.onTap();
    }
}

function paint(g) {
    Widget.drawSectionHeader(g, 0, 0, kind[2]);
    if (list != null) {
        list.render(g);
    }
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    Widget.drawTitledBox(g, "关闭", (GameCanvas.screenWidth - bw) >> 1,
            GameCanvas.screenHeight - Widget.BAR_HEIGHT - 5, bw, Widget.BAR_HEIGHT);
}
