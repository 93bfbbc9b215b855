/*
 * Shows the player's pets in a panel with five tabs: a roster of four rows with action buttons, a
 * detail page with bars, a chart and a grid, a four-slot equipment view, a three-row skill grid,
 * and a statistics grid. onTap is called again and again as the input step. On each call it
 * re-reads the roster from the owner's skills vector, hit-tests touches and key codes, and moves
 * the tab and selection fields. When the chosen pet lacks extended data, it queues a request
 * through ConnectTask. render reads the same fields to draw the current tab, and it writes
 * lastVisibleIndex, which onTap then uses to hit-test header tabs, so each call relies on the
 * other's last run. Code outside this class hands results back through the static refreshRequested
 * flag, which the next onTap consumes by filling both SelectionList grids.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.actor.Player;
import com.melmelix.crown.actor.Stage;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.Item;
import com.melmelix.crown.battle.ItemInfo;
import com.melmelix.crown.battle.SkillInfo;
import com.melmelix.crown.net.DataReader;

import java.io.IOException;

/**
 * Widget subclass whose state lives in instance fields, plus two statics that other code can set.
 * selectedTab indexes menuNames and picks both the input branch in onTap and the drawing branch in
 * render, so the two methods must agree on which number means which tab.
 */
public final class PetPanel extends Widget
{
    /**
     * Never set true inside this class. onTap consumes it once per raise: it clears the flag,
     * closes the dialog, sets detailReady and loads both grids for the current selectedPet.
     */
    public static boolean refreshRequested;
    /**
     * Gate for navigation. Tab switching by key, roster selection and equipment slot movement run
     * only while this is 0. The skill-grid focus toggle is ignored while it is 1.
     */
    public static int actionState = 0;
    /**
     * Row labels for detailGrid's first column. Their count sets the size of the value array in
     * loadDetailStats, which fills exactly six entries in the same order.
     */
    private static String[] resistNames = {"\u706b\u6297", "\u51b0\u6297", "\u96f7\u6297", "\u6697\u6297", "\u5149\u6297", "\u6bd2\u6297"};
    /**
     * Eighteen row labels for statsGrid, paired by position with the eighteen value strings
     * loadStats builds, so a new label needs a matching value there.
     */
    private static String[] combatTerms = {"\u780d\u4f24", "\u523a\u4f24", "\u780d\u9632", "\u523a\u9632", "\u62a4\u7532", "\u547d\u4e2d",
            "\u7cbe\u51c6", "\u8eb2\u95ea", "\u62b5\u6297", "\u91cd\u51fb", "\u9b54\u7206", "\u62db\u67b6", "\u5f3a\u97e7", "\u56de\u547d",
            "\u6cd5\u80fd", "\u5148\u624b", "\u7834\u7532", "\u6444\u9b42"};
    /**
     * Tab numbers in menuNames order. onTap and render compare selectedTab with the literals 0 to
     * 4 that match these fields, so reordering menuNames means changing those literals as well.
     */
    private final int tabManage;
    private final int tabInfo;
    private final int tabEquip;
    private final int tabSkill;
    private final int tabDetail;
    /**
     * Grid column numbers: the addItem calls put labels in column 0 and values in column 1,
     * passing these numbers literally.
     */
    private final int columnName;
    private final int columnValue;
    /**
     * Set by the constructor when the summed label widths, each plus a 5 px gap, exceed
     * contentWidth. render then draws the animated arrow and the tab counter.
     */
    private boolean tabsOverflow;
    private int halfButtonWidth;
    private String compareLabel;
    /**
     * Roster row chosen on tab 0, kept in 0 to 3. It also picks the pet that onTap stores in
     * selectedPet and that requestPetInfo and getSelectedPetId report.
     */
    private int selectedIndex;
    /**
     * Key into the pet's tilesByKey map for the focused equipment slot. It stays in 21 to 24 and
     * equals skillRow plus 21 after every key or touch handler.
     */
    private int skillSlot;
    private int rowHeight;
    private int panelWidth;
    /**
     * Equipment slot row 0 to 3 that render highlights on tab 2; it moves in step with skillSlot.
     */
    private int skillRow;
    /**
     * Index in owner.skills of the pet whose spriteIndex matches the owner's target, or -1 when
     * there is none. render marks that roster row, and onTap searches for it again on every call.
     */
    private int initialPetIndex;
    private int cellSize;
    private String[] menuNames;
    private int[] tabWidths;
    private String carryLabel;
    /**
     * Last header tab that fit on the previous render. onTap hit-tests tabs only from
     * firstVisibleIndex to this index and scrolls the header when selectedTab passes it.
     */
    private int lastVisibleIndex;
    private int actionButtonWidth;
    private int contentLeft;
    private ScrollingText listBox;
    /**
     * True while the skill grid on tab 3 owns the keys: key codes 2 and 3 then move gridCol
     * instead of switching tabs.
     */
    private boolean gridFocused;
    /**
     * Reused for every unfocused equipment slot on tab 2; render sets its text just before each
     * draw.
     */
    private ScrollingText valueBox2;
    private int contentRight;
    private String[] equipSlotNames;
    private String equipLabel;
    /**
     * Pet at selectedIndex, set once per onTap after the header input is handled, or null when
     * selectedIndex is beyond the roster size.
     */
    private Stage selectedPet;
    private int buttonHeight;
    private Player owner;
    private int infoBoxHeight;
    private int rowColor;
    /**
     * Skill-grid row 0 to 2, choosing between the pet's three skill lists; gridCol below picks the
     * entry 0 to 5 in that list.
     */
    private int gridRow;
    private String feedLabel;
    /**
     * True once the selected pet's extended data is known to be present. Tab 1 draws nothing
     * without it, and any roster selection change clears it, so the next tab switch checks the new
     * pet again.
     */
    private boolean detailReady;
    private String releaseLabel;
    private int contentWidth;
    private String detailLabel;
    /**
     * First header tab drawn. render lays tabs out from here, and onTap moves it forward one step
     * per call until selectedTab fits.
     */
    private int firstVisibleIndex;
    private String restLabel;
    /**
     * Grid for tab 4, filled by loadStats with combatTerms in column 0 and the matching values in
     * column 1.
     */
    private SelectionList statsGrid;
    /**
     * Grid for tab 1, placed at y 235 below the frame render draws from 100 to 220, and filled by
     * loadDetailStats.
     */
    private SelectionList detailGrid;
    private boolean menuEnabled;
    private int petCount;
    /**
     * Scrolling description of the focused equipment slot's item, drawn in the info frame on tab
     * 2.
     */
    private ScrollingText nameBox;
    private String unequipLabel;
    /**
     * Scrolling name of the focused slot's item. render draws it only on the focused slot's row,
     * and only when that slot holds an item.
     */
    private ScrollingText valueBox;
    private int gridCol;
    private int selectedTab;
    // Color table for stats display
    private int[] colorTable;
    /**
     * The seventeen pet fields loadStats copies, indices 0 to 16, before it formats them.
     */
    private int[] statValues;
    private String[] skillTypeNames;

