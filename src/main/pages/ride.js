// Mount page (toolbar tab 0 column 4): ui.StableScreen over the hero's mounts (the ridden one,
// GameConfig.flags.statusByType slot 10, then the grade-10 items of the bag). 喂食 feeds the
// selected mount (21.36 serial), 骑乘 rides it (Item.use, 21.30: the server puts it on as worn
// slot 10, 21.1), 下乘 gets off (21.20 slot 10; the server answers 21.21), 详情 shows its details
// (21.53 / 21.54, page itemdetail). Soft-R or the corner icon closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var Item = com.melmelix.crown.battle.Item;
var SlotScreen = com.melmelix.crown.ui.SlotScreen;
var StableScreen = com.melmelix.crown.ui.StableScreen;
var Widget = com.melmelix.crown.ui.Widget;

var screen = null;
var stale = false;
var detailAsked = false;
var detailIn = false;

function start() {
    page.activate(true, true);
    screen = new StableScreen();
}

// the screen lists the mounts once, so it is built again after PacketHandler applied a change
function input(msg) {
    if (msg.major == 21 && (msg.minor == 1 || msg.minor == 21 || msg.minor == 85)) {
        stale = true;
    } else if (msg.major == 21 && msg.minor == 54 && detailAsked) {
        detailAsked = false;
        detailIn = true;
    }
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function send(minor, serial) {
    var m = new DataReader(21, minor);
    if (minor == 20) {
        m.writeByte(10);
    } else {
        m.writeInt(serial);
    }
    ConnectTask.executeTask(m);
}

function update() {
    if (stale) {
        stale = false;
        screen = new StableScreen();
    }
    if (detailIn) {
        detailIn = false;
        Item.requestItemDetail(SlotScreen.selectedItem.typeId, SlotScreen.selectedItem.serial);
        return;
    }
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT)) {
        GameCanvas.clearTouchState();
        page.markDisposed();
        return;
    }
    screen.onTap();
    var horse = screen.getSelectedHorse();
    var bw = (GameCanvas.screenWidth - 20) / 3 | 0;
    var bh = ConnectTask.lineHeight + 6;
    var by = GameCanvas.screenHeight - 3 - bh;
    var dw = ConnectTask.fontMetrics.stringWidth("详情") + 20;
    var dy = Widget.BAR_HEIGHT + 10 + (GameCanvas.screenHeight >> 1) + 2;
    if (tapped(10, by, bw, bh) && horse != null) {
        send(36, horse.serial);
    } else if (tapped(10 + bw, by, bw, bh) && horse != null && horse.typeId != screen.getActiveId()) {
        horse.use();
    } else if (tapped(10 + bw * 2, by, bw, bh) && screen.getActiveId() != -2) {
        send(20, 0);
    } else if (tapped(GameCanvas.screenWidth - 10 - dw, dy, dw, ConnectTask.lineHeight) && horse != null) {
        SlotScreen.selectedItem = horse;
        detailAsked = true;
        Item.requestItemDetail(horse.typeId, horse.serial);
    } else {
        return;
    }
    GameCanvas.clearTouchState();
}

function paint(g) {
    screen.render(g);
}
