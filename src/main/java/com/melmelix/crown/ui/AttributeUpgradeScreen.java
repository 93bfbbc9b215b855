/*
 * A full-screen character panel with four tabs named in a strip at the top. The tabs are basic
 * stats with a sprite preview and HP, MP and EXP bars; a table of combat stats with descriptions;
 * a profile page where titles are put on or taken off; and a page for spending free attribute
 * points. The constructor takes a snapshot of the shared player object and fills four
 * SelectionList panels. onTap then routes touches and keys to the panel of the selected tab, and
 * render draws the strip and that page. render also records visibleEnd, the last tab that fits,
 * which the next onTap reads. Title changes are sent at once through ConnectTask, while point
 * spending stays local in attrValues and freePoints, which callers read through the getters.
 */
package com.melmelix.crown.ui;

import com.melmelix.crown.actor.Player;
import com.melmelix.crown.battle.GameConfig;
import com.melmelix.crown.battle.LabeledEntry;
import com.melmelix.crown.core.GameCanvas;
import com.melmelix.crown.net.DataReader;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;
import java.io.IOException;

/**
 * Widget supplies the active and armed flags that gate input and drawing here: while armed the
 * panels are not rendered, and a tap deactivates everything.
 */
public final class AttributeUpgradeScreen extends Widget {

    /**
     * One list per tab: abilityPanel for TAB_ABILITY, titlePanel for TAB_EXPAND, growthPanel for
     * TAB_UPGRADE and resistPanel for TAB_BASIC; onTap sends touches only to the one matching
     * selectedTab.
     */
    private SelectionList abilityPanel, titlePanel, growthPanel, resistPanel;

    /**
     * Filled by loadStats from maxHp, maxMp and the combat attributes; refreshAbilityPanel starts
     * reading at slot 2, so slots 0 and 1 do not appear on the ability page.
     */
    private int[] statValues = new int[18];

    /**
     * One description per combatStatNames row at the same index, shown as the third abilityPanel
     * column; rebuilt on every loadStats call.
     */
    private String[] descriptions;

    /**
     * Layout anchors computed once in the constructor; panelTop is the tab bar height and contentY
     * sits 10 px below it.
     */
    private int panelX, panelWidth, panelTop, contentY;
    private int labelWidth2;

    /**
     * Row labels of abilityPanel; the 17 entries must stay index-aligned with valuesAbility in
     * refreshAbilityPanel and with descriptions.
     */
    private String[] combatStatNames = new String[]{"砍伤", "刺伤", "砍防", "刺防", "护甲", "命中", "精准", "躲闪", "抵抗", "重击", "魔爆", "招架", "强韧", "法能", "先手", "破甲", "摄魂"};

    /**
     * Row labels of resistPanel, five growth attributes followed by six more; basicValues in the
     * constructor is built in this same order.
     */
    private String[] resistNames = new String[]{"力量", "智慧", "精神", "灵敏", "体魄", "火抗", "冰抗", "雷抗", "暗抗", "光抗", "毒抗"};

    /**
     * listY is the top of the scrolling lists; scrollRange is the list height rounded down to
     * whole text lines.
     */
    private int listY, scrollRange;

    /**
     * Room for tab names between listStartX and listEndX; render stops drawing tabs once the next
     * name would not fit.
     */
    private int listWidth;

    /**
     * Index into tabNames of the page on show; the TAB_ constants name its values.
     */
    private int selectedTab;

    /**
     * Last tab index render fitted into the strip. Only render writes it and onTap reads it, so
     * the touch test and the scroll step use the layout of the last frame drawn.
     */
    private int visibleEnd;

    /**
     * True while freePoints differs from player.abilityPoints, i.e. while the edit on the upgrade
     * page has moved points.
     */
    private boolean dirty;

    private boolean hasFreePoints;
    /**
     * Points still to spend on the upgrade page: key 2 returns one, key 3 spends one, and key 3
     * never takes it below zero.
     */
    private int freePoints;

    /**
     * Edges of the tab-name area; the icon sits left of listStartX, and the page counter and arrow
     * sit right of listEndX.
     */
    private int listStartX, listEndX;

    /**
     * buttonWidth is half of the screen less the 10 px side margins, so two buttons fill a row;
     * rowHeight is one text line plus 6 px.
     */
    private int buttonWidth, rowHeight;

    private Player player;

    /**
     * Tab indices follow the order of tabNames: 0 basic, 1 ability, 2 expand, 3 upgrade.
     */
    private final int TAB_BASIC = 0;

    private final int TAB_ABILITY = 1;

    private final int TAB_EXPAND = 2;

    /**
     * Appears only as a case in render's switch.
     */
    private final int TAB_NONE = -1;

    private final int TAB_UPGRADE = 3;

    /**
     * Row labels of growthPanel; index i pairs with attrValues[i], attrBonuses[i] and
     * attrMinValues[i], which come from stat1 to stat5 and attr68 to attr72 in that order.
     */
    private String[] growthNames = new String[]{"力量", "灵敏", "智慧", "体魄", "精神"};

    /**
     * Working copy of the five base attributes edited on the upgrade page; getAttrValues hands out
     * this same array.
     */
    private int[] attrValues;

    /**
     * Per-attribute floor for key 2: a value can be lowered only down to this, so with the
     * starting floors an edit can only undo points added on this screen.
     */
    private int[] attrMinValues;

    /**
     * Bonus shown in brackets after each base value, e.g. 12 with bonus 3 reads 12(+3) and with
     * bonus -2 reads 12(-2).
     */
    private int[] attrBonuses;

    /**
     * First tab drawn in the strip; onTap moves it so the selected tab stays in view.
     */
    private int scrollIndex;

    /**
     * Pixel width of each tab name; render and the touch test both step by width plus a 5 px gap.
     */
    private int[] itemWidths;

    private String[] tabNames = {"基础", "能力", "扩展", "升级"};

    /**
     * Icon string of the partner, left empty when there is none; drawn on the expand page.
     */
    private String companionName = "";

    /**
     * Set in the constructor when the tab names with their gaps exceed listWidth.
     */
    private boolean needsScroll;

