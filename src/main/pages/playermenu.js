// Player menu page (fire next to one other player, or a player chosen in the nearby list
// ui.PlayerListPanel): the player locked as Player.lockedTarget, his name and level, and two
// buttons: 查看资料 asks the server for his details (21.43; its answer 21.44 opens the page
// netplayerinfo), 返回 (or soft-right) closes the menu. The map stays shown under it.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var Draw = com.melmelix.crown.net2.UiManager;
var Widget = com.melmelix.crown.ui.Widget;
var ui2 = com.melmelix.crown.ui2;

var target = null;
var look = null;
var back = null;
var top = 0;

function start() {
    // a page over the map (not an opaque one)
    page.activate(true, true);
    target = GameConfig.flags.lockedTarget;
    var w = GameCanvas.screenWidth;
    var h = ConnectTask.lineHeight + 10;
    top = (GameCanvas.screenHeight >> 1) - 2 * h;
    page.overlay = new ui2.Menu();
    look = new ui2.Control("查看资料", 0);
    look.setBounds((w - 120) >> 1, top + h + 8, 120, h);
    back = new ui2.Control("返回", 0);
    back.setBounds((w - 120) >> 1, top + 2 * h + 16, 120, h);
    page.overlay.add(look);
    page.overlay.add(back);
    page.overlay.layout();
}

function update() {
    if (ConnectTask.checkKey(10, true) || back.consumeTrigger()) {
        page.markDisposed();
        // the tap that closed the page is not a tap on the map
        GameCanvas.clearTouchState();
    } else if (look.consumeTrigger()) {
        var m = new DataReader(21, 43);
        m.writeInt(target.spriteIndex);
        m.finish();
        ConnectTask.executeTask(m);
        page.markDisposed();
        GameCanvas.clearTouchState();
    }
}

function paint(g) {
    var w = GameCanvas.screenWidth;
    var h = ConnectTask.lineHeight + 10;
    Widget.drawSmallBox(g, (w - 160) >> 1, top - 6, 160, 3 * h + 36, 3813456);
    // anchor 17 = HCENTER | TOP
    Draw.drawStyledText(g, target.name + "  Lv." + target.level, w >> 1, top, 16770432, 0, 17);
    page.overlay.paint(g);
}
