/*
 * Draws and drives a tabbed chat panel with a row of channel tabs, an input bar with horn, menu
 * and send buttons, a scrollable message list, and pop-up face, quick-message and function-menu
 * panels. addChannel wraps a channel's lines in a MenuItems, stores it in the sessions table by
 * name and sums the row heights to decide whether a scroll bar is needed. render reads the list
 * stored under chatKey, recomputes the panel and list bounds on every frame and draws from them,
 * and onTap hit-tests against those same bounds and scaled positions. An open face panel takes
 * every tap, an open quick panel takes taps on its rows, and after that come the function menu,
 * tabs, input-bar buttons, scroll bar and message rows. sendMessage packs the text and a channel
 * id into a DataReader for ConnectTask, while the private target, draft and pending-input state
 * live in static ChatState fields shared with other screens.
 */
package com.melmelix.crown.ui;

import android.app.AlertDialog;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.Sprite;

public final class ChatScreen extends Widget {
    /**
     * Set by markPending and cleared by clearPending; while it is set and native input is on,
     * render hands the input rectangle and draft to ChatState on every frame.
     */
    private static boolean inputPending;
    /**
     * Fallback phrases used when the record store yields nothing; there are seven of them,
     * matching the seven strings loadQuickMessages reads.
     */
    private static final String[] DEFAULT_QUICK_MESSAGES = new String[]{
    		"你好", 
    		"谢谢",
    		"你在哪里？", 
    		"对不起！", 
    		"不好意思！", 
    		"再见", 
    		"来组队啊！"};
    /**
     * Eighteen entries, the same count as the face cells that onTap hit-tests in the face panel.
     */
    private static final String[] FACE_NAMES = new String[]{
    		"微笑", 
    		"大笑", 
    		"泪目",
    		"大哭", 
    		"汗~",
    		"疑问",
    		"再见",
    		"发怒", 
    		"睡觉", 
    		"脸红", 
    		"呕吐",
    		"抓狂",
    		"黑脸", 
    		"黑线",
    		"挖鼻",
    		"好色", 
    		"鄙视", 
    		"装酷"};
    /**
     * Static, so a list loaded by one ChatScreen is still there for the next; the constructor
     * replaces it with stored messages when record 1 can be read.
     */
    private static String[] quickMessages = new String[]{
    		"你好", 
    		"谢谢",
    		"你在哪里？", 
    		"对不起！", 
    		"不好意思！", 
    		"再见", 
    		"来组队啊！"};
    /**
     * Overwritten by sendMessage with the reason a message was rejected.
     */
    private static String statusMessage = "(不允许发送空消息)";
    /**
     * Scroll thumb length in pixels, set by addChannel in proportion to the visible share of the
     * list.
     */
    private int thumbLength;
    private int lastIndex;
    /**
     * True on every tab except tab 0, set at the end of each handled tap; it switches on both the
     * input bar drawing and its button hit-tests.
     */
    private boolean panelVisible;
    private boolean dialogOpen;
    /**
     * Toggled by the horn button on tabs 1 and 3 only and cleared on any tab change; sendMessage
     * turns it into hornFlag.
     */
    private boolean hornEnabled;
    private boolean menuOpen;
    private boolean faceOpen;
    private boolean quickOpen;
    private boolean talkOpen;
    /**
     * Text shown in the canvas-drawn input box; render clears it after passing it once to the
     * native input field.
     */
    private String draft;
    AlertDialog inputDialog;
    javax.microedition.ui.EditField inputField;
    ImageView inputBackground;
    private int contentTop;
    /**
     * Holds the height of the message list area (screen height minus contentTop minus 7), not a
     * bottom coordinate; both scroll limits and row visibility use it as a height.
     */
    private int contentBottom;
    /**
     * Zero or negative: rows are drawn this many pixels above their natural place, so 0 shows the
     * top of the list.
     */
    private int scrollOffset;
    private int contentHeight;
    /**
     * Row currently highlighted; onTap needs a second tap on the same row to act on it.
     */
    private int selectedIndex;
    private boolean layoutPending = true;
    private int lastSelection = -1;
    private boolean scrollable = false;
    private int trackLength = 0;
    private int thumbWidth = 10;
    private int scrollPadding = 0;
    private int scrollBarLeft = 0;
    private int thumbOffset = 0;
    /**
     * Maps a channel name to the MenuItems built for it by addChannel.
     */
    private Hashtable sessions = new Hashtable();
    private boolean enabled3 = true;
    /**
     * The order fixes the tab indices used below: index 0 hides the input bar, indices 1 and 3
     * allow the horn, and index 6 is private chat.
     */
    private String[] tabNames = new String[]{"系统", "世界", "地区", "阵营", "公会", "队聊", "私聊"};
    private javax.microedition.rms.RecordStore store = null;
    /**
     * Record store name holding the saved quick messages.
     */
    private String quickActions = "quickMsg";
    /**
     * Key of the sessions entry that render draws and onTap hit-tests.
     */
    private String chatKey = "聊天信息";
    /**
     * onTap steps across tabs by labelWidth4 + 12 while render steps by each label's own width +
     * 12, so tab hits line up when each label measures as wide as this two-character one.
     */
    private int labelWidth4 = ConnectTask.fontMetrics.stringWidth("综合");
    private int imageWidth18 = UiManager.mainUiImages.getFrameWidth(18);
    private int imageWidth19 = UiManager.mainUiImages.getFrameWidth(19);
    private int imageWidth5 = UiManager.mainUiImages.getFrameWidth(5);
    private int tabLeft = 35;
    /**
     * Strip at the right end of the tab bar that holds the animated arrow; a tap there flips the
     * tab row.
     */
    private int rightMargin = GameCanvas.screenWidth / 7;
    private boolean nativeInput = false;
    private int hornFlag = 0;
    private int topMargin = 2;
    private int tabBarHeight = ConnectTask.lineHeight + 4;
    private int contentLeft = 0;
    /**
     * Six pixels narrower than the screen, so centring it in panelLeft leaves 3 pixels on each
     * side.
     */
    private int contentWidth = GameCanvas.screenWidth - 6;
    /**
     * Evaluated while scrollable is still false, so it starts at contentWidth - 8; onTap and
     * render recompute it with the scroll bar width.
     */
    private int contentRight = contentWidth - 8 - (scrollable ? 10 : 0);
    /**
     * Sum of every label width plus 12 each, computed in the constructor; used to right-align the
     * tab row when flipped.
     */
    private int tabsWidth;
    private int tabAreaWidth;
    private int firstTab;
    /**
     * Current x of the first tab label; render moves it 12 pixels per frame toward the left or
     * right-aligned target.
     */
    private int tabScroll;
    private Sprite chatIcons;
    private Sprite faceIcons;
    private Sprite talkIcons;
    private int panelLeft;
    private int panelTop;
    private int panelWidth;
    private int panelHeight;
    private int inputX;
    private int inputY;
    private int inputWidth;
    private int inputHeight;
    private int currentTab;
    /**
     * When true the tab row is right-aligned so the last tabs, including private chat, are in
     * view.
     */
    private boolean tabsFlipped;

