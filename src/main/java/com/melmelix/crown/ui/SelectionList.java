/*
 * A scrollable, multi-column list widget. Each column holds a MenuItem of row values, keyed by
 * column name. addItem sets the row count and the scroll-bar geometry, and onTap handles key
 * navigation and keeps the selected row inside the visible window. onTouch maps taps onto per-row
 * hit rectangles. render draws the rows and collects the selected row's item, skill, quest or
 * text, which it shows either as a popup after a delay or, in detail mode, as a box below the
 * list. The inherited visible flag works as a dirty marker: setting it asks for the hit rectangles
 * to be rebuilt.
 */
package com.melmelix.crown.ui;

import java.util.Hashtable;

import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.MenuItem;
import com.melmelix.crown.battle.Quest;
import com.melmelix.crown.battle.SkillInfo;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.UiManager;

public final class SelectionList extends Widget {
	/**
	 * Height of the scroll-bar thumb in pixels; set in addItem when the list scrolls.
	 */
	private int thumbSize;
	/**
	 * Extra thumb travel per scrolled row, scaled by 1000 so integer math keeps the fraction.
	 */
	private int thumbStep;
	private int rowHeight;
	private int visibleCount;
	private int itemCount;
	private boolean[] enabledFlags;
	public String emptyText;
	private ScrollingText descriptionBox;
	/**
	 * Four ints per visible row: x, y, width, height.
	 */
	private int[] hitRects;
	public boolean toggled;
	public boolean detailMode;
	public boolean showLabels;
	private int selectedIndex;
	private int scrollOffset;
	public boolean locked = true;
	/**
	 * -1 means the current selection has no start time yet; the popup appears 500 ms after the
	 * time recorded here.
	 */
	private long selectTime = -1L;
	private int markedIndex = -1;
	private int scrollBarX = 0;
	private int scrollTrackTop = 0;
	private int trackLength = 0;
	private int itemPixels = 0;
	private int stretchIndex = 0;
	private int popupX = 0;
	private int popupY = 0;
	public boolean collapsed = true;
	private boolean scrollable = false;
	private boolean widthAdjusted = false;
	private Quest quest = null;
	private SkillInfo skill = null;
	private Item item = null;
	private ScrollingText scrollingText = null;
	private TextPager pager = null;
	private Hashtable itemsByName = new Hashtable();
	private String description = null;
	private String appendedDesc = null;
	private String lastInfoText = null;
	/**
	 * Two lines of quest step text, drawn in the matching colors entries.
	 */
	private ScrollingText[] descLines = new ScrollingText[2];
	private int[] colors = new int[] { 16711680, 65280 };
	private int style;
	private int left;
	private int top;
	private int width;
	private int height;
	private String[] columnNames;
	private int[] columnWidths;

	public SelectionList(int left, int top, int width, int height, String[] columnNames,
			int[] columnWidths) {
		this.style = 1;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.columnNames = columnNames;
		this.columnWidths = columnWidths;
		this.stretchIndex = -1;
		this.locked = true;
		this.layout();
	}

	public SelectionList(int left, int top, int width, int height, String[] columnNames,
			int[] columnWidths, int style) {
		this.style = style;
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.columnNames = columnNames;
		this.columnWidths = columnWidths;
		this.stretchIndex = -1;
		this.layout();
	}

	/**
	 * The name "icon" is looked up as the column with an empty name. The result is -1 when no
	 * column matches.
	 */
	private int columnWidth(String name) {
		if (name.equals("icon")) {
			name = "";
		}

		for (int column = 0; column < this.columnNames.length; ++column) {
			if (this.columnNames[column].equals(name)) {
				return this.columnWidths[column];
			}
		}

		return -1;
	}

	/**
	 * Works only while visible is set and clears it afterwards, so repeated calls cost nothing
	 * until a scroll or a new item set marks the list again. For example, with top 100 and
	 * rowHeight 24, row 2 gets y 150 and height 22. Rows lose 30 pixels of width when the scroll
	 * bar is shown.
	 */
	private void rebuildHitRects(int rows) {
		if (this.visible) {
			this.hitRects = new int[rows * 4];
			int offset = 0;

			for (int row = 0; row < rows; ++row) {
				this.hitRects[offset + 0] = this.left + 20;
				this.hitRects[offset + 1] = this.top + 2 + this.rowHeight * row;
				this.hitRects[offset + 2] = this.width - 6
						- (this.scrollable ? 30 : 0);
				this.hitRects[offset + 3] = this.rowHeight - 2;
				offset += 4;
			}

			this.visible = false;
		}
	}