    /**
     * Derives every layout value from the screen size and font metrics at construction, so these
     * sizes are fixed for the life of the panel.
     */
    public PetPanel()
    {
        this.tabManage = 0;
        this.tabInfo = 1;
        this.tabEquip = 2;
        this.tabSkill = 3;
        this.tabDetail = 4;
        this.columnName = 0;
        this.columnValue = 1;
        // Five tab labels. Their index order defines the tab numbers used by onTap and render.
        this.menuNames = new String[] { "\u7ba1\u7406", "\u4fe1\u606f", "\u88c5\u5907", "\u6280\u80fd", "\u8be6\u60c5" };
        this.selectedTab = -1;
        this.initialPetIndex = -1;
        this.cellSize = 22;
        this.menuEnabled = true;
        // Banner labels for an empty equipment slot on tab 2, indexed by skillRow 0 to 3.
        this.equipSlotNames = new String[] { "\u9879\u94fe", "\u62a4\u77f3", "\u5b9d\u7389", "\u76d4\u7532" };
        // Nineteen colours passed to both statsGrid columns. Runs of equal values group
        // consecutive rows into colour bands.
        this.colorTable = new int[] { 16777215, 16777215, 16777215, 16777215, 16777215, 16412709, 16412709, 16412709, 16412709, 3644415,
                3644415, 3644415, 3644415, 1107830, 1107830, 1107830, 1107830, 15718668, 15718668 };
        this.statValues = new int[17];
        // Labels for the three skill-grid rows, drawn at x 10 by render and indexed by row.
        this.skillTypeNames = new String[] { "\u4e3b\u52a8\u6280", "\u88ab\u52a8\u6280", "\u53cd\u51fb\u6280" };
        this.carryLabel = "\u643a\u5e26";
        this.restLabel = "\u4f11\u606f";
        this.feedLabel = "\u5582\u517b";
        this.releaseLabel = "\u653e\u751f";
        // Shift binds looser than minus, so this is (screenWidth - 20) / 4. On a 240 px screen,
        // 220 >> 2 gives four 55 px buttons covering x 10 to 230.
        this.actionButtonWidth = GameCanvas.screenWidth - 20 >> 2;
        this.detailLabel = "\u8be6\u60c5";
        this.equipLabel = "\u88c5\u914d";
        this.unequipLabel = "\u5378\u4e0b";
        this.compareLabel = "\u6bd4\u8f83";
        // Same pattern halved: a 240 px screen gives 110 px, so the two tab-2 buttons also cover x
        // 10 to 230.
        this.halfButtonWidth = GameCanvas.screenWidth - 20 >> 1;
        this.buttonHeight = ConnectTask.lineHeight + 6;
        // The owner's skills vector is the roster: each element is cast to Stage and shown as one
        // pet row.
        this.owner = GameConfig.flags;
        this.selectedTab = 0;
        this.contentLeft = 40;
        // Leaves 25 px at the right for the tab-advance strip that onTap tests, plus a 10 px
        // margin. On 240 px, contentRight is 205 and contentWidth is 165.
        this.contentRight = GameCanvas.screenWidth - 25 - 10;
        this.contentWidth = this.contentRight - this.contentLeft;
        this.firstVisibleIndex = 0;
        // Adds label widths with a 5 px gap each, the spacing render uses. The loop stops at the
        // first label that crosses contentWidth, since one crossing is enough to need scrolling.
        int accumulatedWidth = 0;
        for (int i = 0; i < this.menuNames.length; i++)
        {
            int tabWidth = ConnectTask.fontMetrics.stringWidth(this.menuNames[i]);
            accumulatedWidth += tabWidth + 5;
            if ((accumulatedWidth > this.contentWidth))
            {
                this.tabsOverflow = true;
                break;
            }
        }
        // Four font lines plus 4 px, raised to at least 100. A 20 px font gives 84, lifted to 100,
        // while a 26 px font gives 108.
        this.infoBoxHeight = (ConnectTask.fontHeight * 4 + 4);
        if (this.infoBoxHeight < 100)
        {
            this.infoBoxHeight = 100;
        }
        this.rowHeight = BAR_HEIGHT;
        this.panelWidth = GameCanvas.screenWidth - 10;
        // Same target search that onTap repeats on every call, so the roster mark is right before
        // the first input step.
        this.petCount = this.owner.skills.size();
        if (this.owner.getTarget() != null)
        {
            for (int i = 0; i < this.petCount; i++)
            {
                Stage s = (Stage) this.owner.skills.elementAt(i);
                if (s.spriteIndex == this.owner.getTarget().spriteIndex)
                {
                    this.initialPetIndex = i;
                    break;
                }
            }
        }
        // nameBox spans the panel width less 32 px for item descriptions, the two value boxes take
        // half the panel for item names, and listBox takes the width less 10 for the skill text
        // line.
        this.nameBox = new ScrollingText("", this.panelWidth - 32, 2, (byte) 0);
        this.valueBox = new ScrollingText("", this.panelWidth / 2, 2, (byte) 0);
        this.valueBox2 = new ScrollingText("", this.panelWidth / 2, 2, (byte) 0);
        this.listBox = new ScrollingText("", this.panelWidth - 10, 3, (byte) 0);
        // Starts on the first equipment slot; 21 pairs with skillRow's initial 0.
        this.skillSlot = 21;
        // Only the first two widths are set, each half the screen, for statsGrid's two columns;
        // the third stays 0.
        int[] colWidths1 = new int[3];
        colWidths1[0] = GameCanvas.screenWidth >> 1;
        colWidths1[1] = GameCanvas.screenWidth >> 1;
        String[] statHeaders = {"\u5c5e\u6027", "\u6570\u503c"}; // 属性 数值
        String[] abilityHeaders = {"\u80fd\u529b", "\u6570\u503c"}; // 能力 数值
        int[] colWidths = {GameCanvas.screenWidth >> 1, GameCanvas.screenWidth >> 1};
        // Counts the line rows that fit between the grid top at BAR_HEIGHT + 20 and the screen
        // bottom, minus one; the height is that many lines plus 6. With a 320 px screen,
        // BAR_HEIGHT 30 and 20 px lines: 270 / 20 - 1 = 12 rows, 246 px high.
        int totalRows = (GameCanvas.screenHeight - (BAR_HEIGHT + 20)) / ConnectTask.lineHeight - 1;
        this.statsGrid = new SelectionList(5, BAR_HEIGHT + 20, GameCanvas.screenWidth - 10, totalRows * ConnectTask.lineHeight + 6, abilityHeaders, colWidths1, 1);
        // Sized the same way, but from y 240, for the grid placed at 235.
        int detailRows = (GameCanvas.screenHeight - 240) / ConnectTask.lineHeight - 1;
        this.detailGrid = new SelectionList(5, 235, this.panelWidth, detailRows * ConnectTask.lineHeight + 6, statHeaders, colWidths, 1);
        // Opens on the targeted pet when one was found, otherwise on the first roster row.
        if (this.initialPetIndex == -1)
        {
            this.selectedIndex = 0;
        }
        else
        {
            this.selectedIndex = this.initialPetIndex;
        }
        // Caches each label's pixel width. onTap hit-tests header tabs and render lays them out
        // from this same array, which keeps taps landing on drawn tabs.
        int tabCount = this.menuNames.length;
        this.tabWidths = new int[tabCount];
        for (int idx = 0; idx < tabCount; idx++)
        {
            this.tabWidths[idx] = ConnectTask.fontMetrics.stringWidth(this.menuNames[idx]);
        }
    }

    /**
     * Looks up a slot entry in the pet's tilesByKey map. A null pet or an absent key gives null,
     * and a present value is cast to ItemInfo. Callers build a Byte from the slot number, so a
     * lookup succeeds only when the map holds keys that are equal to those Bytes.
     */
    private static ItemInfo findEntry(final Object key, final Stage pet)
    {
        final Object wrapper = (pet != null) ? pet.tilesByKey.get(key) : null;
        return (wrapper != null) ? (ItemInfo) wrapper : null;
    }

    /**
     * Fills statsGrid for tab 4. It copies seventeen pet fields into statValues, then formats
     * eighteen strings in combatTerms order. The first two rows join two values with a dash, and
     * four rows read pet fields directly. Called on entry to tab 4 with detailReady set and on
     * each refreshRequested, and it needs a non-null selectedPet.
     */
    private void loadStats()
    {
        this.statValues[0] = this.selectedPet.maxHealth;
        this.statValues[1] = this.selectedPet.hitHeight;
        this.statValues[2] = this.selectedPet.spawnX;
        this.statValues[3] = this.selectedPet.spawnY;
        this.statValues[4] = this.selectedPet.colorKey;
        this.statValues[5] = this.selectedPet.mode;
        this.statValues[6] = this.selectedPet.stateA;
        this.statValues[7] = this.selectedPet.rangeMin;
        this.statValues[8] = this.selectedPet.rangeMax;
        this.statValues[9] = this.selectedPet.bounceX;
        this.statValues[10] = this.selectedPet.bounceY;
        this.statValues[11] = this.selectedPet.gravity;
        this.statValues[12] = this.selectedPet.friction;
        this.statValues[13] = this.selectedPet.damage;
        this.statValues[14] = this.selectedPet.armor;
        this.statValues[15] = this.selectedPet.stateB;
        this.statValues[16] = this.selectedPet.stateD;

        // This local array shadows the int field of the same name, which is still read through
        // this. Example: hitHeight 12 and spawnX 18 give the first row "12-18".
        String[] statValues = {
                String.valueOf(this.statValues[1]) + "-" + String.valueOf(this.statValues[2]),
                String.valueOf(this.statValues[3]) + "-" + String.valueOf(this.statValues[4]),
                String.valueOf(this.statValues[5]),
                String.valueOf(this.statValues[6]),
                String.valueOf(this.selectedPet.stateC),
                String.valueOf(this.statValues[7]),
                String.valueOf(this.statValues[8]),
                String.valueOf(this.statValues[9]),
                String.valueOf(this.statValues[10]),
                String.valueOf(this.statValues[11]),
                String.valueOf(this.statValues[12]),
                String.valueOf(this.statValues[13]),
                String.valueOf(this.statValues[14]),
                String.valueOf(this.selectedPet.ammo),
                String.valueOf(this.statValues[15]),
                String.valueOf(this.statValues[16]),
                String.valueOf(this.selectedPet.timerA),
                String.valueOf(this.selectedPet.timerB)
        };

        // Both columns share colorTable for row colours. The grid is then marked active, which tab
        // 1's input path checks on detailGrid.
        this.statsGrid.addItem("\u80fd\u529b", combatTerms, 0, this.colorTable, null);
        this.statsGrid.addItem("\u6570\u503c", statValues, 1, this.colorTable, null);
        this.statsGrid.active = true;
    }

    /**
     * Builds six values in resistNames order, loads both columns into detailGrid and activates it.
     * Like loadStats, it needs a non-null selectedPet and runs on entry to tab 1 and on
     * refreshRequested.
     */
    private void loadDetailStats()
    {
        String[] detailValues = new String[resistNames.length];
        detailValues[0] = String.valueOf(this.selectedPet.cooldown);
        detailValues[1] = String.valueOf(this.selectedPet.burstCount);
        detailValues[2] = String.valueOf(this.selectedPet.burstDelay);
        detailValues[3] = String.valueOf(this.selectedPet.jumpForce);
        detailValues[4] = String.valueOf(this.selectedPet.dashForce);
        detailValues[5] = String.valueOf(this.selectedPet.reloadTime);
        this.detailGrid.addItem("\u5c5e\u6027", resistNames, 0, null, null);
        this.detailGrid.addItem("\u6570\u503c", detailValues, 1, null, null);
        this.detailGrid.active = true;
    }

    /**
     * Sends the spriteIndex of the pet at selectedIndex through ConnectTask. An IOException while
     * writing the int is swallowed, and the request is still passed to executeTask. No reply is
     * read here; onTap relies on refreshRequested being raised later.
     */
    private void requestPetInfo()
    {
        DataReader dr = new DataReader((byte) 46, (byte) 1);
        try
        {
            dr.writeInt(((Stage) this.owner.skills.elementAt(this.selectedIndex)).spriteIndex);
        }
        catch (final IOException ignored)
        {
        }
        ConnectTask.executeTask(dr);
    }

