/*
 * Shows a full-screen item detail view: a title bar with the selected item's icon and name, a "常规"
 * tab with paginated text, and, when slotCount is positive, a "插槽" tab listing the slots in a
 * SelectionList. The constructor reads its input from public statics (titleText, selectedItem,
 * slotCount, slots), so these must be set before the screen is built. onTap turns pointer
 * positions into synthetic keys, then reads keys to page text, switch tabs with wraparound, and
 * forward input to the slot list on tab 1. render draws the bar, with the name scrolling when it
 * is too wide to center, then the tabs, the active tab's content and an optional bottom label.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.battle.Item;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

public final class SlotScreen
  extends Widget
{
  /**
   * The number of slot rows shown; slots fills the first rows and any row past slots.length shows
   * "(空)".
   */
  public static int slotCount = 0;
  public static Item[] slots = null;
  /**
   * Persists across instances; a null constructor argument keeps the previous text.
   */
  public static String titleText = null;
  public static Item selectedItem;
  private int screenWidth;
  private int screenTop;
  public static Item[] equippedItems = null;
  private String[] tabNames = { "常规", "插槽" };
  private int tabIndex;
  private int columnWidth;
  private TextPager slider;
  private int nameWidth;
  private int headerGap;
  private int contentY;
  private int contentHeight;
  private int listHeight;
  private int listY;
  private int margin;
  private Item previewItem = null;
  private int textScroll;
  private int nameGap = ConnectTask.lineHeight + 6;
  /**
   * Width of the bottom label box: half the screen minus 10, for example 150 on a 320 px screen.
   */
  private int nameLimit = GameCanvas.screenWidth - 20 >> 1;
  private SelectionList slotList;
  
  public SlotScreen(String newTitle)
  {
    if (newTitle != null) {
      titleText = newTitle;
    }
    this.tabIndex = 0;
    this.screenWidth = GameCanvas.screenWidth;
    this.screenTop = 0;
    // With lineHeight 16 and a 320 px screen: headerGap 22, contentY 28, contentHeight 276, listY
    // 50, listHeight 236.
    this.headerGap = (ConnectTask.lineHeight + 6);
    this.contentY = (this.headerGap + 6);
    this.contentHeight = (GameCanvas.screenHeight - this.contentY - ConnectTask.lineHeight);
    this.listY = (this.contentY + ConnectTask.lineHeight + 6);
    this.listHeight = (this.contentHeight - ConnectTask.lineHeight * 2 - 8);
    if (titleText != null) {
      // The slider exists only when titleText is set, and every later use checks it for null.
      this.slider = new TextPager(titleText, this.screenWidth - 20, this.listHeight - 8);
    }
    // Without slots there is a single tab, so tab switching always stays on tab 0 and slotList is
    // never used.
    if (slotCount <= 0)
    {
      this.tabNames = new String[1];
      this.tabNames[0] = "常规";
    }
    else
    {
      String[] columnKeys = { "shaft", "icon", "item" };
      // Columns take a quarter, a quarter and a half of the screen, each minus 5 px; a 320 px
      // screen gives 75, 75 and 155.
      int[] columnWidths = { (GameCanvas.screenWidth >> 2) - 5, (GameCanvas.screenWidth >> 2) - 5, (GameCanvas.screenWidth >> 1) - 5 };
      this.tabNames = new String[2];
      this.tabNames[0] = "常规";
      this.tabNames[1] = "插槽";
      this.slotList = new SelectionList(5, this.listY, this.screenWidth - 10, this.listHeight, columnKeys, columnWidths, 2);
      showEquipment();
    }
    this.columnWidth = (GameCanvas.screenWidth >> 2);
    this.margin = 5;
    this.previewItem = new Item();
    if (selectedItem != null)
    {
      // nameWidth holds the palette color for the item's colorIndex and is used as the name's text
      // color in render.
      this.nameWidth = UiManager.getPaletteColor(selectedItem.colorIndex);
      this.previewItem.iconId = selectedItem.iconId;
      this.previewItem.name = selectedItem.name;
    }
    else
    {
      // Without a selected item, the title bar shows icon 0 with the text "错误".
      this.previewItem.iconId = 0;
      this.previewItem.name = "错误";
    }
  }
  
  /**
   * Scans slots linearly and returns the first entry matching both serial and type, skipping null
   * entries; it returns null when nothing matches, and slots must be non-null.
   */
  public static Item findItem(int id, byte type)
  {
    for (int i = 0; i < slots.length; i++)
    {
      Item item = slots[i];
      if ((item != null) && (item.serial == id) && (item.type == type)) {
        return item;
      }
    }
    return null;
  }
  
  /**
   * Builds three parallel column arrays of length slotCount and hands them to slotList; the icon
   * cell is encoded as "serial,iconId,type".
   */
  private void showEquipment()
  {
    if (slots != null)
    {
      int n = slotCount;
      String[] items = new String[n];
      String[] shafts = new String[n];
      String[] icons = new String[n];
      for (int i = 0; i < n; i++)
      {
        // Row labels are 1-based, for example "第 1 孔" for i = 0.
        shafts[i] = new StringBuffer().append("第 ").append(Integer.toString(i + 1)).append(" 孔").toString();
        if (i < slots.length)
        {
          items[i] = slots[i].name;
          icons[i] = new StringBuffer().append(slots[i].serial).append(",").append(slots[i].iconId).append(",").append(slots[i].type).toString();
        }
        else
        {
          items[i] = "(空)";
          icons[i] = "";
        }
      }
      this.slotList.addItem("shaft", shafts, 0, null, null);
      this.slotList.addItem("icon", icons, 21, null, null);
      this.slotList.addItem("item", items, 0, null, null);
    }
  }
  
  @Override
  public final void onTap()
  {
    super.onTap();
    if (this.armed) {
      this.active = false;
    } else if (this.active) {
      int i;
      int j;
      if ((GameCanvas.pointerX != -1) && (GameCanvas.pointerY != -1))
      {
        i = GameCanvas.pointerX;
        j = GameCanvas.pointerY;
        // Taps on the left or right edge strip, as wide as image frame 5, set keys 42 and 35.
        if ((j > this.contentY) && (j < this.contentY + this.contentHeight))
        {
          if ((i > 1) && (i < 4 + UiManager.mainUiImages.getFrameWidth(5))) {
            ConnectTask.setKey(42, true);
          } else if ((i > GameCanvas.screenWidth - 8 - UiManager.mainUiImages.getFrameWidth(5)) && (i < GameCanvas.screenWidth - 1)) {
            ConnectTask.setKey(35, true);
          }
        }
        int k;
        // Maps a tap in the tab row to a tab index. For example, with margin 5 and a label width
        // of 24, k is 25, and x = 60 gives (60 - 25 - 4) / 28 = 1; results past the last tab are
        // clamped.
        if ((j > this.contentY) && (j < this.contentY + 3 + ConnectTask.lineHeight))
        {
          k = 20 + this.margin;
          if ((i > k) && ((i < k + (this.tabNames.length + 1) * ConnectTask.fontMetrics.stringWidth("常规"))))
          {
            this.tabIndex = ((i - k - 4) / (ConnectTask.fontMetrics.stringWidth("常规") + 4));
            if (this.tabIndex >= this.tabNames.length) {
              this.tabIndex = (this.tabNames.length - 1);
            }
          }
        }
        // A tap below the list within 60 px of center sets key 1 when an earlier page exists and
        // key 2 when a later page exists; both can be set.
        if ((this.slider != null) && (this.slider.hasPreviousPage()) && (j > this.listY + this.listHeight) && (j < GameCanvas.screenHeight) && (i > (this.screenWidth >> 1) - 60) && (i < (this.screenWidth >> 1) + 60)) {
          ConnectTask.setKey(1, true);
        }
        if ((this.slider != null) && (this.slider.hasNextPage()) && (j > this.listY + this.listHeight) && (j < GameCanvas.screenHeight) && (i > (this.screenWidth >> 1) - 60) && (i < (this.screenWidth >> 1) + 60)) {
          ConnectTask.setKey(2, true);
        }
      }
      // On the text tab, keys 0 or 13 page back and keys 1 or 19 page forward.
      if (this.tabIndex == 0)
      {
        if ((ConnectTask.checkKey(0, true)) || (ConnectTask.checkKey(13, true)))
        {
          if (this.slider != null) {
            this.slider.prevPage();
          }
        }
        else if (((ConnectTask.checkKey(1, true)) || (ConnectTask.checkKey(19, true))) && 
          (this.slider != null)) {
          this.slider.nextPage();
        }
      }
      slideRow();
      // Keys 22 or 2 move one tab left and keys 21 or 3 one tab right, wrapping at both ends;
      // entering tab 1 calls showEquipment again.
      if ((ConnectTask.checkKey(22, true)) || (ConnectTask.checkKey(2, true)))
      {
        this.tabIndex -= 1;
        if (this.tabIndex < 0) {
          this.tabIndex = (this.tabNames.length - 1);
        }
        if (this.tabIndex == 1) {
          showEquipment();
        }
      }
      else if ((ConnectTask.checkKey(21, true)) || (ConnectTask.checkKey(3, true)))
      {
        this.tabIndex += 1;
        if (this.tabIndex >= this.tabNames.length) {
          this.tabIndex = 0;
        }
        if (this.tabIndex == 1) {
          showEquipment();
        }
      }
      // Tab 1 is reachable only when slotCount is positive, which is also the only case where
      // slotList was created.
      if (this.tabIndex == 1) {
        this.slotList.onTap();
      }
    }
    else
    {
      this.active = true;
    }
  }
  
  @Override
  public final void render(javax.microedition.ui.Graphics g)
  {
    g.setColor(74802);
    g.fillRect(0.0F, 0.0F, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(5912103);
    g.fillRect(0.0F, 0.0F, GameCanvas.screenWidth, BAR_HEIGHT);
    g.setColor(2892322);
    g.drawRect(0.0F, 0.0F, GameCanvas.screenWidth + 2, BAR_HEIGHT);
    g.setColor(16559727);
    g.drawRect(0.0F, 1.0F, GameCanvas.screenWidth + 2, BAR_HEIGHT);
    UiManager.mainUiImages.draw(g, 38, 1, 1);
    int textWidth = ConnectTask.fontMetrics.stringWidth(this.previewItem.name);
    // Centers the icon and name together. On a 320 px screen, a 100 px name gives 90, which is
    // drawn centered; a 260 px name gives 10, which is below 40 and switches to scrolling.
    int iconX = (GameCanvas.screenWidth - textWidth >> 1) - 20;
    if (iconX < 40)
    {
      // Name too wide to center: draw the icon at a fixed spot and scroll the name
      g.setColor(12753205);
      g.fillRect(49.0F, this.screenTop + 6, 20.0F, 20.0F);
      g.setColor(0);
      g.fillRect(50.0F, this.screenTop + 7, 18.0F, 18.0F);
      this.previewItem.drawItemIcon(g, 50, this.screenTop + 7, 20);
      // The name moves 2 px left per frame and jumps back to 50 once textScroll + 23 reaches 50 -
      // textWidth/2; a 260 px name resets at -103.
      this.textScroll -= 2;
      if (this.textScroll + 23 <= -(textWidth >> 1) + 50) {
        this.textScroll = 50;
      }
      g.clipRect(70, 0, GameCanvas.screenWidth - this.textScroll - 23, BAR_HEIGHT);
      UiManager.drawStyledText(g, this.previewItem.name, this.textScroll + 25, 6, this.nameWidth, 2892322, 20);
      g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    else
    {
      g.setColor(12753205);
      g.fillRect(iconX - 1, this.screenTop + 6, 20.0F, 20.0F);
      g.setColor(0);
      g.fillRect(iconX, this.screenTop + 7, 18.0F, 18.0F);
      this.previewItem.drawItemIcon(g, iconX, this.screenTop + 7, 20);
      UiManager.drawStyledText(g, this.previewItem.name, iconX + 23, 6, this.nameWidth, 2892322, 20);
    }
    // Gives a bounce offset that cycles 0, 1, 2, 3, 4, 2, 1, 0 across eight frames, used by the
    // side and page arrows.
    int i = (int)(GameCanvas.frameCounter % 8L);
    if (i > 4) {
      i = 7 - i;
    }
    UiManager.mainUiImages.draw(g, 5, this.margin + i, this.contentY + (ConnectTask.lineHeight >> 1) + 2, 3, 6);
    UiManager.mainUiImages.draw(g, 5, this.margin + this.screenWidth - i - 10, this.contentY + (ConnectTask.lineHeight >> 1) + 2, 0, 10);
    int k = this.margin + 20;
    // Tabs are laid out left to right from margin + 20 with a 5 px gap, and the selected tab is
    // drawn in a different color.
    for (int j = 0; j < this.tabNames.length; j++)
    {
      int m = j == this.tabIndex ? 16777215 : 13682880;
      UiManager.drawStyledText(g, this.tabNames[j], k, this.contentY + ConnectTask.lineHeight + 1, m, 991291, 36);
      k = k + ConnectTask.fontMetrics.stringWidth(this.tabNames[j]) + 5;
    }
    switch (this.tabIndex)
    {
    case 0: 
      g.clipRect(this.margin, this.listY, this.screenWidth - 10, this.listHeight);
      drawPressedFrame(g, this.margin, this.listY, this.screenWidth - 10, this.listHeight);
      // When the screen is inactive, tab 0 returns here, so the clip stays on the list area and
      // the bottom label is not drawn.
      if (this.active)
      {
        if (this.slider != null)
        {
          this.slider.drawColored(g, this.margin + 10, this.listY + 4, 15792814, 991291);
          g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          if (this.slider.hasPreviousPage()) {
            UiManager.mainUiImages.draw(g, 37, (this.screenWidth >> 1) - 10, this.listY + this.listHeight - i + 15, 0, 6);
          }
          if (this.slider.hasNextPage()) {
            UiManager.mainUiImages.draw(g, 37, (this.screenWidth >> 1) - 10, this.listY + this.listHeight - i + 5, 3);
          }
        }
      }
      else {
        return;
      }
      break;
    case 1: 
      // The slot list is hidden while the screen is armed.
      if (!this.armed) {
        this.slotList.render(g);
      }
      break;
    }
    g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    // The label box is centered horizontally and sits 5 px above the bottom edge.
    int n = GameCanvas.screenWidth - this.nameLimit >> 1;
    int m = GameCanvas.screenHeight - 5 - this.nameGap;
    if (this.label != null) {
      drawTitledBox(g, this.label, n, m, this.nameLimit, this.nameGap);
    }
  }
}
