// Partner page (the toolbar's partner icon): asks for the partner (50.5); PacketHandler keeps
// the answer (50.6) as Player.partner, and ui.CompanionView shows it. 离婚 (bottom left, with a
// partner) asks, then sends 50.15 op 2; PacketHandler applies the result (50.16: the partner is
// gone). 返回, soft-R or the corner icon closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var CompanionView = com.melmelix.crown.ui.CompanionView;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var Widget = com.melmelix.crown.ui.Widget;

var screen = null;
var stale = false;
var asking = false;

function start() {
    page.activate(true, true);
    screen = new CompanionView();
    var m = new DataReader(50, 5);
    m.finish();
    ConnectTask.executeTask(m);
}

// the view reads the partner once, so it is built again after PacketHandler applied a change
function input(msg) {
    if (msg.major == 50) {
        stale = true;
    }
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function update() {
    if (stale) {
        stale = false;
        screen = new CompanionView();
    }
    if (asking) {
        return;
    }
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    var bh = ConnectTask.lineHeight + 6;
    if (GameConfig.flags.partner != null && tapped(5, GameCanvas.screenHeight - 5 - bh, 70, bh)) {
        GameCanvas.clearTouchState();
        asking = true;
        page.showDialog("是否与" + GameConfig.flags.partner.getIcon() + "离婚？", 3, ["是", "否"], true);
        return;
    }
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT)
            || tapped((GameCanvas.screenWidth - bw) >> 1, GameCanvas.screenHeight - 5 - bh, bw, bh)) {
        page.markDisposed();
        return;
    }
    screen.onTap();
}

// the divorce question closed: page.step is the chosen button + 1
function result(v) {
    asking = false;
    if (page.step == 1) {
        var m = new DataReader(50, 15);
        m.writeByte(2);
        ConnectTask.executeTask(m);
    }
}

function paint(g) {
    screen.render(g);
    if (GameConfig.flags.partner != null) {
        var bh = ConnectTask.lineHeight + 6;
        Widget.drawTitledBox(g, "离婚", 5, GameCanvas.screenHeight - 5 - bh, 70, bh);
    }
}
