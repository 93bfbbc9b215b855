// Settings page (the toolbar's 设置, the main menu): the setting bytes MapManager.flagBytes (32,
// as 10.23 brings them) as check boxes, and the display quality MapManager.promptIndex (0 high,
// 1 middle, 2 low: at most 10, 5 or 0 other players drawn). 保存 keeps them on the device (RMS
// "CROWN_OTHER_SETTING" = the 32 bytes, "CROWN_DISPLAY_QUANLIT" = quality, extra) and sends the
// bytes to the server (10.25, see stubs/com/melmelix/stub/GameServer.java); soft-R or 返回
// leaves without saving. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var Draw = com.melmelix.crown.net2.UiManager;
var MapManager = com.melmelix.crown.core.MapManager;
var Pages = com.melmelix.crown.ui3.UiManager;
var ScriptVm = com.melmelix.crown.model.ScriptVm;
var ui2 = com.melmelix.crown.ui2;

// label, setting byte, the value that means checked
var ROWS = [["显示小地图", 7, 0], ["显示自己名字", 8, 0], ["显示聊天信息", 11, 0], ["显示签名", 17, 0],
        ["背景音乐", 15, 1], ["游戏音效", 16, 1]];
var QUALITY = ["高", "中", "低"];
var boxes = [];
var quality = null;
var level = 0;
var save = null;
var back = null;

function start() {
    page.activate(false, true);
    page.overlay = new ui2.Menu();
    var h = ConnectTask.lineHeight + 10;
    for (var i = 0; i < ROWS.length; i++) {
        // a radio control starts checked, a toggle unchecked; both flip on a tap
        var b = new ui2.Control(ROWS[i][0], MapManager.flagBytes[ROWS[i][1]] == ROWS[i][2] ? 2 : 1);
        b.setBounds(30, 40 + i * (h + 4), GameCanvas.screenWidth - 60, h);
        page.overlay.add(b);
        boxes.push(b);
    }
    level = MapManager.promptIndex;
    quality = new ui2.Control("画面质量", 0);
    quality.setBounds(30, 40 + ROWS.length * (h + 4) + 6, 100, h);
    page.overlay.add(quality);
    save = new ui2.Control("保存", 0);
    save.setBounds(30, GameCanvas.screenHeight - h - 10, 100, h);
    page.overlay.add(save);
    back = new ui2.Control("返回", 0);
    back.setBounds(GameCanvas.screenWidth - 130, GameCanvas.screenHeight - h - 10, 100, h);
    page.overlay.add(back);
    page.overlay.layout();
}

function update() {
    if (quality.consumeTrigger()) {
        level = (level + 1) % 3;
    }
    if (save.consumeTrigger() || ConnectTask.checkKey(9, true)) {
        // the tap is used up here, not by the map or the toolbar once the page is gone
        GameCanvas.clearTouchState();
        for (var i = 0; i < ROWS.length; i++) {
            MapManager.flagBytes[ROWS[i][1]] = boxes[i].isChecked() ? ROWS[i][2] : 1 - ROWS[i][2];
        }
        MapManager.promptIndex = level;
        ScriptVm.saveRecord("CROWN_OTHER_SETTING", MapManager.flagBytes);
        var q = java.lang.reflect.Array.newInstance(java.lang.Byte.TYPE, 2);
        q[0] = level;
        q[1] = MapManager.displayExtra;
        ScriptVm.saveRecord("CROWN_DISPLAY_QUANLIT", q);
        var m = new DataReader(10, 25);
        for (var i = 0; i < 32; i++) {
            m.writeByte(MapManager.flagBytes[i]);
        }
        m.finish();
        ConnectTask.executeTask(m);
        Pages.showDialog("设置已保存", true);
        page.markDisposed();
    } else if (back.consumeTrigger() || ConnectTask.checkKey(10, true)) {
        GameCanvas.clearTouchState();
        page.markDisposed();
    }
}

function paint(g) {
    // anchor 17 = HCENTER | TOP
    Draw.drawStyledText(g, "系统设置", GameCanvas.screenWidth >> 1, 12, 11134198, 2892322, 17);
    page.overlay.paint(g);
    var h = ConnectTask.lineHeight + 10;
    Draw.drawStyledText(g, QUALITY[level], 140, 40 + ROWS.length * (h + 4) + 6 + ((h - ConnectTask.fontHeight) >> 1),
            16777215, 991291, 20);
}
