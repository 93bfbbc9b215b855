/*
 * Mount-management screen. The constructor gathers the ridden entry (status key 10) and every
 * inventory Item of grade 10 into horses, then precomputes row labels, the visible row count and
 * scrollbar metrics, and sets up a Player used only as a preview figure. onTap reads pointer and
 * key state to move selectedIndex, keeps scrollOffset so the selection stays visible, and copies
 * the selection's extra into panel.weaponSlot. render then draws the list, the details and the
 * preview, using that slot as its ride. The getters let callers read the selection and the ridden
 * typeId.
 */
package com.melmelix.crown.ui;

import java.util.Vector;

import javax.microedition.ui.Graphics;

import com.melmelix.crown.actor.Player;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.sprite.FrameCursor;

public final class StableScreen extends Widget {
  /**
   * Four ints per visible row (x, y, width, height), filled by buildRowBounds and used by onTap
   * for hit tests.
   */
  private int[] rowBounds;
  private int rowHeight;
  private boolean scrollable;
  /**
   * Track length in pixels, rounded in the constructor to a whole multiple of itemCount so each
   * entry gets scrollStep pixels.
   */
  private int scrollTrackLength;
  private int scrollStep;
  /**
   * Player used only as the preview figure; its weaponSlot holds the ride slot shown for the
   * selected entry.
   */
  private Player panel;
  /**
   * Index in horses of the first visible row.
   */
  private int scrollOffset;
  private int buttonWidth;
  private int buttonHeight;
  private String firstButtonLabel;
  private String secondButtonLabel;
  private String thirdButtonLabel;
  private String detailLabel;
  private int lineHeight;
  private int originX;
  private int panelWidth;
  private int listHeight;
  private int infoHeight;
  private ScrollingText infoArea;
  /**
   * Index into horses, or -1 before anything is chosen.
   */
  private int selectedIndex;
  /**
   * Entries read as Item, with the ridden entry first if there is one; rowWidgets uses the same
   * indices.
   */
  private Vector horses;
  private String horseName;
  /**
   * typeId of the ridden entry. It is 0 if none was found at construction, and -2 once onTap sees
   * nothing ridden.
   */
  private int activeId;
  private int horseCount;
  /**
   * Per entry, either the plain name String or a ScrollingText for a name too wide for its row.
   */
  private Object[] rowWidgets;
  private int itemCount;
  private int visibleRows;