	/**
	 * Columns with width -1 stretch to fill the width. If several columns have -1, the last one
	 * wins. For example, width 300 and widths {40, -1, 60} give 100 fixed pixels, so column 1 gets
	 * 300-100-20 = 180.
	 */
	private void layout() {
		this.scrollable = false;
		int fixedWidth = 0;

		for (int column = 0; column < this.columnWidths.length; ++column) {
			if (this.columnWidths[column] != -1) {
				fixedWidth += this.columnWidths[column];
			} else {
				this.stretchIndex = column;
			}
		}

		if (this.stretchIndex >= 0) {
			this.columnWidths[this.stretchIndex] = this.width - fixedWidth - 20;
		}

		// With no stretch column, the widest column takes that role, and ties go to the earlier
		// column. addItem later shrinks or grows that column for the scroll bar.
		if (this.stretchIndex == -1) {
			this.stretchIndex = 0;

			for (int column = 1; column < this.columnWidths.length; ++column) {
				if (this.columnWidths[column] > this.columnWidths[this.stretchIndex]) {
					this.stretchIndex = column;
				}
			}
		}

		// Rows are never shorter than 20 pixels, which also keeps the division in addItem away
		// from zero.
		this.rowHeight = com.melmelix.crown.net2.ConnectTask.lineHeight;
		if (this.rowHeight < 20) {
			this.rowHeight = 20;
		}

		for (int line = 0; line < this.descLines.length; ++line) {
			this.descLines[line] = new ScrollingText("", this.width - 25, 3,
					(byte) 0);
		}

		this.descriptionBox = new ScrollingText("", this.width - 25, 3, (byte) 0);
	}

	/**
	 * Called each frame: applies key input, clamps the selection, scrolls the window to follow it,
	 * advances scrolling text and rebuilds the hit rectangles when needed.
	 */
	@Override
	public final void onTap() {
		// Keys 0 or 13 move up and keys 1 or 19 move down, each wrapping at the ends. Every move
		// clears the cached popup data and resets the description lines, so the popup delay starts
		// again.
		if (com.melmelix.crown.net2.ConnectTask.checkKey(0, true)
				|| com.melmelix.crown.net2.ConnectTask.checkKey(13, true)) {
			--this.selectedIndex;
			if (this.selectedIndex < 0) {
				this.selectedIndex = this.itemCount - 1;
			}

			this.selectTime = -1L;
			this.item = null;
			this.description = null;
			this.appendedDesc = null;

			for (int line = 0; line < this.descLines.length; ++line) {
				this.descLines[line].reset();
			}

			this.descriptionBox.reset();
		} else if (com.melmelix.crown.net2.ConnectTask.checkKey(1, true)
				|| com.melmelix.crown.net2.ConnectTask.checkKey(19, true)) {
			++this.selectedIndex;
			if (this.selectedIndex >= this.itemCount) {
				this.selectedIndex = 0;
			}

			this.selectTime = -1L;
			this.item = null;
			this.description = null;
			this.appendedDesc = null;

			for (int line = 0; line < this.descLines.length; ++line) {
				this.descLines[line].reset();
			}

			this.descriptionBox.reset();
		} else if ((com.melmelix.crown.net2.ConnectTask.checkKey(4, false) || com.melmelix.crown.net2.ConnectTask
				.checkKey(16, false)) && !this.locked) {
			// Only acts while the list is not locked. Each press flips toggled and collapsed, and
			// marks the current row or unmarks it if it was already marked.
			if (this.toggled) {
				this.toggled = false;
			} else {
				this.toggled = true;
			}

			if (this.collapsed) {
				this.collapsed = false;
			} else {
				this.collapsed = true;
			}

			if (this.markedIndex == this.selectedIndex) {
				this.markedIndex = -1;
			} else {
				this.markedIndex = this.selectedIndex;
			}
		}

		if (this.selectTime == -1L) {
			this.selectTime = System.currentTimeMillis();
		}

		// With zero items the first clamp gives -1 and the second lifts it to 0, so selectedIndex
		// is always at least 0.
		if (this.selectedIndex >= this.itemCount) {
			this.selectedIndex = this.itemCount - 1;
		}

		if (this.selectedIndex < 0) {
			this.selectedIndex = 0;
		}

		// Moves the window so the selection is the last visible row. For example, visibleCount 5,
		// scrollOffset 0 and selectedIndex 7 give scrollOffset 3. Setting visible asks for the hit
		// rectangles to be rebuilt.
		if (this.scrollOffset + this.visibleCount <= this.selectedIndex) {
			this.scrollOffset = this.selectedIndex - this.visibleCount + 1;
			this.visible = true;
		}

		if (this.scrollOffset > this.selectedIndex) {
			this.scrollOffset = this.selectedIndex;
			this.visible = true;
		}

		if (this.scrollingText != null) {
			this.scrollingText.scroll();
		}

		if (this.detailMode) {
			if (this.quest != null) {
				for (int line = this.descLines.length - 1; line >= 0; --line) {
					this.descLines[line].scroll();
				}
			} else if (this.skill != null) {
				this.descriptionBox.scroll();
			}
		}

		// Hit rectangles are only rebuilt while the widget is active; otherwise the dirty flag
		// stays set.
		if (this.active && this.visible) {
			this.rebuildHitRects(this.visibleCount);
		}

	}

