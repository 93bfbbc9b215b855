// Bag page ('3', toolbar cell 3, ToolbarPanel tab 0 column 1, the chat menu): ui.OptionMenu
// "道具" holds a GoodsGrid over the hero's bag (GameConfig.flags.skillSlotList, bagSize cells).
// Buttons under the grid: 使用 uses the selected item (Item.use, 21.30; worn items are put on),
// 左键/右键 put it in the left or right quick slot, 详情 asks for its details (Item.requestItemDetail,
// 21.53) and opens page itemdetail once 21.54 is in. The corner icon or soft-R closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var Item = com.melmelix.crown.battle.Item;
var OptionMenu = com.melmelix.crown.ui.OptionMenu;
var SlotScreen = com.melmelix.crown.ui.SlotScreen;
var Widget = com.melmelix.crown.ui.Widget;

var LABELS = ["使用", "左键", "右键", "详情"];
var menu = null;
var detailAsked = false;
var detailIn = false;
var buttonY = 0;

function start() {
    page.activate(true, true);
    menu = new OptionMenu("道具", null, null, -2, 0, true, true);
    var h = GameCanvas.screenHeight;
    buttonY = Widget.BAR_HEIGHT + 10 + (h >> 1) - (h >> 3) + 10;
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function selected() {
    var i = menu.getBarIndex();
    return i < 0 ? null : menu.getActiveChild().getItems().elementAt(i);
}

function input(msg) {
    if (msg.major == 21 && msg.minor == 54 && detailAsked) {
        detailAsked = false;
        // PacketHandler fills SlotScreen after the pages: the page opens on the next update
        detailIn = true;
    }
}

function update() {
    if (detailIn) {
        detailIn = false;
        var shown = SlotScreen.selectedItem;
        Item.requestItemDetail(shown.typeId, shown.serial);
        return;
    }
    menu.onTap();
    var w = (GameCanvas.screenWidth - 20) >> 2;
    var item = selected();
    for (var i = 0; i < LABELS.length; i++) {
        if (!tapped(10 + i * w, buttonY, w, Widget.BAR_HEIGHT) || item == null) {
            continue;
        }
        if (i == 0) {
            item.use();
        } else if (i == 1) {
            GameConfig.flags.leftQuickItem = item;
            GameConfig.flags.leftQuickItemId = item.serial;
        } else if (i == 2) {
            GameConfig.flags.rightQuickItem = item;
            GameConfig.flags.rightQuickItemId = item.serial;
        } else {
            SlotScreen.selectedItem = item;
            detailAsked = true;
            Item.requestItemDetail(item.typeId, item.serial);
        }
    }
    if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT)) {
        // the tap closes the page only, not also what lies under it on the map's screen
        GameCanvas.clearTouchState();
        page.markDisposed();
    }
}

function paint(g) {
    menu.render(g);
    var w = (GameCanvas.screenWidth - 20) >> 2;
    for (var i = 0; i < LABELS.length; i++) {
        Widget.drawTitledBox(g, LABELS[i], 10 + i * w, buttonY, w - 4, Widget.BAR_HEIGHT);
    }
}