  public StableScreen() {
    this.rowHeight = 25;
    this.scrollable = false;
    this.scrollTrackLength = 0;
    this.scrollStep = 0;
    this.panel = new Player();
    // The three bottom buttons share the width left after a 10 px margin on each side.
    this.buttonWidth = (GameCanvas.screenWidth - 20) / 3;
    this.buttonHeight = ConnectTask.lineHeight + 6;
    this.firstButtonLabel = "\u5582\u98df";
    this.secondButtonLabel = "\u9a91\u4e58";
    this.thirdButtonLabel = "\u4e0b\u4e58";
    this.detailLabel = "\u8be6\u60c5";
    this.lineHeight = ConnectTask.lineHeight;
    this.originX = 0;
    this.panelWidth = GameCanvas.screenWidth - 10;
    this.listHeight = GameCanvas.screenHeight >> 1;
    // The info box takes the height left below the bar, the list and one text line, minus the gaps
    // between them.
    this.infoHeight = GameCanvas.screenHeight - BAR_HEIGHT - 5 - this.listHeight - 5 - ConnectTask.lineHeight - 10;
    // The text area is sized to whole font lines, one fewer than fit in infoHeight.
    int infoLines = this.infoHeight / ConnectTask.fontHeight - 1;
    this.infoArea = new ScrollingText("", this.panelWidth - 15, infoLines * ConnectTask.fontHeight);
    this.enabled = true;
    this.panel.skinId = GameConfig.flags.skinId;
    this.panel.weaponId = GameConfig.flags.weaponId;
    this.panel.hatId = GameConfig.flags.hatId;
    this.panel.shieldFlag = GameConfig.flags.shieldFlag;
    this.panel.weaponSlot = GameConfig.flags.weaponSlot;
    this.panel.accessoryA = GameConfig.flags.accessoryA;
    this.panel.accessoryB = GameConfig.flags.accessoryB;
    this.panel.accessoryC = GameConfig.flags.accessoryC;
    this.panel.accessoryD = GameConfig.flags.accessoryD;
    this.panel.accessoryE = GameConfig.flags.accessoryE;
    // Picks one of six action sets by gender (1 or 0) and jobCode (0 to 2); sequence 10 is then
    // selected on whichever one was created.
    if (GameConfig.flags.gender == 1) {
      if (GameConfig.flags.jobCode == 0) {
        this.panel.sprite = FrameCursor.create(UiManager.reserveActionFirst, 2, 0, 0, true);
      } else if (GameConfig.flags.jobCode == 1) {
        this.panel.sprite = FrameCursor.create(UiManager.reserveActionSecond, 2, 0, 0, true);
      } else if (GameConfig.flags.jobCode == 2) {
        this.panel.sprite = FrameCursor.create(UiManager.reserveActionThird, 2, 0, 0, true);
      }
    } else if (GameConfig.flags.gender == 0) {
      if (GameConfig.flags.jobCode == 0) {
        this.panel.sprite = FrameCursor.create(UiManager.reserveActionFourth, 2, 0, 0, true);
      } else if (GameConfig.flags.jobCode == 1) {
        this.panel.sprite = FrameCursor.create(UiManager.reserveActionFifth, 2, 0, 0, true);
      } else if (GameConfig.flags.jobCode == 2) {
        this.panel.sprite = FrameCursor.create(UiManager.reserveActionSixth, 2, 0, 0, true);
      }
    }
    this.panel.sprite.setSequence(10);
    this.selectedIndex = -1;
    this.horses = new Vector();
    // the mount currently ridden is listed first
    ItemInfo ridden = (ItemInfo)GameConfig.flags.statusByType.get(new Byte((byte)10));
    if (ridden != null) {
      // displayValue is refreshed from storedValue before the entry is listed.
      ridden.displayValue = ridden.storedValue;
    } else {
      ridden = null;
    }
    if (ridden != null) {
      this.horses.addElement(ridden);
      this.activeId = ridden.typeId;
    }

    // Walks skillSlotList backwards, so later inventory slots appear earlier in the list; only
    // grade 10 items are taken.
    for(int index = GameConfig.flags.skillSlotList.size() - 1; index >= 0; --index) {
      Item item = (Item)GameConfig.flags.skillSlotList.elementAt(index);
      if (item.grade == 10) {
        this.horses.addElement(item);
      }
    }

    this.horseCount = this.horses.size();
    this.rowWidgets = new Object[this.horseCount];

    // names too wide for the row get a scrolling label
    for(int index = 0; index < this.horseCount; ++index) {
      Item item = (Item)this.horses.elementAt(index);
      if (ConnectTask.fontMetrics.stringWidth(item.name) >= (this.panelWidth >> 1) - this.rowHeight * 2) {
        this.rowWidgets[index] = new ScrollingText(item.name, (this.panelWidth >> 1) - this.rowHeight * 2, 2, (byte)0);
      } else {
        this.rowWidgets[index] = item.name;
      }
    }

    this.itemCount = this.horseCount;
    // Example: a listHeight of 160 gives 160 / 27 = 5 rows, cut down to itemCount when there are
    // fewer entries.
    this.visibleRows = this.listHeight / (this.rowHeight + 2);
    if (this.itemCount < this.visibleRows) {
      this.visibleRows = this.itemCount;
    }

    // Example with 8 entries and a listHeight of 160: the track is 150, the step is 150 / 8 = 18,
    // and the track is rounded to 144, so the thumb moves 18 px per entry.
    if (this.itemCount > this.visibleRows) {
      this.scrollable = true;
      this.scrollTrackLength = this.listHeight - 10;
      this.scrollStep = this.scrollTrackLength / this.itemCount;
      this.scrollTrackLength = this.scrollStep * this.itemCount;
    } else {
      this.scrollable = false;
    }

    // Bounds exist only for visible rows; onTap adds scrollOffset to map a row to its entry.
    this.buildRowBounds(this.visibleRows);
  }