	/**
	 * Removes the row at index from every column so the columns stay aligned. Each column name
	 * must have a registered item, because the lookup result is dereferenced without a check.
	 */
	@Override
	public final void onIndexChanged(int index) {
		for (int column = 0; column < this.columnNames.length; ++column) {
			MenuItem menuItem = (MenuItem) this.itemsByName.get(this.columnNames[column]);
			// Indices at or past the end leave the column untouched. For example, four values with
			// index 1 keep values[0] and copy values[2..3] into positions 1..2, giving three
			// values.
			if (index < menuItem.values.length) {
				Object[] remaining = new Object[menuItem.values.length - 1];
				System.arraycopy(menuItem.values, 0, remaining, 0, index);
				System.arraycopy(menuItem.values, index + 1, remaining, index,
						menuItem.values.length - index - 1);
				menuItem.values = remaining;
			}
		}

	}

	/**
	 * Hit rectangles are built on demand here, even if the widget is inactive.
	 */
	public final void onTouch(int x, int y) {
		if (this.hitRects == null) {
			this.rebuildHitRects(this.visibleCount);
		}

		// The accepted area reaches 10 pixels below the list's bottom edge.
		if (this.hitRects.length != 0 && x > this.left
				&& x < this.left + this.width && y > this.top
				&& y < this.top + this.height + 10) {
			// When the scroll bar shows, the row area ends 15 pixels short of the hit width,
			// leaving that strip to the scroll-bar branch.
			int barMargin = this.scrollable ? -15 : 0;
			if (x > this.hitRects[0]
					&& x < this.hitRects[2] + this.hitRects[0] + barMargin) {
				int offset = 0;
				boolean selectionChanged = false;

				// Selects the row whose rectangle contains y, offset by scrollOffset to give a
				// list index.
				for (int row = 0; row < this.hitRects.length / 4; ++row) {
					if (this.hitRects[offset + 1] < y
							&& this.hitRects[offset + 1] + this.hitRects[offset + 3] > y) {
						this.selectedIndex = this.scrollOffset + row;
						selectionChanged = true;

						// A column of type 15 turns a row tap into a simulated key: 3 for the left
						// half and 4 for the right half, based on GameCanvas.pointerX. In that
						// case the popup cache is not cleared.
						for (int column = 0; column < this.itemsByName.size(); ++column) {
							if (((MenuItem) this.itemsByName
									.get(this.columnNames[column])).type == 15) {
								if (GameCanvas.pointerX > this.left
										&& GameCanvas.pointerX < this.left + (this.width >> 1)) {
									this.toggled = true;
									com.melmelix.crown.net2.ConnectTask.setKey(3, true);
									selectionChanged = false;
								} else if (GameCanvas.pointerX > this.left + (this.width >> 1)
										&& GameCanvas.pointerX < this.left + this.width) {
									this.toggled = true;
									com.melmelix.crown.net2.ConnectTask.setKey(4, true);
									selectionChanged = false;
								}
							}
						}
					}

					offset += 4;
				}

				if (selectionChanged) {
					this.selectTime = -1L;
					this.item = null;
					this.description = null;
					this.appendedDesc = null;

					for (int line = 0; line < this.descLines.length; ++line) {
						this.descLines[line].reset();
					}

					this.descriptionBox.reset();
				}

			} else {
				// Taps beside the rows on the scroll track page by one row. The upper half selects
				// the row above the window and the lower half the row just past it, clamped to the
				// list. For example, scrollOffset 3 and visibleCount 5 select row 8, and the next
				// onTap then moves scrollOffset to 4.
				if (this.scrollable
						&& x > barMargin + (this.hitRects[2] + this.hitRects[0])
						&& y > this.top
						&& y < this.top + this.trackLength + this.scrollTrackTop + 35) {
					int trackMiddle = this.top + this.scrollTrackTop + (this.trackLength >> 1);
					if (y <= trackMiddle) {
						this.selectedIndex = this.scrollOffset - 1;
						if (this.selectedIndex < 0) {
							this.selectedIndex = 0;
						}
					} else if (y > trackMiddle) {
						this.selectedIndex = this.scrollOffset + this.visibleCount;
						if (this.selectedIndex >= this.itemCount) {
							this.selectedIndex = this.itemCount - 1;
						}
					}

					this.visible = true;
				}

			}
		}
	}

