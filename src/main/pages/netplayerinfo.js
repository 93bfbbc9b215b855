// Other player's details page (server 21.44, asked for from the player menu): ui.PlayerInfoScreen
// of the player locked as Player.lockedTarget, whose record 21.44 has just updated. Soft-right or
// the corner icon of the screen's title bar closes the page.
// Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var PlayerInfoScreen = com.melmelix.crown.ui.PlayerInfoScreen;
var Widget = com.melmelix.crown.ui.Widget;

var screen = null;

function start() {
    page.activate(false, true);
    screen = new PlayerInfoScreen(GameConfig.flags.lockedTarget.spriteIndex);
}

function update() {
    screen.onTap();
    if (ConnectTask.checkKey(10, true) || GameCanvas.pointerX >= 0 && GameCanvas.pointerX < 40
            && GameCanvas.pointerY >= 0 && GameCanvas.pointerY < Widget.BAR_HEIGHT) {
        page.markDisposed();
    }
}

function paint(g) {
    screen.render(g);
}
