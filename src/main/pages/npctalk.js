// NPC talk page (opened by the server's 20.50 "npctalk" in answer to a talk, 20.65): asks for the
// NPC's words (20.67), shows them with the NPC and its options in a ui.OptionPanel, and sends the
// option chosen (20.68). The server answers with a dialog (20.51) or closes the page (20.50
// "close"); 返回, a tap beside the panel or soft-right closes it here.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var Npc = com.melmelix.crown.actor.Npc;
var OptionPanel = com.melmelix.crown.ui.OptionPanel;

var npc = 0;
var panel = null;

function start() {
    // a page over the map
    page.activate(true, true);
    npc = Npc.activeNpc.spriteIndex;
    var m = new DataReader(20, 67);
    m.writeInt(npc);
    m.finish();
    ConnectTask.executeTask(m);
}

// i32 npc, UTF text, i8 n, n x UTF option
function input(msg) {
    if (msg.major != 20 || msg.minor != 67) {
        return;
    }
    msg.handled = true;
    var id = msg.readInt();
    var text = msg.readString();
    var n = msg.readByte();
    var options = java.lang.reflect.Array.newInstance(java.lang.String, n);
    for (var i = 0; i < n; i++) {
        options[i] = msg.readString();
    }
    panel = new OptionPanel(id, text, options, null);
}

function update() {
    if (panel == null) {
        return;
    }
    panel.onTap();
    var chosen = panel.getBarIndex();
    if (chosen >= 0) {
        var m = new DataReader(20, 68);
        m.writeInt(npc);
        m.writeByte(chosen);
        m.finish();
        ConnectTask.executeTask(m);
    } else if (ConnectTask.checkKey(10, true)) {
        page.markDisposed();
        GameCanvas.clearTouchState();
    }
}

function paint(g) {
    if (panel != null) {
        panel.render(g);
    }
}