    public ChatScreen() {
        this.scrollable = false;
        this.tabsWidth = 0;
        // Tab labels fit between the left inset and the arrow strip; for a 240-pixel screen
        // rightMargin is 34 and this is 240 - 35 - 34 = 171.
        this.tabAreaWidth = GameCanvas.screenWidth - this.tabLeft - this.rightMargin;
        this.firstTab = 0;

        for (int i = 0; i < this.tabNames.length; ++i) {
            // Each tab gets 12 pixels of padding, the same step render uses when placing labels.
            this.tabsWidth += ConnectTask.fontMetrics.stringWidth(this.tabNames[i]) + 12;
        }

        this.tabScroll = this.contentLeft + this.tabLeft;
        this.chatIcons = new Sprite("/androidChat.idg");
        // Sprites are prepared here so their frame sizes can be read by the layout below and by
        // later taps.
        this.chatIcons.animation.prepare();
        this.faceIcons = new Sprite("/androidFace.idg");
        this.faceIcons.animation.prepare();
        this.talkIcons = new Sprite("/androidTalk.idg");
        this.talkIcons.animation.prepare();
        // Subtraction binds tighter than the shift, so this is (screenWidth - contentWidth) / 2,
        // which is always 3.
        this.panelLeft = GameCanvas.screenWidth - this.contentWidth >> 1;
        this.panelTop = this.topMargin + this.tabBarHeight + this.topMargin + 2;
        this.panelWidth = this.contentWidth;
        // Panel height scales with screen width: 68 on a 240-pixel screen, 136 on a 480-pixel one.
        this.panelHeight = GameCanvas.screenWidth * 68 / 240;

        // The input box starts to the right of icon frame 17 plus a scaled gap; on a 240-pixel
        // screen that is panelLeft + 2 + 6 + the frame width.
        this.inputX = this.panelLeft + 2 + (GameCanvas.screenWidth * 6 / 240 + this.chatIcons.getFrameWidth(17));
        this.inputY = this.panelTop + GameCanvas.screenWidth * 6 / 240;
        this.inputWidth = GameCanvas.screenWidth * 180 / 240;
        // Frame 17's height scaled by screenWidth / 240, so it equals the frame height at 240
        // pixels.
        this.inputHeight = this.chatIcons.getFrameHeight(17) * GameCanvas.screenWidth / 240;

        // Loading saved quick messages is best-effort: any exception leaves the current list in
        // place.
        try {
            this.store = openStore(this.quickActions);
            if (this.store != null && this.store.getNumRecords() != 0)
                quickMessages = loadQuickMessages();
        } catch (Exception ex) {
        }
        // loadQuickMessages returns null when the record cannot be read in full, so the defaults
        // are restored.
        if (quickMessages == null)
            quickMessages = DEFAULT_QUICK_MESSAGES;

        // 有待发起的私聊时直接切到私聊页签
        if (ChatState.chatActive) {
            // Cleared at once so the pending private chat is taken up by only one screen.
            ChatState.chatActive = false;
            ChatState.setPrivateTarget(GameConfig.flags.whisperTarget);
            this.currentTab = 6;
            this.tabsFlipped = true;
            ChatState.draft = "";
            // Starts at the same flipped target that render animates toward, so the tab row does
            // not slide in.
            this.tabScroll = this.contentLeft + this.tabLeft + this.tabAreaWidth - this.tabsWidth;
        }
    }