	/**
	 * Replaces a column's values without updating itemCount or the scroll geometry. Unknown names
	 * are ignored.
	 */
	public final void setItems(String name, String[] values) {
		MenuItem menuItem = (MenuItem) this.itemsByName.get(name);
		if (menuItem != null) {
			menuItem.values = values;
		}

	}

	/**
	 * Adds or replaces a column's item. itemCount, the window size and the scroll bar all follow
	 * the most recently added values array. Color arrays are copied, so later changes by the
	 * caller do not affect the list.
	 */
	public final void addItem(String name, String[] values, int kind,
			int[] fillColors, int[] borderColors) {
		MenuItem menuItem = new MenuItem(name, values, kind, this.columnWidth(name));
		if (fillColors == null) {
			menuItem.fillColors = null;
		} else {
			menuItem.fillColors = new int[fillColors.length];
			System.arraycopy(fillColors, 0, menuItem.fillColors, 0, fillColors.length);
		}

		if (borderColors == null) {
			menuItem.borderColors = null;
		} else {
			menuItem.borderColors = new int[borderColors.length];
			System.arraycopy(borderColors, 0, menuItem.borderColors, 0, borderColors.length);
		}

		this.itemsByName.put(name, menuItem);
		this.rowHeight = com.melmelix.crown.net2.ConnectTask.lineHeight;
		if (this.rowHeight < 20) {
			this.rowHeight = 20;
		}

		// For example, height 200 and rowHeight 24 give visibleCount 8. With 20 items, trackLength
		// is 200-24-15 = 161, itemPixels is 8, thumbSize is 161*8/20 = 64 and thumbStep is
		// (161-160)*1000/12 = 83.
		this.visibleCount = this.height / this.rowHeight;
		this.itemCount = values.length;
		if (this.itemCount > this.visibleCount) {
			this.scrollable = true;
			this.trackLength = this.height - this.rowHeight - 15;
			this.itemPixels = this.trackLength / this.itemCount;
			this.thumbSize = this.trackLength * this.visibleCount / this.itemCount;
			this.thumbStep = (this.trackLength - this.itemPixels * this.itemCount)
					* 1000 / (this.itemCount - this.visibleCount);
			this.scrollBarX = this.width - 25;
			this.scrollTrackTop = this.rowHeight;
			// The stretch column gives up 15 pixels once when the scroll bar first appears, or is
			// set to 15 if it is 50 or narrower. widthAdjusted stops it from shrinking again on
			// later calls.
			if (!this.widthAdjusted) {
				if (this.columnWidths[this.stretchIndex] - 50 <= 0) {
					this.columnWidths[this.stretchIndex] = 15;
				} else {
					this.columnWidths[this.stretchIndex] -= 15;
				}

				this.widthAdjusted = true;
			}
		} else {
			// Gives the 15 pixels back when the list stops scrolling. The window then covers every
			// item.
			this.scrollable = false;
			if (this.widthAdjusted) {
				if (this.columnWidths[this.stretchIndex] - 50 <= 0) {
					this.columnWidths[this.stretchIndex] = 15;
				} else {
					this.columnWidths[this.stretchIndex] += 15;
				}

				this.widthAdjusted = false;
			}

			this.visibleCount = this.itemCount;
		}

		this.selectTime = -1L;
		this.item = null;
		this.description = null;
		this.appendedDesc = null;
		this.visible = true;
	}

