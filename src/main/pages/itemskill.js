// Forging page (ToolbarPanel tab 2 column 1): ui.CraftMenu in forge mode (1), tabs 武器 防具 饰品.
// CraftMenu asks for a tab's list itself (21.72, the tab); the answer (21.72, see the server)
// fills it through setItems. 锻造 makes the selected item (21.73, its id; the server answers with
// a hero update 21.1 that puts it in the bag). The corner icon or soft-R closes the page.
// compounditem.js is the same page in compose mode (2).
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var MODE = 1;
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var CraftMenu = com.melmelix.crown.ui.CraftMenu;
var Widget = com.melmelix.crown.ui.Widget;
var Pages = com.melmelix.crown.ui3.UiManager;
var Arrays = java.lang.reflect.Array;
var Type = { i: java.lang.Integer.TYPE, s: java.lang.Short.TYPE, b: java.lang.Byte.TYPE,
        z: java.lang.Boolean.TYPE, t: java.lang.String };

var menu = null;

function start() {
    page.activate(true, true);
    menu = new CraftMenu(MODE);
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

// 21.72: i8 n, n x (i32 group, i32 icon, UTF name, UTF text, i16 level, i16 points, i32 x5, bool
// enabled, i32 itemId, i8 tier)
function input(msg) {
    if (msg.major != 21 || msg.minor != 72) {
        return;
    }
    msg.handled = true;
    var n = Number(msg.readByte());
    var kinds = "iittssiiiiizib";
    var cols = [];
    for (var k = 0; k < kinds.length; k++) {
        cols.push(Arrays.newInstance(Type[kinds.charAt(k)], n));
    }
    for (var i = 0; i < n; i++) {
        for (var k = 0; k < kinds.length; k++) {
            var c = kinds.charAt(k);
            cols[k][i] = c == "i" ? msg.readInt() : c == "t" ? msg.readString() : c == "s" ? msg.readShort()
                    : c == "z" ? msg.readBoolean() : msg.readByte();
        }
    }
    menu.setItems(n, cols[0], cols[1], cols[2], cols[3], cols[4], cols[5], cols[6], cols[7], cols[8],
            cols[9], cols[10], cols[11], cols[12], cols[13]);
    menu.layoutRows();
    menu.updateScrollbar();
    // CraftMenu.render closes its waiting dialog once this is set
    ConnectTask.initialized = true;
}

function update() {
    menu.onTap();
    var bh = ConnectTask.lineHeight + 6;
    if (tapped(10, GameCanvas.screenHeight - 10 - bh, (GameCanvas.screenWidth - 20) >> 2, bh)
            && menu.isSelectedEnabled()) {
        var m = new DataReader(21, 73);
        m.writeInt(menu.getSelectedId());
        ConnectTask.executeTask(m);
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