    /**
     * Per-row text colours passed to every abilityPanel column.
     */
    private int[] itemColors = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFA7025, 0xFA7025, 0xFA7025, 0xFA7025, 0x379BFF, 0x379BFF, 0x379BFF, 0x379BFF, 0x10E776, 0x10E776, 0x10E776, 0x10E776, 0xEFD90C, 0xEFD90C};

    /**
     * Holds the label of the title last put on through the left button; the right button looks
     * titles up by this text.
     */
    private ScrollingText inputField;

    private String equipLabel = "戴上称号";

    private String unequipLabel = "卸下称号";

    /**
     * Reads everything from the shared player in GameConfig.flags; shown values are a snapshot
     * until a refresh method rereads them.
     */
    public AttributeUpgradeScreen() {
        player = GameConfig.flags;
        if (player.partner != null) {
            companionName = player.partner.getIcon();
        }
        // Opens on the upgrade page when skill flag 2 is set, otherwise on the basic page.
        if (Player.skillEnabled[2]) {
            selectedTab = TAB_UPGRADE;
        } else {
            selectedTab = TAB_BASIC;
        }

        panelX = 0;
        panelWidth = GameCanvas.screenWidth;

        panelTop = BAR_HEIGHT;
        contentY = panelTop + 10;

        labelWidth2 = 110;
        // Example: on a 240 px screen buttonWidth is 110, so the buttons span x 10 to 120 and 120
        // to 230.
        buttonWidth = (GameCanvas.screenWidth - 20) >> 1;
        rowHeight = ConnectTask.lineHeight + 6;

        listY = panelTop + 20;
        // Height of whole rows that fit between listY and the bottom after reserving one line,
        // minus one further row. Example with screenHeight 320, listY 50 and lineHeight 20: (320 -
        // 50 - 20) / 20 = 12, minus 1 gives 11 rows, 220 px.
        scrollRange = (((GameCanvas.screenHeight - listY - ConnectTask.lineHeight) / ConnectTask.lineHeight) - 1) * ConnectTask.lineHeight;

        String[] colNamesAbility = {"能力", "数值", "desc:function"};
        String[] colNamesGrowth = {"属性", "数值"};
        String[] colNamesTitle = {"选择称号"};
        String[] colNamesBasic = {"属性", "数值"};

        // The name and value columns take half the screen each, and the description column is
        // given zero width here.
        int[] colWidthsAbility = {GameCanvas.screenWidth >> 1, GameCanvas.screenWidth >> 1, 0};
        int[] colWidthsGrowth = {ConnectTask.fontMetrics.stringWidth("六六六六六六"), GameCanvas.screenWidth >> 2};
        int[] colWidthsTitle = {(GameCanvas.screenWidth >> 1) + (GameCanvas.screenWidth >> 2), 0};
        int[] colWidthsBasic = {GameCanvas.screenWidth >> 1, GameCanvas.screenWidth >> 1};

        abilityPanel = new SelectionList(panelX, listY, GameCanvas.screenWidth, scrollRange + 6, colNamesAbility, colWidthsAbility);

        // Starts two lines below listY, under the free-points box that render draws at listY, and
        // is five lines tall for the five attributes.
        growthPanel = new SelectionList(panelX, listY + ConnectTask.lineHeight * 2, panelWidth, ConnectTask.lineHeight * 5 + 6, colNamesGrowth, colWidthsGrowth, 1);
        growthPanel.collapsed = false;

        // Whole rows that fit between contentY and half the screen plus 30 after two lines, minus
        // one row. The list's y works out to the onTap button row y plus rowHeight plus 5, so it
        // starts 5 px under the equip and unequip buttons.
        int titleListHeight = (((GameCanvas.screenHeight / 2 - contentY + 30 - ConnectTask.lineHeight * 2) / ConnectTask.lineHeight) - 1) * ConnectTask.lineHeight;

        // the title list sits below the info rows and the equip/unequip buttons
        titlePanel = new SelectionList(panelX + 5, (BAR_HEIGHT + 10 + (ConnectTask.fontHeight + 1) * 6 + 5) + rowHeight + 10, GameCanvas.screenWidth - 10, titleListHeight + 6, colNamesTitle, colWidthsTitle);

        // The basic-page list sits in the lower half, 10 px under the middle of the screen.
        resistPanel = new SelectionList(panelX + 5, (GameCanvas.screenHeight >> 1) + 10, GameCanvas.screenWidth - 10, ConnectTask.lineHeight * 5 + 6, colNamesBasic, colWidthsBasic);

        // Needs abilityPanel built above; it also runs loadStats, which fills descriptions.
        refreshAbilityPanel();

        attrValues = new int[5];
        attrValues[0] = player.stat1;
        attrValues[1] = player.stat2;
        attrValues[2] = player.stat3;
        attrValues[3] = player.stat4;
        attrValues[4] = player.stat5;

        attrBonuses = new int[5];
        attrBonuses[0] = player.attr68;
        attrBonuses[1] = player.attr69;
        attrBonuses[2] = player.attr70;
        attrBonuses[3] = player.attr71;
        attrBonuses[4] = player.attr72;

        // Floors start equal to the starting values, so a value can drop only back to where it
        // began unless setAttrMinValues changes them.
        attrMinValues = new int[5];
        for (int i = 0; i < 5; i++) {
            attrMinValues[i] = attrValues[i];
        }

        // A non-negative bonus gets an explicit plus sign, while a negative one carries its own
        // minus; refreshGrowthPanel formats the same way.
        String[] growthValues = new String[attrValues.length];
        for (int i = 0; i < growthValues.length; i++) {
            if (attrBonuses[i] >= 0) {
                growthValues[i] = String.valueOf(String.valueOf(attrValues[i])) + "(" + "+" + String.valueOf(attrBonuses[i]) + ")";
            } else {
                growthValues[i] = String.valueOf(String.valueOf(attrValues[i])) + "(" + String.valueOf(attrBonuses[i]) + ")";
            }
        }
        int[] growthColors = null;
        growthPanel.addItem("属性", growthNames, 0, growthColors, null);
        growthPanel.addItem("数值", growthValues, 15, growthColors, null);

        // Adds the title column only when the player owns at least one title; with none,
        // titlePanel gets no items.
        refreshTitlePanel();

        // These entries show the base value plus its bonus. Their order pairs stat1 with
        // attr68, and so on, exactly as attrValues and attrBonuses were filled above.
        String[] basicValues = {String.valueOf(player.stat1 + player.attr68), String.valueOf(player.stat3 + player.attr70), String.valueOf(player.stat5 + player.attr72), String.valueOf(player.stat2 + player.attr69), String.valueOf(player.stat4 + player.attr71), String.valueOf(player.attr29), String.valueOf(player.attr30), String.valueOf(player.attr31), String.valueOf(player.attr27), String.valueOf(player.attr26), String.valueOf(player.attr28)};
        // The five sums follow stat1, stat3, stat5, stat2, stat4 so the first five rows match
        // resistNames, which lists the growth attributes in a different order from growthNames;
        // the other six values are single attr fields, one per remaining name.
        resistPanel.addItem("属性", resistNames, 0, null, null);
        resistPanel.addItem("数值", basicValues, 1, null, null);

        // The free-point pool is read from player.abilityPoints. Later, dirty is judged against that
        // same field.
        freePoints = player.abilityPoints;
        // hasFreePoints is set once from the starting pool and is not updated as points are spent.
        if (freePoints > 0) {
            hasFreePoints = true;
        } else {
            hasFreePoints = false;
        }

        // Title text field, given the same width as the inset box render draws behind it.
        inputField = new ScrollingText("", (GameCanvas.screenWidth >> 1) + 40, 2, (byte) 0);

        // itemWidths must exist before the overflow check below and before the first render or
        // tap, which both index it.
        computeItemWidths();
        listStartX = 55;
        // On a 240 px screen listEndX is 205 and listWidth 150.
        listEndX = GameCanvas.screenWidth - 25 - 10;
        listWidth = listEndX - listStartX;
        scrollIndex = 0;
        int segWidth = 0;
        // Adds each name's width plus the 5 px gap until the total passes listWidth; four names of
        // 24 px give 29, 58, 87 and 116, which stays within 150, so needsScroll stays false.
        for (int i = 0; i < tabNames.length; i++) {
            segWidth += itemWidths[i] + 5;
            if (segWidth > listWidth) {
                needsScroll = true;
                break;
            }
        }
    }

    /**
     * Copies the current player fields into statValues and rebuilds descriptions, so callers that
     * run it first never read stale numbers. Slot order does not follow attr numbering: slot 3 is
     * attr8 and slot 4 is attr7.
     */
    private void loadStats() {
        statValues[0] = player.maxHp;
        statValues[1] = player.maxMp;
        statValues[2] = player.attr6;
        statValues[3] = player.attr8;
        statValues[4] = player.attr7;
        statValues[5] = player.attr9;
        statValues[6] = player.attr10;
        statValues[7] = player.attr11;
        statValues[8] = player.attr18;
        statValues[9] = player.attr19;
        statValues[10] = player.attr23;
        statValues[11] = player.attr22;
        statValues[12] = player.attr20;
        statValues[13] = player.attr21;
        statValues[14] = player.attr24;
        statValues[15] = player.attr25;
        statValues[16] = player.stat12;
        statValues[17] = player.attr17;

        // Seventeen entries, one per combatStatNames row, in the same order.
        descriptions = new String[17];
        descriptions[0] = "砍伤：决定角色的砍杀物理攻击伤害能力，战士、法师由力量决定，游侠主要由灵敏决定";
        descriptions[1] = "决定角色的刺杀物理攻击伤害能力，主要由灵敏决定";
        descriptions[2] = "决定角色自身的砍杀防御能力，战士主要由体魄决定，游侠、法师主要由体魄和自身等级决定";
        descriptions[3] = "决定角色自身的刺杀防御能力，战士主要由体魄决定，游侠、法师主要由体魄和自身等级决定";
        descriptions[4] = "决定角色自身的防御能力，由防具累加";
        descriptions[5] = "影响角色自身物理攻击的命中率，主要由自身等级决定";
        descriptions[6] = "影响角色自身技能攻击的命中率，主要由自身等级决定";
        descriptions[7] = "免疫物理攻击的数值，完全忽视物理攻击伤害，主要由灵敏和自身等级决定";
        descriptions[8] = "免疫技能攻击的数值，完全忽视技能攻击伤害，主要由体魄和自身等级决定";
        descriptions[9] = "影响物理攻击暴击，主要由灵敏决定";
        descriptions[10] = "影响技能攻击暴击，主要由精神决定";
        descriptions[11] = "免疫物理暴击的数值，完全忽视物理暴击伤害，主要由自身等级和力量决定";
        descriptions[12] = "免疫技能暴击的数值，完全忽视技能暴击伤害，主要由自身等级和精神决定";
        descriptions[13] = "决定角色自身技能伤害能力，主要由智慧决定";
        descriptions[14] = "主要影响角色战斗中攻击出手先后，次要影响战斗的伤害，主要由速度决定";
        descriptions[15] = "影响角色忽视对方护甲防御的能力，破甲值越高，忽视对方护甲防御的能力越高";
        descriptions[16] = "影响角色忽视对方抗性防御的能力，穿透值越高，忽视对方抗性防御的能力越高";
    }

    /**
     * Builds 17 values index-aligned with combatStatNames and descriptions. The first two rows are
     * ranges built from slots 2-3 and 4-5, e.g. 12-18; the fifth row and the last two read attr14,
     * attr15 and attr16 straight from the player.
     */
    private void refreshAbilityPanel() {
        loadStats();
        String[] valuesAbility = {String.valueOf(statValues[2]) + "-" + String.valueOf(statValues[3]), String.valueOf(statValues[4]) + "-" + String.valueOf(statValues[5]), String.valueOf(statValues[6]), String.valueOf(statValues[7]), String.valueOf(player.attr14), String.valueOf(statValues[8]), String.valueOf(statValues[9]), String.valueOf(statValues[10]), String.valueOf(statValues[11]), String.valueOf(statValues[12]), String.valueOf(statValues[13]), String.valueOf(statValues[14]), String.valueOf(statValues[15]), String.valueOf(statValues[16]), String.valueOf(statValues[17]), String.valueOf(player.attr15), String.valueOf(player.attr16)};

        // All three columns get the same colour array, and this runs again on every key-driven
        // switch to the ability tab.
        abilityPanel.addItem("能力", combatStatNames, 0, itemColors, null);
        abilityPanel.addItem("数值", valuesAbility, 1, itemColors, null);
        abilityPanel.addItem("desc:function", descriptions, 0, itemColors, null);
    }

    /**
     * Rebuilds the value column from attrValues and attrBonuses so edits show at once; onTap calls
     * it after every key in edit mode and on each key-driven switch to the upgrade tab.
     */
    private void refreshGrowthPanel() {
        String[] growthValues = new String[attrValues.length];
        for (int i = 0; i < growthValues.length; i++) {
            if (attrBonuses[i] >= 0) {
                growthValues[i] = String.valueOf(String.valueOf(attrValues[i])) + "(" + "+" + String.valueOf(attrBonuses[i]) + ")";
            } else {
                growthValues[i] = String.valueOf(String.valueOf(attrValues[i])) + "(" + String.valueOf(attrBonuses[i]) + ")";
            }
        }
        growthPanel.addItem("属性", growthNames, 0, null, null);
        growthPanel.addItem("数值", growthValues, 15, null, null);
    }

    /**
     * Copies labels in list order, so titlePanel row i is player.titles element i; onTap relies on
     * this when it uses getBarIndex as an index into player.titles.
     */
    private void refreshTitlePanel() {
        int titleCount = player.titles.size();
        if (titleCount > 0) {
            String[] titleNames = new String[titleCount];
            for (int i = 0; i < titleNames.length; i++) {
                titleNames[i] = ((LabeledEntry) player.titles.elementAt(i)).label;
            }
            titlePanel.addItem("选择称号", titleNames, 0, null, null);
        }
    }

    /**
     * Measures each name with the shared font metrics; must run again if tabNames changes, since
     * render and onTap index itemWidths by tab.
     */
    private void computeItemWidths() {
        int count = tabNames.length;
        itemWidths = new int[count];
        for (int i = 0; i < count; i++) {
            itemWidths[i] = ConnectTask.fontMetrics.stringWidth(tabNames[i]);
        }
    }

    /**
     * Runs once per input tick. A call while inactive only reactivates the screen and its panels;
     * otherwise touches go first, then tab keys, then the selected page, and last the strip is
     * scrolled to keep the selected tab visible.
     */
    @Override
    public final void onTap() {
        super.onTap();
        // With skill flag 5 set, the on-screen key pad gets the tap first; render draws it on the
        // upgrade page.
        if (Player.skillEnabled[5]) {
            GameCanvas.keyScreen.onTap();
        }
        // When armed, the screen and all four panels are deactivated and nothing else is handled
        // on this tap.
        if (this.armed) {

            this.active = false;

            this.abilityPanel.active = false;
            this.titlePanel.active = false;
            this.growthPanel.active = false;
            this.resistPanel.active = false;
            return;
        }

        if (this.active) {
            int touchX = GameCanvas.pointerX;
            int touchY = GameCanvas.pointerY;
            // A pointer value of -1 means there is no touch this tick.
            if (touchX != -1 && touchY != -1) {
                // Only touches inside the top bar can hit a tab name or the arrow.
                if (touchY > 0 && touchY < panelTop) {
                    int startX = listStartX;
                    if (touchX > listStartX && touchX < listEndX) {
                        // Walks the visible tabs with the same steps render uses, width plus a 5
                        // px gap, so a tap matches the name drawn there; the gaps and the exact
                        // edges of a name select nothing.
                        for (int step = scrollIndex; step <= visibleEnd; step++) {
                            if (touchX > startX && touchX < startX + itemWidths[step]) {
                                selectedTab = step;
                                break;
                            }
                            startX += itemWidths[step] + 5;
                        }
                    }
                    // tapping the arrow at the right edge advances to the next tab
                    if (touchX > GameCanvas.screenWidth - 30 && touchX < GameCanvas.screenWidth) {
                        // Wraps from the last tab back to tab 0, e.g. 3 to 0.
                        selectedTab++;
                        if (selectedTab >= tabNames.length) {
                            selectedTab = 0;
                        }
                    }
                }
                // The touch goes to the list of the tab selected after the strip test, so a tap
                // that changes the tab is also passed to the new tab's list.
                if (selectedTab == TAB_ABILITY && abilityPanel != null) {
                    abilityPanel.onTouch(touchX, touchY);
                }
                if (selectedTab == TAB_EXPAND && titlePanel != null) {
                    titlePanel.onTouch(touchX, touchY);
                }
                if (selectedTab == TAB_UPGRADE && growthPanel != null) {
                    growthPanel.onTouch(touchX, touchY);
                }
                if (selectedTab == TAB_BASIC && resistPanel != null) {
                    resistPanel.onTouch(touchX, touchY);
                }
            }

            slideRow();

            // While growthPanel.toggled is set, keys 2 and 3 adjust points on the upgrade page
            // instead of switching tabs.
            if (!growthPanel.toggled) {
                if (ConnectTask.checkKey(2, true)) {
                    // Key 2 steps back with wrap, 0 to 3, then refreshes the target page and sets
                    // the soft-key labels to match it.
                    selectedTab--;
                    if (selectedTab < 0) {
                        selectedTab = tabNames.length - 1;
                    }
                    if (selectedTab == TAB_ABILITY) {
                        refreshAbilityPanel();
                    }
                    if (selectedTab == TAB_UPGRADE) {
                        refreshGrowthPanel();
                    }
                    if (selectedTab == TAB_EXPAND) {
                        setLabels("确定", "关闭");
                    } else if (selectedTab == TAB_UPGRADE) {
                        setLabels("加点", "关闭");
                    } else {
                        setLabels(null, "关闭");
                    }
                } else if (ConnectTask.checkKey(3, true)) {
                    // Key 3 steps forward with the same wrap, 3 to 0, and the same refresh and
                    // labels.
                    selectedTab++;
                    if (selectedTab >= tabNames.length) {
                        selectedTab = 0;
                    }
                    if (selectedTab == TAB_ABILITY) {
                        refreshAbilityPanel();
                    }
                    if (selectedTab == TAB_UPGRADE) {
                        refreshGrowthPanel();
                    }
                    if (selectedTab == TAB_EXPAND) {
                        setLabels("确定", "关闭");
                    } else if (selectedTab == TAB_UPGRADE) {
                        setLabels("加点", "关闭");
                    } else {
                        setLabels(null, "关闭");
                    }
                }
            }
            if (selectedTab == TAB_ABILITY) {
                abilityPanel.onTap();
            } else if (selectedTab == TAB_EXPAND) {
                // Advances the scrolling title text on every pass through this page.
                inputField.scroll();

                titlePanel.onTap();
                // The bar index doubles as the index into player.titles, which holds because
                // refreshTitlePanel added labels in list order.
                int titleIndex = titlePanel.getBarIndex();
                if (player.titles.size() > 0) {
                    final LabeledEntry lastTitle = (LabeledEntry) player.titles.elementAt(titleIndex);

                    // confirm toggles the selected title on or off
                    if (ConnectTask.checkKey(4, true) || ConnectTask.checkKey(16, true) || ConnectTask.checkKey(9, true)) {
                        // Request 21/100 carries the title's count and its new on or off state.
                        // Turning one on first clears enabled on every title, so locally at most
                        // one stays on; turning one off touches only that title. The chat is
                        // refreshed afterwards in both cases.
                        DataReader request;
                        if (lastTitle.enabled) {
                            request = new DataReader((byte) 21, (byte) 100);

                            try {
                                request.writeInt(lastTitle.count);
                                request.writeBoolean(false);
                                lastTitle.enabled = false;
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                            ConnectTask.executeTask(request);
                        } else {
                            request = new DataReader((byte) 21, (byte) 100);
                            try {
                                request.writeInt(lastTitle.count);
                                request.writeBoolean(true);
                                for (int i = player.titles.size() - 1; i >= 0; i--) {
                                    ((LabeledEntry) player.titles.elementAt(i)).enabled = false;
                                }
                                lastTitle.enabled = true;
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                            ConnectTask.executeTask(request);
                        }
                        GameConfig.flags.refreshChat();
                    }
                    if (touchX != -1 && touchY != -1) {
                        // Must match the button row render draws on this page: contentY + 5, six
                        // row steps of fontHeight + 1, then 5 more, which equals BAR_HEIGHT + 20 +
                        // 6 * (fontHeight + 1).
                        int btnY = BAR_HEIGHT + 10 + (ConnectTask.fontHeight + 1) * 6 + 10;
                        if (touchY > btnY && touchY < btnY + rowHeight) {
                            // left button: wear the selected title
                            if (touchX > 10 && touchX < 10 + buttonWidth) {
                                // Sends the same enable request as the confirm key and also puts
                                // the label into inputField, which the right button later matches
                                // against.
                                DataReader request2 = new DataReader((byte) 21, (byte) 100);
                                try {
                                    request2.writeInt(lastTitle.count);
                                    request2.writeBoolean(true);
                                    for (int i = player.titles.size() - 1; i >= 0; i--) {
                                        ((LabeledEntry) player.titles.elementAt(i)).enabled = false;
                                    }
                                    lastTitle.enabled = true;
                                    inputField.setText(lastTitle.label);
                                } catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }
                                ConnectTask.executeTask(request2);
                            }
                            // right button: take off the title shown in the field
                            if (touchX > 10 + buttonWidth && touchX < 10 + buttonWidth * 2 && !"".equals(inputField.getText())) {
                                // Walks the titles until one's label equals the field text,
                                // clearing the field on that match; a disable request goes out
                                // only if matchedTitle is enabled.
                                LabeledEntry matchedTitle = null;
                                for (int i = 0; i < player.titles.size(); i++) {
                                    matchedTitle = (LabeledEntry) player.titles.elementAt(i);
                                    if (inputField.getText().equals(matchedTitle.label)) {
                                        inputField.setText("");
                                        break;
                                    }
                                }
                                if (matchedTitle != null) {
                                    if (matchedTitle.enabled) {
                                        DataReader request3 = new DataReader((byte) 21, (byte) 100);
                                        try {
                                            request3.writeInt(matchedTitle.count);
                                            request3.writeBoolean(false);
                                            matchedTitle.enabled = false;
                                        } catch (IOException ioe) {
                                            ioe.printStackTrace();
                                        }
                                        ConnectTask.executeTask(request3);
                                    }
                                }
                            }

                            // Runs for any tap in the button row, including one that lands on
                            // neither button.
                            GameConfig.flags.refreshChat();
                        }
                    }
                }
            } else if (selectedTab == TAB_UPGRADE) {
                // Key 4 flips toggled and collapsed together, entering or leaving edit mode; in
                // edit mode keys 2 and 3 stop switching tabs.
                if (ConnectTask.checkKey(4, true)) {
                    if (growthPanel.toggled) {
                        growthPanel.toggled = false;
                    } else {
                        growthPanel.toggled = true;
                    }
                    if (growthPanel.collapsed) {
                        growthPanel.collapsed = false;
                    } else {
                        growthPanel.collapsed = true;
                    }
                }
                if (growthPanel.toggled) {
                    if (ConnectTask.checkKey(2, true)) {
                        // Lowers the attribute at the bar index but never below its floor, and
                        // returns a point only when the value actually dropped. Example: value 12
                        // with floor 10 becomes 11 and freePoints rises by 1; value 10 with floor
                        // 10 stays 10 and freePoints is unchanged.
                        int attrIndex = growthPanel.getBarIndex();
                        int adjusted = attrValues[attrIndex] - 1;
                        if (adjusted < attrMinValues[attrIndex]) {
                            adjusted = attrMinValues[attrIndex];
                        } else {
                            freePoints++;
                        }
                        attrValues[attrIndex] = adjusted;
                        // dirty means points were moved away from the starting pool
                        // (player.abilityPoints). Returning every point clears it again. Example: pool
                        // 3, +1 then -1 gives 3 == 3, so dirty is false.
                        if (freePoints == player.abilityPoints) {
                            dirty = false;
                        } else {
                            dirty = true;
                        }
                    } else if (ConnectTask.checkKey(3, true)) {
                        // Spends a point only if one is left; with freePoints at 0 nothing
                        // changes.
                        int attrIndex = growthPanel.getBarIndex();
                        int adjusted = attrValues[attrIndex];
                        if (freePoints > 0) {
                            adjusted++;
                            freePoints--;
                            attrValues[attrIndex] = adjusted;
                        }
                        if (freePoints == player.abilityPoints) {
                            dirty = false;
                        } else {
                            dirty = true;
                        }
                    }
                    // Only in edit mode does the value column get rebuilt and growthPanel get its
                    // onTap call.
                    refreshGrowthPanel();
                    growthPanel.onTap();
                }
            } else if (selectedTab == TAB_BASIC) {
                resistPanel.onTap();
            }

            // Past visibleEnd the strip scrolls by one tab per tap, so a jump over several hidden
            // tabs takes several taps; before scrollIndex it snaps straight there, e.g. wrapping 3
            // to 0 resets scrollIndex to 0.
            if (selectedTab > visibleEnd) {
                scrollIndex++;
            } else if (selectedTab < scrollIndex) {
                scrollIndex = selectedTab;
            }
        } else {
            // Nothing else is handled on this tap; input is processed from the next one.
            this.active = true;

            abilityPanel.active = true;
            titlePanel.active = true;
            growthPanel.active = true;
            resistPanel.active = true;
        }
    }

    /**
     * Draws the background and tab bar, then the page for selectedTab; the panels are skipped
     * while armed.
     */
    @Override
    public final void render(javax.microedition.ui.Graphics g) {
        g.setColor(74802);
        g.fillRect(0.0f, 0.0f, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (tabNames != null) {
            g.setColor(5912103);
            g.fillRect(0.0f, 0.0f, GameCanvas.screenWidth, BAR_HEIGHT);
            g.setColor(2892322);
            g.drawRect(0.0f, 0.0f, GameCanvas.screenWidth + 2, BAR_HEIGHT);
            g.setColor(16559727);
            g.drawRect(0.0f, 1.0f, GameCanvas.screenWidth + 2, BAR_HEIGHT);
            UiManager.mainUiImages.draw(g, 38, 1, 1);
            int drawX = listStartX;
            // small back-and-forth offset that animates the arrow
            int arrowFrame = (int) (GameCanvas.frameCounter % 8L);
            // frameCounter mod 8 gives 0 to 7, and values above 4 are mirrored to 7 minus the
            // value, so the offset runs 0,1,2,3,4,2,1,0 and the arrow moves up to 4 px left.
            if (arrowFrame > 4) {
                arrowFrame = 7 - arrowFrame;
            }
            UiManager.mainUiImages.draw(g, 37, GameCanvas.screenWidth - 5 - arrowFrame, (BAR_HEIGHT - 16 >> 1) - 2, 5, 24);
            int pageNumX = GameCanvas.screenWidth - 30;
            // One-based position, e.g. selectedTab 2 shows 3/4.
            String pageStr = String.valueOf(this.selectedTab + 1) + "/" + tabNames.length;
            UiManager.drawGlyphString(pageStr, g, pageNumX, BAR_HEIGHT, 40, -1);
            int segmentWidth = 0;
            int i = scrollIndex;
            // Draws tabs from scrollIndex while they fit. The first is always drawn; a later tab
            // ends the loop when the width so far plus its name exceeds listWidth, and visibleEnd
            // becomes the previous tab. Reaching the last tab makes it visibleEnd. Example:
            // listWidth 150 with 24 px names gives 87 + 24 = 111 before the fourth, so visibleEnd
            // is 3.
            for (; i < tabNames.length; i++) {
                if (i != scrollIndex && segmentWidth + itemWidths[i] > listWidth) {
                    visibleEnd = i - 1;
                    break;
                }
                if (i == tabNames.length - 1) {
                    visibleEnd = i;
                }
                int textColor = 6712688;
                // The selected tab gets a filled, outlined box 2 px wider than its name on the
                // left.
                if (i == this.selectedTab) {
                    textColor = 11134198;
                    g.setColor(9002575);
                    g.fillRect(drawX - 2, 6.0f, itemWidths[i] + 2, ConnectTask.fontHeight - 3);
                    g.setColor(16559727);
                    g.drawRect(drawX - 2, 6.0f, itemWidths[i] + 2, ConnectTask.fontHeight - 3);
                }
                UiManager.drawStyledText(g, tabNames[i], drawX, 6, textColor, 2892322, 20);
                drawX += itemWidths[i] + 5;
                segmentWidth += itemWidths[i] + 5;
            }
        }
        switch (this.selectedTab) {
            case TAB_NONE:
                drawPressedFrame(g, panelX, contentY, panelWidth, scrollRange);
                break;
            case TAB_BASIC:
                // Resets the clip to the whole screen before drawing this page.
                g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // Copies the player's appearance fields into the sprite sheet slots each frame
                // before the preview is drawn, so the sprite follows their current values.
                player.sprite.sheet.helmetSlot = player.skinId;
                player.sprite.sheet.clothSlot = player.weaponId;
                player.sprite.sheet.weaponSlot = player.hatId;
                player.sprite.sheet.shieldSlot = player.shieldFlag;
                player.sprite.sheet.rideSlot = player.weaponSlot;
                player.sprite.sheet.defaultHelmet = player.accessoryA;
                player.sprite.sheet.defaultCloth = player.accessoryB;
                player.sprite.sheet.defaultWeapon = player.accessoryC;
                player.sprite.sheet.defaultShield = player.accessoryD;
                player.sprite.sheet.defaultRide = player.accessoryE;
                player.sprite.drawAt(g, (GameCanvas.screenWidth >> 2) - 20, (GameCanvas.screenHeight >> 1) - 20);
                if (active) {
                    int labelPad = 10;
                    int startX = (GameCanvas.screenWidth >> 1) - 20;
                    int startY = contentY + labelPad;
                    String nameStr = player.name;
                    int textWidth = GameCanvas.screenWidth - startX - 20;
                    g.setColor(13411183);
                    g.fillRect(startX, startY, textWidth, ConnectTask.lineHeight);
                    g.clipRect(startX, startY, textWidth, ConnectTask.lineHeight);
                    // Subtraction binds before the shift, so this is startX + (textWidth -
                    // nameWidth) / 2; e.g. 120 and 40 give startX + 40. The clip set just before
                    // cuts names wider than the box, and the next clip restores the full screen.
                    int centeredX = startX + (textWidth - ConnectTask.fontMetrics.stringWidth(nameStr) >> 1);
                    UiManager.drawStyledText(g, player.name, centeredX, startY + ConnectTask.lineHeight, 2396927, 0, 36);
                    g.clipRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    // Race, gender and class names are looked up by team, gender and jobCode and
                    // joined into one line.
                    String raceClassStr = String.valueOf(Player.raceNames[player.team]) + Player.genderNames[player.gender] + Player.classNames[player.jobCode];
                    startY += ConnectTask.lineHeight + 5;
                    g.setColor(13411183);
                    g.fillRect(startX, startY, textWidth, ConnectTask.lineHeight);
                    centeredX = ((textWidth - ConnectTask.fontMetrics.stringWidth(raceClassStr) >> 1) + startX);
                    UiManager.drawStyledText(g, raceClassStr, centeredX, startY + ConnectTask.lineHeight, 16777215, 0, 36);

                    int statBaseY = contentY;
                    UiManager.mainUiImages.draw(g, 23, 20 - labelPad, statBaseY + labelPad);
                    String rankStr = String.valueOf(player.rank);
                    UiManager.drawGlyphString(rankStr, g, 32, statBaseY + 8 + labelPad, 33, -1);
                    String hpText = String.valueOf(player.hp) + "/" + player.maxHp;
                    String mpText = String.valueOf(player.mp) + "/" + player.maxMp;
                    String expText = String.valueOf(player.exp) + "/" + player.nextExp;
                    int barWidth2 = GameCanvas.screenWidth >> 1;
                    // The bars start 20 px left of mid-screen, span half the screen, and sit 15 px
                    // apart.
                    int barX = (GameCanvas.screenWidth >> 1) - 10 - 10;
                    int barY = (GameCanvas.screenHeight >> 2) + 10 + 10;
                    g.setColor(991291);
                    g.drawRect(barX, barY + 3, barWidth2, 8.0f);
                    g.setColor(4680544);
                    g.fillRect(barX + 1, barY + 4, barWidth2 - 1, 7.0f);
                    // The fill is skipped when HP is under 1 percent of maxHp. Fill width is hp *
                    // barWidth2 / maxHp - 1, e.g. 50 of 200 on a 120 px bar gives 29 px. The
                    // strips at rows 4, 7 and 9 (2 px each) and row 6 (1 px) together cover the 7
                    // px inner area.
                    if (player.hp * 100 / player.maxHp > 0) {
                        g.setColor(14177844);
                        g.fillRect(barX + 1, barY + 4, (player.hp * barWidth2 / player.maxHp) - 1, 2.0f);
                        g.setColor(13764878);
                        g.fillRect(barX + 1, barY + 7, (player.hp * barWidth2 / player.maxHp) - 1, 2.0f);
                        g.setColor(9438729);
                        g.fillRect(barX + 1, barY + 9, (player.hp * barWidth2 / player.maxHp) - 1, 2.0f);
                        g.setColor(16114135);
                        g.fillRect(barX + 1, barY + 6, (player.hp * barWidth2 / player.maxHp) - 1, 1.0f);
                    }
                    UiManager.mainUiImages.draw(g, 20, barX - 21, barY + 12, 0, 36);
                    UiManager.drawGlyphString(hpText, g, barX + 26, barY + 11, 36, -1);
                    int mpBarY = barY + 15;
                    g.setColor(991291);
                    g.drawRect(barX, mpBarY + 3, barWidth2, 8.0f);
                    g.setColor(4680544);
                    g.fillRect(barX + 1, mpBarY + 4, barWidth2 - 1, 7.0f);
                    // Same scheme as the HP bar, with MP colours.
                    if (player.mp * 100 / player.maxMp > 0) {
                        g.setColor(2591677);
                        g.fillRect(barX + 1, mpBarY + 4, (player.mp * barWidth2 / player.maxMp) - 1, 2.0f);
                        g.setColor(617396);
                        g.fillRect(barX + 1, mpBarY + 7, (player.mp * barWidth2 / player.maxMp) - 1, 2.0f);
                        g.setColor(273275);
                        g.fillRect(barX + 1, mpBarY + 9, (player.mp * barWidth2 / player.maxMp) - 1, 2.0f);
                        g.setColor(14281453);
                        g.fillRect(barX + 1, mpBarY + 6, (player.mp * barWidth2 / player.maxMp) - 1, 1.0f);
                    }
                    UiManager.mainUiImages.draw(g, 21, barX - 21, mpBarY + 12, 0, 36);
                    UiManager.drawGlyphString(mpText, g, barX + 26, mpBarY + 10, 36, -1);
                    int petBarY = mpBarY + 15;
                    g.setColor(991291);
                    g.drawRect(barX, petBarY + 3, barWidth2, 8.0f);
                    g.setColor(4680544);
                    g.fillRect(barX + 1, petBarY + 4, barWidth2 - 1, 7.0f);
                    // The ratio falls back to 0 when nextExp is not positive, which skips the fill
                    // and avoids dividing by it.
                    int expPercent = (player.nextExp > 0 ? player.exp * 100 / player.nextExp : 0);
                    if (expPercent > 0) {
                        g.setColor(6660920);
                        g.fillRect(barX + 1, petBarY + 4, (player.exp * barWidth2 / player.nextExp) - 1, 2.0f);
                        g.setColor(6660920);
                        g.fillRect(barX + 1, petBarY + 7, (player.exp * barWidth2 / player.nextExp) - 1, 2.0f);
                        g.setColor(3437829);
                        g.fillRect(barX + 1, petBarY + 9, (player.exp * barWidth2 / player.nextExp) - 1, 2.0f);
                        g.setColor(14937815);
                        g.fillRect(barX + 1, petBarY + 6, (player.exp * barWidth2 / player.nextExp) - 1, 1.0f);
                    }
                    UiManager.mainUiImages.draw(g, 22, barX - 21, petBarY + 12, 0, 36);
                    UiManager.drawGlyphString(expText, g, barX + 26, petBarY + 11, 36, -1);
                    if (!armed) {
                        resistPanel.render(g);
                    }
                }
                break;
            case TAB_ABILITY:
                if (!armed) {
                    abilityPanel.render(g);
                }
                break;
            case TAB_EXPAND:
                // col2X is panelX + col1X, 20 px in when panelX is 0; each row steps down by
                // fontHeight + 1.
                int col1X = panelX + 20;
                int col2X = panelX + col1X;
                int curY = contentY + 5;
                // Label width, including its padding spaces, sets where every value is drawn.
                int labelW = ConnectTask.fontMetrics.stringWidth("财   富 :  ");
                g.setColor(16777215);
                g.drawString("财   富 :", col2X, curY, 20);
                UiManager.drawCoinsPlain(g, player.experience, col2X + labelW, curY + 5, 0, 20);
                
                
                
                col2X = panelX + col1X;
                curY += ConnectTask.fontHeight + 1;
                g.setColor(16777215);
                g.drawString("伴   侣：", col2X, curY, 20);
                g.drawString(companionName, col2X + labelW, curY, 20);
                
                
                
                col2X = panelX + col1X;
                curY += ConnectTask.fontHeight + 1;
                g.drawString("公   会：", col2X, curY, 20);
                g.drawString(player.title, col2X + labelW, curY, 20);
                
                
                col2X = panelX + col1X;
                curY += ConnectTask.fontHeight + 1;
                g.drawString("称   号：", col2X, curY, 20);
                int fieldX = col2X + labelW;
                drawInsetBox(g, fieldX, curY - 2, (GameCanvas.screenWidth >> 1) + 40, ConnectTask.fontHeight + 2, 16771473, 16183208);
                inputField.drawAt(g, fieldX + 5, curY, 11134198, 2892322);
                
                
                col2X = panelX + col1X;
                curY += ConnectTask.fontHeight + 1;
                g.setColor(16777215);
                g.drawString("pk胜数：", col2X, curY, 20);
                UiManager.drawGlyphString(Integer.toString(player.pkWins), g, col2X + labelW, curY + 5, 20, 0);
                
                col2X = panelX + col1X;
                curY += ConnectTask.fontHeight + 1;
                g.drawString("pk胜率：", col2X, curY, 20);
                // Win rate as a whole percent, 0 when no fights are recorded; e.g. 3 wins and 1
                // loss give 300 / 4 = 75.
                UiManager.drawGlyphString(Integer.toString((player.pkLosses + player.pkWins != 0 ? player.pkWins * 100 / (player.pkLosses + player.pkWins) : 0)), g, col2X + labelW, curY + 5, 20, 0);
                
                // the second column starts back on the previous row
                col2X = panelX + col1X + (GameCanvas.screenWidth >> 1);
                // This puts pkValue beside the pk wins row and honor beside the pk rate row, so
                // the second column adds no height.
                curY -= ConnectTask.fontHeight + 1;
                g.drawString("罪恶点：", col2X, curY, 20);
                UiManager.drawGlyphString(Integer.toString(player.pkValue), g, col2X + labelW, curY + 5, 20, 0);
                
                
                col2X = panelX + col1X + (GameCanvas.screenWidth >> 1);
                curY += ConnectTask.fontHeight + 1;
                g.drawString("荣誉点：", col2X, curY, 20);
                UiManager.drawGlyphString(Integer.toString(player.honor), g, col2X + labelW, curY + 5, 20, 0);
                
                
                // The button row lands at contentY + 5 plus six row steps plus 5, the same y onTap
                // recomputes for its touch test.
                curY += ConnectTask.fontHeight + 1;
                int btnY = curY + 5;
                drawInsetBox(g, 10, btnY, buttonWidth, rowHeight, 16369268, 16183208);
                // Centres equipLabel in the left button; the right label reuses this offset
                // shifted by buttonWidth, which centres unequipLabel only while both labels
                // measure the same width.
                int btnTextX = (10 + (buttonWidth >> 1)) - (ConnectTask.fontMetrics.stringWidth(equipLabel) >> 1);
                UiManager.drawStyledText(g, equipLabel, btnTextX, btnY + 4, 11134198, 2892322, 20);
                drawInsetBox(g, 10 + buttonWidth, btnY, buttonWidth, rowHeight, 16369268, 16183208);
                int btnTextX2 = btnTextX + buttonWidth;
                UiManager.drawStyledText(g, unequipLabel, btnTextX2, btnY + 4, 11134198, 2892322, 20);
                if (!armed) {
                    titlePanel.render(g);
                }
                break;
            case TAB_UPGRADE:
                if (!armed) {
                    growthPanel.render(g);
                    // The free-points box sits at listY, above growthPanel, which starts two lines
                    // lower.
                    int dialogX = panelX + 20;
                    int dialogY = listY;
                    int dialogW = 150;
                    int dialogH = rowHeight;
                    drawPressedFrame(g, dialogX, dialogY, dialogW, dialogH);
                    int textX = dialogX + 10;
                    int textY = dialogY + 5;
                    UiManager.drawStyledText(g, "可用点数", textX, textY, 11134198, 2892322, 20);
                    // The count is drawn after the label's width plus 40 px.
                    UiManager.drawGlyphString(Integer.toString(freePoints), g, textX + ConnectTask.fontMetrics.stringWidth("可用点数") + 30 + 10, dialogY + 10, 20, -1);
                    // The confirm box is centred horizontally and ends 5 px above the bottom edge.
                    drawTitledBox(g, "确  定", (GameCanvas.screenWidth - buttonWidth) >> 1, (GameCanvas.screenHeight - 5) - rowHeight, buttonWidth, rowHeight);
                }
                // The key pad is drawn last so it covers the page, and it is drawn even when
                // armed.
                if (Player.skillEnabled[5]) {
                    GameCanvas.keyScreen.render(g);
                }
                break;
        }
    }

    /**
     * Replaces the floors used by key 2 with the first five entries of attrs, which must hold at
     * least five; a lower floor lets points be taken back below the starting value.
     */
    public final void setAttrMinValues(int[] attrs) {
        for (int i = 0; i < attrMinValues.length; i++) {
            attrMinValues[i] = attrs[i];
        }
    }

    public final int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Returns the working array itself, so callers see later edits and any change they make alters
     * the edit.
     */
    public final int[] getAttrValues() {
        return attrValues;
    }

    /**
     * Runs loadStats first, so the array holds the player's current fields; it is the same array
     * the ability page reads.
     */
    public final int[] getStatValues() {
        loadStats();
        return statValues;
    }

    /**
     * Points left unspent in the current edit.
     */
    public final int getFreePoints() {
        return freePoints;
    }

    public final boolean isDirty() {
        return dirty;
    }
}
