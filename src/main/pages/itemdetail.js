// Item detail page (Item.requestItemDetail opens it once the 21.54 answer to its 21.53 is in;
// PacketHandler has put that answer into ui.SlotScreen's statics): the general tab with the
// item's text and the sockets tab. The corner icon or soft-R closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var SlotScreen = com.melmelix.crown.ui.SlotScreen;
var Widget = com.melmelix.crown.ui.Widget;

var screen = null;

function start() {
    page.activate(true, true);
    screen = new SlotScreen(null);
}

function update() {
    screen.onTap();
    if (ConnectTask.checkKey(10, true) || (GameCanvas.pointerX >= 0 && GameCanvas.pointerX < 40
            && GameCanvas.pointerY >= 0 && GameCanvas.pointerY < Widget.BAR_HEIGHT)) {
        // the tap closes the page only, not also what lies under it on the map's screen
        GameCanvas.clearTouchState();
        page.markDisposed();
    }
}

function paint(g) {
    screen.render(g);
}
