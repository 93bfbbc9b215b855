// Skills page (ToolbarPanel tab 2 column 0): ui.OptionMenu "技能列表" lists the hero's skills
// (GameConfig.flags.equipItems, battle.SkillInfo from the hero record): name, level and, for the
// selected row, its text. A name not known yet is asked for by SkillInfo.getName (21.97); the
// list is filled again when the answer (21.98) is in. The corner icon or soft-R closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var OptionMenu = com.melmelix.crown.ui.OptionMenu;
var Widget = com.melmelix.crown.ui.Widget;

var COLUMNS = ["技能", "等级", "desc:说明"];
var menu = null;
var refill = false;

function start() {
    page.activate(true, true);
    var w = GameCanvas.screenWidth;
    menu = new OptionMenu("技能列表", null, COLUMNS, [w >> 1, (w >> 1) - 20, 0], false, false, 0);
    fill();
}

function fill() {
    var skills = GameConfig.flags.equipItems;
    var names = [], levels = [], texts = [];
    for (var i = 0; i < skills.size(); i++) {
        var s = skills.elementAt(i);
        names.push(s.getName());
        levels.push(String(s.level));
        texts.push(s.label + "  等级 " + s.level);
    }
    menu.setItemsWithWidths(COLUMNS[0], names, 0, null, null);
    menu.setItemsWithWidths(COLUMNS[1], levels, 0, null, null);
    menu.setItemsWithWidths(COLUMNS[2], texts, 0, null, null);
}

function input(msg) {
    if (msg.major == 21 && msg.minor == 98) {
        // PacketHandler stores the name after the pages: fill again on the next update
        refill = true;
    }
}

function update() {
    if (refill) {
        refill = false;
        fill();
    }
    menu.onTap();
    if (ConnectTask.checkKey(10, true) || (GameCanvas.pointerX >= 0 && GameCanvas.pointerX < 40
            && GameCanvas.pointerY >= 0 && GameCanvas.pointerY < Widget.BAR_HEIGHT)) {
        // the tap closes the page only, not also what lies under it on the map's screen
        GameCanvas.clearTouchState();
        page.markDisposed();
    }
}

function paint(g) {
    menu.render(g);
}