  /**
   * Rows begin at BAR_HEIGHT + 10 with a pitch of rowHeight + 3 (28 px), the same as render, so
   * hit boxes line up with the drawn rows. Each box is rowHeight - 2 tall, so a tap in the gap
   * between boxes hits no row.
   */
  private void buildRowBounds(int rowCount) {
    int offset = 0;
    this.rowBounds = new int[rowCount * 4];

    for(int row = 0; row < rowCount; ++row) {
      this.rowBounds[offset + 0] = this.originX + 8;
      this.rowBounds[offset + 1] = BAR_HEIGHT + 5 + 5 + (this.rowHeight + 3) * row;
      this.rowBounds[offset + 2] = (this.panelWidth >> 1) - 18;
      this.rowBounds[offset + 3] = this.rowHeight - 2;
      offset += 4;
    }

  }

  @Override
  public final void onTap() {
    // While armed, the screen is deactivated. When inactive, the call only activates it, so input
    // is read from the next call on.
    super.onTap();
    if (this.armed) {
      this.active = false;
    } else {
      if (this.active) {
        int pointerX = GameCanvas.pointerX;
        int pointerY = GameCanvas.pointerY;
        // Pointer coordinates of -1 mean no pointer input; the bounds limit handling to the list
        // area in the left half of the panel.
        if (pointerX != -1 && pointerY != -1 && pointerX > this.originX + 5 && pointerX < this.panelWidth >> 1 && pointerY > BAR_HEIGHT + 5 && pointerY < BAR_HEIGHT + 5 + this.listHeight) {
          // Every row shares the first row's horizontal span, so one x check covers all rows.
          if (pointerX > this.rowBounds[0] && pointerX < this.rowBounds[0] + this.rowBounds[2]) {
            int row = 0;
            int offset = 0;
            while (row < this.rowBounds.length / 4) {
              if (this.rowBounds[offset + 1] < pointerY && this.rowBounds[offset + 1] + this.rowBounds[offset + 3] > pointerY) {
                // The row index plus scrollOffset gives the entry; enabled marks the info text for
                // reloading.
                this.selectedIndex = this.scrollOffset + row;
                this.enabled = true;
                this.panel.weaponSlot = ((Item)this.horses.elementAt(this.selectedIndex)).extra;
              }
              row++;
              offset += 4;
            }
          }

          // tapping the scrollbar pages up or down
          if (this.scrollable && pointerX > this.rowBounds[0] + this.rowBounds[2]) {
            // The split point is half the track below the list top. A tap in the upper half picks
            // the entry above the first visible row, clamped to 0; a tap in the lower half picks
            // the entry after the last visible row, clamped to the end. The scroll update below
            // then brings that entry into view.
            int trackMiddle = BAR_HEIGHT + 5 + (this.scrollTrackLength >> 1);
            if (pointerY <= trackMiddle) {
              this.selectedIndex = this.scrollOffset - 1;
              if (this.selectedIndex < 0) {
                this.selectedIndex = 0;
              }

              this.enabled = true;
              this.panel.weaponSlot = ((Item)this.horses.elementAt(this.selectedIndex)).extra;
            } else if (pointerY > trackMiddle) {
              this.selectedIndex = this.scrollOffset + this.visibleRows;
              if (this.selectedIndex >= this.itemCount) {
                this.selectedIndex = this.itemCount - 1;
              }

              this.enabled = true;
              this.panel.weaponSlot = ((Item)this.horses.elementAt(this.selectedIndex)).extra;
            }
          }
        }

        this.setLabels("\u83dc\u5355", "\u5173\u95ed");
        // The ridden entry is read again on every call, so activeId and the shown name follow
        // changes made elsewhere; the list itself is not rebuilt.
        ItemInfo ridden = (ItemInfo)GameConfig.flags.statusByType.get(new Byte((byte)10));
        if (ridden != null) {
          this.activeId = ridden.typeId;
          this.horseName = ridden.name;
        } else {
          this.activeId = -2;
          this.horseName = "\u65e0";
        }

        // Keys 0 and 13 move up and keys 1 and 19 move down, wrapping at both ends; with no mounts
        // the keys change nothing.
        if ((ConnectTask.checkKey(0, true) || ConnectTask.checkKey(13, true)) && this.horseCount > 0) {
          // From -1, up gives -2 and wraps to horseCount - 1, while down from -1 gives 0.
          --this.selectedIndex;
          if (this.selectedIndex < 0) {
            this.selectedIndex = this.horseCount - 1;
          }

          this.enabled = true;
          this.panel.weaponSlot = ((Item)this.horses.elementAt(this.selectedIndex)).extra;
        } else if ((ConnectTask.checkKey(1, true) || ConnectTask.checkKey(19, true)) && this.horseCount > 0) {
          ++this.selectedIndex;
          if (this.selectedIndex >= this.horseCount) {
            this.selectedIndex = 0;
          }

          this.enabled = true;
          this.panel.weaponSlot = ((Item)this.horses.elementAt(this.selectedIndex)).extra;
        }

        Item selected;
        if (this.horseCount > 0 && this.selectedIndex >= 0) {
          selected = (Item)this.horses.elementAt(this.selectedIndex);
        } else {
          selected = null;
        }

        // enabled acts as a dirty flag: the info text is reloaded only after a selection change,
        // and the flag is cleared so the text is not rebuilt on every call.
        if (this.enabled) {
          this.infoArea.reset();
          String text;
          // The ridden entry is an ItemInfo and shows detailText; other entries show description.
          // Newlines become ": " before display.
          if (selected != null && selected instanceof ItemInfo) {
            text = ((ItemInfo)selected).detailText;
          } else if (selected != null && selected instanceof Item) {
            text = selected.description;
          } else {
            text = null;
          }

          if (text != null) {
            String formatted = StringUtil.replace(text, "\n", ": ");
            this.infoArea.setText(formatted);
          }

          this.enabled = false;
        }

        // The info text scrolls on every call, whether or not it changed.
        this.infoArea.scroll();

        // Only the selected row's long name advances; every other one is reset, so it starts from
        // the beginning when selected.
        for(int index = 0; index < this.horseCount; ++index) {
          if (this.rowWidgets[index] instanceof ScrollingText) {
            if (index == this.selectedIndex) {
              ((ScrollingText)this.rowWidgets[index]).scroll();
            } else {
              ((ScrollingText)this.rowWidgets[index]).reset();
            }
          }
        }

        // Keeps the selection inside the window. Example with visibleRows 5 and scrollOffset 2:
        // selection 7 gives offset 3, and selection 1 gives offset 1. This keeps scrollOffset +
        // visibleRows within itemCount, which render relies on.
        if (this.scrollOffset + this.visibleRows <= this.selectedIndex) {
          this.scrollOffset = this.selectedIndex - this.visibleRows + 1;
        }

        if (this.scrollOffset > this.selectedIndex && this.selectedIndex != -1) {
          this.scrollOffset = this.selectedIndex;
        }

        // Advances the preview animation by one frame per call.
        this.panel.sprite.nextFrame();
      } else {
        this.active = true;
      }

    }
  }