    /**
     * Input step, called repeatedly. While inactive, a call only sets active, so input is handled
     * from the next call on. While armed, each call clears active and returns. Roster size and
     * target row are refreshed before either early exit.
     */
    @Override
    public final void onTap()
    {
        super.onTap();
        // Reset and searched again on each call, so a change of target moves the roster mark on
        // the next frame.
        this.initialPetIndex = -1;
        this.petCount = this.owner.skills.size();
        this.petCount = this.owner.skills.size();
        if (this.owner.getTarget() != null)
        {
            for (int i = 0; i < this.petCount; i++)
            {
                Stage s = (Stage) this.owner.skills.elementAt(i);
                if (s.spriteIndex == this.owner.getTarget().spriteIndex)
                {
                    this.initialPetIndex = i;
                    break;
                }
            }
        }
        if (this.armed)
        {
            this.active = false;
            return;
        }
        if (this.active)
        {
            final int pointerX = GameCanvas.pointerX;
            final int pointerY = GameCanvas.pointerY;
            // Header touches only: the pointer lies within the bar's height, and -1 on either axis
            // means no pointer.
            if (pointerX != -1 && pointerY != -1 && pointerY > 0 && pointerY < BAR_HEIGHT)
            {
                // The 25 px strip at the right edge advances one tab with wrap-around, 4 back to
                // 0. The strip lies right of contentRight, so the label test below cannot also
                // fire.
                if (pointerX > GameCanvas.screenWidth - 25 && pointerX < GameCanvas.screenWidth)
                {
                    this.selectedTab++;
                    if (this.selectedTab >= this.menuNames.length)
                    {
                        this.selectedTab = 0;
                    }
                    // selectedPet still holds the pet chosen on the previous call here, because it
                    // is refreshed only after header handling. With no pet, the panel returns to
                    // tab 0 and shows a dialog.
                    if (this.selectedPet == null)
                    {
                        this.selectedTab = 0;
                        com.melmelix.crown.ui3.UiManager.clearDialog();
                        com.melmelix.crown.ui3.UiManager.showDialog("\u60a8\u9009\u62e9\u7684\u5ba0\u7269\u4e0d\u5b58\u5728\u3002", true);
                    }
                }
                if (pointerX > this.contentLeft && pointerX < this.contentRight)
                {
                    // Walks only the tabs drawn last frame, advancing x by each width plus the 5
                    // px gap as render does. With widths of 30 and 30 starting at 40, the second
                    // tab covers x 75 to 105.
                    int xoff = this.contentLeft;
                    for (int i = this.firstVisibleIndex; i <= this.lastVisibleIndex; i++)
                    {
                        if (pointerX > xoff && pointerX < xoff + this.tabWidths[i])
                        {
                            this.selectedTab = i;
                            break;
                        }
                        xoff += this.tabWidths[i] + 5;
                    }
                    // Any touch in the label band, even between labels, reaches this check, so the
                    // pet is validated and its data requested as on a tab change.
                    if (this.selectedPet == null)
                    {
                        this.selectedTab = 0;
                        com.melmelix.crown.ui3.UiManager.clearDialog();
                        com.melmelix.crown.ui3.UiManager.showDialog("\u60a8\u9009\u62e9\u7684\u5ba0\u7269\u4e0d\u5b58\u5728\u3002", true);
                    }
                    else
                    {
                        // Without extended data the request is sent and a dialog is shown;
                        // detailReady is left unchanged until refreshRequested is raised.
                        if (!this.selectedPet.hasExtended)
                        {
                            this.requestPetInfo();
                            com.melmelix.crown.ui3.UiManager.clearDialog();
                            com.melmelix.crown.ui3.UiManager.showDialog("\u8bf7\u7a0d\u5019...", false);
                        }
                        else
                        {
                            this.detailReady = true;
                        }
                    }
                    // Grids load on entry to tab 4 or tab 1 only when detailReady is set.
                    // Otherwise the refreshRequested path fills both later.
                    if (this.selectedTab == 4 && this.detailReady)
                    {
                        this.loadStats();
                    }
                    if (this.selectedTab == 1 && this.detailReady)
                    {
                        this.loadDetailStats();
                    }
                }
            }
            // Resolves this call's pet. An index at or beyond petCount, such as row 3 with two
            // pets, gives null, which sends later tab changes back to tab 0.
            this.selectedPet = (this.selectedIndex >= 0) ? ((this.selectedIndex < this.petCount) ? ((Stage) this.owner.skills.elementAt(this.selectedIndex)) : null) : null;
            // Consumes the outside signal once: the dialog is cleared, detailReady is set and both
            // grids are loaded for the current selectedPet.
            if (PetPanel.refreshRequested)
            {
                com.melmelix.crown.ui3.UiManager.clearDialog();
                PetPanel.refreshRequested = false;
                this.detailReady = true;
                this.loadStats();
                this.loadDetailStats();
            }
            // Tab switching by key is blocked while the skill grid owns the keys or while
            // actionState is non-zero.
            if (!this.gridFocused && PetPanel.actionState == 0)
            {
                if (ConnectTask.checkKey(2, true))
                {
                    // Key code 2 steps back with wrap, 0 to 4. It then repeats the header path:
                    // pet check, data request or detailReady, then grid loading.
                    this.selectedTab--;
                    if (this.selectedTab < 0)
                    {
                        this.selectedTab = this.menuNames.length - 1;
                    }
                    if (this.selectedPet == null)
                    {
                        this.selectedTab = 0;
                        com.melmelix.crown.ui3.UiManager.clearDialog();
                        com.melmelix.crown.ui3.UiManager.showDialog("\u60a8\u9009\u62e9\u7684\u5ba0\u7269\u4e0d\u5b58\u5728\u3002", true);
                    }
                    else
                    {
                        if (!this.selectedPet.hasExtended)
                        {
                            this.requestPetInfo();
                            com.melmelix.crown.ui3.UiManager.clearDialog();
                            com.melmelix.crown.ui3.UiManager.showDialog("\u8bf7\u7a0d\u5019...", false);
                        }
                        else
                        {
                            this.detailReady = true;
                        }
                    }
                    if (this.selectedTab == 4 && this.detailReady)
                    {
                        this.loadStats();
                    }
                    if (this.selectedTab == 1 && this.detailReady)
                    {
                        this.loadDetailStats();
                    }
                }
                else if (ConnectTask.checkKey(3, true))
                {
                    // Key code 3 steps forward with wrap, 4 to 0, followed by the same pet and
                    // data handling.
                    this.selectedTab++;
                    if (this.selectedTab >= this.menuNames.length)
                    {
                        this.selectedTab = 0;
                    }
                    if (this.selectedPet == null)
                    {
                        this.selectedTab = 0;
                        com.melmelix.crown.ui3.UiManager.clearDialog();
                        com.melmelix.crown.ui3.UiManager.showDialog("\u60a8\u9009\u62e9\u7684\u5ba0\u7269\u4e0d\u5b58\u5728\u3002", true);
                    }
                    else
                    {
                        if (!this.selectedPet.hasExtended)
                        {
                            this.requestPetInfo();
                            com.melmelix.crown.ui3.UiManager.clearDialog();
                            com.melmelix.crown.ui3.UiManager.showDialog("\u8bf7\u7a0d\u5019...", false);
                        }
                        else
                        {
                            this.detailReady = true;
                        }
                    }
                    if (this.selectedTab == 4 && this.detailReady)
                    {
                        this.loadStats();
                    }
                    if (this.selectedTab == 1 && this.detailReady)
                    {
                        this.loadDetailStats();
                    }
                }
            }
            // Key code 4 toggles skill-grid focus on tab 3 unless actionState is 1. While focus is
            // on, the tab-switch keys above are skipped.
            if (this.selectedTab == 3 && PetPanel.actionState != 1 && ConnectTask.checkKey(4, true))
            {
                if (this.gridFocused)
                {
                    this.gridFocused = false;
                }
                else
                {
                    this.gridFocused = true;
                }
            }
            if (this.selectedTab == 0)
            {
                if (PetPanel.actionState == 0)
                {
                    // Key codes 0 or 13 move the roster selection up, and 1 or 19 move it down,
                    // wrapping over four rows whatever the pet count. Each move clears
                    // detailReady, so the next tab change checks the new pet's data.
                    if (ConnectTask.checkKey(0, true) || ConnectTask.checkKey(13, true))
                    {
                        this.selectedIndex--;
                        if (this.selectedIndex < 0)
                        {
                            this.selectedIndex = 3;
                        }
                        this.detailReady = false;
                    }
                    else if (ConnectTask.checkKey(1, true) || ConnectTask.checkKey(19, true))
                    {
                        this.selectedIndex++;
                        if (this.selectedIndex >= 4)
                        {
                            this.selectedIndex = 0;
                        }
                        this.detailReady = false;
                    }
                    // Uses the row geometry render draws: the first row at BAR_HEIGHT + 5 +
                    // infoBoxHeight, each rowHeight tall with 5 px gaps, and a tap in a gap
                    // selects nothing. With rowHeight 30 and a start of 135, row 1 spans 170 to
                    // 200 and row 3 spans 240 to 270.
                    if (pointerX != -1 && pointerY != -1)
                    {
                        final int ibyOffset = BAR_HEIGHT + 5 + this.infoBoxHeight;
                        final int ibyHeight = this.rowHeight * 4 + 15;
                        if (pointerY > ibyOffset && pointerY < ibyOffset + ibyHeight && pointerX > 5 && pointerX < this.panelWidth + 5)
                        {
                            if (pointerY > ibyOffset && pointerY < this.rowHeight + ibyOffset)
                            {
                                this.selectedIndex = 0;
                                this.detailReady = false;
                            }
                            else if (pointerY > this.rowHeight + ibyOffset + 5 && pointerY < this.rowHeight * 2 + ibyOffset + 5)
                            {
                                this.selectedIndex = 1;
                                this.detailReady = false;
                            }
                            else if (pointerY > this.rowHeight * 2 + ibyOffset + 10 && pointerY < this.rowHeight * 3 + ibyOffset + 10)
                            {
                                this.selectedIndex = 2;
                                this.detailReady = false;
                            }
                            else if (pointerY > this.rowHeight * 3 + ibyOffset + 15 && pointerY < ibyOffset + ibyHeight)
                            {
                                this.selectedIndex = 3;
                                this.detailReady = false;
                            }
                        }
                    }
                }
            }
            else if (this.selectedTab == 1)
            {
                // Tab 1 lets detailGrid run its own input step, and forwards touches only while it
                // is active, which loadDetailStats sets.
                this.detailGrid.onTap();
                if (pointerX != -1 && pointerY != -1 && this.detailGrid != null && this.detailGrid.active)
                {
                    this.detailGrid.onTouch(pointerX, pointerY);
                }
            }
            else if (this.selectedTab == 2)
            {
                if (PetPanel.actionState == 0)
                {
                    // Text boxes advance every call, so long names and descriptions keep moving.
                    if (this.valueBox != null)
                    {
                        this.valueBox.scroll();
                    }
                    this.nameBox.scroll();
                    // Keys 0/13 and 1/19 move skillRow 0 to 3 and skillSlot 21 to 24 together,
                    // with wrap. The boxes are reset so the new slot's text scrolls from its
                    // start.
                    if (ConnectTask.checkKey(0, true) || ConnectTask.checkKey(13, true))
                    {
                        this.skillRow--;
                        this.skillSlot--;
                        if (this.skillSlot < 21)
                        {
                            this.skillSlot = 24;
                        }
                        if (this.skillRow < 0)
                        {
                            this.skillRow = 3;
                        }
                        this.valueBox.reset();
                        this.nameBox.reset();
                        this.valueBox2.reset();
                    }
                    else if (ConnectTask.checkKey(1, true) || ConnectTask.checkKey(19, true))
                    {
                        this.skillRow++;
                        this.skillSlot++;
                        if (this.skillSlot >= 25)
                        {
                            this.skillSlot = 21;
                        }
                        if (this.skillRow >= 4)
                        {
                            this.skillRow = 0;
                        }
                        this.valueBox.reset();
                        this.nameBox.reset();
                        this.valueBox2.reset();
                    }
                    // The slot column spans x 85 to 85 + cellSize. Slot k starts ybyOff + 5 + k *
                    // (cellSize + 5) and is cellSize tall. With 22 px cells, slot 2 lies 59 to 81
                    // px below ybyOff, giving skillRow 2 and key 23.
                    if (pointerX != -1 && pointerY != -1)
                    {
                        int height = this.cellSize * 4 + 5 * 5;
                        int ybyOff = BAR_HEIGHT + 10;
                        if (pointerY > ybyOff && pointerY < ybyOff + height && pointerX > 85 && pointerX < this.cellSize + 85)
                        {
                            if (pointerY > ybyOff + 5 && pointerY < ybyOff + 5 + this.cellSize)
                            {
                                this.skillRow = 0;
                                this.skillSlot = 21;
                                this.valueBox.reset();
                                this.nameBox.reset();
                                this.valueBox2.reset();
                            }
                            else if (pointerY > ybyOff + 5 + 5 + this.cellSize && pointerY < ybyOff + 5 + 5 + this.cellSize * 2)
                            {
                                this.skillRow = 1;
                                this.skillSlot = 22;
                                this.valueBox.reset();
                                this.nameBox.reset();
                                this.valueBox2.reset();
                            }
                            else if (pointerY > ybyOff + 5 + 2 * (5 + this.cellSize) && pointerY < ybyOff + 5 + 2 * (5 + this.cellSize) + this.cellSize)
                            {
                                this.skillRow = 2;
                                this.skillSlot = 23;
                                this.valueBox.reset();
                                this.nameBox.reset();
                                this.valueBox2.reset();
                            }
                            else if (pointerY > ybyOff + 5 + 3 * (5 + this.cellSize) && pointerY < ybyOff + 5 + 3 * (5 + this.cellSize) + this.cellSize)
                            {
                                this.skillRow = 3;
                                this.skillSlot = 24;
                                this.valueBox.reset();
                                this.nameBox.reset();
                                this.valueBox2.reset();
                            }
                        }
                    }
                }
                // Runs on every tab-2 call whatever actionState is, so valueBox gets the focused
                // item's name and nameBox its description. An empty slot blanks only nameBox;
                // valueBox keeps its old text, which render does not draw for an empty slot.
                final ItemInfo itel = findEntry(new Byte((byte)this.skillSlot), this.selectedPet);
                if (itel != null)
                {
                    this.valueBox.setText(itel.name);
                    this.nameBox.setText(itel.description);
                }
                else
                {
                    this.nameBox.setText("");
                }
            }
            else if (this.selectedTab == 3)
            {
                // With focus on, keys 3/17 and 2/15 move gridCol through 0 to 5, and keys 0/13 and
                // 1/19 move gridRow through 0 to 2, wrapping at both ends; listBox resets on each
                // move.
                if (this.gridFocused)
                {
                    if (ConnectTask.checkKey(3, true) || ConnectTask.checkKey(17, true))
                    {
                        this.gridCol++;
                        if (this.gridCol > 5)
                        {
                            this.gridCol = 0;
                        }
                        this.listBox.reset();
                    }
                    else if (ConnectTask.checkKey(2, true) || ConnectTask.checkKey(15, true))
                    {
                        this.gridCol--;
                        if (this.gridCol < 0)
                        {
                            this.gridCol = 5;
                        }
                        this.listBox.reset();
                    }
                    else if (ConnectTask.checkKey(0, true) || ConnectTask.checkKey(13, true))
                    {
                        this.gridRow--;
                        if (this.gridRow < 0)
                        {
                            this.gridRow = 2;
                        }
                        this.listBox.reset();
                    }
                    else if (ConnectTask.checkKey(1, true) || ConnectTask.checkKey(19, true))
                    {
                        this.gridRow++;
                        if (this.gridRow > 2)
                        {
                            this.gridRow = 0;
                        }
                        this.listBox.reset();
                    }
                }
                this.listBox.scroll();
                // Touches work with or without focus. Columns start at x 65, each cellSize + 3
                // wide: with 22 px cells, x 120 lies between 115 and 140, so it selects column 2.
                // Rows are the bands 0 to 27, 32 to 59, and 64 to the box bottom below ybyOff. A
                // tap between bands keeps gridRow but can still change gridCol.
                if (pointerX != -1 && pointerY != -1)
                {
                    int height = this.infoBoxHeight;
                    int ybyOff = BAR_HEIGHT + 20;
                    if (pointerY > ybyOff && pointerY < ybyOff + height && pointerX > 65 && pointerX < 65 + (this.cellSize + 3) * 6)
                    {
                        if (pointerY > ybyOff && pointerY < ybyOff + this.cellSize + 5)
                        {
                            this.gridRow = 0;
                        }
                        else if (pointerY > ybyOff + this.cellSize + 10 && pointerY < ybyOff + this.cellSize * 2 + 15)
                        {
                            this.gridRow = 1;
                        }
                        else if (pointerY > ybyOff + this.cellSize * 2 + 20 && pointerY < ybyOff + height)
                        {
                            this.gridRow = 2;
                        }
                        if (pointerX > 65 && pointerX < 65 + this.cellSize + 3)
                        {
                            this.gridCol = 0;
                            this.listBox.reset();
                        }
                        else if (pointerX > 65 + this.cellSize + 3 && pointerX < 65 + (this.cellSize + 3) * 2)
                        {
                            this.gridCol = 1;
                            this.listBox.reset();
                        }
                        else if (pointerX > 65 + (this.cellSize + 3) * 2 && pointerX < 65 + (this.cellSize + 3) * 3)
                        {
                            this.gridCol = 2;
                            this.listBox.reset();
                        }
                        else if (pointerX > 65 + (this.cellSize + 3) * 3 && pointerX < 65 + (this.cellSize + 3) * 4)
                        {
                            this.gridCol = 3;
                            this.listBox.reset();
                        }
                        else if (pointerX > 65 + (this.cellSize + 3) * 4 && pointerX < 65 + (this.cellSize + 3) * 5)
                        {
                            this.gridCol = 4;
                            this.listBox.reset();
                        }
                        else if (pointerX > 65 + (this.cellSize + 3) * 5 && pointerX < 65 + (this.cellSize + 3) * 6)
                        {
                            this.gridCol = 5;
                            this.listBox.reset();
                        }
                        this.listBox.scroll();
                    }
                }
            }
            else if (this.selectedTab == 4)
            {
                // Tab 4 hands input to statsGrid and forwards every touch; unlike tab 1, no active
                // check is made.
                this.statsGrid.onTap();
                if (pointerX != -1 && pointerY != -1)
                {
                    this.statsGrid.onTouch(pointerX, pointerY);
                }
            }
            // When the selected tab lies past the last one drawn, the header window moves one tab
            // per call, because only the next render recomputes lastVisibleIndex. Moving left
            // snaps straight to the selected tab.
            if (this.selectedTab > this.lastVisibleIndex)
            {
                this.firstVisibleIndex++;
            }
            else if (this.selectedTab < this.firstVisibleIndex)
            {
                this.firstVisibleIndex = this.selectedTab;
            }
        }
        else
        {
            this.active = true;
        }
    }

