// Chat page: the character page opens it when the hero enters; UiStack keeps it on top of the
// other pages. Hidden, it keeps the chat lines and draws nothing; '0' (the toolbar's chat icon)
// shows ui.ChatScreen: seven channel tabs, the native input field, emotes and quick phrases (RMS
// "quickMsg"), whisper target; its send button sends 22.1 (ChatScreen builds it). Soft-R or the
// arrow at the top left hides it again. Hidden, on the map alone, '*' and '#' open the pages
// that the quickmenu page set for them (RMS "CROWN_QUICKKEY").
// Every 22.1 line (i32 sender id, UTF name, i32 channel, UTF target, UTF text, i32 x3, i32 horn;
// channel 0 system, -1 world, -2 area, -11 faction, -3 guild, -5 team, -6 private) goes to its
// tab, to the scroller over the map (battle.ScrollNotice) and, for system lines and horn lines,
// to the notice marquee (GameCanvas.addMessage). PacketHandler reads it too (the bubble).
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var Pages = com.melmelix.crown.ui3.UiManager;
var ScrollNotice = com.melmelix.crown.battle.ScrollNotice;
var ChatScreen = com.melmelix.crown.ui.ChatScreen;
var ChatState = com.melmelix.crown.ui.ChatState;
var Widget = com.melmelix.crown.ui.Widget;
var ScriptVm = com.melmelix.crown.model.ScriptVm;

var TAB_OF = { "0": 0, "-1": 1, "-2": 2, "-11": 3, "-3": 4, "-5": 5, "-6": 6 };
var TAG = ["[系]", "[世]", "[地]", "[阵]", "[会]", "[队]", "[私]"];
var COLOR = [16776960, 16763904, 16777215, 16750950, 6737151, 6750054, 16738047];
// per tab: the lines (newest first) and their colours
var lines = [[], [], [], [], [], [], []];
var colors = [[], [], [], [], [], [], []];
var screen = null;
var shownTab = -1;

function start() {
    page.activate(true, false);
}

function show() {
    screen = new ChatScreen();
    shownTab = -1;
    ChatScreen.markPending();
    page.activate(false, true);
    page.setHidden(true);
}

function hide() {
    ChatState.refreshChat();
    screen = null;
    page.activate(true, false);
}

function input(msg) {
    if (msg.major != 22 || msg.minor != 1) {
        return;
    }
    if (msg.isError()) {
        msg.handled = true;
        Pages.showDialog(msg.errorText, true);
        return;
    }
    msg.readInt();
    var name = String(msg.readString());
    var tab = TAB_OF[String(msg.readInt())];
    var target = String(msg.readString());
    var text = String(msg.readString());
    msg.readInt();
    msg.readInt();
    msg.readInt();
    var horn = msg.readInt();
    if (tab == undefined) {
        tab = 2;
    }
    // ChatScreen finds the sender as "NAME 悄..." on the private tab, "[x]NAME 说..." on the others
    var line = tab == 0 ? TAG[0] + text : tab == 6 ? name + " 悄悄对" + target + "说：" + text
            : TAG[tab] + name + " 说：" + text;
    lines[tab].unshift(line);
    colors[tab].unshift(COLOR[tab]);
    ScrollNotice.addMessage(TAG[tab], tab == 0 ? text : name + "：" + text, COLOR[tab], tab);
    if (tab == 0 || horn == 1) {
        GameCanvas.addMessage(tab == 0 ? text : name + "：" + text, COLOR[tab], false);
    }
    shownTab = -1;
}

function update() {
    if (screen == null) {
        if (ConnectTask.checkKey(11, true)) {
            show();
        } else if (Pages.getLayer().getPageCount() == 1) {
            // slot 22 is '*', 21 '#'
            var key = ConnectTask.checkKey(22, true) ? 0 : ConnectTask.checkKey(21, true) ? 1 : -1;
            var saved = key < 0 ? null : ScriptVm.loadRecord("CROWN_QUICKKEY");
            if (saved != null) {
                var name = String(new java.lang.String(saved, "UTF-8")).split(",")[key];
                if (name != "") {
                    Pages.openPage(name);
                }
            }
        }
        return;
    }
    if (ConnectTask.checkKey(10, true) || GameCanvas.pointerX >= 0 && GameCanvas.pointerX < 35
            && GameCanvas.pointerY >= 0 && GameCanvas.pointerY < Widget.BAR_HEIGHT) {
        GameCanvas.clearTouchState();
        hide();
        return;
    }
    screen.onTap();
    var tab = screen.getTabIndex();
    if (tab != shownTab) {
        shownTab = tab;
        screen.addChannel("聊天信息", lines[tab], colors[tab]);
    }
}

function paint(g) {
    if (screen != null) {
        screen.render(g);
    }
}

function destroy() {
    if (screen != null) {
        hide();
    }
}
