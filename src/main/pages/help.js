// Help page (the toolbar's 帮助, the main menu): how the game is played, in one text block
// (ui.TextPager, "<cRRGGBB>...</c>" colours), and a back button; soft-R also closes it.
// Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var Draw = com.melmelix.crown.net2.UiManager;
var TextPager = com.melmelix.crown.ui.TextPager;
var Widget = com.melmelix.crown.ui.Widget;
var ui2 = com.melmelix.crown.ui2;

var TEXT = "<cffcc00>行走</c>：方向键，或点击地图上要去的地方。"
        + "<cffcc00>对话</c>：走到NPC身边按确定键，或点击NPC。"
        + "<cffcc00>主菜单</c>：左软键或1键。<cffcc00>聊天</c>：0键。"
        + "<cffcc00>背包</c>：3键。<cffcc00>任务</c>：5键。<cffcc00>世界地图</c>：7键。"
        + "<cffcc00>工具栏</c>：9键显示或隐藏。<cffcc00>状态效果</c>：右软键，或点击屏幕右边的箭头。";
var text = null;
var back = null;

function start() {
    page.activate(false, true);
    text = new TextPager(TEXT, GameCanvas.screenWidth - 30, -1);
    page.overlay = new ui2.Menu();
    var h = ConnectTask.lineHeight + 10;
    back = new ui2.Control("返回", 0);
    back.setBounds((GameCanvas.screenWidth - 100) >> 1, GameCanvas.screenHeight - h - 10, 100, h);
    page.overlay.add(back);
    page.overlay.layout();
}

function update() {
    if (back.consumeTrigger() || ConnectTask.checkKey(10, true)) {
        // the tap is used up here, not by the map or the toolbar once the page is gone
        GameCanvas.clearTouchState();
        page.markDisposed();
    }
}

function paint(g) {
    // anchor 17 = HCENTER | TOP
    Draw.drawStyledText(g, "帮助", GameCanvas.screenWidth >> 1, 12, 11134198, 2892322, 17);
    Widget.drawPressedFrame(g, 8, 36, GameCanvas.screenWidth - 16, text.getLineCount() * ConnectTask.lineHeight + 16);
    text.drawColored(g, 15, 44, 13682880, 991291);
    page.overlay.paint(g);
}
