// Player menu (fire next to one other player, or a row of the nearby list; the player is
// GameConfig.flags.lockedTarget): 交易 asks for a face-to-face trade (28.28 playerId; the server
// opens f2ftrade with its 28.28), 组队 invites him into a team (32.14 playerId; 32.15 the team),
// 求婚 proposes (50.15 op 1, playerId; 50.6 the partner and 50.16 the result), 查看资料 asks for
// his details (21.43 playerId; its answer 21.44 opens the page netplayerinfo), 私聊 opens the chat
// on its private tab with him as the target. 关闭 or soft-R closes the menu, as does each choice.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var Draw = com.melmelix.crown.net2.UiManager;
var GameConfig = com.melmelix.crown.battle.GameConfig;
var Widget = com.melmelix.crown.ui.Widget;
var ui2 = com.melmelix.crown.ui2;

var CHOICES = ["交易", "组队", "求婚", "查看资料", "私聊", "关闭"];
var target = null;
var buttons = [];
var top = 0;

function start() {
    target = GameConfig.flags.lockedTarget;
    page.activate(false, true);
    page.overlay = new ui2.Menu();
    var h = ConnectTask.lineHeight + 8;
    top = (GameCanvas.screenHeight - CHOICES.length * (h + 6)) >> 1;
    for (var i = 0; i < CHOICES.length; i++) {
        var b = new ui2.Control(CHOICES[i], 0);
        b.setBounds((GameCanvas.screenWidth - 120) >> 1, top + i * (h + 6), 120, h);
        page.overlay.add(b);
        buttons.push(b);
    }
    page.overlay.layout();
}

function send(major, minor, op) {
    var m = new DataReader(major, minor);
    if (op > 0) {
        m.writeByte(op);
    }
    m.writeInt(target.spriteIndex);
    m.finish();
    ConnectTask.executeTask(m);
}

function update() {
    var chosen = -1;
    for (var i = 0; i < buttons.length; i++) {
        if (buttons[i].consumeTrigger()) {
            chosen = i;
        }
    }
    if (chosen == -1 && !ConnectTask.checkKey(10, true)) {
        return;
    }
    GameCanvas.clearTouchState();
    if (chosen == 0) {
        send(28, 28, 0);
    } else if (chosen == 1) {
        send(32, 14, 0);
    } else if (chosen == 2) {
        send(50, 15, 1);
    } else if (chosen == 3) {
        send(21, 43, 0);
    } else if (chosen == 4) {
        // ChatScreen reads the pending whisper when the chat page ('0') shows it
        GameConfig.flags.whisperTarget = target.name;
        com.melmelix.crown.ui.ChatState.chatActive = true;
        ConnectTask.setKey(48, true);
    }
    page.markDisposed();
}

function paint(g) {
    var h = ConnectTask.lineHeight + 8;
    Widget.drawBevelBox(g, ((GameCanvas.screenWidth - 120) >> 1) - 10, top - h - 10, 140,
            CHOICES.length * (h + 6) + h + 14, 991291, 15984063, 13411183, 0);
    // anchor 17 = HCENTER | TOP
    Draw.drawStyledText(g, target.name, GameCanvas.screenWidth >> 1, top - h, 16773120, 991291, 17);
    page.overlay.paint(g);
}