    /**
     * On tab 6 returns the text before the first space followed by '悄'; on other tabs returns the
     * text from index 3 up to the first space followed by '说', so "abcBob 说 hi" gives "Bob".
     * Returns null when no such pair is found, which includes text too short for the loop to run.
     */
    private static String getTargetPlayerName(String text, int tabIndex) {
        String result = null;

        if (tabIndex == 6) { // 私聊
            for (int i = 0; i < text.length() - 1; i++) {
                if (text.charAt(i) == ' ' && text.charAt(i + 1) == '悄') {
                    result = text.substring(0, i);
                    break;
                }
            }
        } else {
            for (int i = 3; i < text.length() - 1; i++) {
                if (text.charAt(i) == ' ' && text.charAt(i + 1) == '说') {
                    result = text.substring(3, i);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Names longer than 32 characters get null without an attempt, matching the RMS name limit;
     * the store is created if missing, and any failure to open also gives null.
     */
    private static javax.microedition.rms.RecordStore openStore(String name) {
        javax.microedition.rms.RecordStore store;
        if (name.length() > 32) {
            store = null;
        } else {
            store = null;
            try {
                store = javax.microedition.rms.RecordStore.open(name, true);
            } catch (Exception e) {
            }
        }
        return store;
    }

    /**
     * Refreshes ChatState before clearing the flag, so render stops passing the input rectangle to
     * the native field from the next frame.
     */
    public static void clearPending() {
        ChatState.refreshChat();
        inputPending = false;
    }

    /**
     * Record 1 must hold seven UTF strings written back to back; if it holds fewer, readUTF throws
     * and the method returns null so the caller falls back to the defaults.
     */
    private String[] loadQuickMessages() {
        String[] result = new String[7];
        try {
            byte[] recordData = this.store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(recordData);
            DataInputStream dataStream = new DataInputStream(byteStream);
            for (int i = 0; i < 7; i++) {
                result[i] = dataStream.readUTF();
            }
            byteStream.close();
            dataStream.close();
            return result;
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

	/**
	 * Returns false and sets statusMessage when the input fails TextPager.canParse or is blank;
	 * otherwise it queues the packet and returns true, and onTap clears the chat input only on
	 * true.
	 */
	private boolean sendMessage() {
		DataReader dataReader;
		boolean isSuccess;
		// The dialog is cleared before the input text is read.
		com.melmelix.crown.ui3.UiManager.clearDialog();
		String text = ChatState.getInputText();
		if (!TextPager.canParse(text)) {
			statusMessage = "信息格式错误";
			isSuccess = false;
		}
		else if ("".equals(text.trim()))
		{
			statusMessage = "消息不能为空";
			isSuccess = false;
		}
		else {
			// A private message gets "/target " in front, so "hi" to target Bob is sent as "/Bob
			// hi".
			if (currentTab == 6 && ChatState.privateTarget != null)
				text = "/" + ChatState.privateTarget + " " + text;
			int channelId = -2;
			try {
				int tab = currentTab;
				// The horn applies only from the world or faction tab while toggled on; hornFlag
				// stays 1 until written into the packet and reset below.
				if ((tab == 1 || tab == 3) && hornEnabled)
					hornFlag = 1;
				// The channel is chosen by tab name, not index: world gives -1, faction -11, guild
				// -3, team -5, and region, system and private fall to -2.
				String tabName = tabNames[tab];
				if (tabName.equals("世界")) {
					channelId = -1;
				} else if (!tabName.equals("地区")) {
					if (tabName.equals("队聊")) {
						channelId = -5;
					} else if (tabName.equals("公会")) {
						channelId = -3;
					} else if (tabName.equals("阵营")) {
						channelId = -11;
					} else if (tabName.equals("阵营号角")) {
						channelId = -11;
					} else if (tabName.equals("世界号角")) {
						channelId = -1;
					} else {
						channelId = -2;
					}
				} else {
					channelId = -2;
				}
			} 
			catch (Exception e) {
			}
			// Fields are written in a fixed order: an int, a string, the channel id, a string, the
			// text, then the pending id, channel type, selected channel and horn flag.
			dataReader = new DataReader((byte) 22, (byte) 1);
			try {
				dataReader.writeInt(0);
				dataReader.writeString("");
				dataReader.writeInt(channelId);
				dataReader.writeString("");
				dataReader.writeString(text);
				dataReader.writeInt(ChatState.pendingId);
				dataReader.writeInt(ChatState.channelType);
				dataReader.writeInt(ChatState.selectedChannel);
				dataReader.writeInt(hornFlag);

				// The one-shot values are reset only after every write succeeded, so the next
				// message does not carry them.
				ChatState.pendingId = -1;
				ChatState.channelType = 0;
				ChatState.selectedChannel = -1;
				hornFlag = 0;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("send");
			// Sent whether or not every field was written.
			ConnectTask.executeTask(dataReader);
			isSuccess = true;
		}
		return isSuccess;
	}

    public static void markPending() {
        inputPending = true;
    }

    /**
     * Cycles through three states: an armed widget is deactivated, an inactive one is activated by
     * the tap, and only an active one hit-tests the tap.
     */
    @Override
    public final void onTap() {
        super.onTap();

        if (this.armed) {
            this.active = false;
        } else if (this.active) {
            // The uiChatInit setting chooses between the canvas-drawn input box (value 6) and the
            // native input field (any other value).
            if (GameConfig.getInt("uiChatInit") == 6) {
                ChatState.refreshChat();
                this.nativeInput = false;
            } else {
                this.nativeInput = true;
            }

            // 切换到私聊
            if (ChatState.chatActive) {
                ChatState.chatActive = false;

                // 确保私聊目标被设置
                if (ChatState.privateTarget == null || ChatState.privateTarget.equals("")) {
                    // With no target yet, the sender name is taken from the first line of the
                    // selected row in the chatKey list.
                    ChatState.setPrivateTarget(getTargetPlayerName(((MenuItems) this.sessions.get(this.chatKey)).items[this.selectedIndex].lines[0], this.currentTab));
                }

                // Jumping to private chat also flips the tab row so tab 6 is in view and clears
                // the saved draft.
                if (this.currentTab != 6) {
                    this.currentTab = 6;
                    this.tabsFlipped = true;
                    ChatState.refreshChat();
                    ChatState.draft = "";
                }
            }

            int touchX = GameCanvas.pointerX;
            int touchY = GameCanvas.pointerY;
            // A coordinate of -1 means there is no pointer position to test.
            if (touchX != -1 && touchY != -1) {
                // 1. 表情面板
                if (this.faceOpen) {
                    // The face panel is centred; as in the constructor, the subtraction happens
                    // before the shift halves it.
                    int faceX = GameCanvas.screenWidth - this.faceIcons.getFrameWidth(5) >> 1;
                    int faceY = GameCanvas.screenHeight - this.faceIcons.getFrameHeight(5) >> 1;
                    // Faces sit in a four-column grid of 32-pixel cells inset 16 and 9 pixels;
                    // face 5 is column 1, row 1, so its cell starts at faceX + 48, faceY + 41 and
                    // inserts "#5*".
                    for (int face = 0; face < 18; face++) {
                        int cellX = faceX + 16 + face % 4 * 32;
                        int cellY = faceY + 9 + face / 4 * 32;
                        if (cellX < touchX && touchX < cellX + 32 && cellY < touchY && touchY < cellY + 32) {
                            this.faceOpen = false;
                            ChatState.insertText("#" + face + "*");
                            return;
                        }
                    }
                    // A tap inside the panel but outside every cell keeps it open, a tap outside
                    // closes it, and either way the tap goes no further.
                    if (faceX <= touchX && touchX <= faceX + this.faceIcons.getFrameWidth(5)
                            && faceY <= touchY && touchY <= this.faceIcons.getFrameHeight(5) + faceY) {
                        return;
                    }
                    this.faceOpen = false;
                    return;
                }

                // 2. 快捷消息面板
                if (this.quickOpen) {
                    // Geometry copies render's quick panel so hit rows match drawn rows; with a
                    // 12-pixel font, rows are 16 high and 18 apart and the box is 7 * 18 + 6 = 132
                    // high.
                    int rowHeight = ConnectTask.fontMetrics.getHeight() * 4 / 3;
                    int boxHeight = quickMessages.length * (rowHeight + 2) + 6;
                    int boxWidth = GameCanvas.screenWidth - 20;
                    int boxX = (GameCanvas.screenWidth - boxWidth) / 2;
                    int rowY = (GameCanvas.screenHeight - boxHeight) / 2;
                    for (int i = 0; i < quickMessages.length; i++) {
                        // Each row's hit box is the rectangle render fills: from boxX + 3 for
                        // boxWidth - 9 pixels, and from rowY + 4 for rowHeight pixels.
                        if (boxX + 3 < touchX && touchX < boxX + 3 + boxWidth - 9 && rowY + 4 < touchY && touchY < rowY + 4 + rowHeight) {
                            this.quickOpen = false;
                            ChatState.insertText(quickMessages[i]);
                            return;
                        }
                        // A tap on no row leaves the panel open and carries on to the tab and
                        // button checks below.
                        rowY += rowHeight + 2;
                    }
                } else {
                    // 3. 功能菜单
                    if (this.menuOpen && this.panelLeft + GameCanvas.screenWidth * 110 / 240 + 10 < touchX &&
                            touchX < this.panelLeft + 10 + GameCanvas.screenWidth * 110 / 240 + this.faceIcons.getFrameWidth(0) &&
                            this.panelTop + 14 + GameCanvas.screenWidth * 60 / 240 < touchY &&
                            touchY < this.panelTop + 122 + GameCanvas.screenWidth * 60 / 240) {
                        // Row from the offset below the menu top: a tap 30 pixels down gives 30 /
                        // 27 = 1, which opens the quick panel.
                        int menuItem = (touchY - (this.panelTop + 14 + GameCanvas.screenWidth * 60 / 240)) / 27;
                        this.menuOpen = false;

                        switch (menuItem) {
                            case 0:
                                this.faceOpen = true;
                                return;
                            case 1:
                                this.quickOpen = true;
                                return;
                            case 2:
                                // Saves the typed text to ChatState.draft before leaving for the
                                // bag page; the chatVisible flag also keeps the double-tap in the
                                // message list from calling ConnectTask.setKey.
                                ChatState.chatVisible = true;
                                ChatState.draft = ChatState.getInputText();
                                ChatState.refreshChat();
                                com.melmelix.crown.ui3.UiManager.openPage("bag");
                                return;
                            case 3:
                                // Same as the bag entry, but for the task list page, marked by
                                // chatPending.
                                ChatState.chatPending = true;
                                ChatState.draft = ChatState.getInputText();
                                ChatState.refreshChat();
                                com.melmelix.crown.ui3.UiManager.openPage("tasklist");
                                return;
                            default:
                                return;
                        }
                    }
                    // The talk panel takes any tap that reaches this point.
                    if (this.talkOpen) {
                        return;
                    }
                }

                // 4. 处理聊天标签（Tab）切换
                if (touchY > this.topMargin && touchY < this.topMargin + this.tabBarHeight) {
                    if (touchX > this.contentLeft + this.tabLeft && touchX < GameCanvas.screenWidth - this.rightMargin) {
                        // Index is distance from the first tab divided by the pitch; unflipped,
                        // with labelWidth4 of 24 the pitch is 36, so a tap at x = 110 gives (110 -
                        // 35) / 36 = 2.
                        int tabIndex = (touchX - (this.tabsFlipped ?
                                this.contentLeft + this.tabLeft + this.tabAreaWidth - this.tabsWidth :
                                this.contentLeft + this.tabLeft)) / (this.labelWidth4 + 12);
                        if (tabIndex != this.currentTab) {
                            // Changing tab always turns the horn off.
                            this.hornEnabled = false;
                            this.currentTab = tabIndex;
                            ChatState.refreshChat();
                            // Entering private chat makes the sender of the first row the target,
                            // unless that name is the player's own.
                            if (tabIndex == 6) {
                                MenuItems m = (MenuItems) this.sessions.get(this.chatKey);
                                if (m.items.length > 0) {
                                    String playerName = getTargetPlayerName(m.items[0].lines[0], 6);
                                    if (playerName != null && !playerName.equals(GameConfig.flags.name))
                                        ChatState.setPrivateTarget(playerName);
                                }
                            }
                        }

                        // A tap past the last label gives an index beyond the tabs, so it is
                        // clamped to the last one.
                        if (this.currentTab >= this.tabNames.length) {
                            this.currentTab = this.tabNames.length - 1;
                        }
                    }

                    // A tap in the arrow strip flips the row; render then slides the labels 12
                    // pixels per frame.
                    if (touchX > GameCanvas.screenWidth - this.rightMargin) {
                        this.tabsFlipped = !this.tabsFlipped;
                    }
                }

                // Button positions scale with screenWidth / 240 and repeat the positions render
                // draws them at.
                if (this.panelVisible) {
                    int modeIconX = this.panelLeft + 6;
                    int modeIconY = this.panelTop + 6;
                    // Wider screens shift the mode icon the same way render places frame 17 on
                    // them.
                    if (GameCanvas.screenWidth > 240) {
                        modeIconX = this.panelLeft + 9;
                        modeIconY = this.panelTop + 9 + this.chatIcons.getFrameHeight(17) / 4;
                    }

                    int modeIconWidth = this.chatIcons.getFrameWidth(17);
                    int modeIconHeight = this.chatIcons.getFrameHeight(18);

                    // 打开私聊对象输入框
                    if (this.currentTab == 6 && modeIconX < touchX && touchX < modeIconX + modeIconWidth && modeIconY < touchY && touchY < modeIconY + modeIconHeight) {
                        // The dialog is built through runOnUiThread because Android views must be
                        // created on the UI thread.
                        MIDlet.getActivity().runOnUiThread(new InputDialogTask(this));
                        this.dialogOpen = true;
                    }

                    // 切换号角
                    int hornX = this.panelLeft + GameCanvas.screenWidth * 38 / 240;
                    int hornY = this.panelTop + GameCanvas.screenWidth * 42 / 240;
                    // The horn button is live only on tabs 1 and 3, where render draws it.
                    if ((this.currentTab == 1 || this.currentTab == 3) && hornX < touchX && touchX < hornX + this.chatIcons.getFrameWidth(18) && hornY < touchY && touchY < this.chatIcons.getFrameHeight(18) + hornY) {
                        this.hornEnabled = !this.hornEnabled;
                    }

                    // 打开/关闭功能菜单
                    int menuX = this.panelLeft + GameCanvas.screenWidth * 92 / 240;
                    int menuY = this.panelTop + GameCanvas.screenWidth * 38 / 240;
                    if (menuX < touchX && touchX < menuX + this.chatIcons.getFrameWidth(21) && menuY < touchY && touchY < this.chatIcons.getFrameHeight(21) + menuY) {
                        this.menuOpen = !this.menuOpen;
                    }

                    // 点击发送按钮
                    int sendIconX = this.panelLeft + GameCanvas.screenWidth * 165 / 240;
                    int sendIconY = this.panelTop + GameCanvas.screenWidth * 38 / 240;
                    // sendMessage is the last operand, so it runs only when the tap is inside the
                    // send button.
                    if (sendIconX < touchX && touchX < sendIconX + this.chatIcons.getFrameWidth(21) && sendIconY < touchY && touchY < this.chatIcons.getFrameHeight(21) + sendIconY && this.sendMessage()) {
                        ChatState.clearChat();
                    }
                }

                // 点击滚动条上/下半部分翻页
                if (this.scrollable && touchX > this.contentLeft + this.scrollBarLeft && touchX < GameCanvas.screenWidth && touchY > this.contentTop + this.scrollPadding && touchY < this.contentTop + this.scrollPadding + this.trackLength) {
                    // Splits the track at the thumb's middle, using the thumbOffset render
                    // computed on the last frame.
                    int middleY = this.contentTop + this.scrollPadding + this.thumbOffset + (this.thumbLength >> 1);
                    if (touchY <= middleY) {
                        // Scrolling up moves the offset toward 0 and stops there.
                        this.scrollOffset += 20;
                        if (this.scrollOffset > 0) {
                            this.scrollOffset = 0;
                        }
                    } else if (touchY > middleY) {
                        this.scrollOffset -= 20;
                        // The lower limit shows the list's end with 8 pixels to spare; with
                        // contentHeight 300 and contentBottom 200 it is -108.
                        if (this.scrollOffset < -(this.contentHeight - this.contentBottom + 8)) {
                            this.scrollOffset = -(this.contentHeight - this.contentBottom + 8);
                        }
                    }
                }

                MenuItems menuItems = (MenuItems) this.sessions.get(this.chatKey);
                if (menuItems != null) {
                    // Uses a 10-pixel scroll bar allowance when deciding how far right a row can
                    // be tapped.
                    this.contentRight = this.contentWidth - 8 - (this.scrollable ? 10 : 0);
                    int contentY = this.contentTop + 4 + this.scrollOffset;
                    if (this.contentLeft < touchX && touchX < this.contentLeft + this.contentRight
                            && touchY > this.contentTop + 4 && touchY < this.contentTop + this.contentBottom - 4) {

                        for (int i = 0; i < menuItems.items.length; ++i) {
                            // Row height is lines times lineHeight plus 3, the same formula
                            // addChannel and render use.
                            int itemIntervalY = menuItems.items[i].getLineCount() * ConnectTask.lineHeight + 3;
                            if (contentY < touchY && touchY < contentY + itemIntervalY) {
                                // A tap on the row already selected acts on it; a tap on any other
                                // row only selects it.
                                if (this.selectedIndex == i) {
                                    String selectedText = getTargetPlayerName(menuItems.items[i].lines[0], this.currentTab);
                                    if (selectedText != null) {
                                        this.nativeInput = false;
                                        this.draft = ChatState.getInputText();
                                        // ConnectTask.setKey(5, true) is called only while no
                                        // other page was opened from the menu, uiChatInit is 0 and
                                        // no pop-up panel is open.
                                        if (!ChatState.chatVisible && !ChatState.chatPending
                                                && GameConfig.getInt("uiChatInit") == 0
                                                && !this.faceOpen && !this.quickOpen && !this.menuOpen) {
                                            ConnectTask.setKey(5, true);
                                        }
                                        if (this.currentTab == 6 && selectedText != null
                                                && !selectedText.equals(GameConfig.flags.name))
                                            ChatState.setPrivateTarget(selectedText);
                                    }
                                } else {
                                    this.selectedIndex = i;
                                    if (this.currentTab == 6) {
                                        String playerName = getTargetPlayerName(menuItems.items[i].lines[0], 6);
                                        if (playerName != null && !playerName.equals(GameConfig.flags.name))
                                            ChatState.setPrivateTarget(playerName);
                                    }
                                }
                            }
                            // Rows are stepped through even when not hit, so contentY stays
                            // aligned with render's layout.
                            contentY += itemIntervalY;
                        }
                    }
                }
            }

            // Recomputed after the tap, so showing or hiding the input bar takes effect on the
            // next render.
            if (this.currentTab == 0) {
                this.panelVisible = false;
            } else {
                this.panelVisible = true;
            }
        } else {
            this.active = true;
        }
    }

    /**
     * Removes the row at index by copying the rows before and after it into an array one shorter;
     * with five rows and index 2, rows 0–1 stay in place and rows 3–4 move to positions 2–3. An
     * index at or past the end changes nothing.
     */
    @Override
    public final void onIndexChanged(int index) {
        MenuItems itemsObj = (MenuItems) this.sessions.get(this.chatKey);
        if (index < itemsObj.items.length) {
            TextPager[] targetArr = new TextPager[itemsObj.items.length - 1];
            System.arraycopy(itemsObj.items, 0, targetArr, 0, index);
            System.arraycopy(itemsObj.items, index + 1, targetArr, index, itemsObj.items.length - index - 1);
            itemsObj.items = targetArr;
        }
    }

    /**
     * Rebuilds the panel bounds, wraps the lines to contentWidth - 20 pixels, stores the list
     * under its channel name, sums its height to set up the scroll bar and returns to the top.
     */
    public final void addChannel(String channelName, String[] items, int[] extraId) {
        if (this.panelVisible) {
            // A visible panel takes the size of chatIcons frame 22, centred across the screen.
            this.panelLeft = GameCanvas.screenWidth - this.chatIcons.getFrameWidth(22) >> 1;
            this.panelTop = this.topMargin + this.tabBarHeight + this.topMargin;
            this.panelWidth = this.chatIcons.getFrameWidth(22);
            this.panelHeight = this.chatIcons.getFrameHeight(22);
        } else {
            this.panelLeft = 4;
            this.panelTop = this.topMargin + this.tabBarHeight + this.topMargin;
            this.panelWidth = 0;
            this.panelHeight = 4;
            // A hidden panel is a 4-pixel strip, and panelTop moves below it so the list starts 8
            // pixels past the tab area.
            this.panelTop += this.panelHeight;
        }

        this.contentTop = this.panelTop + this.panelHeight;
        this.contentBottom = GameCanvas.screenHeight - this.contentTop - 7;
        this.contentRight = this.contentWidth - 20;
        MenuItems menuItem = new MenuItems(channelName, items, this.contentRight);
        if (extraId == null) {
            menuItem.xs = null;
        } else {
            // The colours are copied, so the caller's array can change later without affecting the
            // list; render uses entry i as row i's text colour.
            menuItem.xs = new int[extraId.length];
            System.arraycopy(extraId, 0, menuItem.xs, 0, extraId.length);
        }

        // No per-row shadow colours, so render uses its default shadow for every row.
        menuItem.ys = null;
        this.sessions.put(channelName, menuItem);
        this.contentHeight = 0;

        for (int i = 0; i < items.length; ++i) {
            this.contentHeight += menuItem.items[i].getLineCount() * ConnectTask.lineHeight + 3;
        }

        // With contentHeight 400 and contentBottom 200, trackLength is 185 and thumbLength is 185
        // * 200 / 400 = 92.
        if (this.contentHeight > this.contentBottom) {
            this.scrollable = true;
            this.trackLength = this.contentBottom - 15;
            this.thumbLength = this.trackLength * this.contentBottom / this.contentHeight;
            this.scrollBarLeft = this.contentWidth - this.thumbWidth;
            this.scrollPadding = 10;
        } else {
            this.scrollable = false;
        }

        // A new list always opens at its top.
        this.scrollOffset = 0;
    }

    @Override
    public final void render(javax.microedition.ui.Graphics g) {
        // Nothing is drawn unless the widget is active and not armed.
        if (this.active && !this.armed) {
            // 1. 初始化绘制环境
            g.setFont(ConnectTask.fontMetrics);
            g.setColor(74802);
            g.setColor(74802);
            g.fillRect(this.contentLeft, 0.0F, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // 2. 绘制分隔线
            g.setColor(16559727);
            g.drawLine(0.0F, 0.0F, GameCanvas.screenWidth, 0.0F);
            g.setColor(9002575);
            g.drawLine(0.0F, 1.0F, GameCanvas.screenWidth, 1.0F);

            // 3. 绘制页签背景
            g.setColor(5912103);
            g.fillRect(this.contentLeft, 2.0F, GameCanvas.screenWidth, this.tabBarHeight);
            g.setColor(16559727);
            g.drawLine(0.0F, this.tabBarHeight + 2, GameCanvas.screenWidth, this.tabBarHeight + 2);
            g.setColor(9002575);
            g.drawLine(0.0F, this.tabBarHeight + 3, GameCanvas.screenWidth, this.tabBarHeight + 3);

            // 4. 页签水平滚动偏移计算
            if (!this.tabsFlipped) {
                if (this.tabScroll < this.contentLeft + this.tabLeft) {
                    this.tabScroll += 12;
                }
                if (this.tabScroll > this.contentLeft + this.tabLeft) {
                    this.tabScroll = this.contentLeft + this.tabLeft;
                }
            } else {
                // This target puts the right end of the last tab at the right end of the tab area.
                int target = this.contentLeft + this.tabLeft + this.tabAreaWidth - this.tabsWidth;
                if (this.tabScroll > target) {
                    this.tabScroll -= 12;
                }
                if (this.tabScroll < target) {
                    this.tabScroll = target;
                }
            }

            // 5. 绘制可滚动的页签标签
            int offset = this.tabScroll + 6;
            // Keeps labels inside the tab area, between the left inset and the arrow strip.
            g.clipRect(this.tabLeft, 2, this.tabAreaWidth, this.tabBarHeight);
            for (int i = this.firstTab; i < this.tabNames.length; ++i) {
                if (i == this.tabNames.length - 1) {
                    this.lastIndex = i;
                }

                int accentColor;
                int baseColor;
                if (i == this.currentTab) {
                    // 选中页签绘制圆角背景
                    g.setColor(16370036);
                    // The selected tab gets a filled box with a rounded outline one pixel wider,
                    // starting 5 pixels left of its label.
                    g.fillRect(offset - 5, this.topMargin + this.tabBarHeight - ConnectTask.fontHeight, ConnectTask.fontMetrics.stringWidth(this.tabNames[i]) + 10, ConnectTask.fontHeight + 2);
                    g.setColor(16559727);
                    g.drawRoundRectOutline(offset - 6, this.topMargin + this.tabBarHeight - ConnectTask.fontHeight, ConnectTask.fontMetrics.stringWidth(this.tabNames[i]) + 11, ConnectTask.fontHeight + 2,
                            2.0F, 2.0F);
                    accentColor = 2892322;
                    baseColor = 11134198;
                } else {
                    accentColor = 0;
                    baseColor = 13682880;
                }

                UiManager.drawStyledText(g, this.tabNames[i], offset, this.topMargin + this.tabBarHeight - 1, baseColor, accentColor, 36);
                // Advances by label width plus 12, the same step summed into tabsWidth.
                offset = ConnectTask.fontMetrics.stringWidth(this.tabNames[i]) + 12 + offset;
                ConnectTask.fontMetrics.stringWidth(this.tabNames[i]);
            }

            // 6. 绘制左翻页箭头
            g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            UiManager.mainUiImages.draw(g, 38, 1, 1);

            // 7. 绘制右翻页箭头
            if (this.tabsFlipped) {
                // The arrow bobs with shifts 0, 1, 2, 3, 4, 2, 1, 0 over each eight frames; frame
                // phase 5 gives 7 - 5 = 2.
                int phase = (int) (GameCanvas.frameCounter % 8L);
                int shift = phase > 4 ? 7 - phase : phase;
                UiManager.mainUiImages.draw(g, 37, GameCanvas.screenWidth - 5 - shift, (BAR_HEIGHT - 16 >> 1) - 2, 6, 24);
            } else {
                int phase = (int) (GameCanvas.frameCounter % 8L);
                int shift = phase > 4 ? 7 - phase : phase;
                UiManager.mainUiImages.draw(g, 37, GameCanvas.screenWidth - 5 - shift, (BAR_HEIGHT - 16 >> 1) - 2, 5, 24);
            }

            // 8. 重设面板区域布局
            if (this.panelVisible) {
                // Panel bounds are recomputed each frame and onTap reads them, so both always
                // agree with what was last drawn.
                this.panelLeft = GameCanvas.screenWidth - this.contentWidth >> 1;
                this.panelTop = this.topMargin + this.tabBarHeight + this.topMargin + 2;
                this.panelWidth = this.contentWidth;
                this.panelHeight = GameCanvas.screenWidth * 68 / 240;
            } else {
                this.panelLeft = 4;
                this.panelTop = this.topMargin + this.tabBarHeight + this.topMargin + 2;
                this.panelWidth = 0;
                this.panelHeight = 4;
                this.panelTop += this.panelHeight;
            }

            // 9. 绘制主消息容器框
            int listTop = this.panelTop + this.panelHeight + 2;
            this.contentTop = listTop;
            this.contentBottom = GameCanvas.screenHeight - listTop - 7;
            g.clipRect(this.contentLeft, this.contentTop, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawPressedFrame(g, 4, listTop, this.contentWidth, this.contentBottom);
            g.clipRect(4, listTop, this.contentWidth, this.contentBottom - 2);

            // 10. 更新并绘制消息条目列表
            MenuItems itemsObj = (MenuItems) this.sessions.get(this.chatKey);
            if (itemsObj != null) {
                // When the scroll bar shows, the text area narrows by the thumb width plus 4
                // pixels, 14 with the default width.
                this.contentRight = this.contentWidth - 8 - (this.scrollable ? this.thumbWidth + 4 : 0);
                g.clipRect(8, this.contentTop + 4, this.contentRight, this.contentBottom - 8);
                int itemY = this.contentTop + 4 + this.scrollOffset;
                int highlighted = 0;

                for (int i = 0; i < itemsObj.items.length; ++i) {
                    int itemHeight = itemsObj.items[i].getLineCount() * ConnectTask.lineHeight + 3;
                    // Only rows that overlap the visible band are drawn, but itemY still advances
                    // for every row.
                    if (itemY + itemHeight > this.contentTop + 4 && itemY < this.contentTop + this.contentBottom - 4) {
                        itemsObj.selected = this.selectedIndex;

                        // 绘制选中条目高亮背景
                        if (highlighted == 0 && i == this.selectedIndex) {
                            drawDot(g, 4, itemY + 6, this.contentRight + 4, itemHeight - 8, 15963904, 16748310);
                            highlighted = 1;
                        }

                        // 渲染消息文字颜色（文本与阴影）
                        int textY = itemY + 5;
                        if (itemsObj.items != null && i < itemsObj.items.length) {
                            // Per-row text and shadow colours from xs and ys replace the defaults
                            // when present for that row.
                            int textColor = 13682880;
                            if (itemsObj.xs != null && itemsObj.xs.length > i) {
                                textColor = itemsObj.xs[i];
                            }
                            int shadowColor = 991291;
                            if (itemsObj.ys != null && itemsObj.ys.length > i) {
                                shadowColor = itemsObj.ys[i];
                            }

                            int[] colorPair = new int[]{textColor, shadowColor};
                            int firstColor = colorPair[0];
                            int secondColor = colorPair[1];
                            itemsObj.items[i].drawColored(g, 10, textY + 1, firstColor, secondColor);
                        }
                    }
                    itemY += itemHeight;
                }
            }

            // 11. 绘制消息容器滚动条
            if (this.scrollable) {
                g.clipRect(this.contentLeft + this.scrollBarLeft, this.contentTop + this.scrollPadding, this.thumbWidth, this.trackLength);
                g.setColor(991291);
                g.fillRect(this.contentLeft + this.scrollBarLeft, this.contentTop + this.scrollPadding, this.thumbWidth, this.trackLength);
                g.setColor(538728);
                g.drawRect(this.contentLeft + this.scrollBarLeft - 1, this.contentTop + this.scrollPadding, this.thumbWidth + 1, this.trackLength);
                // Thumb position is proportional to scroll progress; with track 185, thumb 92,
                // contentHeight 400, contentBottom 200 and offset -100, it is 100 * 93 / 200 = 46.
                this.thumbOffset = Math.abs(this.scrollOffset) * (this.trackLength - this.thumbLength) / (this.contentHeight - this.contentBottom);
                int thumbY = this.contentTop + this.scrollPadding + this.thumbOffset;
                g.setColor(16748310);
                g.fillRect(this.contentLeft + this.scrollBarLeft, thumbY + 1, this.thumbWidth, this.thumbLength - 2);
            }

            // 12. 绘制主 UI 画布按钮
            g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            drawRow(g);

            // 13. 绘制聊天输入栏按钮及弹出面板
            if (this.panelVisible) {
                g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.setColor(11369827);
                g.drawRect(this.panelLeft + 1, this.panelTop + 1, this.panelWidth - 2, this.panelHeight - 2);
                g.setColor(16234099);
                g.fillRect(this.panelLeft + 3, this.panelTop + 3, this.panelWidth - 6, this.panelHeight - 6);

                // A 240-pixel screen uses fixed 6-pixel insets; other widths use 9 pixels plus
                // part of the icon's height.
                if (GameCanvas.screenWidth == 240) {
                    this.chatIcons.draw(g, 17, this.panelLeft + 6, this.panelTop + 6);
                    // The channel badge frame is the tab index minus 1, so tab 1 uses frame 0.
                    this.chatIcons.draw(g, this.currentTab - 1, this.panelLeft + 8 + 6, this.panelTop + 6 + 6);
                    g.setColor(14606302);
                    g.fillRect(this.inputX, this.inputY, this.inputWidth, this.inputHeight);
                } else {
                    this.chatIcons.draw(g, 17, this.panelLeft + 9, this.panelTop + 9 + this.chatIcons.getFrameHeight(17) / 8);
                    this.chatIcons.draw(g, this.currentTab - 1, this.panelLeft + 8 + 9, this.panelTop + 6 + 9 + this.chatIcons.getFrameHeight(17) / 8);
                    g.setColor(14606302);
                    g.fillRect(this.inputX, this.inputY, this.inputWidth, this.inputHeight);
                }

                // 绘制号角开关、功能菜单和发送按钮
                if (this.currentTab == 1 || this.currentTab == 3) {
                    // Frame 18 shows the horn on and frame 19 off.
                    this.chatIcons.draw(g, this.hornEnabled ? 18 : 19, this.panelLeft + GameCanvas.screenWidth * 38 / 240, this.panelTop + GameCanvas.screenWidth * 42 / 240);
                }

                // Frame 21 is the button background and frames 6 and 7 are drawn on it at a 15, 6
                // inset for the menu and send buttons.
                this.chatIcons.draw(g, 21, this.panelLeft + GameCanvas.screenWidth * 92 / 240, this.panelTop + GameCanvas.screenWidth * 38 / 240);
                this.chatIcons.draw(g, 6, this.panelLeft + 15 + GameCanvas.screenWidth * 92 / 240, this.panelTop + 6 + GameCanvas.screenWidth * 38 / 240);
                this.chatIcons.draw(g, 21, this.panelLeft + GameCanvas.screenWidth * 165 / 240, this.panelTop + GameCanvas.screenWidth * 38 / 240);
                this.chatIcons.draw(g, 7, this.panelLeft + 15 + GameCanvas.screenWidth * 165 / 240, this.panelTop + 6 + GameCanvas.screenWidth * 38 / 240);

                // 绘制功能菜单
                if (this.menuOpen) {
                    this.faceIcons.draw(g, 0, this.panelLeft + GameCanvas.screenWidth * 110 / 240, this.panelTop + GameCanvas.screenWidth * 60 / 240);
                }

                // Only one pop-up is drawn, checked in the same order onTap gives them priority.
                if (this.faceOpen) {
                    this.faceIcons.draw(g, 5, GameCanvas.screenWidth - this.faceIcons.getFrameWidth(5) >> 1, GameCanvas.screenHeight - this.faceIcons.getFrameHeight(5) >> 1);
                } else if (this.quickOpen) {
                    int rowHeight = ConnectTask.fontMetrics.getHeight() * 4 / 3;
                    int menuHeight = quickMessages.length * (rowHeight + 2) + 6;
                    int menuWidth = GameCanvas.screenWidth - 20;
                    int menuX = (GameCanvas.screenWidth - menuWidth) / 2;
                    int menuY = (GameCanvas.screenHeight - menuHeight) / 2;
                    g.clipRect(this.contentLeft, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    drawPressedFrame(g, menuX, menuY, menuWidth, menuHeight);
                    g.clipRect(menuX, menuY, menuWidth, menuHeight);

                    // 画背景框
                    for (int i = 0; i < quickMessages.length; ++i) {
                        g.setColor(10862994);
                        g.fillRect(menuX + 3, menuY + 4, menuWidth - 9, rowHeight);
                        UiManager.drawStyledText(g, quickMessages[i], menuX + 8, menuY + rowHeight + 2, 0, 15334876, 36);
                        menuY = rowHeight + 2 + menuY;
                    }
                } else if (this.talkOpen) {
                    this.talkIcons.draw(g, 0, GameCanvas.screenWidth - this.talkIcons.getFrameWidth(0) >> 1, GameCanvas.screenHeight - this.talkIcons.getFrameHeight(0) >> 1);
                }

                // 绘制文本输入框及输入文字回显
                if (this.currentTab > 0) {
                    // With native input, the field is placed over the box and given the draft
                    // once, and the canvas draws no input text.
                    if (this.nativeInput) {
                        if (inputPending) {
                            ChatState.switchChannel(this.inputX, this.inputY, this.inputWidth, this.inputHeight, this.currentTab);
                            ChatState.showText(this.draft);
                            this.draft = null;
                        }
                        return;
                    }
                    g.clipRect(this.inputX + 2, this.inputY, this.inputWidth - 4, this.inputHeight);
                    g.setColor(14606302);
                    g.fillRect(this.inputX + 2, this.inputY, this.inputWidth - 4, this.inputHeight);
                    g.setColor(0);
                    if (this.draft != null) {
                        // Text wider than the box is shifted left so its end stays visible; a
                        // 200-pixel draft in a 180-pixel box starts at inputX + 3 - 24.
                        int fits = ConnectTask.fontMetrics.stringWidth(this.draft) < this.inputWidth - 4 ? 1 : 0;
                        g.drawString(this.draft, fits != 0 ? this.inputX + 3 : this.inputX + 3 - (ConnectTask.fontMetrics.stringWidth(this.draft) - this.inputWidth + 4), this.inputY + this.inputHeight,
                                javax.microedition.ui.Graphics.ANCHOR_LEFT_BOTTOM);
                    }
                    return;
                }
            }
            return;
        }
    }

    @Override
    public final int getBarIndex() {
        // The Widget's bar index is the selected message row.
        return this.selectedIndex;
    }

    @Override
    public final int getExtraHeight() {
        // Reports the top of the message list as set by the last render.
        return this.contentTop;
    }

    @Override
    public final int getIconId() {
        return this.contentLeft;
    }

    @Override
    public final int getState() {
        // Reports the panel width, six pixels less than the screen width.
        return this.contentWidth;
    }

    @Override
    public final int getValue() {
        // Reports the height of the message list area.
        return this.contentBottom;
    }

    public final int getTabIndex() {
        // Index into tabNames of the tab now shown.
        return this.currentTab;
    }
}
