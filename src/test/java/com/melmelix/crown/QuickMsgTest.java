/*
 * Checks that the battle quick messages survive a save. The first line is edited in the panel and
 * 保存修改 is clicked. The stored record is then parsed as ten UTF strings with nothing left over.
 * After that the in-memory first message is blanked and the panel is reopened, so the edited text
 * it shows is not the one left in memory.
 */
package com.melmelix.crown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.melmelix.crown.model.ScriptVm;
import com.melmelix.crown.ui.QuickMsgPanel;
import com.melmelix.crown.ui3.UiManager;
import com.melmelix.stub.GameServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The main menu's 战斗快捷语 shows the battle quick messages; the first is edited and 保存修改
 * keeps all ten as record 1 of "BattleQuickMsg" and goes back to the game; shown again, the
 * panel reads the edited line back.
 */
@RunWith(MidpTestRunner.class)
public class QuickMsgTest {
    /**
     * There is one Play per test instance, shared by root(), open() and the test.
     */
    private final Play play = new Play();

    private View root() {
        return play.activity.getWindow().getDecorView();
    }

    private void open() {
        // Key 49 opens the main menu. After the 500 ms pause, the tap opens the quick-message
        // panel, which counts as shown once a ListView is in the window.
        play.key(49);
        assertTrue(play.waitUntil(() -> Play.shown("mainmenu"), 3000));
        play.waitFor(500);
        play.tap(240, 223);
        assertTrue("panel shown", play.waitUntil(() -> Play.find(root(), ListView.class) != null, 3000));
        play.waitFor(300);
    }

    @Test
    public void editSaveReadBack() throws Exception {
        GameServer server = Play.server();
        play.enterWorld("hero1", "Alice");
        open();
        Play.find(root(), EditText.class).setText("救命啊！");
        ListView list = Play.find(root(), ListView.class);
        // The save button sits in the last row. ListView only has child views for rows it has laid
        // out, so the list is scrolled to its end first, with a pause for layout.
        list.setSelection(list.getCount() - 1);
        play.waitFor(300);
        Button save = null;
        // Rows are searched in order and the loop stops at the first row that holds a Button. Rows
        // that are not a ViewGroup give null and the search goes on.
        for (int i = 0; i < list.getChildCount() && save == null; i++) {
            save = list.getChildAt(i) instanceof android.view.ViewGroup ? Play.find(list.getChildAt(i), Button.class) : null;
        }
        assertNotNull(save);
        assertEquals("保存修改", save.getText().toString());
        save.performClick();
        assertTrue("back to the game", play.waitUntil(() -> Play.find(root(), SurfaceView.class) != null, 3000));

        // The record is ten writeUTF strings back to back: the edited first line, then messages 1
        // to 9 unchanged. An available() of 0 shows there are no trailing bytes.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(ScriptVm.loadRecord("BattleQuickMsg")));
        assertEquals("救命啊！", in.readUTF());
        for (int i = 1; i < 10; i++) {
            assertEquals(QuickMsgPanel.messages[i], in.readUTF());
        }
        assertEquals(0, in.available());

        QuickMsgPanel.messages[0] = "";
        open();
        assertEquals("read back", "救命啊！", Play.find(root(), EditText.class).getText().toString());
        server.stop();
    }
}