	/**
	 * Draws the list frame, then the columns from left to right, advancing columnX by each
	 * column's width. Along the way it records which object the popup or detail box should
	 * describe, then draws that box and the scroll bar.
	 */
	@Override
	public final void render(javax.microedition.ui.Graphics graphics) {
		int columnX = 10 + this.left;
		if (this.scrollable) {
			drawSlotList(graphics, this.left + 5, this.top, this.width - 10,
					this.height, true, this.visibleCount);
		} else {
			drawSlotList(graphics, this.left + 5, this.top, this.width - 10,
					this.height, false, this.visibleCount);
		}

		// Text for an empty list, drawn one line below the top.
		if (this.itemCount == 0 && this.emptyText != null) {
			UiManager.drawOutlinedText(graphics, this.emptyText,
					10 + this.left, this.top + com.melmelix.crown.net2.ConnectTask.lineHeight
							+ 10, -1, 991291);
		}

		// Cleared every frame so that only the selected row's scrolling text is advanced by onTap.
		this.scrollingText = null;
		boolean rowDrawn = false;
		boolean highlightDrawn = false;

		for (int column = 0; column < this.columnNames.length; ++column) {
			int rowH = this.rowHeight;
			int rowY = this.top + 4;
			// Headers are drawn above the list only for named columns whose names do not start
			// with one of the hidden prefixes.
			if (this.showLabels && !this.columnNames[column].equals("")
					&& !this.columnNames[column].startsWith("hide:")
					&& !this.columnNames[column].startsWith("desc:")
					&& !this.columnNames[column].startsWith("taskdesc:")
					&& !this.columnNames[column].startsWith("appenddesc:")) {
				int labelWidth = com.melmelix.crown.net2.ConnectTask.fontMetrics
						.stringWidth(this.columnNames[column]);
				UiManager.drawOutlinedText(graphics, this.columnNames[column],
						columnX + (this.columnWidths[column] - labelWidth >> 1), rowY
								- com.melmelix.crown.net2.ConnectTask.lineHeight, -1, 0);
			}

			MenuItem menuItem = (MenuItem) this.itemsByName.get(this.columnNames[column]);
			if (menuItem != null) {
				for (int row = this.scrollOffset; row < this.scrollOffset
						+ this.visibleCount
						&& row < menuItem.values.length; ++row) {
					boolean enabled = true;
					menuItem.selectedIndex = this.selectedIndex;
					if (this.enabledFlags != null) {
						enabled = this.enabledFlags[row];
					}

					// The highlight is drawn once per frame, by the first column that has a value
					// for the selected row. Rows flagged disabled by onFlagsChanged get a
					// different fill color.
					if (!highlightDrawn && row == this.selectedIndex) {
						if (this.scrollable) {
							if (enabled) {
								drawDot(graphics, this.left + 8, rowY + 1,
										this.width - 35, rowH - 4, 15963904, 16771473);
							} else {
								drawDot(graphics, this.left + 8, rowY + 1,
										this.width - 35, rowH - 4, 15963904, 12632256);
							}
						} else if (enabled) {
							drawDot(graphics, this.left + 6, rowY + 1,
									this.width - 20, rowH - 4, 15963904, 16771473);
						} else {
							drawDot(graphics, this.left + 6, rowY + 1,
									this.width - 20, rowH - 4, 15963904, 12632256);
						}

						highlightDrawn = true;
					}

					// Description-style columns are not drawn as cells, but their rows still
					// advance rowY and can feed the popup below.
					if (!this.columnNames[column].startsWith("desc")
							&& !this.columnNames[column].startsWith("appenddesc:")
							&& !this.columnNames[column].startsWith("taskdesc:")) {
						menuItem.draw(graphics, columnX + 5, rowY, this.columnWidths[column],
								rowH, row, enabled);
						// In detail mode, only the column whose label matches the fixed string
						// supplies the description, taken from a TextPager page or a
						// ScrollingText.
						if (this.detailMode) {
							if ("\u89d2\u8272\u540d".equals(menuItem.label)
									&& row == this.selectedIndex) {
								if (menuItem.values[row] instanceof TextPager) {
									this.pager = (TextPager) menuItem.values[row];
									this.description = this.pager.getLines()[this.pager
											.getPageIndex()];
								} else if (menuItem.values[row] instanceof ScrollingText) {
									this.scrollingText = (ScrollingText) menuItem.values[row];
									this.description = this.scrollingText.getText();
								}

								this.popupX = this.left + 9;
								this.popupY = rowY + rowH;
							}
						} else if (menuItem.type == 0
								&& menuItem.values[row] instanceof ScrollingText) {
							if (row == this.selectedIndex) {
								this.scrollingText = (ScrollingText) menuItem.values[row];
								this.description = this.scrollingText.getText();
								this.popupX = this.left + 9;
								this.popupY = rowY + rowH;
							} else {
								((ScrollingText) menuItem.values[row]).reset();
							}
						}
					}

					// Runs only after onTap has stamped selectTime for the current selection.
					// Types 8 and 21 supply an Item, taken only while none is cached. Type 14
					// supplies a skill, a "desc" label gives plain text and a "taskdesc" label
					// gives a quest id looked up through GameConfig.flags. Type 10 only sets the
					// popup position.
					if (row == this.selectedIndex && this.selectTime != -1L) {
						if (menuItem.type != 8 && menuItem.type != 21) {
							if (menuItem.type == 10) {
								this.popupX = this.left + 9;
								this.popupY = rowY + rowH;
							} else if (menuItem.type == 14) {
								this.skill = (SkillInfo) menuItem.values[row];
								this.popupX = this.left + 9;
								this.popupY = rowY + rowH;
							} else if (menuItem.label.startsWith("desc")) {
								this.description = (String) menuItem.values[row];
								this.popupX = this.left + 9;
								this.popupY = rowY + rowH;
							} else if (menuItem.label.startsWith("taskdesc")) {
								int questId = Integer.parseInt((String) menuItem.values[row]);
								this.quest = com.melmelix.crown.battle.GameConfig
										.flags.findCompanion(questId);
								this.popupX = this.left + 9;
								this.popupY = rowY + rowH;
							}
						} else if (this.item == null) {
							this.item = (Item) menuItem.values[row];
							this.popupX = this.left + 9;
							this.popupY = rowY + rowH;
						}

						if (this.columnNames[column].startsWith("appenddesc:")) {
							this.appendedDesc = (String) menuItem.values[row];
						}
					}

					rowY += rowH;
					rowDrawn = true;
				}
			}

			columnX += this.columnWidths[column];
		}

		// Popups and the scroll bar are drawn only while the widget is active.
		if (this.active) {
			if (!this.detailMode) {
				if (this.selectTime != -1L
						&& rowDrawn
						&& (this.item != null || this.skill != null
								|| this.description != null || this.quest != null)) {
					long elapsed = System.currentTimeMillis() - this.selectTime;
					int boxWidth = this.width - 25 - (this.scrollable ? 50 : 0);
					// The popup waits until the selection has been held for more than 500 ms.
					// Sources are tried in order: item, skill, description, quest.
					if (elapsed > 500L) {
						graphics.clipRect(0, 0, GameCanvas.screenWidth,
								GameCanvas.screenHeight);
						String infoText;
						if (this.item != null) {
							infoText = this.item.getDescription();
						} else if (this.skill != null) {
							infoText = this.skill.getName();
						} else if (this.description != null) {
							infoText = this.description;
						} else if (this.quest != null) {
							infoText = this.quest.describeSteps();
						} else {
							infoText = null;
						}

						// The TextPager is rebuilt only when the info text changes, and an empty
						// text removes the popup.
						if (this.lastInfoText != null && this.lastInfoText.equals(infoText)) {
							if (this.lastInfoText.equals("")) {
								this.pager = null;
							}
						} else {
							this.lastInfoText = infoText;
							if (!this.lastInfoText.equals("")) {
								this.pager = new TextPager(this.lastInfoText,
										boxWidth - 8, -1);
							} else {
								this.pager = null;
							}
						}

						if (this.pager != null) {
							int boxHeight = this.pager.getLineCount()
									* com.melmelix.crown.net2.ConnectTask.lineHeight + 6;
							int corner;
							int textOffset;
							// Show the popup above the row when it would run past the list
							if (this.popupY + boxHeight >= this.top + this.height) {
								// For example, with top 100, height 200, rowHeight 24, popupY 250
								// and boxHeight 66: 316 reaches 300, so popupY becomes 250-66-24-6
								// = 154.
								this.popupY -= boxHeight + this.rowHeight + 6;
								corner = 32;
								textOffset = 0;
							} else {
								corner = 16;
								textOffset = 10;
							}

							// Keeps the popup at least 5 pixels below the top of the screen.
							if (this.popupY < 5) {
								this.popupY = 5;
							}

							if (this.pager != null) {
								Widget.drawBevelBox(graphics, this.popupX, this.popupY + 1,
										boxWidth, this.pager.getLineCount()
												* com.melmelix.crown.net2.ConnectTask.lineHeight
												+ 6, 991291, 15984063, 13411183,
										corner);
								this.pager.drawShadowed(graphics, this.popupX + 4,
										this.popupY + textOffset, 4068355, 12762787, true);
								// Clearing item makes the next frame's row loop fetch it again,
								// because that loop only takes an item while none is cached.
								this.item = null;
							}
						}
					}
				}
			} else if (this.detailMode
					&& rowDrawn
					&& (this.item != null || this.skill != null
							|| this.description != null || this.quest != null)) {
				// Detail boxes sit below the list rather than over it. A quest shows its kind and
				// type names on a header bar, then two step lines.
				if (this.quest != null) {
					int boxY = this.top + this.height + 10;
					String[] steps = this.quest.getFirstSteps();
					drawInsetBox(graphics, this.left + 5, boxY, this.width - 10,
							(com.melmelix.crown.net2.ConnectTask.lineHeight << 2) - 10, 13411183,
							15984063);
					graphics.setColor(9002575);
					boxY += 4;
					graphics.fillRect(this.left + 8, boxY, this.width - 20,
							com.melmelix.crown.net2.ConnectTask.lineHeight);
					graphics.setColor(2892322);
					graphics.drawRect(this.left + 8, boxY, this.width - 20,
							com.melmelix.crown.net2.ConnectTask.lineHeight);
					graphics.setColor(-1);
					graphics.drawString(this.quest.getKindName(), this.left + 10, boxY,
							0);
					graphics.setColor(65280);
					graphics.drawString(this.quest.getTypeName(), this.left + this.width
							- 15, boxY, 24);
					boxY += com.melmelix.crown.net2.ConnectTask.lineHeight + 5;
					// With a single step, the first line gets a fixed placeholder and the step
					// goes on the second line. Otherwise the steps fill descLines in order.
					if (steps != null) {
						if (steps.length == 1) {
							this.descLines[0].setText("\u65e0");
							this.descLines[1].setText(steps[0]);
						} else {
							for (int step = 0; step < steps.length; ++step) {
								this.descLines[step].setText(steps[step]);
							}
						}
					}

					for (int line = 0; line < 2; ++line) {
						this.descLines[line].drawAt(graphics, this.left + 10, boxY,
								this.colors[line], 2892322);
						boxY += com.melmelix.crown.net2.ConnectTask.lineHeight;
					}
				} else if (this.skill != null) {
					// A skill name is split into lines: the first becomes the header and the
					// second goes to the scrolling descriptionBox.
					int boxY = this.top + this.height + 15;
					String[] skillLines = UiManager.splitLines(this.skill.getName());
					if (OptionMenu.compactLayout) {
						UiManager.drawCoins(graphics, com.melmelix.crown.battle.GameConfig.flags.experience,
								this.left + 9, this.top - 10 + 6, 0, 36, true);
					}

					drawInsetBox(graphics, this.left + 5, boxY, this.width - 10,
							(com.melmelix.crown.net2.ConnectTask.lineHeight << 2) - 20, 13411183,
							15984063);
					graphics.setColor(9002575);
					boxY += 4;
					graphics.fillRect(this.left + 8, boxY, this.width - 20,
							com.melmelix.crown.net2.ConnectTask.lineHeight);
					graphics.setColor(2892322);
					graphics.drawRect(this.left + 8, boxY, this.width - 20,
							com.melmelix.crown.net2.ConnectTask.lineHeight);
					graphics.setColor(-1);
					graphics.drawString(skillLines[0], this.left + 10, boxY, 0);
					boxY += com.melmelix.crown.net2.ConnectTask.lineHeight + 5;
					if (skillLines.length > 1) {
						this.descriptionBox.setText(skillLines[1]);
						this.descriptionBox.drawText(graphics, this.left + 10, boxY,
								2892322);
					}
				}
			}

			// Scroll bar: end caps from the UI image sheet, a track of trackLength pixels and a
			// thumb of thumbSize pixels.
			if (this.scrollable) {
				UiManager.mainUiImages.draw(graphics, 5, this.left + this.scrollBarX - 2,
						this.top, 6);
				graphics.setColor(2892322);
				graphics.fillRect(this.left + this.scrollBarX,
						this.top + this.scrollTrackTop, 10.0F,
						this.trackLength);
				graphics.setColor(538728);
				graphics.drawRect(this.left + this.scrollBarX - 1,
						this.top + this.scrollTrackTop, 11.0F,
						this.trackLength);
				int offsetY = this.top + this.scrollTrackTop + this.scrollOffset
						* this.itemPixels;
				int thumbY;
				// At the last possible offset the thumb is pinned to the bottom of the track. With
				// the example numbers, offset 12 = 20-8 puts its top at top+24+161-64.
				if (this.scrollOffset == this.itemCount - this.visibleCount) {
					thumbY = this.top + this.scrollTrackTop + this.trackLength
							- this.thumbSize;
				} else {
					// Otherwise the thumb starts at scrollOffset*itemPixels, plus thumbStep/1000
					// for each row past the first window. For example, offset 10 with visibleCount
					// 8 adds 3*83/1000 = 0.
					thumbY = this.scrollOffset - this.visibleCount + 1;
					if (thumbY < 0) {
						thumbY = 0;
					}

					thumbY = offsetY + thumbY * this.thumbStep / 1000;
				}

				graphics.setColor(16771473);
				float barX = this.left + this.scrollBarX;
				graphics.fillRect(barX, thumbY + 1,
						10.0F, this.thumbSize - 2);
				UiManager.mainUiImages.draw(graphics, 5, this.left + this.scrollBarX - 2,
						this.top + this.scrollTrackTop + this.trackLength + 5, 5);
			}
		}

	}

	/**
	 * The flags are indexed by absolute row. When they are null, every row counts as enabled.
	 */
	@Override
	public final void onFlagsChanged(boolean[] flags) {
		this.enabledFlags = flags;
	}

	public final void setTop(int top) {
		this.top = top;
	}

	/**
	 * Returns the selected row index.
	 */
	@Override
	public final int getBarIndex() {
		return this.selectedIndex;
	}

	/**
	 * Returns the list's top coordinate.
	 */
	@Override
	public final int getExtraHeight() {
		return this.top;
	}

	/**
	 * Drops all columns and resets the selection. itemCount, scrollOffset and the cached popup
	 * data keep their values until the next addItem.
	 */
	public final void clear() {
		this.itemsByName.clear();
		this.selectedIndex = 0;
	}

	/**
	 * Returns the list's left coordinate.
	 */
	@Override
	public final int getIconId() {
		return this.left;
	}

	/**
	 * Returns the list's width.
	 */
	@Override
	public final int getState() {
		return this.width;
	}

	/**
	 * Returns the list's height.
	 */
	@Override
	public final int getValue() {
		return this.height;
	}
}
