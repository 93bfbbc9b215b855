// Top-up page (the toolbar's top-up icon): pick an amount and order it (28.80 amount); the
// server answers the order id (28.80), kept as a charge record (ConnectTask.chargeRecords,
// saved in RMS "CROWN_CHARGE") with status 0, unpaid, until a check (chargecheck) says
// otherwise. Nothing is bought here: the billing stand-in answers every order unpaid.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var Point = com.melmelix.crown.battle.Point;
var Pages = com.melmelix.crown.ui3.UiManager;
var SelectionList = com.melmelix.crown.ui.SelectionList;
var Widget = com.melmelix.crown.ui.Widget;

var AMOUNTS = [10, 30, 50, 100];
var list = null;
var waiting = false;

function start() {
    page.activate(true, true);
    list = new SelectionList(5, Widget.BAR_HEIGHT + 10, GameCanvas.screenWidth - 10,
            AMOUNTS.length * Math.max(ConnectTask.lineHeight, 20) + 6, ["金额"], [-1]);
    var names = java.lang.reflect.Array.newInstance(java.lang.String, AMOUNTS.length);
    for (var i = 0; i < AMOUNTS.length; i++) {
        names[i] = "充值" + AMOUNTS[i] + "元";
    }
    list.addItem("金额", names, 0, null, null);
    list.active = true;
}

function input(msg) {
    if (msg.major == 28 && msg.minor == 80) {
        msg.handled = true;
        waiting = false;
        Pages.clearDialog();
        if (msg.isError()) {
            Pages.showDialog(msg.errorText, false);
        } else {
            ConnectTask.addChargeRecord(new Point(msg.readInt(), 0));
            Pages.showDialog(msg.readString(), false);
        }
    }
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function update() {
    if (waiting) {
        return;
    }
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    var by = GameCanvas.screenHeight - Widget.BAR_HEIGHT - 5;
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT) || tapped(10 + bw, by, bw, Widget.BAR_HEIGHT)) {
        page.markDisposed();
        return;
    }
    if (GameCanvas.pointerX != -1) {
        list.onTouch(GameCanvas.pointerX, GameCanvas.pointerY);
    }
    list.onTap();
    if (ConnectTask.checkKey(9, true) || tapped(10, by, bw, Widget.BAR_HEIGHT)) {
        GameCanvas.clearTouchState();
        var m = new DataReader(28, 80);
        m.writeInt(AMOUNTS[list.getBarIndex()]);
        m.finish();
        ConnectTask.executeTask(m);
        waiting = true;
        Pages.startLoadingDialog();
    }
}

function paint(g) {
    Widget.drawSectionHeader(g, 0, 0, "充值");
    list.render(g);
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    var by = GameCanvas.screenHeight - Widget.BAR_HEIGHT - 5;
    Widget.drawTitledBox(g, "充值", 10, by, bw, Widget.BAR_HEIGHT);
    Widget.drawTitledBox(g, "关闭", 10 + bw, by, bw, Widget.BAR_HEIGHT);
}
