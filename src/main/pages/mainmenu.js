// Main menu page (soft-L or '1' on the map, the narrow toolbar's first cell): the game's windows
// as a column of buttons (ui2 controls on page.overlay). A button opens its page and closes the
// menu; 聊天 presses '0' for the chat page; 战斗快捷语 shows ui.QuickMsgPanel, as SideMenu's
// entry does; soft-R or 返回游戏 closes the menu. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var Draw = com.melmelix.crown.net2.UiManager;
var Pages = com.melmelix.crown.ui3.UiManager;
var QuickMsgPanel = com.melmelix.crown.ui.QuickMsgPanel;
var ui2 = com.melmelix.crown.ui2;

// label, page name ("" for the entries handled in update)
var ENTRIES = [["角色", "playerinfo"], ["背包", "bag"], ["装备", "equipment"], ["任务", "tasklist"],
        ["技能", "myskilltree"], ["宠物", "pet"], ["坐骑", "ride"], ["好友", "friendlist"],
        ["聊天", ""], ["战斗快捷语", ""], ["设置", "setting"], ["帮助", "help"], ["返回游戏", ""]];
var buttons = [];

function start() {
    page.activate(false, true);
    page.overlay = new ui2.Menu();
    var h = ConnectTask.lineHeight + 10;
    var w = (GameCanvas.screenWidth - 30) >> 1;
    for (var i = 0; i < ENTRIES.length; i++) {
        var b = new ui2.Control(ENTRIES[i][0], 0);
        b.setBounds(10 + (i % 2) * (w + 10), 40 + (i >> 1) * (h + 8), w, h);
        page.overlay.add(b);
        buttons.push(b);
    }
    page.overlay.layout();
}

function update() {
    if (ConnectTask.checkKey(10, true)) {
        page.markDisposed();
        return;
    }
    for (var i = 0; i < buttons.length; i++) {
        if (!buttons[i].consumeTrigger()) {
            continue;
        }
        // the tap is used up here, not by the map or the toolbar once the menu is gone
        GameCanvas.clearTouchState();
        var name = ENTRIES[i][1];
        if (name != "") {
            Pages.openPage(name);
        } else if (i == 8) {
            ConnectTask.setKey(48, true);
        } else if (i == 9) {
            new QuickMsgPanel();
            QuickMsgPanel.refresh();
        }
        page.markDisposed();
        return;
    }
}

function paint(g) {
    // anchor 17 = HCENTER | TOP
    Draw.drawStyledText(g, "主菜单", GameCanvas.screenWidth >> 1, 12, 11134198, 2892322, 17);
    page.overlay.paint(g);
}
