// Face-to-face trade (the server opens it with 28.28 after the player menu's 交易; SlotManager
// holds the trade id as pageIndex and the title as message): the hero's offer (ui2.ItemGrid over
// SlotManager.upperSlots), the other side's (ItemGrid over lowerSlots) and the bag (ui2.ListWidget,
// SlotManager.listener: the offered cells are marked). 放入 offers the selected bag item (28.29
// tradeId, serial, bag cell; 28.29 from the server fills the slots), 确定 closes the deal (28.30;
// 28.81 the result, then the bag), 取消 or soft-R calls it off (28.27; 28.27 back clears the slots).
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var Draw = com.melmelix.crown.net2.UiManager;
var SlotManager = com.melmelix.crown.battle.SlotManager;
var Widget = com.melmelix.crown.ui.Widget;
var ui2 = com.melmelix.crown.ui2;

var mine = null;
var theirs = null;
var bag = null;
var offer = null;
var deal = null;
var cancel = null;
var asked = false;

function start() {
    page.activate(true, true);
    page.overlay = new ui2.Menu();
    var w = GameCanvas.screenWidth;
    var top = Widget.BAR_HEIGHT + ConnectTask.lineHeight + 10;
    mine = new ui2.ItemGrid("mine", 8, 1);
    mine.setBounds(10, top, (w >> 1) - 10, 44);
    theirs = new ui2.ItemGrid("theirs", 8, 0);
    theirs.setBounds((w >> 1) + 10, top, (w >> 1) - 10, 44);
    bag = new ui2.ListWidget("bag", 24);
    bag.setBounds(10, top + 44 + ConnectTask.lineHeight + 16, w - 20, 88);
    SlotManager.listener = bag;
    var h = ConnectTask.lineHeight + 8;
    var bw = (w - 40) / 3 | 0;
    var by = GameCanvas.screenHeight - h - 10;
    offer = new ui2.Control("放入", 0);
    offer.setBounds(10, by, bw, h);
    deal = new ui2.Control("确定", 0);
    deal.setBounds(20 + bw, by, bw, h);
    cancel = new ui2.Control("取消", 0);
    cancel.setBounds(30 + 2 * bw, by, bw, h);
    var all = [mine, theirs, bag, offer, deal, cancel];
    for (var i = 0; i < all.length; i++) {
        page.overlay.add(all[i]);
    }
    page.overlay.layout();
    mine.computeLayout();
    theirs.computeLayout();
    bag.computeLayout();
}

function send(minor) {
    var m = new DataReader(28, minor);
    m.writeInt(SlotManager.pageIndex);
    if (minor == 29) {
        var cell = bag.getSelected();
        m.writeInt(bag.itemAt(cell).serial);
        m.writeInt(cell);
    }
    ConnectTask.executeTask(m);
}

// the deal's end (28.81) or the cancel (28.27) closes the page; PacketHandler shows the notice
function input(msg) {
    if (msg.major == 28 && (msg.minor == 81 || msg.minor == 27)) {
        page.markDisposed();
    }
}

function update() {
    if (offer.consumeTrigger() && bag.getSelected() >= 0 && !bag.isCellEnabled(bag.getSelected())) {
        GameCanvas.clearTouchState();
        send(29);
    } else if (deal.consumeTrigger() && !asked) {
        GameCanvas.clearTouchState();
        asked = true;
        send(30);
    } else if ((cancel.consumeTrigger() || ConnectTask.checkKey(10, true)) && !asked) {
        GameCanvas.clearTouchState();
        asked = true;
        send(27);
    }
}

function destroy() {
    SlotManager.clearAll();
    SlotManager.listener = null;
}

function paint(g) {
    var w = GameCanvas.screenWidth;
    var top = Widget.BAR_HEIGHT + ConnectTask.lineHeight + 10;
    Widget.drawSectionHeader(g, 0, 0, SlotManager.message);
    Draw.drawOutlinedText(g, "我方", 12, top - ConnectTask.lineHeight - 2, -1, 991291);
    Draw.drawOutlinedText(g, "对方", (w >> 1) + 12, top - ConnectTask.lineHeight - 2, -1, 991291);
    Draw.drawOutlinedText(g, "背包", 12, top + 44 + 8, -1, 991291);
    page.overlay.paint(g);
}
