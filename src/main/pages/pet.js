// Pet page (the toolbar's pet icon): ui.PetPanel over the hero's pets (Player.skills). The panel
// itself asks for a pet's details (46.1) when a tab needs them; PacketHandler applies the answer
// (46.2) and the panel redraws. Soft-R or the corner icon closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var PetPanel = com.melmelix.crown.ui.PetPanel;
var Widget = com.melmelix.crown.ui.Widget;

var screen = null;

function start() {
    page.activate(true, true);
    screen = new PetPanel();
}

function update() {
    if (ConnectTask.checkKey(10, true) || (GameCanvas.pointerX >= 0 && GameCanvas.pointerX < 40
            && GameCanvas.pointerY >= 0 && GameCanvas.pointerY < Widget.BAR_HEIGHT)) {
        page.markDisposed();
        return;
    }
    screen.onTap();
}

function paint(g) {
    screen.render(g);
}