    /**
     * Draws the background, the tab header, and then one tab's content chosen by selectedTab. It
     * also writes lastVisibleIndex for onTap and, on tab 2, sets the text of valueBox and nameBox,
     * so it changes state as well as reading it.
     */
    @Override
    public final void render(final javax.microedition.ui.Graphics g)
    {
        g.setColor(74802);
        g.fillRect(0.0F, 0.0F, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (this.menuNames != null)
        {
            g.setColor(5912103);
            g.fillRect(0.0F, 0.0F, GameCanvas.screenWidth, BAR_HEIGHT);
            g.setColor(2892322);
            g.drawRect(0.0F, 0.0F, GameCanvas.screenWidth + 2, BAR_HEIGHT);
            g.setColor(16559727);
            g.drawRect(0.0F, 1.0F, GameCanvas.screenWidth + 2, BAR_HEIGHT);
            UiManager.mainUiImages.draw(g, 38, 1, 1);
            int tabX = this.contentLeft;
            int usedWidth = 0;
            // frameCounter % 8, folded above 4 as 7 - n, gives offsets 0, 1, 2, 3, 4, 2, 1, 0, so
            // the arrow sways left and back. Beside it, the 1-based tab number over the tab count
            // is drawn, for example 2/5.
            if (this.tabsOverflow)
            {
                int arrowAnim = (int) (GameCanvas.frameCounter % 8L);
                if (arrowAnim > 4)
                {
                    arrowAnim = 7 - arrowAnim;
                }
                UiManager.mainUiImages.draw(g, 37, GameCanvas.screenWidth - 5 - arrowAnim, (BAR_HEIGHT - 16 >> 1) - 2, 5, 24);
                UiManager.drawGlyphString(new StringBuilder().append(this.selectedTab + 1).append("/").append(this.menuNames.length).toString(), g, GameCanvas.screenWidth - 30, BAR_HEIGHT, 40, -1);
            }
            // Lays tabs out left to right from firstVisibleIndex, and the first is always drawn.
            // The first later tab that would push usedWidth past contentWidth ends the row and
            // sets lastVisibleIndex to the tab before it. Reaching the final tab sets
            // lastVisibleIndex to that tab.
            for (int i = this.firstVisibleIndex; i < this.menuNames.length; i++)
            {
                if (i != this.firstVisibleIndex && (this.tabWidths[i] + usedWidth > this.contentWidth))
                {
                    this.lastVisibleIndex = i - 1;
                    break;
                }
                if (i == this.menuNames.length - 1)
                {
                    this.lastVisibleIndex = i;
                }
                int color = 6712688;
                // The selected tab gets a filled, outlined box starting 2 px left of its label and
                // 2 px wider than the label.
                if (i == this.selectedTab)
                {
                    color = 11134198;
                    g.setColor(9002575);
                    g.fillRect(tabX - 2, 6.0F, this.tabWidths[i] + 2, ConnectTask.fontHeight - 3);
                    g.setColor(16559727);
                    g.drawRect(tabX - 2, 6.0F, this.tabWidths[i] + 2, ConnectTask.fontHeight - 3);
                }
                UiManager.drawStyledText(g, this.menuNames[i], tabX, 6, color, 2892322, 20);
                tabX += this.tabWidths[i] + 5;
                usedWidth += this.tabWidths[i] + 5;
            }
        }
        int yoff = BAR_HEIGHT + 5;
        if (this.selectedTab == 0)
        {
            int textY = yoff + 2;
            // Name box at x 85, 120 px wide. Names are centred as 85 + ((120 - width) >> 1), so a
            // 40 px name starts at x 125.
            drawCircle(g, 85, yoff, 120, ConnectTask.fontHeight + 3);
            UiManager.frameImages.draw(g, 5, 25, yoff + 70);
            if (this.selectedPet != null)
            {
                Stage.drawInto(this.selectedPet, g, 20 + (UiManager.frameImages.getFrameWidth(5) >> 1), yoff + 75);
                UiManager.drawOutlinedText(g, this.selectedPet.name, 85 + (120 - ConnectTask.fontMetrics.stringWidth(this.selectedPet.name) >> 1), textY, 0xffffff, 991291);
                String personality;
                // Maps flags 0 to 21 to a label drawn at the top left, and any other value draws
                // an empty string. Tab 1 reads the same flags to choose the chart weights.
                switch (this.selectedPet.flags)
                {
                    case 0:
                        personality = "\u52c7\u6562";
                        break;
                    case 1:
                        personality = "\u5929\u771f";
                        break;
                    case 2:
                        personality = "\u5b64\u50fb";
                        break;
                    case 3:
                        personality = "\u72c2\u5984";
                        break;
                    case 4:
                        personality = "\u5b9e\u5e72";
                        break;
                    case 5:
                        personality = "\u7eaf\u771f";
                        break;
                    case 6:
                        personality = "\u5bc2\u5bde";
                        break;
                    case 7:
                        personality = "\u83bd\u649e";
                        break;
                    case 8:
                        personality = "\u52c7\u6b66";
                        break;
                    case 9:
                        personality = "\u6e29\u987a";
                        break;
                    case 10:
                        personality = "\u60a0\u95f2";
                        break;
                    case 11:
                        personality = "\u987d\u76ae";
                        break;
                    case 12:
                        personality = "\u70ed\u8840";
                        break;
                    case 13:
                        personality = "\u7a33\u91cd";
                        break;
                    case 14:
                        personality = "\u51b7\u9759";
                        break;
                    case 15:
                        personality = "\u6025\u8e81";
                        break;
                    case 16:
                        personality = "\u8f7b\u6d6e";
                        break;
                    case 17:
                        personality = "\u6dd8\u6c14";
                        break;
                    case 18:
                        personality = "\u9b44\u529b";
                        break;
                    case 19:
                        personality = "\u654f\u9510";
                        break;
                    case 20:
                        personality = "\u6df1\u5c42";
                        break;
                    case 21:
                        personality = "\u987d\u56fa";
                        break;
                    default:
                        personality = "";
                }
                UiManager.drawOutlinedText(g, personality, 20, yoff, -1, 0);
            }
            else
            {
                UiManager.drawOutlinedText(g, "\u7a7a", 85 + (120 - ConnectTask.charWidth >> 1), textY, 0xffffff, 991291);
            }
            textY += ConnectTask.fontHeight + 2;
            UiManager.drawOutlinedText(g, "\u661f\u7ea7", 85, textY, 0xffffff, 991291);
            if (this.selectedPet != null)
            {
                // Icons in all three rows start after the width of the same label plus a space, so
                // the rows line up.
                int iconX = ConnectTask.fontMetrics.stringWidth("\u6ee1\u8179\u5ea6 ") + 85;
                // attr102 + 1, halved, gives the count of frame-13 icons, and an odd sum adds one
                // frame-15 icon. attr102 4 draws two icons plus the frame-15 one; attr102 5 draws
                // three icons only.
                for (int starIdx = (this.selectedPet.attr102 + 1) / 2; starIdx > 0; starIdx--)
                {
                    UiManager.mainUiImages.draw(g, 13, iconX, textY + 5);
                    iconX += UiManager.mainUiImages.getFrameWidth(13) + 2;
                }
                if ((this.selectedPet.attr102 + 1) % 2 != 0)
                {
                    UiManager.mainUiImages.draw(g, 15, iconX, textY + 5);
                }
            }
            textY += ConnectTask.fontHeight;
            UiManager.drawOutlinedText(g, "\u6ee1\u8179\u5ea6", 85, textY, 0xffffff, 991291);
            // Fullness is split into 0 to 5 icons by 20-point bands: 1 to 19 gives 1, 45 gives 3,
            // and 80 to 100 gives 5. Zero, negative values and values above 100 give none.
            int fullnessLevel = 0;
            if (this.selectedPet != null)
            {
                if (this.selectedPet.fullness > 0 && this.selectedPet.fullness <= 19)
                {
                    fullnessLevel = 1;
                }
                else if (this.selectedPet.fullness >= 20 && this.selectedPet.fullness <= 39)
                {
                    fullnessLevel = 2;
                }
                else if (this.selectedPet.fullness >= 40 && this.selectedPet.fullness <= 59)
                {
                    fullnessLevel = 3;
                }
                else if (this.selectedPet.fullness >= 60 && this.selectedPet.fullness <= 79)
                {
                    fullnessLevel = 4;
                }
                else if (this.selectedPet.fullness >= 80 && this.selectedPet.fullness <= 100)
                {
                    fullnessLevel = 5;
                }
                int iconX = ConnectTask.fontMetrics.stringWidth("\u6ee1\u8179\u5ea6 ") + 85;
                for (int iconIdx = 0; iconIdx < fullnessLevel; iconIdx++)
                {
                    UiManager.mainUiImages.draw(g, 14, iconX, textY + 5);
                    iconX += UiManager.mainUiImages.getFrameWidth(14) + 2;
                }
            }
            textY += ConnectTask.fontHeight;
            UiManager.drawOutlinedText(g, "\u5fe0\u8bda\u5ea6", 85, textY, 0xffffff, 991291);
            // Loyalty uses the same 20-point bands and the same icon frame as fullness.
            int loyaltyLevel = 0;
            if (this.selectedPet != null)
            {
                if (this.selectedPet.loyalty > 0 && this.selectedPet.loyalty <= 19)
                {
                    loyaltyLevel = 1;
                }
                else if (this.selectedPet.loyalty >= 20 && this.selectedPet.loyalty <= 39)
                {
                    loyaltyLevel = 2;
                }
                else if (this.selectedPet.loyalty >= 40 && this.selectedPet.loyalty <= 59)
                {
                    loyaltyLevel = 3;
                }
                else if (this.selectedPet.loyalty >= 60 && this.selectedPet.loyalty <= 79)
                {
                    loyaltyLevel = 4;
                }
                else if (this.selectedPet.loyalty >= 80 && this.selectedPet.loyalty <= 100)
                {
                    loyaltyLevel = 5;
                }
                int iconX = ConnectTask.fontMetrics.stringWidth("\u5fe0\u8bda\u5ea6 ") + 85;
                for (int iconIdx = 0; iconIdx < loyaltyLevel; iconIdx++)
                {
                    UiManager.mainUiImages.draw(g, 14, iconX, textY + 5);
                    iconX += UiManager.mainUiImages.getFrameWidth(14) + 2;
                }
            }
            // Four roster rows are always drawn below the info box, rowHeight tall with 5 px gaps,
            // matching onTap's touch bands. Rows at or past petCount show a placeholder label.
            yoff += this.infoBoxHeight;
            for (int idx = 0; idx < 4; idx++)
            {
                this.rowColor = (idx == this.selectedIndex) ? 16771473 : 11040082;
                drawSmallBox(g, 5, yoff, this.panelWidth, this.rowHeight, this.rowColor);
                if (idx < this.petCount)
                {
                    Stage pet = (Stage) this.owner.skills.elementAt(idx);
                    UiManager.drawOutlinedText(g, pet.name, (this.panelWidth - ConnectTask.fontMetrics.stringWidth(pet.name) >> 1) + 5, yoff + 5, 0xffffff, 991291);
                    UiManager.mainUiImages.draw(g, 23, this.panelWidth - (this.panelWidth >> 2), (this.rowHeight - 7 >> 1) + yoff);
                    UiManager.drawGlyphString(new Integer(pet.lightLevel).toString(), g, this.panelWidth - (this.panelWidth >> 2) + 20, yoff + (this.rowHeight - 7 >> 1), 0, 0);
                }
                else
                {
                    UiManager.drawOutlinedText(g, "\u7a7a", (this.panelWidth - ConnectTask.charWidth >> 1) + 5, yoff + 5, 0xffffff, 991291);
                }
                // Marks the row of the owner's current target, found by spriteIndex in onTap.
                if (idx == this.initialPetIndex)
                {
                    UiManager.mainUiImages.draw(g, 1, 8, yoff + 10);
                }
                yoff += this.rowHeight + 5;
            }
            // Four action buttons, each actionButtonWidth wide, sit 5 px above the bottom edge,
            // edge to edge from x 10. render returns here, so no other tab branch runs.
            int btnIdy = GameCanvas.screenHeight - 5 - this.buttonHeight;
            drawTitledBox(g, this.carryLabel, 10, btnIdy, this.actionButtonWidth, this.buttonHeight);
            int btnX = 10 + this.actionButtonWidth;
            drawTitledBox(g, this.restLabel, btnX, btnIdy, this.actionButtonWidth, this.buttonHeight);
            btnX += this.actionButtonWidth;
            drawTitledBox(g, this.feedLabel, btnX, btnIdy, this.actionButtonWidth, this.buttonHeight);
            btnX += this.actionButtonWidth;
            drawTitledBox(g, this.releaseLabel, btnX, btnIdy, this.actionButtonWidth, this.buttonHeight);
            return;
        }
        if (this.selectedTab == 1)
        {
            // Tab 1 draws only once detailReady is set, which onTap does only for a non-null pet
            // that has extended data.
            if (this.detailReady)
            {
                int textIdy = BAR_HEIGHT + 10;
                UiManager.mainUiImages.draw(g, 23, 5, textIdy);
                UiManager.drawGlyphString(String.valueOf(this.selectedPet.lightLevel), g, 25, textIdy, 0, -1);
                textIdy += 40;
                UiManager.frameImages.draw(g, 5, 25, textIdy);
                Stage.drawInto(this.selectedPet, g, 20 + (UiManager.frameImages.getFrameWidth(5) >> 1), textIdy + 5);
                int eleIcon;
                // gender 0 picks icon frame 8, and any other value picks frame 7.
                if (this.selectedPet.gender == 0)
                {
                    eleIcon = 8;
                }
                else
                {
                    eleIcon = 7;
                }
                UiManager.mainUiImages.draw(g, eleIcon, 5, textIdy);
                String hpText = this.selectedPet.health + "/" + this.selectedPet.maxHealth;
                String mpText = this.selectedPet.exp + "/" + this.selectedPet.attr64;
                // Bars are half the screen wide and start 40 px left of centre; on a 240 px screen
                // they run from x 80 to 200.
                final int barMaxWidth = GameCanvas.screenWidth >> 1;
                final int barX = (GameCanvas.screenWidth >> 1) - 40;
                int barY = textIdy - 20;
                UiManager.mainUiImages.draw(g, 20, barX, barY, 0, 36);
                if (this.selectedPet.health < 0)
                {
                    UiManager.drawSeparator(g, barX + 26, barY - 5);
                }
                else
                {
                    UiManager.drawGlyphString(hpText, g, barX + 26, barY, 36, -1);
                }
                g.setColor(991291);
                g.drawRect(barX, barY + 3, barMaxWidth, 5.0f);
                g.setColor(4680544);
                g.fillRect(barX + 1, barY + 4, barMaxWidth - 1, 4.0f);
                // Fill width is the health share of the bar, minus 1. 50 of 200 health on a 120 px
                // bar gives 30 - 1 = 29 px, drawn as four one-pixel lines of different colours at
                // rows 4 to 7. A percentage that rounds down to 0, such as 1 of 200, draws no
                // fill.
                int maxHp = this.selectedPet.maxHealth;
                int hpPercent = this.selectedPet.health * 100 / maxHp;
                if (hpPercent > 0)
                {
                    int hpFillWidth = (barMaxWidth * this.selectedPet.health / maxHp) - 1;
                    g.setColor(14177844);
                    g.fillRect(barX + 1, barY + 4, hpFillWidth, 1.0f);
                    g.setColor(13764878);
                    g.fillRect(barX + 1, barY + 6, hpFillWidth, 1.0f);
                    g.setColor(9438729);
                    g.fillRect(barX + 1, barY + 7, hpFillWidth, 1.0f);
                    g.setColor(16114135);
                    g.fillRect(barX + 1, barY + 5, hpFillWidth, 1.0f);
                }
                barY += 24;
                UiManager.mainUiImages.draw(g, 22, barX, barY, 0, 36);
                UiManager.drawGlyphString(mpText, g, barX + 26, barY, 36, -1);
                g.setColor(991291);
                g.drawRect(barX, barY + 3, barMaxWidth, 5.0f);
                g.setColor(4680544);
                g.fillRect(barX + 1, barY + 4, barMaxWidth - 1, 4.0f);
                final int maxMp = this.selectedPet.attr64;
                // Experience is measured against attr64. A maximum of 0 or less gives 0 percent,
                // so no fill is drawn.
                int mpPercent = (maxMp > 0) ? (this.selectedPet.exp * 100 / maxMp) : 0;
                if (mpPercent > 0)
                {
                    int mpFillWidth = (barMaxWidth * this.selectedPet.exp / maxMp) - 1;
                    g.setColor(6660920);
                    g.fillRect(barX + 1, barY + 4, mpFillWidth, 1.0f);
                    g.setColor(6660920);
                    g.fillRect(barX + 1, barY + 6, mpFillWidth, 1.0f);
                    g.setColor(3437829);
                    g.fillRect(barX + 1, barY + 7, mpFillWidth, 1.0f);
                    g.setColor(14937815);
                    g.fillRect(barX + 1, barY + 5, mpFillWidth, 1.0f);
                }

                // Frame at y 100, 120 px high, holding the stat list on the left and the diamond
                // chart on the right.
                drawPressedFrame(g, 5, 100, this.panelWidth, 120);
                final int compass = this.selectedPet.flags;
                // The chart is a 60 px square whose left edge is 90 px left of the frame's right
                // edge. Its vertices are top (midX, 130), left (compOffX, 160), bottom (midX, 190)
                // and right (compOffX + 60, 160), and the four icons sit just outside them.
                int compOffX = this.panelWidth + 5 - 90;
                int arrowH = 60;
                int arrowSize = 30;

                int iconSize = UiManager.mainUiImages.getFrameWidth(19);
                UiManager.mainUiImages.draw(g, 19, compOffX + (arrowH - iconSize >> 1), 130 - iconSize);
                UiManager.mainUiImages.draw(g, 16, compOffX - iconSize, 130 + (arrowH - iconSize >> 1));
                UiManager.mainUiImages.draw(g, 17, compOffX + (arrowH - iconSize >> 1), 190);
                UiManager.mainUiImages.draw(g, 18, compOffX + 60, 130 + (arrowH - iconSize >> 1));

                int midX = compOffX + arrowSize;
                int midRight = compOffX + 60;
                g.setColor(538728);
                g.drawTriangle(midX, 130, compOffX, 160, midRight);
                g.drawTriangle(compOffX, 160, midX, 190, midRight);

                // Weights (in percent) of the four diamond corners for the pet's personality
                int totalPoints = 100;
                int leftWeight, topWeight, bottomWeight, rightWeight;
                switch (compass)
                {
                    case 0:
                        rightWeight = 60;
                        topWeight = 40;
                        leftWeight = 20;
                        bottomWeight = 40;
                        break;
                    case 1:
                        rightWeight = 40;
                        topWeight = 40;
                        leftWeight = 60;
                        bottomWeight = 20;
                        break;
                    case 2:
                        rightWeight = 20;
                        topWeight = 40;
                        leftWeight = 40;
                        bottomWeight = 60;
                        break;
                    case 3:
                        rightWeight = 40;
                        topWeight = 60;
                        leftWeight = 20;
                        bottomWeight = 40;
                        break;
                    case 4:
                        rightWeight = 70;
                        topWeight = 35;
                        leftWeight = 20;
                        bottomWeight = 35;
                        break;
                    case 5:
                        rightWeight = 35;
                        topWeight = 35;
                        leftWeight = 70;
                        bottomWeight = 20;
                        break;
                    case 6:
                        rightWeight = 20;
                        topWeight = 35;
                        leftWeight = 35;
                        bottomWeight = 70;
                        break;
                    case 7:
                        rightWeight = 40;
                        topWeight = 60;
                        leftWeight = 40;
                        bottomWeight = 20;
                        break;
                    case 8:
                        rightWeight = 80;
                        topWeight = 30;
                        leftWeight = 20;
                        bottomWeight = 30;
                        break;
                    case 9:
                        rightWeight = 30;
                        topWeight = 30;
                        leftWeight = 80;
                        bottomWeight = 20;
                        break;
                    case 10:
                        rightWeight = 20;
                        topWeight = 30;
                        leftWeight = 30;
                        bottomWeight = 80;
                        break;
                    case 11:
                        rightWeight = 20;
                        topWeight = 60;
                        leftWeight = 40;
                        bottomWeight = 40;
                        break;
                    case 12:
                        rightWeight = 90;
                        topWeight = 30;
                        leftWeight = 10;
                        bottomWeight = 30;
                        break;
                    case 13:
                        rightWeight = 30;
                        topWeight = 30;
                        leftWeight = 90;
                        bottomWeight = 10;
                        break;
                    case 14:
                        rightWeight = 10;
                        topWeight = 30;
                        leftWeight = 30;
                        bottomWeight = 90;
                        break;
                    case 15:
                        rightWeight = 35;
                        topWeight = 70;
                        leftWeight = 20;
                        bottomWeight = 35;
                        break;
                    case 16:
                        rightWeight = 20;
                        topWeight = 70;
                        leftWeight = 35;
                        bottomWeight = 35;
                        break;
                    case 17:
                        rightWeight = 35;
                        topWeight = 70;
                        leftWeight = 35;
                        bottomWeight = 20;
                        break;
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                        rightWeight = 40;
                        topWeight = 40;
                        leftWeight = 40;
                        bottomWeight = 40;
                        break;
                    default:
                        rightWeight = 0;
                        bottomWeight = 0;
                        leftWeight = 0;
                        topWeight = 0;
                }

                // Each weight moves its corner from the centre at 0 to the outer vertex at 100,
                // over 30 px. Case 0: top 130 + 60 * 30 / 100 = 148, right midX + 18, left
                // compOffX + 24, bottom 160 + 12 = 172. The default weights of 0 put all four
                // corners on the centre point.
                final int polygonH = 30;
                int top = 130 + (totalPoints - topWeight) * polygonH / totalPoints;
                int left = compOffX + (totalPoints - leftWeight) * polygonH / totalPoints;
                int btm = 160 + bottomWeight * polygonH / totalPoints;
                int right = midX + rightWeight * polygonH / totalPoints;

                g.setColor(59608);
                g.drawTriangle(midX, top, left, 160, right);
                g.drawTriangle(left, 160, midX, btm, right);

                // The outline and the cross axes are drawn after the weighted shape, so they stay
                // on top of it.
                int rightX = compOffX + 60;
                g.setColor(6863096);
                g.drawLine(midX, 130.0f, compOffX, 160.0f);
                g.drawLine(compOffX, 160.0f, midX, 190.0f);
                g.drawLine(midX, 190.0f, rightX, 160.0f);
                g.drawLine(rightX, 160.0f, midX, 130.0f);

                g.setColor(4215000);
                g.drawLine(midX, 130.0f, midX, 190.0f);
                g.drawLine(compOffX, 160.0f, rightX, 160.0f);

                // Centres four rows of fontHeight + 5 in the 120 px frame that starts at y 100. A
                // 16 px font gives (120 - 84) >> 1 = 18, plus 2 and 100, so the first row sits at
                // y 120.
                int statY = (120 - (ConnectTask.fontHeight + 5 << 2) >> 1) + 2 + 100;
                g.setColor(0);
                g.fillRect(15.0f, statY + (ConnectTask.fontHeight - 5 >> 1), 5.0f, 5.0f);
                UiManager.drawOutlinedText(g, "\u529b\u91cf", 25, statY, -1, 0);
                UiManager.mainUiImages.draw(g, 11, ConnectTask.fontMetrics.stringWidth("\u529b\u91cf") + 20 + 15, statY + 5);
                // Each row shows the base value and the bonus joined by a plus sign, for example
                // 12+3. The icon and value positions are measured from that row's own label width.
                UiManager.drawGlyphString(String.valueOf(this.selectedPet.strength + "+" + this.selectedPet.strengthBonus), g, ConnectTask.fontMetrics.stringWidth("\u529b\u91cf") + 20 + 40, statY + 7, 0, -1);
                statY += ConnectTask.fontHeight + 5;
                g.setColor(0);
                g.fillRect(15.0f, statY + (ConnectTask.fontHeight - 5 >> 1), 5.0f, 5.0f);
                UiManager.drawOutlinedText(g, "\u7075\u654f", 25, statY, -1, 0);
                UiManager.mainUiImages.draw(g, 9, ConnectTask.fontMetrics.stringWidth("\u7075\u654f") + 20 + 15, statY + 5);
                UiManager.drawGlyphString(String.valueOf(this.selectedPet.agility + "+" + this.selectedPet.agilityBonus), g, ConnectTask.fontMetrics.stringWidth("\u7075\u654f") + 20 + 40, statY + 7, 0, -1);
                statY += ConnectTask.fontHeight + 5;
                g.setColor(0);
                g.fillRect(15.0f, statY + (ConnectTask.fontHeight - 5 >> 1), 5.0f, 5.0f);
                UiManager.drawOutlinedText(g, "\u667a\u6167", 25, statY, -1, 0);
                UiManager.mainUiImages.draw(g, 10, ConnectTask.fontMetrics.stringWidth("\u667a\u6167") + 20 + 15, statY + 5);
                UiManager.drawGlyphString(String.valueOf(this.selectedPet.wisdom + "+" + this.selectedPet.wisdomBonus), g, ConnectTask.fontMetrics.stringWidth("\u667a\u6167") + 20 + 40, statY + 7, 0, -1);
                statY += ConnectTask.fontHeight + 5;
                g.setColor(0);
                g.fillRect(15.0f, statY + (ConnectTask.fontHeight - 5 >> 1), 5.0f, 5.0f);
                UiManager.drawOutlinedText(g, "\u4f53\u9b44", 25, statY, -1, 0);
                UiManager.mainUiImages.draw(g, 12, ConnectTask.fontMetrics.stringWidth("\u4f53\u9b44") + 20 + 15, statY + 5);
                UiManager.drawGlyphString(String.valueOf(this.selectedPet.physique + "+" + this.selectedPet.physiqueBonus), g, ConnectTask.fontMetrics.stringWidth("\u4f53\u9b44") + 20 + 40, statY + 7, 0, -1);

                // detailGrid, filled by loadDetailStats, is drawn last, from y 235 below the
                // frame.
                this.detailGrid.render(g);
            }
        }
        else
        {
            if (this.selectedTab == 2)
            {
                // The slot frame is four cells tall plus 25 px, which is 113 with 22 px cells.
                int basY = BAR_HEIGHT + 10;
                int gridHeight = (this.cellSize << 2) + 25;
                drawPressedFrame(g, 5, basY, this.panelWidth, gridHeight);
                if (this.selectedPet != null)
                {
                    UiManager.frameImages.draw(g, 5, 25, basY + 70);
                    Stage.drawInto(this.selectedPet, g, 20 + (UiManager.frameImages.getFrameWidth(5) >> 1), basY + 75);
                }
                // Refreshes the text boxes from the focused slot before drawing, the same lookup
                // onTap makes.
                ItemInfo entry = findEntry(new Byte((byte)this.skillSlot), this.selectedPet);
                if (entry != null)
                {
                    this.valueBox.setText(entry.name);
                    this.nameBox.setText(entry.description);
                }
                else
                {
                    this.nameBox.setText("");
                }
                // The compound assignment adds the whole right side: (113 - 88) >> 2 = 6 with 22
                // px cells, so the first slot starts 16 px below BAR_HEIGHT.
                basY += gridHeight - (this.cellSize << 2) >> 2;
                for (int slotIdx = 0; slotIdx < 4; slotIdx++)
                {
                    ItemInfo slotItem = findEntry(new Byte((byte)(slotIdx + 21)), this.selectedPet);
                    g.setColor(4601665);
                    g.fillRect(90.0f, basY + 5, this.cellSize - 9, this.cellSize - 9);
                    g.setColor(3615283);
                    g.drawRect(89.0f, basY + 4, this.cellSize - 8, this.cellSize - 8);
                    g.setColor(2892322);
                    g.drawRect(88.0f, basY + 3, this.cellSize - 6, this.cellSize - 6);
                    // A filled unfocused slot reuses valueBox2, setting its text just before
                    // drawing it, while the focused slot draws the scrolling valueBox. An empty
                    // slot shows no name.
                    if (slotItem != null && slotIdx != this.skillRow)
                    {
                        this.valueBox2.setText(slotItem.name);
                        this.valueBox2.drawAt(g, 85 + this.cellSize + 3, basY, 15792814, 991291);
                    }
                    else
                    {
                        if (slotItem != null && slotIdx == this.skillRow)
                        {
                            this.valueBox.drawAt(g, 85 + this.cellSize + 3, basY, 15792814, 991291);
                        }
                    }
                    // The focused slot gets three nested outlines, the outer one rounded; other
                    // slots keep a single inner outline.
                    if (slotIdx == this.skillRow)
                    {
                        g.setColor(991291);
                        g.drawRect(87.0f, basY + 2, this.cellSize - 4, this.cellSize - 4);
                        g.setColor(16567952);
                        g.drawRect(86.0f, basY + 1, this.cellSize - 2, this.cellSize - 2);
                        g.setColor(991291);
                        g.drawRoundRectOutline(85.0f, basY, this.cellSize, this.cellSize, 3.0f, 3.0f);
                    }
                    else
                    {
                        g.setColor(991291);
                        g.drawRect(87.0f, basY + 2, this.cellSize - 4, this.cellSize - 4);
                    }
                    if (slotItem != null)
                    {
                        slotItem.drawItemIcon(g, 85 + (this.cellSize >> 1), basY + (this.cellSize >> 1), 3);
                    }
                    basY = basY + this.cellSize + 5;
                }
                // The info frame sits 10 px below the slot frame and has the same height. Its
                // banner shows the item name in its palette colour; for an empty slot it shows the
                // skillRow label, or a fallback label if skillRow is out of range.
                int infoY = BAR_HEIGHT + 10 + gridHeight + 10;
                drawPressedFrame(g, 5, infoY, this.panelWidth, gridHeight);
                g.setColor(16567952);
                g.fillRect(10.0f, infoY + 5, this.panelWidth - 13, ConnectTask.lineHeight);
                g.setColor(2892322);
                g.drawRect(10.0f, infoY + 5, this.panelWidth - 13, ConnectTask.lineHeight);
                int textWidth;
                if (entry != null)
                {
                    textWidth = ConnectTask.fontMetrics.stringWidth(entry.name);
                    UiManager.drawOutlinedText(g, entry.name, this.panelWidth - textWidth + 5 >> 1, infoY + 6, UiManager.getPaletteColor(entry.colorIndex), 0);
                }
                else
                {
                    if (this.skillRow < this.equipSlotNames.length && this.skillRow >= 0)
                    {
                        textWidth = ConnectTask.fontMetrics.stringWidth(this.equipSlotNames[this.skillRow]);
                        UiManager.drawOutlinedText(g, this.equipSlotNames[this.skillRow], 5 + (this.panelWidth - textWidth >> 1), infoY + 6, -1, 0);
                    }
                    else
                    {
                        textWidth = ConnectTask.fontMetrics.stringWidth("\u6682\u7a7a");
                        UiManager.drawOutlinedText(g, "\u6682\u7a7a", 5 + (this.panelWidth - textWidth >> 1), infoY + 6, -1, 0);
                    }
                }
                this.nameBox.drawAt(g, 15, infoY + 30, 15792814, 991291);
                // The label box is the label width plus 20, right-aligned 12 px from the screen
                // edge.
                int labelWidth = ConnectTask.fontMetrics.stringWidth(this.detailLabel) + 20;
                int labelHeight = ConnectTask.lineHeight;
                int labelX = GameCanvas.screenWidth - 10 - labelWidth - 2;
                drawPressedFrame(g, labelX, infoY + 5, labelWidth, labelHeight);
                UiManager.drawStyledText(g, this.detailLabel, labelX + 10, infoY + 6, 11134198, 2892322, 20);
                // Two half-width buttons at the bottom, laid out like the tab-0 buttons.
                int btnY = GameCanvas.screenHeight - 5 - this.buttonHeight;
                drawTitledBox(g, this.equipLabel, 10, btnY, this.halfButtonWidth, this.buttonHeight);
                drawTitledBox(g, this.unequipLabel, 10 + this.halfButtonWidth, btnY, this.halfButtonWidth, this.buttonHeight);
            }
            else
            {
                if (this.selectedTab == 3)
                {
                    // Three rows of six cells from x 65, each cellSize + 3 apart. Row 0 reads
                    // typeZeroEntries, row 1 typeOneEntries and row 2 typeTwoEntries, and a column
                    // past a list's size draws an empty cell.
                    int gridTop = BAR_HEIGHT + 20;
                    drawPressedFrame(g, 5, gridTop, this.panelWidth, this.infoBoxHeight);
                    // Centres the grid block, three cells plus two 10 px gaps, inside the box:
                    // with infoBoxHeight 100 and 22 px cells, (100 - 86) >> 1 = 7.
                    int cellY = gridTop + (this.infoBoxHeight - ((this.cellSize * 3) + 20) >> 1);
                    int row = 0;
                    int cellX = 5 + 60;
                    while (row < 3)
                    {
                        for (int col = 0; col < 6; col++)
                        {
                            SkillInfo skill;
                            switch (row)
                            {
                                case 0:
                                    skill = (col < this.selectedPet.typeZeroEntries.size()) ? ((SkillInfo) this.selectedPet.typeZeroEntries.elementAt(col)) : null;
                                    break;
                                case 1:
                                    skill = (col < this.selectedPet.typeOneEntries.size()) ? ((SkillInfo) this.selectedPet.typeOneEntries.elementAt(col)) : null;
                                    break;
                                case 2:
                                    skill = (col < this.selectedPet.typeTwoEntries.size()) ? ((SkillInfo) this.selectedPet.typeTwoEntries.elementAt(col)) : null;
                                    break;
                                default:
                                    skill = null;
                            }
                            g.setColor(4601665);
                            g.fillRect(cellX + 5, cellY + 5, this.cellSize - 9, this.cellSize - 9);
                            g.setColor(3615283);
                            g.drawRect(cellX + 4, cellY + 4, this.cellSize - 8, this.cellSize - 8);
                            g.setColor(2892322);
                            g.drawRect(cellX + 3, cellY + 3, this.cellSize - 6, this.cellSize - 6);
                            if (skill != null)
                            {
                                skill.draw(g, cellX + (this.cellSize >> 1), cellY + (this.cellSize >> 1));
                            }
                            if (row == this.gridRow && col == this.gridCol)
                            {
                                g.setColor(991291);
                                g.drawRect(cellX + 2, cellY + 2, this.cellSize - 4, this.cellSize - 4);
                                g.setColor(16567952);
                                g.drawRect(cellX + 1, cellY + 1, this.cellSize - 2, this.cellSize - 2);
                                g.setColor(991291);
                                g.drawRect(cellX, cellY, this.cellSize, this.cellSize);
                            }
                            if (skill != null)
                            {
                                // The skill level is drawn at the cell's bottom-right corner.
                                UiManager.drawGlyphString(String.valueOf(skill.level), g, cellX + this.cellSize, cellY + this.cellSize, 40, -1);
                            }
                            cellX = cellX + this.cellSize + 3;
                        }
                        UiManager.drawOutlinedText(g, this.skillTypeNames[row], 10, cellY, -1, 0);
                        cellY = cellY + this.cellSize + 10;
                        row++;
                        cellX = 65;
                    }
                    // The detail box below the grid looks up the selected cell with the same
                    // row-to-list mapping.
                    int detailY = BAR_HEIGHT + 20 + this.infoBoxHeight + 10;
                    drawPressedFrame(g, 5, detailY, this.panelWidth, this.infoBoxHeight);
                    detailY += 10;
                    int skillRowIdx = this.gridRow;
                    int skillColIdx = this.gridCol;
                    SkillInfo selectedSkill;
                    switch (skillRowIdx)
                    {
                        case 0:
                            selectedSkill = (skillColIdx < this.selectedPet.typeZeroEntries.size()) ? ((SkillInfo) this.selectedPet.typeZeroEntries.elementAt(skillColIdx)) : null;
                            break;
                        case 1:
                            selectedSkill = (skillColIdx < this.selectedPet.typeOneEntries.size()) ? ((SkillInfo) this.selectedPet.typeOneEntries.elementAt(skillColIdx)) : null;
                            break;
                        case 2:
                            selectedSkill = (skillColIdx < this.selectedPet.typeTwoEntries.size()) ? ((SkillInfo) this.selectedPet.typeTwoEntries.elementAt(skillColIdx)) : null;
                            break;
                        default:
                            selectedSkill = null;
                    }
                    if (selectedSkill != null)
                    {
                        UiManager.drawOutlinedText(g, selectedSkill.label, 10, detailY, 15792814, 991291);
                        detailY += ConnectTask.lineHeight;
                        // The name is split into lines. The first is drawn as it is, the second
                        // through listBox so it can scroll, and any later lines are not drawn.
                        String[] lines = UiManager.splitLines(selectedSkill.getName());
                        UiManager.drawOutlinedText(g, lines[0], 10, detailY, -1, 991291);
                        detailY += ConnectTask.lineHeight;
                        if (lines.length > 1)
                        {
                            this.listBox.setText(lines[1]);
                            this.listBox.drawAt(g, 10, detailY, -1, 991291);
                        }
                    }
                }
                else
                {
                    if (this.selectedTab == 4)
                    {
                        // Tab 4 draws statsGrid as filled by loadStats.
                        this.statsGrid.render(g);
                    }
                }
            }
        }
    }

    /**
     * Current tab number, 0 to 4 in menuNames order.
     */
    public final int getSelectedTab()
    {
        return this.selectedTab;
    }

    /**
     * Returns the pet's entry for the focused equipment slot, key skillSlot 21 to 24, cast to
     * Item; a missing key gives null. It needs a non-null selectedPet.
     */
    public final Item getSelectedDetail()
    {
        return (Item) this.selectedPet.tilesByKey.get(new Byte((byte)this.skillSlot));
    }

    public final int getSelectedPetId()
    {
        // spriteIndex of the pet at selectedIndex, or -1 when that row is at or past the roster
        // size. It uses the petCount stored by the last onTap.
        return (selectedIndex < petCount) ? ((Stage) this.owner.skills.elementAt(selectedIndex)).spriteIndex : -1;
    }
}
