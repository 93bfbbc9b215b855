// Shortcut keys page (the toolbar's tab 1, fifth icon; the side menu): '*' and '#' can each be set
// to open one of the game's pages (the tip "星号井号键可定义为快捷键"). A tap on a key's button
// steps through the choices; 保存 keeps them on the device (RMS "CROWN_QUICKKEY": the two page
// names, "" for none, as the UTF-8 text "star,hash"), which the chat page reads when the key is
// pressed on the map; soft-R or 返回 leaves without saving. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var Draw = com.melmelix.crown.net2.UiManager;
var Pages = com.melmelix.crown.ui3.UiManager;
var ScriptVm = com.melmelix.crown.model.ScriptVm;
var ui2 = com.melmelix.crown.ui2;

var NAMES = ["无", "背包", "装备", "任务", "技能", "坐骑", "宠物", "世界地图", "好友", "系统设置"];
var PAGES = ["", "bag", "equipment", "tasklist", "myskilltree", "ride", "pet", "worldmap", "friendlist", "setting"];
var KEYS = ["*键", "#键"];
var chosen = [0, 0];
var buttons = [];
var save = null;
var back = null;

function start() {
    page.activate(false, true);
    var saved = ScriptVm.loadRecord("CROWN_QUICKKEY");
    if (saved != null) {
        var names = String(new java.lang.String(saved, "UTF-8")).split(",");
        for (var k = 0; k < 2; k++) {
            chosen[k] = Math.max(0, PAGES.indexOf(names[k]));
        }
    }
    page.overlay = new ui2.Menu();
    var h = ConnectTask.lineHeight + 10;
    for (var k = 0; k < 2; k++) {
        var b = new ui2.Control(KEYS[k], 0);
        b.setBounds(30, 60 + k * (h + 10), 100, h);
        page.overlay.add(b);
        buttons.push(b);
    }
    save = new ui2.Control("保存", 0);
    save.setBounds(30, GameCanvas.screenHeight - h - 10, 100, h);
    page.overlay.add(save);
    back = new ui2.Control("返回", 0);
    back.setBounds(GameCanvas.screenWidth - 130, GameCanvas.screenHeight - h - 10, 100, h);
    page.overlay.add(back);
    page.overlay.layout();
}

function update() {
    for (var k = 0; k < 2; k++) {
        if (buttons[k].consumeTrigger()) {
            chosen[k] = (chosen[k] + 1) % PAGES.length;
        }
    }
    if (save.consumeTrigger() || ConnectTask.checkKey(9, true)) {
        // the tap is used up here, not by the map or the toolbar once the page is gone
        GameCanvas.clearTouchState();
        var text = new java.lang.String(PAGES[chosen[0]] + "," + PAGES[chosen[1]]);
        ScriptVm.saveRecord("CROWN_QUICKKEY", text.getBytes("UTF-8"));
        Pages.showDialog("设置已保存", true);
        page.markDisposed();
    } else if (back.consumeTrigger() || ConnectTask.checkKey(10, true)) {
        GameCanvas.clearTouchState();
        page.markDisposed();
    }
}

function paint(g) {
    // anchor 17 = HCENTER | TOP
    Draw.drawStyledText(g, "快捷键", GameCanvas.screenWidth >> 1, 12, 11134198, 2892322, 17);
    page.overlay.paint(g);
    var h = ConnectTask.lineHeight + 10;
    for (var k = 0; k < 2; k++) {
        Draw.drawStyledText(g, NAMES[chosen[k]], 140, 60 + k * (h + 10) + ((h - ConnectTask.fontHeight) >> 1),
                16777215, 991291, 20);
    }
}
