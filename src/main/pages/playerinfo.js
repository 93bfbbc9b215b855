// Character sheet (a tap on the portrait, 0-50 x 0-50): ui.AttributeUpgradeScreen with its tabs
// 基础, 能力, 扩展 (titles: its own 戴上称号 / 卸下称号 send 21.100) and 升级. On 升级 a tap on the
// right half of an attribute row adds a point (the left half takes one back); 确 定 sends the
// added points (21.99, five ints in the order 力量 灵敏 智慧 体魄 精神); once the server takes them
// the hero's attributes are the new values. The corner icon or soft-R closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var AttributeUpgradeScreen = com.melmelix.crown.ui.AttributeUpgradeScreen;
var Widget = com.melmelix.crown.ui.Widget;
var Pages = com.melmelix.crown.ui3.UiManager;

var screen = null;
var sent = null;

function start() {
    page.activate(true, true);
    screen = new AttributeUpgradeScreen();
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function base() {
    var p = GameConfig.flags;
    return [p.stat1, p.stat2, p.stat3, p.stat4, p.stat5];
}

function input(msg) {
    if (msg.major != 21 || msg.minor != 99 || sent == null) {
        return;
    }
    msg.handled = true;
    Pages.clearDialog();
    if (msg.isError()) {
        Pages.showDialog(msg.errorText, true);
    } else {
        var p = GameConfig.flags;
        p.stat1 = sent[0];
        p.stat2 = sent[1];
        p.stat3 = sent[2];
        p.stat4 = sent[3];
        p.stat5 = sent[4];
        screen = new AttributeUpgradeScreen();
    }
    sent = null;
}

function update() {
    screen.onTap();
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    var bh = ConnectTask.lineHeight + 6;
    if (screen.getSelectedTab() == 3 && screen.isDirty() && sent == null
            && tapped((GameCanvas.screenWidth - bw) >> 1, GameCanvas.screenHeight - 5 - bh, bw, bh)) {
        var values = screen.getAttrValues();
        var was = base();
        var m = new DataReader(21, 99);
        sent = [];
        for (var i = 0; i < 5; i++) {
            sent.push(values[i]);
            m.writeInt(values[i] - was[i]);
        }
        m.finish();
        ConnectTask.executeTask(m);
        Pages.startLoadingDialog();
    }
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT)) {
        // the tap closes the page only, not also what lies under it on the map's screen
        GameCanvas.clearTouchState();
        page.markDisposed();
    }
}

function paint(g) {
    screen.render(g);
}
