// Skills page (ToolbarPanel tab 2 column 0): ui.OptionMenu "技能列表" lists the hero's skills
// (GameConfig.flags.equipItems, battle.SkillInfo from the hero record): name, level and, for the
// selected row, its text. A name not known yet is asked for by SkillInfo.getName (21.97); the
// list is filled again when the answer (21.98) is in. 训练 trains the selected skill (42.6 i32 skill
// id); the answer is what PacketHandler already applies: 42.6 for the hero (owner -1,
// Player.setCompanionState: the skill's new level) and 21.1 attribute 59 (PacketParser:
// Player.skillPoints); the list is filled again with the new level. An error answer (no skill
// points left) shows as a dialog. The corner icon or soft-R closes the page.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var OptionMenu = com.melmelix.crown.ui.OptionMenu;
var Widget = com.melmelix.crown.ui.Widget;
var Pages = com.melmelix.crown.ui3.UiManager;

var COLUMNS = ["技能", "等级", "desc:说明"];
var menu = null;
var refill = false;
var training = false;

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
    if (msg.major == 42 && msg.minor == 6 && training) {
        training = false;
        Pages.clearDialog();
        if (msg.isError()) {
            msg.handled = true;
            Pages.showDialog(msg.errorText, true);
        } else {
            // PacketHandler sets the level after the pages, as for 21.98
            refill = true;
        }
    }
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function update() {
    if (refill) {
        refill = false;
        fill();
    }
    menu.onTap();
    var skills = GameConfig.flags.equipItems;
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    var bh = ConnectTask.lineHeight + 6;
    if (!training && skills.size() > 0
            && tapped((GameCanvas.screenWidth - bw) >> 1, GameCanvas.screenHeight - 5 - bh, bw, bh)) {
        GameCanvas.clearTouchState();
        var m = new DataReader(42, 6);
        m.writeInt(skills.elementAt(menu.getBarIndex()).itemId);
        m.finish();
        ConnectTask.executeTask(m);
        training = true;
        Pages.startLoadingDialog();
    }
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