  /**
   * Sets the preview ride slot directly; the next selection change in onTap overwrites it.
   */
  public final void setMode(byte slot) {
    this.panel.weaponSlot = slot;
  }

  @Override
  public final void render(Graphics graphics) {
    // Layout: the list fills the left half, the current-ride box and the preview sit on the right,
    // the info box spans the full width below, and three buttons run along the bottom.
    drawSectionHeader(graphics, 0, 0, "\u5750\u9a91\u7ba1\u7406");
    int headerY = BAR_HEIGHT + 10;
    int rightX = this.originX + 8 + (this.panelWidth >> 1);
    UiManager.drawOutlinedText(graphics, "\u5f53\u524d\u9a91\u4e58", rightX, headerY, -1, 2892322);
    int currentY = ConnectTask.lineHeight + headerY;
    // Box for the ridden entry's name, centred in half the panel width; horseName stays null until
    // onTap has run while active.
    drawPressedFrame(graphics, rightX, currentY, this.panelWidth >> 1, this.rowHeight);
    if (this.horseName != null) {
      UiManager.drawOutlinedText(graphics, this.horseName, rightX + ((this.panelWidth >> 1) - ConnectTask.fontMetrics.stringWidth(this.horseName) >> 1), currentY + 2, 0xffff00, 991291);
    }

    if (this.horseName != null) {
      UiManager.drawOutlinedText(graphics, this.horseName, rightX + ((this.panelWidth >> 1) - ConnectTask.fontMetrics.stringWidth(this.horseName) >> 1), currentY + 2, 0xffff00, 991291);
    }

    int listTop = BAR_HEIGHT + 5;
    drawPressedFrame(graphics, this.originX + 5, listTop, this.panelWidth >> 1, this.listHeight);
    int rowY = listTop + 5;
    // The info frame sits just under the list, and the detail button is right-aligned on its top
    // edge.
    drawPressedFrame(graphics, this.originX + 5, rowY + this.listHeight, this.panelWidth, this.infoHeight);
    int detailWidth = ConnectTask.fontMetrics.stringWidth(this.detailLabel) + 20;
    int detailX = GameCanvas.screenWidth - 10 - detailWidth;
    drawPressedFrame(graphics, detailX, rowY + this.listHeight + 2, detailWidth, ConnectTask.lineHeight);
    UiManager.drawStyledText(graphics, this.detailLabel, detailX + 10, rowY + this.listHeight + 3, 15792814, 4068355, 20);
    int rowX = this.originX + 8;

    // Draws visibleRows entries starting at scrollOffset, with a pitch of rowHeight + 3 that
    // matches rowBounds.
    for(int row = this.scrollOffset; row < this.scrollOffset + this.visibleRows; ++row) {
      Item item = (Item)this.horses.elementAt(row);
      graphics.setColor(1906751);
      graphics.fillRect(rowX + 5, rowY + 5, this.rowHeight - 9, this.rowHeight - 9);
      graphics.setColor(3420764);
      graphics.drawRect(rowX + 4, rowY + 4, this.rowHeight - 8, this.rowHeight - 8);
      graphics.setColor(3431901);
      graphics.drawRect(rowX + 3, rowY + 3, this.rowHeight - 6, this.rowHeight - 6);
      int textColor;
      // The selected row gets a filled highlight and different text color. In both states, a
      // separate frame color marks the entry whose typeId equals activeId.
      if (row == this.selectedIndex) {
        graphics.setColor(16748310);
        graphics.fillRect(rowX + 1, rowY + 1, (this.panelWidth >> 1) - 18, this.rowHeight - 2);
        graphics.setColor(4068355);
        graphics.drawRect(rowX + 2, rowY + 2, this.rowHeight - 4, this.rowHeight - 4);
        if (item != null) {
          if (item.typeId == this.activeId) {
            graphics.setColor(16711680);
          } else {
            graphics.setColor(UiManager.getPaletteColor(2));
          }
        } else {
          graphics.setColor(16773120);
        }

        graphics.drawRect(rowX + 1, rowY + 1, this.rowHeight - 2, this.rowHeight - 2);
        graphics.setColor(991291);
        graphics.drawRect(rowX, rowY, this.rowHeight, this.rowHeight);
        textColor = 15792814;
      } else {
        if (item != null) {
          if (item.typeId == this.activeId) {
            graphics.setColor(16711680);
          } else {
            graphics.setColor(991291);
          }

          graphics.drawRect(rowX + 2, rowY + 2, this.rowHeight - 4, this.rowHeight - 4);
        }

        textColor = -1;
      }

      if (item != null) {
        // The icon is centred in the square at the row's left end.
        item.drawItemIcon(graphics, (this.rowHeight >> 1) + rowX, (this.rowHeight >> 1) + rowY, 3);
      }

      // rowWidgets is indexed by entry, like horses, not by visible row.
      int textX = rowX + (this.rowHeight + 5);
      if (this.rowWidgets[row] instanceof ScrollingText) {
        ((ScrollingText)this.rowWidgets[row]).drawAt(graphics, textX, rowY + 2, textColor, 991291);
      } else {
        UiManager.drawOutlinedText(graphics, (String)this.rowWidgets[row], textX, rowY + 2, textColor, 991291);
      }

      rowX = this.originX + 8;
      rowY = this.rowHeight + 3 + rowY;
    }

    int trackX = this.originX + 5;
    int trackY = BAR_HEIGHT + 5 + 5;
    if (this.scrollable) {
      graphics.setColor(991291);
      graphics.fillRect((this.panelWidth >> 1) + trackX - 18, trackY, 13.0F, this.scrollTrackLength);
      // The thumb starts scrollOffset steps down the track and spans visibleRows steps less 2 px.
      // Example with step 18 and offset 3: top at trackY + 54, 88 px tall.
      int thumbY = this.scrollOffset * this.scrollStep + trackY;
      graphics.setColor(16748310);
      graphics.fillRect(trackX + (this.panelWidth >> 1) - 17, thumbY + 1, 11.0F, this.visibleRows * this.scrollStep - 2);
    }

    if (this.horseCount > 0 && this.selectedIndex >= 0) {
      Item selected = (Item)this.horses.elementAt(this.selectedIndex);
      // Shows tier and category as "tier/category" after the label, then the info text one font
      // line lower.
      String staminaText = (new Byte(selected.tier)).toString() + "/" + (new Byte(selected.category)).toString();
      int staminaY = trackY + this.listHeight;
      UiManager.drawStyledText(graphics, "\u4f53\u529b\uff1a", this.originX + 10, staminaY + 5, 16777215, 991291, 20);
      UiManager.drawStyledText(graphics, staminaText, this.originX + 10 + ConnectTask.fontMetrics.stringWidth("\u4f53\u529b\uff1a"), staminaY + 5, 16777215, 991291, 20);
      int infoY = ConnectTask.fontHeight + 5 + staminaY;
      this.infoArea.drawLinesColored(graphics, this.originX + 10, infoY, 2892322);
    }

    // Equipment slots are copied from GameConfig.flags on every draw. The ride slot comes from
    // panel.weaponSlot, so the preview shows the selected entry, and defaultRide uses the value
    // captured in the constructor.
    this.panel.sprite.sheet.helmetSlot = GameConfig.flags.skinId;
    this.panel.sprite.sheet.clothSlot = GameConfig.flags.weaponId;
    this.panel.sprite.sheet.weaponSlot = GameConfig.flags.hatId;
    this.panel.sprite.sheet.shieldSlot = GameConfig.flags.shieldFlag;
    this.panel.sprite.sheet.rideSlot = this.panel.weaponSlot;
    this.panel.sprite.sheet.defaultHelmet = GameConfig.flags.accessoryA;
    this.panel.sprite.sheet.defaultCloth = GameConfig.flags.accessoryB;
    this.panel.sprite.sheet.defaultWeapon = GameConfig.flags.accessoryC;
    this.panel.sprite.sheet.defaultShield = GameConfig.flags.accessoryD;
    this.panel.sprite.sheet.defaultRide = this.panel.accessoryE;
    this.panel.sprite.drawAt(graphics, (this.panelWidth >> 1) + (this.panelWidth >> 2), (GameCanvas.screenHeight >> 1) + 25);
    // Buttons sit 3 px above the bottom edge, at x = 10, 10 + buttonWidth and 10 + 2 *
    // buttonWidth.
    int buttonY = GameCanvas.screenHeight - 3 - this.buttonHeight;
    drawTitledBox(graphics, this.firstButtonLabel, 10, buttonY, this.buttonWidth, this.buttonHeight);
    int buttonX = this.buttonWidth + 10;
    drawTitledBox(graphics, this.secondButtonLabel, buttonX, buttonY, this.buttonWidth, this.buttonHeight);
    buttonX += this.buttonWidth;
    drawTitledBox(graphics, this.thirdButtonLabel, buttonX, buttonY, this.buttonWidth, this.buttonHeight);
  }

  /**
   * Returns null when the list is empty or nothing is selected.
   */
  public final Item getSelectedHorse() {
    return this.horses.size() > 0 && this.selectedIndex >= 0 ? (Item)this.horses.elementAt(this.selectedIndex) : null;
  }

  /**
   * Before the first active onTap, this is the constructor value: the ridden typeId, or 0 when
   * nothing was ridden.
   */
  public final int getActiveId() {
    return this.activeId;
  }

  /**
   * Returns -1 when the list is empty or nothing is selected.
   */
  public final int getSelectedId() {
    return this.horses.size() > 0 && this.selectedIndex >= 0 ? ((Item)this.horses.elementAt(this.selectedIndex)).typeId : -1;
  }
}
