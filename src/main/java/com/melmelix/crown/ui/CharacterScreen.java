/*
 * Runs a four-slot character list and a character creation form, and `mode` picks which one is
 * active. In mode 0, `onTap` turns pointer hits into slot selection or injected key codes and
 * moves `selectedIndex` with keys. It raises `enterRequested` or `createPending` for the caller to
 * read, and in phase 1 it passes the tick to `actionMenu`. In mode 1, which `setMode` prepares,
 * `onTap` edits the draft's gender, race and class by form row and opens `nameField` for the name.
 * `render` draws the current mode using twelve `FrameCursor` sprites, one per gender, race and
 * class combination, which `onTap` also animates each tick.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import java.util.Vector;

/**
 * Results leave this class only through `enterRequested`, `createPending`, the draft getters and
 * `getNameInput`, which callers read after `onTap`; input comes in through `ConnectTask` key
 * checks and `GameCanvas` pointer fields.
 */
public final class CharacterScreen extends Widget {
    /**
     * `ItemStats` entries in slot order: entry i is drawn in slot i, and a slot at or past
     * `size()` shows an empty frame. Only entries 0 to 3 are ever drawn or animated, because both
     * slot loops stop at 3.
     */
    private Vector actors = new Vector();
    /**
     * Form row in mode 1: 0 gender, 1 race, 2 class, 3 name. The wrap in `onTap` keeps it within
     * 0..3, and `getBarIndex` reports it outside mode 0.
     */
    private int cursor;
    /**
     * 0 shows the character list and 1 shows the creation form; only `setMode` changes it.
     */
    private byte mode = 0;
    /**
     * Used within mode 0: 0 means browsing slots and 1 means `actionMenu` is open. Phase 1 skips
     * pointer hit-testing and the slot movement keys, and keys 10, 16 or 4 return it to 0.
     */
    private byte phase = 0;
    /**
     * Slot 0..3 under the selection marker. It may point at an empty slot, and confirming on an
     * empty slot is what requests a new character.
     */
    private int selectedIndex = 0;
    /**
     * Slot that received the previous tap; a tap landing while `selectedIndex` already equals it
     * counts as a double tap. It starts equal to `selectedIndex`, so the first tap on slot 0
     * already counts as the second.
     */
    private int highlightedIndex = this.selectedIndex;
    /**
     * Only the length, 4, is read, as the wrap bound when keys move `selectedIndex` past either
     * end.
     */
    private int[] slots = new int[4];
    /**
     * Character being built in mode 1. `category` is gender (0 drawn as 女, 1 as 男), `type` indexes
     * `raceNames` and `tier` indexes `classNames`. It is null until `setMode(1)` runs.
     */
    private ItemStats draft;
    /**
     * Indexed by `type`; with two entries the race value cycles between 0 and 1.
     */
    private String[] raceNames = new String[]{"人族", "魔族"};
    /**
     * Indexed by `tier`; with three entries the class value cycles 0, 1, 2.
     */
    private String[] classNames = new String[]{"战士", "法师", "游侠"};
    /**
     * Captions for the info block. `render` starts at index 1, so the first caption is never
     * drawn; the name appears in `infoPanel` instead.
     */
    private String[] labels = new String[]{"姓名：", "阵营：", "职业：", "等级：", "场景："};
    /**
     * Refilled from the selected actor on each mode 0 render; entry i belongs with caption i.
     */
    private String[] values = new String[5];
    private boolean moveUp = true;
    private boolean moveDown = true;
    /**
     * Half of the screen width less 20. At 240 pixels wide that is 110, so the two mode 0 buttons
     * at x 10 and x 120 meet edge to edge.
     */
    private int buttonWidth = GameCanvas.screenWidth - 20 >> 1;
    /**
     * Tracks the font line height so the button label fits with 3 pixels of padding above and
     * below.
     */
    private int buttonHeight = ConnectTask.lineHeight + 6;
    private int marginX = 10;
    /**
     * Top of the slot row; tap hit-testing accepts the vertical band from `listY` to `listY + 85`,
     * both ends exclusive.
     */
    private int listY = ConnectTask.lineHeight + 5;
    /**
     * `contentWidth - marginX` is the slot panel width. On a 240 pixel screen that is 230 - 10 =
     * 220, split into four slots of 55 pixels.
     */
    private int contentWidth = GameCanvas.screenWidth - 10;
    /**
     * Slot height. Sprites stand at `slotY + rowHeight - 10`, and the info block starts two slot
     * heights below `listY`.
     */
    private int rowHeight = 85;
    /**
     * One cursor per gender, race and class combination, shared by every slot showing that
     * combination. `render` overwrites its equipment fields right before each draw, so the shared
     * cursor shows the gear of the actor being drawn.
     */
    private FrameCursor femaleHumanWarriorSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionFirst, 2, 0, 0, true);
    private FrameCursor maleHumanWarriorSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionFourth, 2, 0, 0, true);
    private FrameCursor maleHumanMageSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionSecond, 2, 0, 0, true);
    private FrameCursor femaleHumanMageSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionFifth, 2, 0, 0, true);
    private FrameCursor maleHumanRogueSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionThird, 2, 0, 0, true);
    private FrameCursor femaleHumanRogueSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionSixth, 2, 0, 0, true);
    private FrameCursor maleDemonWarriorSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionSeventh, 2, 0, 0, true);
    private FrameCursor femaleDemonWarriorSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionTenth, 2, 0, 0, true);
    private FrameCursor maleDemonMageSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionEighth, 2, 0, 0, true);
    private FrameCursor femaleDemonMageSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionEleventh, 2, 0, 0, true);
    private FrameCursor maleDemonRogueSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionNinth, 2, 0, 0, true);
    private FrameCursor femaleDemonRogueSprite = FrameCursor.create(com.melmelix.crown.net2.UiManager.reserveActionTwelfth, 2, 0, 0, true);
    /**
     * Four ints per form row (x, y, width, height), 16 in all, built by `setMode(1)`. `onTap`
     * reads only y and height to find the tapped row; it is null until mode 1 is entered.
     */
    private int[] rowBounds;
    /**
     * Set when confirm lands on an occupied slot; nothing in this class resets it.
     */
    public boolean enterRequested;
    /**
     * Set when confirm lands on an empty slot; inside this class only `setCreatePending` changes
     * it afterwards.
     */
    private boolean createPending;
    /**
     * Enter/delete menu. Both items are enabled exactly when `getSelectedActor` is non-null,
     * re-evaluated on every mode 0 tick.
     */
    private Menu actionMenu;
    /**
     * Scrolling line holding the selected actor's name, or a prompt when the selected slot is
     * empty.
     */
    private ScrollingText infoPanel;
    /**
     * Text entry for the new character's name. Its message, not `draft.name`, is what the form
     * draws and what `getNameInput` returns.
     */
    private MessageBox nameField;

    /**
     * Both menu items start disabled because the list is empty; `addActor` and the per-tick
     * refresh in `onTap` enable them later.
     */
    public CharacterScreen() {
        String[] options = new String[]{"进  入", "删  除"};
        this.actionMenu = new Menu("人物选择", options);
        this.actionMenu.setEnabled(0, false);
        this.actionMenu.setEnabled(1, false);
        // Panel width matches the slot panel width, 220 on a 240 pixel screen, so the scrolling
        // name lines up with the slot row.
        this.infoPanel = new ScrollingText("", this.contentWidth - this.marginX, 1, (byte)0);
        this.nameField = new MessageBox("输入名称", "名字", "", 10, 0, false);
    }

    /**
     * Bounds-checked read returning null for any index at or past the end. `render` and the
     * animation loop can therefore walk all four slots even with fewer actors.
     */
    private ItemStats actorAt(int index) {
        return index < this.actors.size() ? (ItemStats) this.actors.elementAt(index) : null;
    }

    /**
     * Per-tick update, called after `super.onTap`. An armed widget is deactivated, and an inactive
     * one is only activated on that tick. Input is therefore processed only on ticks that start
     * with the widget already active and not armed. Pointer hit-testing comes first and may inject
     * key codes with `ConnectTask.setKey`; the mode branch then runs key checks.
     */
    @Override
    public final void onTap() {
        super.onTap();
        if (this.armed) {
            this.active = false;
        } else if (this.active) {
            // Pointer position is not examined at all while phase is 1.
            if (this.phase != 1) {
                int pointerX = GameCanvas.pointerX;
                int pointerY = GameCanvas.pointerY;
                if (this.mode == 1) {
                    // Only taps between the first row's top and a fixed bottom line are tested
                    // against rows. The bottom line is `BAR_HEIGHT + 100 + 4 * (lineHeight + 4) +
                    // 5`; with `lineHeight` 16 that is `BAR_HEIGHT + 185`.
                    if (pointerY > this.rowBounds[1] && pointerY < BAR_HEIGHT + 5 + 80 + 15 + (ConnectTask.lineHeight + 4) * 4 + 5) {
                        for (int row = 0; row < this.rowBounds.length / 4; ++row) {
                            // Row hit: strictly below the row's top and above its top plus height
                            // plus 5. The rows can overlap, so a tap may match two rows in one
                            // pass, and the later one leaves its index in `cursor`.
                            if (pointerY > this.rowBounds[row * 4 + 1] && pointerY < this.rowBounds[row * 4 + 1] + this.rowBounds[row * 4 + 3] + 5) {
                                int raceWidth = ConnectTask.fontMetrics.stringWidth("人族");
                                int freeWidth = GameCanvas.screenWidth - raceWidth;
                                int valueWidth = ConnectTask.fontMetrics.stringWidth(" 男 ");
                                // The horizontal hit zone is centred in the screen area to the
                                // right of a race name's width. At 240 wide with `raceWidth` 24
                                // and `valueWidth` 20, `freeWidth` is 216 and `valueX` is 24 + 108
                                // - 10 = 122. The zone therefore runs from 107 to 222.
                                int valueX = raceWidth + (freeWidth >> 1) - (valueWidth >> 1);
                                int left = valueX - 15;
                                int right = valueX + valueWidth + 80;
                                // On the name row, a tap inside the prompt-width zone injects key
                                // 5 whatever the current cursor is. The zone starts 18 pixels left
                                // of the other rows' zone.
                                if (row == 3) {
                                    int nameLeft = left - 18;
                                    int nameRight = ConnectTask.fontMetrics.stringWidth(" 按OK输入名称   ") + nameLeft;
                                    if (pointerX > nameLeft && pointerX < nameRight) {
                                        ConnectTask.setKey(5, true);
                                    }
                                } else if (this.cursor == row && pointerX > left && pointerX < right) {
                                    // tapping the already selected row cycles its value
                                    ConnectTask.setKey(3, true);
                                }

                                // The cursor moves only after the checks above. The first tap on a
                                // value row just selects it, and a later tap on the same row
                                // cycles the value by injecting key 3, the code the mode 1 branch
                                // treats as a forward step.
                                this.cursor = row;
                            }
                        }
                    }
                } else if (this.mode == 0 && pointerX != -1 && pointerY != -1) {
                    // Same 55 pixel slot width that `render` uses on a 240 pixel screen. Slot s
                    // spans `marginX + s*55` to `marginX + (s+1)*55`, exclusive at both ends, so a
                    // tap exactly on a boundary hits no slot.
                    int slotWidth = this.contentWidth - this.marginX >> 2;

                    for (int slot = 0; slot < 4; ++slot) {
                        if (pointerY > this.listY && pointerY < this.listY + 85 && pointerX > this.marginX + slotWidth * slot && pointerX < this.marginX + (slot + 1) * slotWidth) {
                            this.selectedIndex = slot;
                            break;
                        }
                    }

                    // The double-tap band covers almost the whole screen height. A tap in it that
                    // misses every slot leaves `selectedIndex` unchanged, so it injects key 5
                    // whenever that slot is already highlighted.
                    if (pointerY > BAR_HEIGHT && pointerY < GameCanvas.screenHeight - BAR_HEIGHT - 5) {
                        // a second tap on the same slot confirms it
                        if (this.highlightedIndex == this.selectedIndex) {
                            ConnectTask.setKey(5, true);
                        } else {
                            this.highlightedIndex = this.selectedIndex;
                        }
                    }
                }
            }

            // Mode 0 keys and animation run on every active tick, tap or not. The branch returns
            // before the mode 1 code.
            if (this.mode == 0) {
                this.slideRow();
                if (this.infoPanel != null) {
                    this.infoPanel.scroll();
                }

                // Menu items follow whether `selectedIndex` holds an actor, so moving onto an
                // empty slot disables both enter and delete.
                if (this.getSelectedActor() == null) {
                    this.actionMenu.setEnabled(0, false);
                    this.actionMenu.setEnabled(1, false);
                } else {
                    this.actionMenu.setEnabled(0, true);
                    this.actionMenu.setEnabled(1, true);
                }

                // Keys 2 or 15 step one slot left, wrapping from slot 0 to slot 3. Resetting
                // `infoPanel` restarts the name scroll for the newly selected slot, and
                // `highlightedIndex` follows, so the next tap on that slot counts as a second tap.
                if (this.phase == 0 && (ConnectTask.checkKey(2, true) || ConnectTask.checkKey(15, true))) {
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.slots.length - 1;
                    }

                    this.highlightedIndex = this.selectedIndex;
                    this.moveUp = true;
                    this.infoPanel.reset();
                } else if (this.phase == 0 && (ConnectTask.checkKey(3, true) || ConnectTask.checkKey(17, true))) {
                    ++this.selectedIndex;
                    if (this.selectedIndex >= this.slots.length) {
                        this.selectedIndex = 0;
                    }

                    this.highlightedIndex = this.selectedIndex;
                    this.moveDown = true;
                    this.infoPanel.reset();
                } else if (this.phase == 0 && (ConnectTask.checkKey(16, false) || ConnectTask.checkKey(4, false))) {
                    if (this.selectedIndex >= this.actors.size()) {
                        System.out.println("createActor");
                        this.createPending = true;
                    } else {
                        this.enterRequested = true;
                    }
                } else if (ConnectTask.checkKey(9, true)) {
                    this.phase = 1;
                }

                // Advances the animation of each occupied slot's sprite. The gender, race and
                // class tests pick the same cursor `render` picks for that actor, so the cursor
                // advanced here is the one drawn.
                for (int slot = 0; slot < 4; ++slot) {
                    ItemStats actor = this.actorAt(slot);
                    if (actor != null) {
                        // animation sequence alternates between 0 and 2 every 100 ticks
                        int sequence = (int) (GameCanvas.frameCounter / 100L) % 2 << 1;
                        // A cursor is reset only when the computed sequence differs from its
                        // current one. Frames keep advancing inside a sequence and start over when
                        // the sequence flips; for example `frameCounter` 199 gives sequence 2 and
                        // 200 gives 0.
                        if (actor.type == 0 && actor.category == 0 && actor.tier == 0) {
                            if (sequence != this.maleHumanWarriorSprite.getSequence()) {
                                this.maleHumanWarriorSprite.setSequence(sequence);
                                this.maleHumanWarriorSprite.reset();
                            }

                            this.maleHumanWarriorSprite.nextFrame();
                        } else if (actor.type == 0 && actor.category == 1 && actor.tier == 0) {
                            if (sequence != this.femaleHumanWarriorSprite.getSequence()) {
                                this.femaleHumanWarriorSprite.setSequence(sequence);
                                this.femaleHumanWarriorSprite.reset();
                            }

                            this.femaleHumanWarriorSprite.nextFrame();
                        } else if (actor.type == 0 && actor.category == 0 && actor.tier == 1) {
                            if (sequence != this.femaleHumanMageSprite.getSequence()) {
                                this.femaleHumanMageSprite.setSequence(sequence);
                                this.femaleHumanMageSprite.reset();
                            }

                            this.femaleHumanMageSprite.nextFrame();
                        } else if (actor.type == 0 && actor.category == 1 && actor.tier == 1) {
                            if (sequence != this.maleHumanMageSprite.getSequence()) {
                                this.maleHumanMageSprite.setSequence(sequence);
                                this.maleHumanMageSprite.reset();
                            }

                            this.maleHumanMageSprite.nextFrame();
                        } else if (actor.type == 0 && actor.category == 0 && actor.tier == 2) {
                            if (sequence != this.femaleHumanRogueSprite.getSequence()) {
                                this.femaleHumanRogueSprite.setSequence(sequence);
                                this.femaleHumanRogueSprite.reset();
                            }

                            this.femaleHumanRogueSprite.nextFrame();
                        } else if (actor.type == 0 && actor.category == 1 && actor.tier == 2) {
                            if (sequence != this.maleHumanRogueSprite.getSequence()) {
                                this.maleHumanRogueSprite.setSequence(sequence);
                                this.maleHumanRogueSprite.reset();
                            }

                            this.maleHumanRogueSprite.nextFrame();
                        } else if (actor.type == 1 && actor.category == 0 && actor.tier == 0) {
                            if (sequence != this.femaleDemonWarriorSprite.getSequence()) {
                                this.femaleDemonWarriorSprite.setSequence(sequence);
                                this.femaleDemonWarriorSprite.reset();
                            }

                            this.femaleDemonWarriorSprite.nextFrame();
                        } else if (actor.type == 1 && actor.category == 1 && actor.tier == 0) {
                            if (sequence != this.maleDemonWarriorSprite.getSequence()) {
                                this.maleDemonWarriorSprite.setSequence(sequence);
                                this.maleDemonWarriorSprite.reset();
                            }

                            this.maleDemonWarriorSprite.nextFrame();
                        } else if (actor.type == 1 && actor.category == 0 && actor.tier == 1) {
                            if (sequence != this.femaleDemonMageSprite.getSequence()) {
                                this.femaleDemonMageSprite.setSequence(sequence);
                                this.femaleDemonMageSprite.reset();
                            }

                            this.femaleDemonMageSprite.nextFrame();
                        } else if (actor.type == 1 && actor.category == 1 && actor.tier == 1) {
                            if (sequence != this.maleDemonMageSprite.getSequence()) {
                                this.maleDemonMageSprite.setSequence(sequence);
                                this.maleDemonMageSprite.reset();
                            }

                            this.maleDemonMageSprite.nextFrame();
                        } else if (actor.type == 1 && actor.category == 0 && actor.tier == 2) {
                            if (sequence != this.femaleDemonRogueSprite.getSequence()) {
                                this.femaleDemonRogueSprite.setSequence(sequence);
                                this.femaleDemonRogueSprite.reset();
                            }

                            this.femaleDemonRogueSprite.nextFrame();
                        } else if (actor.type == 1 && actor.category == 1 && actor.tier == 2) {
                            if (sequence != this.maleDemonRogueSprite.getSequence()) {
                                this.maleDemonRogueSprite.setSequence(sequence);
                                this.maleDemonRogueSprite.reset();
                            }

                            this.maleDemonRogueSprite.nextFrame();
                        }
                    }
                }

                // Phase 1 refreshes the menu items again, because key 9 may have set the phase in
                // this tick, then hands the tick to `actionMenu`. Keys 10, 16 or 4 close the menu.
                if (this.phase == 1) {
                    if (this.getSelectedActor() == null) {
                        this.actionMenu.setEnabled(0, false);
                        this.actionMenu.setEnabled(1, false);
                    } else {
                        this.actionMenu.setEnabled(0, true);
                        this.actionMenu.setEnabled(1, true);
                    }

                    this.actionMenu.onTap();
                    if (ConnectTask.checkKey(10, true) || ConnectTask.checkKey(16, true) || ConnectTask.checkKey(4, true)) {
                        this.phase = 0;
                    }
                }

                // Mode 0 returns here, so the creation code below never runs while the list is
                // shown.
                return;
            }

            // The creation form reads `draft` fields directly. It requires `setMode(1)` to have
            // created `draft` and `rowBounds` before the first mode 1 tick.
            if (this.mode == 1) {
                this.setLabels("确定", "返回");
                this.slideRow();
                // The default `femaleHumanWarriorSprite` stands for category 1, type 0, tier 0,
                // the one combination with no branch below. Every other combination maps to the
                // same cursor the mode 0 code uses for it.
                FrameCursor preview = this.femaleHumanWarriorSprite;
                if (this.draft.category == 0 && this.draft.type == 0 && this.draft.tier == 0) {
                    preview = this.maleHumanWarriorSprite;
                } else if (this.draft.category == 0 && this.draft.type == 0 && this.draft.tier == 1) {
                    preview = this.femaleHumanMageSprite;
                } else if (this.draft.category == 1 && this.draft.type == 0 && this.draft.tier == 1) {
                    preview = this.maleHumanMageSprite;
                } else if (this.draft.category == 0 && this.draft.type == 0 && this.draft.tier == 2) {
                    preview = this.femaleHumanRogueSprite;
                } else if (this.draft.category == 1 && this.draft.type == 0 && this.draft.tier == 2) {
                    preview = this.maleHumanRogueSprite;
                } else if (this.draft.category == 0 && this.draft.type == 1 && this.draft.tier == 0) {
                    preview = this.femaleDemonWarriorSprite;
                } else if (this.draft.category == 1 && this.draft.type == 1 && this.draft.tier == 0) {
                    preview = this.maleDemonWarriorSprite;
                } else if (this.draft.category == 0 && this.draft.type == 1 && this.draft.tier == 1) {
                    preview = this.femaleDemonMageSprite;
                } else if (this.draft.category == 1 && this.draft.type == 1 && this.draft.tier == 1) {
                    preview = this.maleDemonMageSprite;
                } else if (this.draft.category == 0 && this.draft.type == 1 && this.draft.tier == 2) {
                    preview = this.femaleDemonRogueSprite;
                } else if (this.draft.category == 1 && this.draft.type == 1 && this.draft.tier == 2) {
                    preview = this.maleDemonRogueSprite;
                }

                // Same two-sequence rule as the slot animation, applied only to the previewed
                // cursor.
                int sequence = (int) (GameCanvas.frameCounter / 100L) % 2 << 1;
                if (sequence != preview.getSequence()) {
                    preview.setSequence(sequence);
                    preview.reset();
                }

                preview.nextFrame();
                // Keys 0 and 1 move the form cursor up and down through rows 0..3, wrapping at
                // both ends; for example, row 0 up goes to row 3.
                if (ConnectTask.checkKey(0, true)) {
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = 3;
                    }
                } else if (ConnectTask.checkKey(1, true)) {
                    this.cursor++;
                    if (this.cursor >= 4) {
                        this.cursor = 0;
                    }
                } else if (ConnectTask.checkKey(2, true)) {
                    if (this.draft != null) {
                        switch (this.cursor) {
                            case 0:
                                this.draft.category = (byte)(1 - this.draft.category);
                                break;
                            case 1:
                                this.draft.type = (byte)(this.draft.type - 1);
                                if (this.draft.type < 0) {
                                    this.draft.type = (byte)(this.raceNames.length - 1);
                                }
                                break;
                            case 2:
                                this.draft.tier = (byte)(this.draft.tier - 1);
                                if (this.draft.tier < 0) {
                                    this.draft.tier = (byte)(this.classNames.length - 1);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (ConnectTask.checkKey(3, true)) {
                    if (this.draft != null) {
                        switch (this.cursor) {
                            case 0:
                                this.draft.category = (byte)(1 - this.draft.category);
                                break;
                            case 1:
                                this.draft.type = (byte)(this.draft.type + 1);
                                if (this.draft.type >= this.raceNames.length) {
                                    this.draft.type = 0;
                                }
                                break;
                            case 2:
                                this.draft.tier = (byte)(this.draft.tier + 1);
                                if (this.draft.tier >= this.classNames.length) {
                                    this.draft.tier = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } else if (this.cursor == 3 && (ConnectTask.checkKey(4, true) || ConnectTask.checkKey(11, true) || ConnectTask.checkKey(12, true) || ConnectTask.checkKey(13, true) || ConnectTask.checkKey(14, true) || ConnectTask.checkKey(15, true) || ConnectTask.checkKey(16, true) || ConnectTask.checkKey(17, true) || ConnectTask.checkKey(18, true) || ConnectTask.checkKey(19, true) || ConnectTask.checkKey(20, true))) {
                    javax.microedition.ui.Display.setCurrent(this.nameField.show());
                }
            }
        } else {
            this.active = true;
        }
    }

    /**
     * Entering mode 1 always replaces any earlier draft with a new one at gender, race and class 0
     * with an empty name. It resets the cursor to the gender row and rebuilds the row bounds from
     * the current `lineHeight`. Entering mode 0 keeps the draft and bounds as they were.
     */
    public final void setMode(byte mode) {
        this.mode = mode;
        if (mode == 1) {
            // Arguments follow `addActor`'s order: name, category, type, tier, description, cost
            // 1, the four level values -1, then four zeros.
            this.draft = new ItemStats(this, "", (byte)0, (byte)0, (byte)0, "", (byte)1, (byte)-1, (byte)-1, (byte)-1, (byte)-1, (byte)0, (byte)0, (byte)0, (byte)0);
            this.cursor = 0;
            this.rowBounds = new int[16];

            for (int row = 0; row < 4; ++row) {
                this.rowBounds[row * 4 + 0] = 0;
                // Row tops start at `BAR_HEIGHT + 100`, where `render` places the first form row
                // when `screenHeight` is above 240, and step by `lineHeight + 9`. With
                // `lineHeight` 16 the tops are `+0`, `+25`, `+50` and `+75`.
                this.rowBounds[row * 4 + 1] = BAR_HEIGHT + 5 + 80 + 15 + (ConnectTask.lineHeight + 4 + 5) * row;
                this.rowBounds[row * 4 + 2] = GameCanvas.screenWidth;
                this.rowBounds[row * 4 + 3] = ConnectTask.lineHeight + 4;
            }
        }

    }

    /**
     * Does nothing until `setMode(1)` has created a draft. `name` must not be null, because
     * `equals` is called on it.
     */
    public final void setDraftName(String name) {
        if (this.draft != null) {
            this.draft.name = name;
            if (name.equals("")) {
                this.draft.name = "";
            }
        }

    }

    /**
     * Appends in call order, so the nth call fills slot n - 1 and only the first four calls become
     * visible. Any call enables both menu items, even if the current slot stays empty, until the
     * next mode 0 tick re-evaluates them.
     */
    public final void addActor(String name, byte category, byte type, byte tier, String description, byte cost, byte levelA, byte levelB, byte levelC, byte levelD, byte flagA, byte valueA, byte valueB, byte valueC) {
        ItemStats actor = new ItemStats(this, name, category, type, tier, description, cost, levelA, levelB, levelC, levelD, flagA, valueA, valueB, valueC);
        this.actors.addElement(actor);
        this.actionMenu.setEnabled(0, true);
        this.actionMenu.setEnabled(1, true);
    }

    /**
     * Draws only the current mode and recomputes all layout from the screen size on each call.
     * Screens 240 pixels tall or less move the slot marker and pull the info block up.
     */
    @Override
    public final void render(javax.microedition.ui.Graphics graphics) {
        if (this.mode == 0) {
            int panelWidth = this.contentWidth - this.marginX;
            int slotWidth = panelWidth >> 2;
            int slotX = this.marginX;
            int slotY = this.listY;
            // Title bar across the top of the list screen.
            this.drawSectionHeader(graphics, 0, 0, "角色选择");
            int slot = 0;

            // Every slot gets its rounded frame, occupied or not, so empty slots stay visible as
            // places to create a character.
            while (slot < 4) {
                ItemStats actor = this.actorAt(slot);
                graphics.setColor(5912103);
                graphics.fillRoundRect(slotX + 3, slotY + 15, 45, 70, 5, 5);
                graphics.setColor(2892322);
                graphics.drawRoundRectOutline(slotX + 3, slotY + 15, 45.0F, 70.0F, 5.0F, 5.0F);
                graphics.setColor(16559727);
                graphics.drawRoundRectOutline(slotX + 4, slotY + 16, 43.0F, 68.0F, 5.0F, 5.0F);
                // Screens 240 tall or less draw the selection marker 12 pixels above the slot;
                // larger ones draw a frame image near the slot's bottom.
                if (slot == this.selectedIndex) {
                    if (GameCanvas.screenHeight <= 240) {
                        UiManager.mainUiImages.draw(graphics, 27, slotX + 20, slotY - 12);
                    } else {
                        UiManager.frameImages.draw(graphics, 5, slotX + 6, slotY + 70);
                    }
                }

                if (actor != null) {
                    // Sprites stand 18 pixels into the slot and 75 pixels below its top, since
                    // `rowHeight` is 85.
                    int spriteX = slotX + 23 - 5;
                    int spriteY = this.rowHeight + slotY - 10;
                    // The shared cursor's equipment fields are copied from this actor right before
                    // `drawAt`. Two slots with the same combination therefore each show their own
                    // gear, not the last actor's.
                    if (actor.category == 0 && actor.type == 0 && actor.tier == 0) {
                        this.maleHumanWarriorSprite.sheet.helmetSlot = actor.levelA;
                        this.maleHumanWarriorSprite.sheet.clothSlot = actor.levelB;
                        this.maleHumanWarriorSprite.sheet.weaponSlot = actor.levelC;
                        this.maleHumanWarriorSprite.sheet.shieldSlot = actor.levelD;
                        this.maleHumanWarriorSprite.sheet.rideSlot = actor.flagA;
                        this.maleHumanWarriorSprite.sheet.defaultHelmet = actor.valueA;
                        this.maleHumanWarriorSprite.sheet.defaultCloth = actor.valueB;
                        this.maleHumanWarriorSprite.sheet.defaultWeapon = actor.valueC;
                        this.maleHumanWarriorSprite.sheet.defaultShield = actor.valueD;
                        this.maleHumanWarriorSprite.sheet.defaultRide = actor.flagB;
                        this.maleHumanWarriorSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 1 && actor.type == 0 && actor.tier == 0) {
                        this.femaleHumanWarriorSprite.sheet.helmetSlot = actor.levelA;
                        this.femaleHumanWarriorSprite.sheet.clothSlot = actor.levelB;
                        this.femaleHumanWarriorSprite.sheet.weaponSlot = actor.levelC;
                        this.femaleHumanWarriorSprite.sheet.shieldSlot = actor.levelD;
                        this.femaleHumanWarriorSprite.sheet.rideSlot = actor.flagA;
                        this.femaleHumanWarriorSprite.sheet.defaultHelmet = actor.valueA;
                        this.femaleHumanWarriorSprite.sheet.defaultCloth = actor.valueB;
                        this.femaleHumanWarriorSprite.sheet.defaultWeapon = actor.valueC;
                        this.femaleHumanWarriorSprite.sheet.defaultShield = actor.valueD;
                        this.femaleHumanWarriorSprite.sheet.defaultRide = actor.flagB;
                        this.femaleHumanWarriorSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 0 && actor.type == 0 && actor.tier == 1) {
                        this.femaleHumanMageSprite.sheet.helmetSlot = actor.levelA;
                        this.femaleHumanMageSprite.sheet.clothSlot = actor.levelB;
                        this.femaleHumanMageSprite.sheet.weaponSlot = actor.levelC;
                        this.femaleHumanMageSprite.sheet.shieldSlot = actor.levelD;
                        this.femaleHumanMageSprite.sheet.rideSlot = actor.flagA;
                        this.femaleHumanMageSprite.sheet.defaultHelmet = actor.valueA;
                        this.femaleHumanMageSprite.sheet.defaultCloth = actor.valueB;
                        this.femaleHumanMageSprite.sheet.defaultWeapon = actor.valueC;
                        this.femaleHumanMageSprite.sheet.defaultShield = actor.valueD;
                        this.femaleHumanMageSprite.sheet.defaultRide = actor.flagB;
                        this.femaleHumanMageSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 1 && actor.type == 0 && actor.tier == 1) {
                        this.maleHumanMageSprite.sheet.helmetSlot = actor.levelA;
                        this.maleHumanMageSprite.sheet.clothSlot = actor.levelB;
                        this.maleHumanMageSprite.sheet.weaponSlot = actor.levelC;
                        this.maleHumanMageSprite.sheet.shieldSlot = actor.levelD;
                        this.maleHumanMageSprite.sheet.rideSlot = actor.flagA;
                        this.maleHumanMageSprite.sheet.defaultHelmet = actor.valueA;
                        this.maleHumanMageSprite.sheet.defaultCloth = actor.valueB;
                        this.maleHumanMageSprite.sheet.defaultWeapon = actor.valueC;
                        this.maleHumanMageSprite.sheet.defaultShield = actor.valueD;
                        this.maleHumanMageSprite.sheet.defaultRide = actor.flagB;
                        this.maleHumanMageSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 0 && actor.type == 0 && actor.tier == 2) {
                        this.femaleHumanRogueSprite.sheet.helmetSlot = actor.levelA;
                        this.femaleHumanRogueSprite.sheet.clothSlot = actor.levelB;
                        this.femaleHumanRogueSprite.sheet.weaponSlot = actor.levelC;
                        this.femaleHumanRogueSprite.sheet.shieldSlot = actor.levelD;
                        this.femaleHumanRogueSprite.sheet.rideSlot = actor.flagA;
                        this.femaleHumanRogueSprite.sheet.defaultHelmet = actor.valueA;
                        this.femaleHumanRogueSprite.sheet.defaultCloth = actor.valueB;
                        this.femaleHumanRogueSprite.sheet.defaultWeapon = actor.valueC;
                        this.femaleHumanRogueSprite.sheet.defaultShield = actor.valueD;
                        this.femaleHumanRogueSprite.sheet.defaultRide = actor.flagB;
                        this.femaleHumanRogueSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 1 && actor.type == 0 && actor.tier == 2) {
                        this.maleHumanRogueSprite.sheet.helmetSlot = actor.levelA;
                        this.maleHumanRogueSprite.sheet.clothSlot = actor.levelB;
                        this.maleHumanRogueSprite.sheet.weaponSlot = actor.levelC;
                        this.maleHumanRogueSprite.sheet.shieldSlot = actor.levelD;
                        this.maleHumanRogueSprite.sheet.rideSlot = actor.flagA;
                        this.maleHumanRogueSprite.sheet.defaultHelmet = actor.valueA;
                        this.maleHumanRogueSprite.sheet.defaultCloth = actor.valueB;
                        this.maleHumanRogueSprite.sheet.defaultWeapon = actor.valueC;
                        this.maleHumanRogueSprite.sheet.defaultShield = actor.valueD;
                        this.maleHumanRogueSprite.sheet.defaultRide = actor.flagB;
                        this.maleHumanRogueSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 0 && actor.type == 1 && actor.tier == 0) {
                        this.femaleDemonWarriorSprite.sheet.helmetSlot = actor.levelA;
                        this.femaleDemonWarriorSprite.sheet.clothSlot = actor.levelB;
                        this.femaleDemonWarriorSprite.sheet.weaponSlot = actor.levelC;
                        this.femaleDemonWarriorSprite.sheet.shieldSlot = actor.levelD;
                        this.femaleDemonWarriorSprite.sheet.rideSlot = actor.flagA;
                        this.femaleDemonWarriorSprite.sheet.defaultHelmet = actor.valueA;
                        this.femaleDemonWarriorSprite.sheet.defaultCloth = actor.valueB;
                        this.femaleDemonWarriorSprite.sheet.defaultWeapon = actor.valueC;
                        this.femaleDemonWarriorSprite.sheet.defaultShield = actor.valueD;
                        this.femaleDemonWarriorSprite.sheet.defaultRide = actor.flagB;
                        this.femaleDemonWarriorSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 1 && actor.type == 1 && actor.tier == 0) {
                        this.maleDemonWarriorSprite.sheet.helmetSlot = actor.levelA;
                        this.maleDemonWarriorSprite.sheet.clothSlot = actor.levelB;
                        this.maleDemonWarriorSprite.sheet.weaponSlot = actor.levelC;
                        this.maleDemonWarriorSprite.sheet.shieldSlot = actor.levelD;
                        this.maleDemonWarriorSprite.sheet.rideSlot = actor.flagA;
                        this.maleDemonWarriorSprite.sheet.defaultHelmet = actor.valueA;
                        this.maleDemonWarriorSprite.sheet.defaultCloth = actor.valueB;
                        this.maleDemonWarriorSprite.sheet.defaultWeapon = actor.valueC;
                        this.maleDemonWarriorSprite.sheet.defaultShield = actor.valueD;
                        this.maleDemonWarriorSprite.sheet.defaultRide = actor.flagB;
                        this.maleDemonWarriorSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 0 && actor.type == 1 && actor.tier == 1) {
                        this.femaleDemonMageSprite.sheet.helmetSlot = actor.levelA;
                        this.femaleDemonMageSprite.sheet.clothSlot = actor.levelB;
                        this.femaleDemonMageSprite.sheet.weaponSlot = actor.levelC;
                        this.femaleDemonMageSprite.sheet.shieldSlot = actor.levelD;
                        this.femaleDemonMageSprite.sheet.rideSlot = actor.flagA;
                        this.femaleDemonMageSprite.sheet.defaultHelmet = actor.valueA;
                        this.femaleDemonMageSprite.sheet.defaultCloth = actor.valueB;
                        this.femaleDemonMageSprite.sheet.defaultWeapon = actor.valueC;
                        this.femaleDemonMageSprite.sheet.defaultShield = actor.valueD;
                        this.femaleDemonMageSprite.sheet.defaultRide = actor.flagB;
                        this.femaleDemonMageSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 1 && actor.type == 1 && actor.tier == 1) {
                        this.maleDemonMageSprite.sheet.helmetSlot = actor.levelA;
                        this.maleDemonMageSprite.sheet.clothSlot = actor.levelB;
                        this.maleDemonMageSprite.sheet.weaponSlot = actor.levelC;
                        this.maleDemonMageSprite.sheet.shieldSlot = actor.levelD;
                        this.maleDemonMageSprite.sheet.rideSlot = actor.flagA;
                        this.maleDemonMageSprite.sheet.defaultHelmet = actor.valueA;
                        this.maleDemonMageSprite.sheet.defaultCloth = actor.valueB;
                        this.maleDemonMageSprite.sheet.defaultWeapon = actor.valueC;
                        this.maleDemonMageSprite.sheet.defaultShield = actor.valueD;
                        this.maleDemonMageSprite.sheet.defaultRide = actor.flagB;
                        this.maleDemonMageSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 0 && actor.type == 1 && actor.tier == 2) {
                        this.femaleDemonRogueSprite.sheet.helmetSlot = actor.levelA;
                        this.femaleDemonRogueSprite.sheet.clothSlot = actor.levelB;
                        this.femaleDemonRogueSprite.sheet.weaponSlot = actor.levelC;
                        this.femaleDemonRogueSprite.sheet.shieldSlot = actor.levelD;
                        this.femaleDemonRogueSprite.sheet.rideSlot = actor.flagA;
                        this.femaleDemonRogueSprite.sheet.defaultHelmet = actor.valueA;
                        this.femaleDemonRogueSprite.sheet.defaultCloth = actor.valueB;
                        this.femaleDemonRogueSprite.sheet.defaultWeapon = actor.valueC;
                        this.femaleDemonRogueSprite.sheet.defaultShield = actor.valueD;
                        this.femaleDemonRogueSprite.sheet.defaultRide = actor.flagB;
                        this.femaleDemonRogueSprite.drawAt(graphics, spriteX, spriteY);
                    } else if (actor.category == 1 && actor.type == 1 && actor.tier == 2) {
                        this.maleDemonRogueSprite.sheet.helmetSlot = actor.levelA;
                        this.maleDemonRogueSprite.sheet.clothSlot = actor.levelB;
                        this.maleDemonRogueSprite.sheet.weaponSlot = actor.levelC;
                        this.maleDemonRogueSprite.sheet.shieldSlot = actor.levelD;
                        this.maleDemonRogueSprite.sheet.rideSlot = actor.flagA;
                        this.maleDemonRogueSprite.sheet.defaultHelmet = actor.valueA;
                        this.maleDemonRogueSprite.sheet.defaultCloth = actor.valueB;
                        this.maleDemonRogueSprite.sheet.defaultWeapon = actor.valueC;
                        this.maleDemonRogueSprite.sheet.defaultShield = actor.valueD;
                        this.maleDemonRogueSprite.sheet.defaultRide = actor.flagB;
                        this.maleDemonRogueSprite.drawAt(graphics, spriteX, spriteY);
                    }
                }

                ++slot;
                slotX += slotWidth;
            }

            ItemStats selected = this.getSelectedActor();
            int infoX = this.marginX;
            // The info block starts two slot heights, 170 pixels, below `listY`, or 120 pixels on
            // screens 240 tall or less.
            int infoY = this.listY + (this.rowHeight << 1);
            if (GameCanvas.screenHeight <= 240) {
                infoY = this.listY + (this.rowHeight << 1) - 50;
            }

            if (selected != null) {
                this.values[0] = selected.name;
                // Any type other than 0 shows the second race name. `tier` is used directly as an
                // index, so it must be 0, 1 or 2.
                this.values[1] = selected.type == 0 ? this.raceNames[0] : this.raceNames[1];
                this.values[2] = this.classNames[selected.tier];
                this.values[3] = String.valueOf(selected.cost);
                this.values[4] = selected.description;
                this.infoPanel.setText(this.values[0]);
                int lift;
                // The panel box sits 30 or 50 pixels above `infoY`, and `lift` raises the text
                // lines by 5 or 15 so they stay inside it.
                if (GameCanvas.screenHeight <= 240) {
                    this.drawPanelWithItem(graphics, this.infoPanel, infoX, infoY - 30, panelWidth, (GameCanvas.screenHeight >> 1) - 35);
                    lift = 5;
                } else {
                    this.drawPanelWithItem(graphics, this.infoPanel, infoX, infoY - 50, panelWidth, (GameCanvas.screenHeight >> 1) - 35);
                    lift = 15;
                }

                int lineY = infoY;

                // Starts at 1 so the first caption is skipped; the name is already in `infoPanel`.
                for (int line = 1; line < this.labels.length; ++line) {
                    // The camp line also draws the camp logo, frame 4 when the value is the first
                    // race name and 5 otherwise. It then adds the gender character chosen from
                    // `category`, nine character widths in.
                    if (this.labels[line].equals("阵营：")) {
                        UiManager.drawOutlinedText(graphics, this.labels[line], infoX + 15, lineY - lift, -1, 0);
                        if (this.values[line].equals("人族")) {
                            UiManager.drawOutlinedText(graphics, this.values[line], (ConnectTask.charWidth << 2) + infoX + 5, lineY - lift, -1, 0);
                            UiManager.campLogoImages.draw(graphics, 4, ConnectTask.charWidth * 7 + infoX, lineY - lift + 3);
                        } else {
                            UiManager.drawOutlinedText(graphics, this.values[line], (ConnectTask.charWidth << 2) + infoX + 5, lineY - lift, -1, 0);
                            UiManager.campLogoImages.draw(graphics, 5, ConnectTask.charWidth * 7 + infoX, lineY - lift + 3);
                        }

                        UiManager.drawOutlinedText(graphics, selected.category == 0 ? "女" : "男", infoX + ConnectTask.charWidth * 9, lineY - lift, -1, 0);
                    } else if (this.labels[line].equals("职业：")) {
                        UiManager.drawOutlinedText(graphics, this.labels[line], infoX + 15, lineY - lift, -1, 0);
                        if (this.values[line].equals("战士")) {
                            UiManager.drawOutlinedText(graphics, this.values[line], (ConnectTask.charWidth << 2) + infoX + 5, lineY - lift, 13777980, 0);
                        } else if (this.values[line].equals("法师")) {
                            UiManager.drawOutlinedText(graphics, this.values[line], (ConnectTask.charWidth << 2) + infoX + 5, lineY - lift, 2003199, 0);
                        } else {
                            UiManager.drawOutlinedText(graphics, this.values[line], (ConnectTask.charWidth << 2) + infoX + 5, lineY - lift, 52480, 0);
                        }
                    } else if (this.labels[line].equals("场景：")) {
                        UiManager.drawOutlinedText(graphics, this.labels[line], infoX + 15, lineY - lift, -1, 0);
                        UiManager.drawOutlinedText(graphics, this.values[line], (ConnectTask.charWidth << 2) + infoX + 5, lineY - lift, 5241739, 0);
                    } else {
                        UiManager.mainUiImages.draw(graphics, 23, infoX + 10, lineY - lift + 6);
                        UiManager.drawGlyphString(this.values[line].toString(), graphics, infoX + 35, lineY - lift + 6, 20, 0);
                    }

                    // after the second line the remaining entries continue in the right column
                    if (line == 2) {
                        infoX = GameCanvas.screenWidth >> 1;
                        lineY = infoY;
                    } else if (line == 3) {
                        infoX = this.marginX;
                    }

                    lineY = lineY + ConnectTask.fontHeight + 3;
                }
            } else {
                // With no actor in the selected slot, the panel shows a prompt and no detail lines
                // are drawn.
                this.infoPanel.setText("双击角色框创建人物");
                if (GameCanvas.screenHeight <= 240) {
                    this.drawPanelWithItem(graphics, this.infoPanel, this.marginX, infoY - 30, panelWidth, (GameCanvas.screenHeight >> 1) - 35);
                } else {
                    this.drawPanelWithItem(graphics, this.infoPanel, this.marginX, infoY - 50, panelWidth, (GameCanvas.screenHeight >> 1) - 35);
                }
            }

            // Both buttons sit 5 pixels above the bottom edge, side by side, each half the width
            // less 20.
            int buttonY = GameCanvas.screenHeight - 5 - this.buttonHeight;
            this.drawTitledBox(graphics, "进入游戏", 10, buttonY, this.buttonWidth, this.buttonHeight);
            this.drawTitledBox(graphics, "删除角色", this.buttonWidth + 10, buttonY, this.buttonWidth, this.buttonHeight);
            // The menu is drawn last so it covers the list and buttons while phase is 1.
            if (this.phase == 1) {
                this.actionMenu.render(graphics);
            }

            return;
        }

        // The creation form draws a header, an animated preview with a camp logo, four field rows
        // and a confirm button, all from the current `draft` and `cursor`.
        if (this.mode == 1) {
            this.drawSectionHeader(graphics, 0, 0, "创建角色");
            UiManager.mainUiImages.draw(graphics, 38, 1, 1);
            // Same preview choice as the mode 1 branch of `onTap`, so the cursor drawn here is the
            // one animated there.
            FrameCursor preview = this.femaleHumanWarriorSprite;
            if (this.draft.category == 0 && this.draft.type == 0 && this.draft.tier == 0) {
                preview = this.maleHumanWarriorSprite;
            } else if (this.draft.category == 0 && this.draft.type == 0 && this.draft.tier == 1) {
                preview = this.femaleHumanMageSprite;
            } else if (this.draft.category == 1 && this.draft.type == 0 && this.draft.tier == 1) {
                preview = this.maleHumanMageSprite;
            } else if (this.draft.category == 0 && this.draft.type == 0 && this.draft.tier == 2) {
                preview = this.femaleHumanRogueSprite;
            } else if (this.draft.category == 1 && this.draft.type == 0 && this.draft.tier == 2) {
                preview = this.maleHumanRogueSprite;
            } else if (this.draft.category == 0 && this.draft.type == 1 && this.draft.tier == 0) {
                preview = this.femaleDemonWarriorSprite;
            } else if (this.draft.category == 1 && this.draft.type == 1 && this.draft.tier == 0) {
                preview = this.maleDemonWarriorSprite;
            } else if (this.draft.category == 0 && this.draft.type == 1 && this.draft.tier == 1) {
                preview = this.femaleDemonMageSprite;
            } else if (this.draft.category == 1 && this.draft.type == 1 && this.draft.tier == 1) {
                preview = this.maleDemonMageSprite;
            } else if (this.draft.category == 0 && this.draft.type == 1 && this.draft.tier == 2) {
                preview = this.femaleDemonRogueSprite;
            } else if (this.draft.category == 1 && this.draft.type == 1 && this.draft.tier == 2) {
                preview = this.maleDemonRogueSprite;
            }

            // default equipment look for the previewed combination
            if (this.draft.category == 1 && this.draft.type == 0 && this.draft.tier == 0) {
                // The gear index depends only on gender and class, never on race: category 1 gives
                // 0, 1, 2 for tier 0, 1, 2, and category 0 gives 3, 4, 5. Only the tier 0 branches
                // also set `shieldSlot`, and each branch sets `rideSlot` to -1.
                preview.sheet.helmetSlot = 0;
                preview.sheet.clothSlot = 0;
                preview.sheet.weaponSlot = 0;
                preview.sheet.shieldSlot = 0;
                preview.sheet.effectSlot = 0;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 1 && this.draft.type == 0 && this.draft.tier == 1) {
                preview.sheet.helmetSlot = 1;
                preview.sheet.clothSlot = 1;
                preview.sheet.weaponSlot = 1;
                preview.sheet.effectSlot = 1;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 1 && this.draft.type == 0 && this.draft.tier == 2) {
                preview.sheet.helmetSlot = 2;
                preview.sheet.clothSlot = 2;
                preview.sheet.weaponSlot = 2;
                preview.sheet.effectSlot = 2;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 0 && this.draft.type == 0 && this.draft.tier == 0) {
                preview.sheet.helmetSlot = 3;
                preview.sheet.clothSlot = 3;
                preview.sheet.weaponSlot = 3;
                preview.sheet.shieldSlot = 3;
                preview.sheet.effectSlot = 3;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 0 && this.draft.type == 0 && this.draft.tier == 1) {
                preview.sheet.helmetSlot = 4;
                preview.sheet.clothSlot = 4;
                preview.sheet.weaponSlot = 4;
                preview.sheet.effectSlot = 4;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 0 && this.draft.type == 0 && this.draft.tier == 2) {
                preview.sheet.helmetSlot = 5;
                preview.sheet.clothSlot = 5;
                preview.sheet.weaponSlot = 5;
                preview.sheet.effectSlot = 5;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 1 && this.draft.type == 1 && this.draft.tier == 0) {
                preview.sheet.helmetSlot = 0;
                preview.sheet.clothSlot = 0;
                preview.sheet.weaponSlot = 0;
                preview.sheet.shieldSlot = 0;
                preview.sheet.effectSlot = 0;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 1 && this.draft.type == 1 && this.draft.tier == 1) {
                preview.sheet.helmetSlot = 1;
                preview.sheet.clothSlot = 1;
                preview.sheet.weaponSlot = 1;
                preview.sheet.effectSlot = 1;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 1 && this.draft.type == 1 && this.draft.tier == 2) {
                preview.sheet.helmetSlot = 2;
                preview.sheet.clothSlot = 2;
                preview.sheet.weaponSlot = 2;
                preview.sheet.effectSlot = 2;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 0 && this.draft.type == 1 && this.draft.tier == 0) {
                preview.sheet.helmetSlot = 3;
                preview.sheet.clothSlot = 3;
                preview.sheet.weaponSlot = 3;
                preview.sheet.shieldSlot = 3;
                preview.sheet.effectSlot = 3;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 0 && this.draft.type == 1 && this.draft.tier == 1) {
                preview.sheet.helmetSlot = 4;
                preview.sheet.clothSlot = 4;
                preview.sheet.weaponSlot = 4;
                preview.sheet.effectSlot = 4;
                preview.sheet.rideSlot = -1;
            } else if (this.draft.category == 0 && this.draft.type == 1 && this.draft.tier == 2) {
                preview.sheet.helmetSlot = 5;
                preview.sheet.clothSlot = 5;
                preview.sheet.weaponSlot = 5;
                preview.sheet.effectSlot = 5;
                preview.sheet.rideSlot = -1;
            }

            // Screens 240 tall or less start the form 60 pixels below the preview top instead of
            // 80.
            int previewY = BAR_HEIGHT + 5;
            int formOffset;
            if (GameCanvas.screenHeight <= 240) {
                previewY = BAR_HEIGHT + 5;
                formOffset = 60;
            } else {
                formOffset = 80;
            }

            // Takes the first frame height of one sprite sheet for every preview. The sprite, its
            // base frame and the logo therefore keep the same vertical positions whatever
            // combination is shown.
            int spriteOffset = this.femaleHumanWarriorSprite.sheet.getFrameHeight(0, 0) + 5;
            graphics.setColor(5912103);
            // Preview box x on a 240 pixel screen: (240 - 85) / 2 + 12 = 89, so the box spans 89
            // to 139 and the sprite is drawn from x 110.
            graphics.fillRoundRect((GameCanvas.screenWidth - 85 >> 1) + 12, previewY, 50, 70, 5, 5);
            graphics.setColor(16559727);
            graphics.drawRoundRectOutline((GameCanvas.screenWidth - 85 >> 1) + 13, previewY + 1, 50.0F, 69.0F, 5.0F, 5.0F);
            graphics.setColor(2892322);
            graphics.drawRoundRectOutline((GameCanvas.screenWidth - 85 >> 1) + 14, previewY + 2, 48.0F, 67.0F, 5.0F, 5.0F);
            UiManager.frameImages.draw(graphics, 5, (GameCanvas.screenWidth >> 1) - 24, previewY + spriteOffset - 8);
            preview.drawAt(graphics, (GameCanvas.screenWidth >> 1) - 10, previewY + spriteOffset);
            if (this.draft.type == 0) {
                UiManager.campLogoImages.draw(graphics, 4, (GameCanvas.screenWidth - 100 >> 1) + 3, previewY + spriteOffset - 54);
            } else {
                UiManager.campLogoImages.draw(graphics, 5, (GameCanvas.screenWidth - 100 >> 1) + 3, previewY + spriteOffset - 54);
            }

            this.drawEdgeBox(graphics, this.marginX, previewY + formOffset, GameCanvas.screenWidth - 20, ConnectTask.fontHeight * 7);
            // With `formOffset` 80, the first field row's top is `BAR_HEIGHT + 5 + 80 + 20 - 5`,
            // which equals the first `rowBounds` top.
            int labelY = previewY + formOffset + 20;
            int labelX = this.marginX + 25;
            int rowY = labelY - 5;
            int fieldHeight = ConnectTask.lineHeight + 4;
            String genderLabel = " 性" + TextPager.wideSpace + TextPager.wideSpace + "别";
            ConnectTask.fontMetrics.stringWidth(genderLabel);
            int fieldWidth = GameCanvas.screenWidth - 20 >> 1;
            // Every field starts at this x, derived from the width of the padded gender caption
            // plus 10, so all four rows line up.
            int fieldX = ConnectTask.fontMetrics.stringWidth(genderLabel) + labelX + 10;
            this.drawPlainFrame(graphics, fieldX, rowY, fieldWidth, fieldHeight);
            UiManager.drawStyledText(graphics, genderLabel, labelX, labelY, 16777215, 991291, 20);
            int genderWidth = ConnectTask.fontMetrics.stringWidth("男");
            // Values are centred in their field at `(fieldWidth - textWidth) / 2 + fieldX`, and
            // the highlight box extends 10 pixels past each side of the text.
            int genderX = (fieldWidth - genderWidth >> 1) + fieldX;
            if (this.cursor == 0) {
                this.drawDot(graphics, genderX - 10, rowY + 4, genderWidth + 20, ConnectTask.fontHeight - 2, 6867096, 8971446);
                // `frameCounter % 8`, folded when above 4, runs 0, 1, 2, 3, 4, 2, 1, 0. The two
                // arrows therefore move towards and away from the highlighted value together, one
                // shifted by +bounce and the other by -bounce.
                int bounce = (int) (GameCanvas.frameCounter % 8L);
                if (bounce > 4) {
                    bounce = 7 - bounce;
                }

                UiManager.mainUiImages.draw(graphics, 5, genderX - 15 + bounce, rowY + (fieldHeight >> 1), 3, 10);
                UiManager.mainUiImages.draw(graphics, 5, genderWidth + genderX + 20 - bounce, rowY + (fieldHeight >> 1), 0, 6);
            }

            graphics.setColor(0);
            graphics.drawString(this.draft.category == 0 ? "女" : "男", genderX, rowY + fieldHeight - 4, 36);
            // The next row is `fieldHeight + 4` lower, and its caption `fontHeight + 10` lower.
            rowY += fieldHeight + 4;
            labelY += ConnectTask.fontHeight + 10;
            this.drawPlainFrame(graphics, fieldX, rowY, fieldWidth, fieldHeight);
            UiManager.drawStyledText(graphics, " 阵" + TextPager.wideSpace + TextPager.wideSpace + "营", labelX, labelY, 16777215, 991291, 20);
            // Race text is looked up by `draft.type`, which the key wrap in `onTap` keeps within
            // the two entries.
            int raceWidth = ConnectTask.fontMetrics.stringWidth(this.raceNames[this.draft.type]);
            int raceX = (fieldWidth - raceWidth >> 1) + fieldX;
            if (this.cursor == 1) {
                this.drawDot(graphics, raceX - 10, rowY + 4, raceWidth + 20, ConnectTask.fontHeight - 2, 6867096, 8971446);
                int bounce = (int) (GameCanvas.frameCounter % 8L);
                if (bounce > 4) {
                    bounce = 7 - bounce;
                }

                UiManager.mainUiImages.draw(graphics, 5, raceX - 15 + bounce, rowY + (fieldHeight >> 1), 3, 10);
                UiManager.mainUiImages.draw(graphics, 5, raceWidth + raceX + 20 - bounce, rowY + (fieldHeight >> 1), 0, 6);
            }

            graphics.setColor(0);
            graphics.drawString(this.raceNames[this.draft.type], raceX, rowY + fieldHeight - 4, 36);
            rowY += fieldHeight + 4;
            labelY += ConnectTask.fontHeight + 10;
            this.drawPlainFrame(graphics, fieldX, rowY, fieldWidth, fieldHeight);
            UiManager.drawStyledText(graphics, " 职" + TextPager.wideSpace + TextPager.wideSpace + "业", labelX, labelY, 16777215, 991291, 20);
            // Class text is looked up by `draft.tier`, kept within the three entries by the same
            // wrap.
            int classWidth = ConnectTask.fontMetrics.stringWidth(this.classNames[this.draft.tier]);
            int classX = (fieldWidth - classWidth >> 1) + fieldX;
            if (this.cursor == 2) {
                this.drawDot(graphics, classX - 10, rowY + 4, classWidth + 20, ConnectTask.fontHeight - 2, 6867096, 8971446);
                int bounce = (int) (GameCanvas.frameCounter % 8L);
                if (bounce > 4) {
                    bounce = 7 - bounce;
                }

                UiManager.mainUiImages.draw(graphics, 5, classX - 15 + bounce, rowY + (fieldHeight >> 1), 3, 10);
                UiManager.mainUiImages.draw(graphics, 5, classWidth + classX + 20 - bounce, rowY + (fieldHeight >> 1), 0, 6);
            }

            graphics.setColor(0);
            graphics.drawString(this.classNames[this.draft.tier], classX, rowY + fieldHeight - 4, 36);
            rowY += fieldHeight + 4;
            labelY += ConnectTask.fontHeight + 10;
            this.drawPlainFrame(graphics, fieldX, rowY, fieldWidth, fieldHeight);
            UiManager.drawStyledText(graphics, "姓  名", labelX, labelY, 16777215, 991291, 20);
            String name = this.draft.name;
            ConnectTask.fontMetrics.stringWidth(name);
            // The name row uses a different fill colour while it holds the cursor, standing in for
            // the highlight box the other rows draw.
            if (this.cursor == 3) {
                graphics.setColor(15984063);
            } else {
                graphics.setColor(13411183);
            }

            graphics.fillRect(fieldX, rowY, fieldWidth, fieldHeight);
            if (this.nameField != null) {
                int inputWidth = ConnectTask.fontMetrics.stringWidth(this.nameField.getMessage());
                // Text wider than the field is capped, so it starts at `fieldX` and the clip cuts
                // its right end. For example, `fieldWidth` 110 with text 150 wide gives x =
                // `fieldX`; text 50 wide gives x = `fieldX + 30`.
                int shownWidth = inputWidth > fieldWidth ? fieldWidth : inputWidth;
                graphics.setColor(0);
                graphics.clipRect(fieldX, rowY, fieldWidth, fieldHeight);
                graphics.drawString(this.nameField.getMessage(), (fieldWidth - shownWidth >> 1) + fieldX, rowY + 3, 20);
            }

            graphics.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            // Single confirm button, horizontally centred, 5 pixels above the bottom edge.
            this.drawTitledBox(graphics, "确    定", GameCanvas.screenWidth - this.buttonWidth >> 1, GameCanvas.screenHeight - this.buttonHeight - 5, this.buttonWidth, this.buttonHeight);
        }
    }

    /**
     * Lets callers set or clear `createPending`; `onTap` itself only ever sets it to true.
     */
    public final void setCreatePending(boolean pending) {
        this.createPending = pending;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * No range check: the value is used as-is by `getSelectedActor` and the slot marker, and keys
     * wrap it only after the next move.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /**
     * Returns -1 when no draft exists, otherwise the race index 0 or 1.
     */
    public final int getDraftRace() {
        return this.draft != null ? this.draft.type : -1;
    }

    /**
     * Returns 0 when no draft exists, the same value a new draft starts with, so callers cannot
     * tell the two apart.
     */
    public final int getDraftGender() {
        return this.draft != null ? this.draft.category : 0;
    }

    /**
     * Returns -1 when no draft exists, otherwise the class index 0..2.
     */
    public final int getDraftClass() {
        return this.draft != null ? this.draft.tier : -1;
    }

    public final boolean isCreatePending() {
        return this.createPending;
    }

    /**
     * Reads the text box's current message, not `draft.name`.
     */
    public final String getNameInput() {
        return this.nameField.getMessage();
    }

    /**
     * In mode 0 the bar index comes from `actionMenu`; otherwise it is the form row 0..3.
     */
    @Override
    public final int getBarIndex() {
        return this.mode == 0 ? this.actionMenu.getBarIndex() : this.cursor;
    }

    /**
     * Returns null when the list is empty or `selectedIndex` points past the last actor, for
     * example slot 3 with two actors.
     */
    public final ItemStats getSelectedActor() {
        return this.actors.size() > 0 && this.actors.size() > this.selectedIndex ? (ItemStats)this.actors.elementAt(this.selectedIndex) : null;
    }

    /**
     * Returns `marginX`, which is 10 and is never reassigned in this class.
     */
    @Override
    public final int getIconId() {
        return this.marginX;
    }
}
