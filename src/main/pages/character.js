// Character page (login opens it once logged in): ui.CharacterScreen lists the account's
// characters (list 10.3), creates one (10.5: gender, race, class and the name typed in the
// screen's own name box), deletes one (10.7) and enters with one (10.9). The server answers the
// enter with 10.21 and 10.23, which PacketHandler turns into the hero; the page then closes.
// Messages: see stubs/com/melmelix/stub/GameServer.java. Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var Pages = com.melmelix.crown.ui3.UiManager;
var CharacterScreen = com.melmelix.crown.ui.CharacterScreen;
var Widget = com.melmelix.crown.ui.Widget;

var screen = null;
var roles = [];
var creating = false;
var waiting = false;
var asking = false;

// value: the name for 10.5, the role id for 10.7 and 10.9
function send(minor, value) {
    var m = new DataReader(10, minor);
    if (minor == 5) {
        m.writeString(value);
        m.writeByte(screen.getDraftGender());
        m.writeByte(screen.getDraftRace());
        m.writeByte(screen.getDraftClass());
    } else if (value != null) {
        m.writeInt(value);
    }
    m.finish();
    ConnectTask.executeTask(m);
    waiting = true;
    Pages.startLoadingDialog();
}

function start() {
    page.activate(false, true);
    screen = new CharacterScreen();
    send(3, null);
}

// list = i8 n, n x (i32 roleId, UTF name, i8 gender, i8 race, i8 job, i8 level, UTF scene)
function readList(msg) {
    var n = msg.readByte();
    var list = new CharacterScreen();
    roles = [];
    for (var i = 0; i < n; i++) {
        roles.push(msg.readInt());
        var name = msg.readString();
        var gender = msg.readByte();
        var race = msg.readByte();
        var job = msg.readByte();
        var level = msg.readByte();
        list.addActor(name, gender, race, job, msg.readString(), level, -1, -1, -1, -1, 0, 0, 0, 0);
    }
    screen = list;
    creating = false;
}

function input(msg) {
    if (msg.major != 10) {
        return;
    }
    if (msg.minor == 23) {
        // the hero is made: PacketHandler reads this message after the page; the chat page
        // stays open (hidden) from now on
        Pages.clearDialog();
        Pages.openPage("chat");
        page.markDisposed();
        return;
    }
    if (msg.minor == 3 || msg.minor == 5 || msg.minor == 7 || msg.minor == 9) {
        msg.handled = true;
        waiting = false;
        Pages.clearDialog();
        if (msg.isError()) {
            Pages.showDialog(msg.errorText, false);
        } else if (msg.minor != 9) {
            readList(msg);
            if (msg.minor == 5) {
                screen.setSelectedIndex(roles.length - 1);
            }
        }
    }
}

function tapped(x, y, w, h) {
    return GameCanvas.pointerX > x && GameCanvas.pointerX < x + w
            && GameCanvas.pointerY > y && GameCanvas.pointerY < y + h;
}

function update() {
    if (waiting || asking) {
        return;
    }
    screen.onTap();
    var bw = (GameCanvas.screenWidth - 20) >> 1;
    var bh = ConnectTask.lineHeight + 6;
    var by = GameCanvas.screenHeight - 5 - bh;
    if (creating) {
        // soft-L or the 确定 box creates, soft-R or the corner icon goes back to the list
        if (ConnectTask.checkKey(9, true) || tapped((GameCanvas.screenWidth - bw) >> 1, by, bw, bh)) {
            var name = String(screen.getNameInput()).trim();
            screen.setDraftName(name);
            if (name == "") {
                Pages.showDialog("名字不能为空", false);
            } else {
                send(5, name);
            }
        } else if (ConnectTask.checkKey(10, true) || tapped(-1, -1, 40, Widget.BAR_HEIGHT)) {
            screen.setMode(0);
            creating = false;
        }
        return;
    }
    if (screen.isCreatePending()) {
        screen.setCreatePending(false);
        screen.setMode(1);
        creating = true;
    } else if (screen.enterRequested || tapped(10, by, bw, bh)) {
        screen.enterRequested = false;
        if (screen.getSelectedActor() != null) {
            send(9, roles[screen.getSelectedIndex()]);
        }
    } else if (tapped(bw + 10, by, bw, bh) && screen.getSelectedActor() != null) {
        asking = true;
        page.showDialog("是否删除该角色？", 3, ["是", "否"], true);
    }
}

// the delete question closed: page.step is the chosen button + 1
function result(v) {
    asking = false;
    if (page.step == 1) {
        send(7, roles[screen.getSelectedIndex()]);
    }
}

function paint(g) {
    if (screen != null) {
        screen.render(g);
    }
}
