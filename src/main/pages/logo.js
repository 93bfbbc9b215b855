// Logo page (the first page, opened by GameCanvas at the first paint): the game's name centred
// on the black screen for about 2 s, then the login page opens and this page closes. A logout
// shows it again over the login page that ConnectTask.resetToLogin opened.
// Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var Draw = com.melmelix.crown.net2.UiManager;
var Pages = com.melmelix.crown.ui3.UiManager;

var shownAt = 0;

function start() {
    shownAt = java.lang.System.currentTimeMillis();
}

function paint(g) {
    // anchor 17 = HCENTER | TOP
    Draw.drawStyledText(g, "Crown", GameCanvas.screenWidth >> 1,
            (GameCanvas.screenHeight - ConnectTask.fontHeight) >> 1, 11134198, 2892322, 17);
}

function update() {
    if (shownAt > 0 && java.lang.System.currentTimeMillis() - shownAt >= 2000) {
        shownAt = 0;
        // after a logout (ConnectTask.resetToLogin replays the start) the login page is open
        if (!Pages.isPageOpen("login")) {
            Pages.openPage("login");
        }
        page.markDisposed();
    }
}
