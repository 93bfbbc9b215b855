// Relogin page (ConnectTask.relogin opens it when the channel fails; the channel is already
// closed): the connection error with one button, then back to the login page.
// Events and globals: see model/ScriptVm.
var ConnectTask = com.melmelix.crown.net2.ConnectTask;

function start() {
    page.activate(false, true);
    page.showDialog("网络不给力，请稍后重试", 1, ["重新登录"], true);
}

// the dialog closed
function result(v) {
    ConnectTask.reloginPending = false;
    ConnectTask.resetToLogin(true);
    page.markDisposed();
}
