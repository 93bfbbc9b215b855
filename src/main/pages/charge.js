// Top-up records page (the toolbar's record icon) and, under the name chargecheck (chargecheck.js
// links here), the order check page (the check icon), which on opening also asks for the status
// of every unpaid order (28.82 orderId each); PacketHandler applies each answer (28.81: the
// record's new status, and the server's notice). Rows: the charge records kept on the device
// (ConnectTask.chargeRecords, RMS "CROWN_CHARGE"), one per order with its status. Soft-R, 关闭 or
// the corner icon closes it.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var SelectionList = com.melmelix.crown.ui.SelectionList;
var Widget = com.melmelix.crown.ui.Widget;
var DataReader = com.melmelix.crown.net.DataReader;

var list = null;
var stale = true;
var check = String(page.pageName) == "chargecheck";

function start() {
    page.activate(true, true);
    for (var i = 0; check && i < ConnectTask.chargeRecords.size(); i++) {
        var p = ConnectTask.chargeRecords.elementAt(i);
        if (p.y != 1) {
            var m = new DataReader(28, 82);
            m.writeInt(p.x);
            m.finish();
            ConnectTask.executeTask(m);
        }
    }
}

function strings(a) {
    var out = java.lang.reflect.Array.newInstance(java.lang.String, a.length);
    for (var i = 0; i < a.length; i++) {
        out[i] = a[i];
    }
    return out;
}

function build() {
    var rows = Math.floor((GameCanvas.screenHeight - Widget.BAR_HEIGHT * 3 - 40) / 20);
    list = new SelectionList(5, Widget.BAR_HEIGHT + 10 + ConnectTask.lineHeight, GameCanvas.screenWidth - 10,
            rows * 20, ["订单", "状态"], [-1, 80]);
    list.showLabels = true;
    list.emptyText = "没有充值记录";
    var orders = [];
    var states = [];
    for (var i = 0; i < ConnectTask.chargeRecords.size(); i++) {
        var p = ConnectTask.chargeRecords.elementAt(i);
        orders.push(String(p.x));
        states.push(p.y == 1 ? "已支付" : "未支付");
    }
    list.addItem("订单", strings(orders), 0, null, null);
    list.addItem("状态", strings(states), 0, null, null);
    list.active = true;
    stale = false;
}

// 28.81 (an order's status) is applied by PacketHandler after this
function input(msg) {
    if (msg.major == 28 && msg.minor == 81) {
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
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT)
            || tapped((GameCanvas.screenWidth - bw) >> 1, by, bw, Widget.BAR_HEIGHT)) {
        page.markDisposed();
        return;
    }
    if (GameCanvas.pointerX != -1) {
        list.onTouch(GameCanvas.pointerX, GameCanvas.pointerY);
    }
    list.onTap();
}

function paint(g) {
    Widget.drawSectionHeader(g, 0, 0, check ? "订单查询" : "充值记录");
    if (list != null) {
        list.render(g);
    }
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    Widget.drawTitledBox(g, "关闭", (GameCanvas.screenWidth - bw) >> 1,
            GameCanvas.screenHeight - Widget.BAR_HEIGHT - 5, bw, Widget.BAR_HEIGHT);
}
