// Battle page. BattleManager opens it twice over: setCurrentAction when a monster
// touches the hero (this page then asks for the battle, 24.1, and closes when 24.3 comes), and
// beginAction when 24.3 has loaded the units. The hero's side (heroUnits and their pets in
// enemyUnits, look 0) stands on the right, the other side (friendUnits and the monsters in
// summonUnits, look 1) on the left. The player picks 攻击 (attack), 技能 (skill) or 逃跑 (escape)
// against the first foe still standing (24.10); the server answers with the round, a run of
// battle.BattleAction records played one after the other. A round that ends the battle (action
// 9) closes the page: BattleManager.reset flushes the hero updates held back during the battle
// (24.21, read by core.PacketParser), whose lines are then shown.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var PacketParser = com.melmelix.crown.core.PacketParser;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var Draw = com.melmelix.crown.net2.UiManager;
var DataReader = com.melmelix.crown.net.DataReader;
var Pages = com.melmelix.crown.ui3.UiManager;
var BM = com.melmelix.crown.battle.BattleManager;
var BattleAction = com.melmelix.crown.battle.BattleAction;
var ScriptVm = com.melmelix.crown.model.ScriptVm;

var COMMANDS = ["攻击", "技能", "逃跑"];

var contact = false;  // opened on contact, waiting for 24.3
var actions = [];     // the round being played
var frame = 0;
var waiting = false;  // a command is out
var over = false;     // the round ends the battle
var escaped = false;

function send(minor, command, target) {
    var m = new DataReader(24, minor);
    if (minor == 1) {
        m.writeInt(target);
    } else {
        m.writeByte(command);
        m.writeInt(target);
    }
    m.finish();
    ConnectTask.executeTask(m);
}

function side(units, x) {
    for (var i = 0; i < units.length; i++) {
        units[i].setPosition(x, (GameCanvas.screenHeight >> 1) + 40 * i);
        units[i].saveLastPosition();
    }
}

function start() {
    page.activate(true, true);
    if (BM.heroUnits == null) {
        contact = true;
        send(1, 0, BM.currentAction.spriteIndex);
        return;
    }
    side(BM.heroUnits, GameCanvas.screenWidth - 80);
    side(BM.enemyUnits, GameCanvas.screenWidth - 40);
    side(BM.friendUnits, 80);
    side(BM.summonUnits, 40);
    BM.setActiveUnit(BM.heroUnits[0]);
    ScriptVm.loadResource(Draw.soundFiles[2]);
}

function input(msg) {
    if (msg.major != 24) {
        return;
    }
    if (msg.minor == 3 && contact) {
        // BattleManager opens the page anew with the units
        page.markDisposed();
    } else if (msg.minor == 10 && !contact) {
        msg.handled = true;
        waiting = false;
        var n = msg.readByte();
        for (var i = 0; i < n; i++) {
            var a = BattleAction.parse(msg.readBytes());
            if (a != null) {
                actions.push(a);
                over = over || a.actionType == 9;
                escaped = escaped || a.actionType == 10;
            }
        }
        BM.refreshUnits(true);
    } else if (msg.minor == 21 && !contact) {
        msg.handled = true;
        PacketParser.handlePacket(msg);
    }
}

function foe() {
    var units = [BM.summonUnits, BM.friendUnits];
    for (var k = 0; k < units.length; k++) {
        for (var i = 0; i < units[k].length; i++) {
            if (!units[k][i].isDead()) {
                return units[k][i];
            }
        }
    }
    return null;
}

function buttonAt(i) {
    var w = GameCanvas.screenWidth / 3;
    return [i * w + 4, GameCanvas.screenHeight - 130, w - 8, ConnectTask.lineHeight + 8];
}

function tapped(b) {
    return GameCanvas.pointerX > b[0] && GameCanvas.pointerX < b[0] + b[2]
            && GameCanvas.pointerY > b[1] && GameCanvas.pointerY < b[1] + b[3];
}

function finish() {
    BM.reset();
    if (escaped) {
        // monsters leave the hero alone until he picks a fight himself (Npc clears it)
        com.melmelix.crown.battle.GameConfig.flags.cooldown = 1;
    }
    var lines = PacketParser.drainMessages();
    if (lines.length > 0) {
        Pages.showDialog(lines.join(""), true);
    }
    ScriptVm.loadResource(Draw.soundFiles[0]);
    page.markDisposed();
}

function update() {
    if (contact) {
        return;
    }
    frame++;
    BM.updateMessages();
    if (actions.length > 0) {
        var a = actions[0];
        a.start();
        a.tick(frame);
        if (a.finished) {
            actions.shift();
            if (actions.length == 0) {
                if (over) {
                    finish();
                } else {
                    BM.refreshUnits(false);
                }
            }
        }
        return;
    }
    if (waiting || foe() == null) {
        return;
    }
    for (var i = 0; i < COMMANDS.length; i++) {
        if (tapped(buttonAt(i)) || (i == 0 && ConnectTask.checkKey(4, true))) {
            waiting = true;
            send(10, i + 1, foe().spriteIndex);
            return;
        }
    }
}

function paint(g) {
    if (contact) {
        return;
    }
    if (actions.length > 0) {
        actions[0].render(g);
        return;
    }
    if (waiting) {
        return;
    }
    for (var i = 0; i < COMMANDS.length; i++) {
        var b = buttonAt(i);
        g.setColor(0x3f2a12);
        g.fillRect(b[0], b[1], b[2], b[3]);
        g.setColor(0xffe9a0);
        g.drawRect(b[0], b[1], b[2] - 1, b[3] - 1);
        // anchor 17 = HCENTER | TOP
        g.drawString(COMMANDS[i], b[0] + (b[2] >> 1), b[1] + 4, 17);
    }
}
