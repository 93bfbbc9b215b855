// Login page (logo opens it at the start, ConnectTask.resetToLogin on leaving the game): account
// and password fields and an enter button (ui2 controls on page.overlay). Entering opens the
// channel (ConnectTask mode 1 to ConnectTask.baseUrl) and sends login 10.1; its answer opens the
// character page. Messages: see stubs/com/melmelix/stub/GameServer.java.
// Events and globals: see model/ScriptVm.
var GameCanvas = com.melmelix.crown.core.GameCanvas;
var ConnectTask = com.melmelix.crown.net2.ConnectTask;
var DataReader = com.melmelix.crown.net.DataReader;
var Draw = com.melmelix.crown.net2.UiManager;
var Pages = com.melmelix.crown.ui3.UiManager;
var ui2 = com.melmelix.crown.ui2;

var account = null;
var password = null;
var enter = null;
var titleY = 0;
var waiting = false;

function start() {
    // resetToLogin leaves the game's channel open: the relogin choice closes it and logs in
    // again, the quit choice (flag false) ends the game loop.
    if (ConnectTask.activeHandler != null) {
        ConnectTask.cancelHandler();
        if (!ConnectTask.reloginFlag) {
            ConnectTask.ready = true;
            page.markDisposed();
            return;
        }
    }
    page.activate(false, true);
    var w = GameCanvas.screenWidth;
    var h = ConnectTask.lineHeight + 6;
    var y = (GameCanvas.screenHeight / 3) | 0;
    titleY = y - 2 * h;
    page.overlay = new ui2.Menu();
    account = new ui2.FormField("账号：", "", 16, 0, 0);
    account.setBounds(20, y, w - 40, h);
    password = new ui2.FormField("密码：", "", 16, 3, 0);
    password.setBounds(20, y + h + 10, w - 40, h);
    enter = new ui2.Control("进入游戏", 0);
    enter.setBounds((w - 100) >> 1, y + 2 * (h + 10) + 10, 100, h + 4);
    page.overlay.add(account);
    page.overlay.add(password);
    page.overlay.add(enter);
    page.overlay.layout();
    account.layout();
    password.layout();
}

function update() {
    if (enter != null && enter.consumeTrigger() && !waiting) {
        // The fields commit their text on the UI thread when focus moves to the button; they are
        // read once the channel is open, at least a second later.
        waiting = true;
        Pages.startLoadingDialog();
        new java.lang.Thread(new ConnectTask(ConnectTask.baseUrl, 1, vm)).start();
    }
}

function result(ok) {
    if (ok != 1) {
        waiting = false;
        Pages.clearDialog();
        Pages.showDialog("网络不给力，请稍后重试", false);
        return;
    }
    var m = new DataReader(10, 1);
    m.writeString(account.getText());
    m.writeString(password.getText());
    m.finish();
    ConnectTask.executeTask(m);
}

function input(msg) {
    if (msg.major == 10 && msg.minor == 1) {
        msg.handled = true;
        waiting = false;
        Pages.clearDialog();
        if (msg.isError()) {
            Pages.showDialog(msg.errorText, false);
            return;
        }
        Pages.openPage("character");
        page.markDisposed();
    }
}

function paint(g) {
    if (page.overlay != null) {
        // anchor 17 = HCENTER | TOP
        Draw.drawStyledText(g, "Crown", GameCanvas.screenWidth >> 1, titleY, 11134198, 2892322, 17);
        page.overlay.paint(g);
    }
}
