/*
 * Builds a centered panel that shows an Npc sprite (looked up by id through MapManager.find),
 * paginated text in a TextPager, and a Menu of options. The constructor sets the static
 * contentWidth, panelWidth and scrollable, so the static getters report whichever panel was built
 * last. onTap first forwards to the Menu. When the panel is active, it turns pointer positions
 * into synthetic keys through ConnectTask.setKey, then reads key states to change the text page.
 * render draws the list first, then the frame, buttons, page counter, sprite and text.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.actor.Npc;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.core.MapManager;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

public final class OptionPanel
  extends Widget
{
  /**
   * Shared by every instance and used as a vertical extent: it is added to originY to find where
   * the text block ends and the scroll buttons begin.
   */
  private static int panelWidth;
  private boolean hasPager = false;
  private String backLabel = "返回";
  private int backButtonWidth = 20 + ConnectTask.fontMetrics.stringWidth(this.backLabel);
  private int buttonHeight = ConnectTask.lineHeight;
  private int backLabelWidth = ConnectTask.fontMetrics.stringWidth(this.backLabel);
  private String prevLabel = "上一项";
  private String nextLabel = "下一项";
  private int prevLabelWidth = ConnectTask.fontMetrics.stringWidth(this.prevLabel);
  private int nextLabelWidth = ConnectTask.fontMetrics.stringWidth(this.nextLabel);
  /**
   * Panel width, 30 px narrower than the screen up to a 300 px cap; for example a 480 px screen
   * gives 300 and an originX of 240 - 150 = 90.
   */
  private static int contentWidth;
  private String[] options;
  private int originX;
  private int originY;
  private Npc item;
  private String title;
  private int itemHeight;
  /**
   * True only when there are more than four options; this adds a row of previous/next buttons
   * below the text.
   */
  private static boolean scrollable;
  private TextPager pager;
  private int arrowX;
  private int arrowY;
  private Menu listView;
  private int totalHeight;
  
  public OptionPanel(int paramInt, String paramString, String[] paramArrayOfString2, String[] paramArrayOfString1)
  {
    this.options = paramArrayOfString2;
    if (GameCanvas.screenWidth <= 336) {
      contentWidth = GameCanvas.screenWidth - 30;
    } else {
      contentWidth = 300;
    }
    this.originX = (GameCanvas.screenWidth >> 1) - (contentWidth >> 1);
    this.originY = 20;
    this.item = MapManager.find(paramInt);
    if (GameCanvas.screenHeight < 240) {
      // On short screens this reserves three lines plus 10 px; with lineHeight 16 that is 58,
      // against 74 on taller screens.
      panelWidth = 10 + (ConnectTask.lineHeight << 1) + ConnectTask.lineHeight;
    } else {
      panelWidth = 10 + (ConnectTask.lineHeight << 2);
    }
    // The block grows to the sprite's height plus 10 px so the sprite is never cut off vertically.
    if ((this.item != null) && (panelWidth < this.item.getHeight())) {
      panelWidth = 10 + this.item.getHeight();
    }
    this.title = (this.item == null ? "" : this.item.name);
    // Without an Npc, the text uses the full width minus two character widths. With one,
    // itemHeight holds the sprite's width, capped at 82 above 80, and that column is subtracted
    // from the text width.
    if (this.item == null)
    {
      this.itemHeight = 0;
      this.pager = new TextPager(paramString, contentWidth - (ConnectTask.charWidth << 1), panelWidth - 10);
    }
    else
    {
      this.itemHeight = this.item.getWidth();
      if (this.itemHeight <= 80) {
        this.pager = new TextPager(paramString, contentWidth - this.itemHeight - 25, panelWidth - 10);
      } else {
        this.itemHeight = 82;
        this.pager = new TextPager(paramString, contentWidth - this.itemHeight - 15, panelWidth - 10);
      }
    }
    // The page counter and its arrows appear only for multi-page text, anchored at the horizontal
    // center, 10 px below the top.
    if (this.pager.getPageCount() > 1)
    {
      this.hasPager = true;
      this.arrowX = (this.originX + (contentWidth >> 1));
      this.arrowY = (this.originY + 10);
    }
    scrollable = false;
    if (this.options.length > 4) {
      scrollable = true;
    }
    this.listView = new Menu(this.title, null, this.options, paramArrayOfString1, true);
    // Full frame height is the text block plus one line, or plus 30 px when the previous/next row
    // is present.
    this.totalHeight = (panelWidth + ConnectTask.lineHeight + 1);
    if (scrollable) {
      this.totalHeight = (panelWidth + ConnectTask.lineHeight + 30);
    }
  }
  
  /**
   * Adds the same 30 px as totalHeight when the panel is scrollable.
   */
  public static int getPanelWidth()
  {
    return scrollable ? panelWidth + 30 : panelWidth;
  }
  
  public static int getContentWidth()
  {
    return contentWidth;
  }
  
  @Override
  public final void onTap()
  {
    // The Menu handles the tap first, and an armed panel also arms the Menu.
    this.listView.onTap();
    if (this.armed) {
      this.listView.armed = true;
    }
    if (this.armed) {
      this.active = false;
    } else if (this.active) {
      int i;
      int j;
      // A coordinate of -1 means no pointer is down, so only key input is processed.
      if ((GameCanvas.pointerX != -1) && (GameCanvas.pointerY != -1))
      {
        i = GameCanvas.pointerX;
        j = GameCanvas.pointerY;
        // k and m are the left and top edges of the back button in the top-right corner; the
        // condition below excludes that rectangle.
        int k = this.originX + contentWidth - this.backButtonWidth;
        int m = this.originY + 2;
        // Inside the panel but not on the back button
        if ((i >= this.originX) && (i <= this.originX + contentWidth) && (j >= this.originY) && (j <= this.originY + this.totalHeight) && ((i <= k) || (i >= k + this.backButtonWidth) || (j <= m) || (j >= m + this.buttonHeight)))
        {
          if (this.hasPager) {
            // Within the counter's row, the left arrow region sets key 3 and the region 17 to 37
            // px right of arrowX sets key 4.
            if ((j > this.arrowY - 7) && (j < this.arrowY + 10)) {
              if ((i > this.arrowX) && (i < this.arrowX + 15)) {
                ConnectTask.setKey(3, true);
              } else if ((i > this.arrowX + 17) && (i < this.arrowX + 17 + 20)) {
                ConnectTask.setKey(4, true);
              }
            }
          }
          // Taps in the button row below the text move the Menu cursor: the left half passes true,
          // the right half false.
          if ((scrollable) && (j > this.originY + panelWidth) && (j < this.originY + this.totalHeight)) {
            if ((i > this.originX) && (i < this.originX + (contentWidth >> 1))) {
              this.listView.moveCursor(true);
            } else if ((i > this.originX + (contentWidth >> 1)) && (i < this.originX + contentWidth)) {
              this.listView.moveCursor(false);
            }
          }
          // Clears the touch state so the same tap is not handled again on the next call.
          GameCanvas.clearTouchState();
        }
        else
        {
          // A tap outside the panel or on the back button becomes key 7.
          ConnectTask.setKey(7, true);
        }
      }
      // Key states, from taps or hardware, turn pages: 2 or 15 go back and 3 or 17 go forward.
      if ((ConnectTask.checkKey(2, true)) || (ConnectTask.checkKey(15, true))) {
        this.pager.prevPage();
      } else if ((ConnectTask.checkKey(3, true)) || (ConnectTask.checkKey(17, true))) {
        this.pager.nextPage();
      }
    }
    else
    {
      // The first tap only activates the panel.
      this.active = true;
    }
  }
  
  @Override
  public final void render(javax.microedition.ui.Graphics g)
  {
    this.listView.paintList(g);
    if (scrollable)
    {
      drawTagBox(g, this.title, this.originX, this.originY, contentWidth, this.totalHeight);
      // The two buttons are centered on the quarter and three-quarter points, 25 px below the text
      // block.
      int i = this.originX + (contentWidth >> 2) - (this.prevLabelWidth >> 1);
      int j = this.originY + panelWidth + 25;
      drawLabeledCell(g, this.prevLabel, this.prevLabelWidth, i, j, this.prevLabelWidth + 20, this.buttonHeight, 13411183, 16495213, 11134198, 2892322);
      int k = this.originX + (contentWidth >> 1) + (contentWidth >> 2) - (this.nextLabelWidth >> 1);
      drawLabeledCell(g, this.nextLabel, this.nextLabelWidth, k, j, this.nextLabelWidth + 20, this.buttonHeight, 13411183, 16495213, 11134198, 2892322);
    }
    else
    {
      drawTagBox(g, this.title, this.originX, this.originY, contentWidth, this.totalHeight);
    }
    if (this.hasPager) {
      // The page index is shown 1-based, for example 1/3.
      drawCounter(g, this.arrowX, this.arrowY, this.pager.getPageIndex() + 1, this.pager.getPageCount());
    }
    int m = this.originX + contentWidth - this.backButtonWidth;
    int n = this.originY + 2;
    drawLabeledCell(g, this.backLabel, this.backLabelWidth, m, n, this.backButtonWidth, this.buttonHeight, 13411183, 16495213, 11134198, 2892322);
    int i1 = this.originY + 5 + ConnectTask.lineHeight;
    // Text starts after the sprite column, with a 10 or 15 px gap depending on how far the panel
    // is from the left edge.
    int i2 = this.originX > 80 ? this.originX + this.itemHeight + 10 : this.originX + this.itemHeight + 15;
    if (this.item != null)
    {
      // Clips to the sprite column so a wide sprite cannot spill over the text; the next clip
      // restores the full screen.
      g.clipRect(this.originX, this.originY, this.itemHeight + 10, GameCanvas.screenHeight);
      this.item.sprite.drawAt(g, this.originX + (this.item.getWidth() >> 1), this.item.getHeight() + i1);
      g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
    this.pager.drawAt(g, i2, i1, 2892322);
  }
  
  @Override
  public final void drawCounter(javax.microedition.ui.Graphics g, int x, int y, int currentPage, int totalPages)
  {
    // Draws image frame 5 twice with different transform arguments at x+1 and x+17, matching the
    // tap regions, then current/total at x+32, and records the position in posX/posY.
    UiManager.mainUiImages.draw(g, 5, x + 1, y + 5 - 3, 3, 6);
    UiManager.mainUiImages.draw(g, 5, x + 17, y + 5 - 3, 0, 6);
    UiManager.drawGlyphString("" + currentPage + "/" + totalPages, g, x + 32, y + 10, 36, -1);
    posX = x;
    posY = y;
  }
  
  @Override
  public final int getBarIndex()
  {
    return this.listView.getBarIndex();
  }
}
