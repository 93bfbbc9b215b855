// Equipment page (toolbar cell 2, ToolbarPanel tab 0 column 3): ui.OptionMenu "人物装备" holds an
// EquipmentPanel over the worn items (GameConfig.flags.statusByType) and the hero's look. 装配
// opens the bag to put something on (its 使用), 卸下 takes off the selected slot's item (21.20;
// the server answers 21.21, which PacketHandler applies to the look, and the bag 21.85), 详情
// shows its details (21.53 / 21.54, page itemdetail). The corner icon or soft-R closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var Item = com.melmelix.crown.battle.Item;
var OptionMenu = com.melmelix.crown.ui.OptionMenu;
var SlotScreen = com.melmelix.crown.ui.SlotScreen;
var Widget = com.melmelix.crown.ui.Widget;
var Pages = com.melmelix.crown.ui3.UiManager;

var menu = null;
var detailAsked = false;
var detailIn = false;

function start() {
    page.activate(true, true);
    menu = new OptionMenu("人物装备");
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function input(msg) {
    if (msg.major == 21 && msg.minor == 54 && detailAsked) {
        detailAsked = false;
        detailIn = true;
    }
}

function update() {
    if (detailIn) {
        detailIn = false;
        Item.requestItemDetail(SlotScreen.selectedItem.typeId, SlotScreen.selectedItem.serial);
        return;
    }
    menu.onTap();
    var panel = menu.getActiveChild();
    var slot = panel.getBarIndex();
    var bw = (GameCanvas.screenWidth - 20) / 3 | 0;
    var bh = ConnectTask.lineHeight + 6;
    var by = GameCanvas.screenHeight - 10 - bh;
    // the panel's 详情 box: right of its text box, which starts under the slots
    var dw = ConnectTask.fontMetrics.stringWidth("详情") + 20;
    var dy = panel.getExtraHeight() + panel.getValue() + 2;
    if (tapped(10, by, bw, bh)) {
        Pages.openPage("bag");
    } else if (tapped(10 + bw, by, bw, bh) && slot >= 0) {
        var m = new DataReader(21, 20);
        m.writeByte(slot);
        ConnectTask.executeTask(m);
    } else if (tapped(GameCanvas.screenWidth - 22 - dw, dy, dw, ConnectTask.lineHeight) && slot >= 0) {
        var worn = GameConfig.flags.statusByType.get(java.lang.Byte.valueOf(slot));
        SlotScreen.selectedItem = worn;
        detailAsked = true;
        Item.requestItemDetail(worn.typeId, worn.serial);
    }
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT)) {
        // the tap closes the page only, not also what lies under it on the map's screen
        GameCanvas.clearTouchState();
        page.markDisposed();
    }
}

function paint(g) {
    menu.render(g);
}
