/*
 * Lays out marked-up text in pages and draws it. parseText removes color tags (<c plus a hex
 * color, closed by </c>) and #n* animation markers, wraps the plain text to lineWidth, and records
 * each line's character offset, each tag's text, start and color, and each animation's line and x.
 * drawPage draws the current page's lines in a default color, then draws each tag's text over them
 * in that tag's color. The tag pieces are cached in the icon arrays until a page change or
 * clearIcons drops them. paginate builds a second pager over the same arrays with a different
 * first-page size.
 */
package com.melmelix.crown.ui;

import java.util.Vector;

import com.melmelix.crown.sprite.FrameCursor;
import com.melmelix.crown.net2.ConnectTask;
import com.melmelix.crown.net2.UiManager;

public final class TextPager {
    /** 与汉字等宽的空格串 */
    public static String wideSpace = " ";
    /** 显示时替换为wideSpace的占位符 */
    private static String pipeMark = "｜";
    /** 空格宽度 */
    private static int spaceWidth = ConnectTask.fontMetrics.stringWidth(" ");
    /** 替换#...*动画标记的占位空格串 */
    private static String indentPad = " ";
    /** 初始化完成标志 */
    private static boolean initDone = false;
    /**
     * Wrapped display lines, with each ｜ replaced by wideSpace. plainLines keeps the same lines
     * before that replacement.
     */
    public String[] lines;
    /**
     * tagNames, tagColors and tagOffsets are parallel arrays with one entry per closed color tag:
     * the tag's text, its color, and its start as a character position in the markup-free text.
     */
    private String[] tagNames;
    private int[] tagColors;
    /**
     * lineOffsets[i] is the sum of the lengths of all earlier lines, so line i covers positions
     * lineOffsets[i] up to lineOffsets[i] + lineLengths[i]. Both arrays are short, so positions
     * fit only up to 32767.
     */
    private short[] lineOffsets;
    private short[] lineLengths;
    private int[] tagOffsets;
    /**
     * Number of lines on page 0; each later page starts after these and holds linesPerPage lines.
     */
    private int pageStart;
    private int lineWidth;
    private int linesPerPage;
    /**
     * The cmask of the latest drawPage call. The shadow pass uses it as the color for cached tag
     * pieces.
     */
    private int drawColor;
    private String[] plainLines;
    /**
     * inlineWidgets, inlinePositions and inlineLines are parallel vectors: an animation widget,
     * its x in pixels from the line start, and the index of the line it sits on.
     */
    private Vector inlineWidgets;
    private Vector inlinePositions;
    private Vector inlineLines;
    private boolean hasInline = false;
    /**
     * Cache of the tag pieces drawn on the current page. Positions are relative to the draw
     * origin, so later draws at another x and y can reuse them.
     */
    private short[] iconX;
    private short[] iconY;
    private int[] iconColors;
    private String[] iconNames;
    private int pageCount;
    /**
     * Zero-based index of the page being drawn; nextPage and prevPage keep it between 0 and
     * pageCount - 1.
     */
    private int pageIndex;
    private int maxLineWidth;
    /**
     * -1 puts every line on one page; any other value allows maxHeight / lineHeight lines per
     * page.
     */
    private int maxHeight;

    /**
     * Leaves every array null, so lines must be filled (by paginate or setText) before any draw or
     * line query.
     */
    public TextPager() {
    }

    /**
     * 返回指定文本和样式标记的TextPager实例
     * @param text 指定的文本
     * @param lineWidth 限制的行宽
     * @param maxHeight 限制的最大高度，如果为-1则不限行数
     */
    public TextPager(String text, int lineWidth, int maxHeight) {
        // Both fields must be set before parseText, which reads them, and initPadding must run
        // first so the marker padding already has its final width.
        this.lineWidth = lineWidth;
        this.maxHeight = maxHeight;
        initPadding();

        // Any exception from parsing, such as a tag with no closing '>', a bad hex color or a
        // closing tag with no color, makes the pager show a fixed error message inside a color tag
        // instead.
        try {
            parseText(text);
        } catch (Exception e) {
            parseText("<cff0000>格式错误！</c>");
        }

    }

    /**
     * 返回包含指定字符偏移的行索引
     * @param offset int
     * @return int 行索引，找不到时为-1
     */
    private int lineIndexAt(int offset) {
        int index = -1;

        for(int i = 0; i < this.lineOffsets.length; ++i) {
            if (this.lineOffsets[i] <= offset && offset < this.lineOffsets[i] + lineLengths[i]) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * 去除<...>标签
     * @param text String
     * @param inline 为true时把#...*标记替换为占位空格
     * @return String
     */
    private static String stripMarkup(String text, boolean inline) {
        // Drops everything from each '<' to the next '>'. With inline set, each span from '#' to
        // the next '*' becomes indentPad. Example: "a<c1a>b</c>#3*c" gives "ab" + indentPad + "c".
        // A missing closing character makes charAt throw StringIndexOutOfBoundsException.
        int len = text.length();
        StringBuffer buf = new StringBuffer();
        int i = 0;

        while (i < len) {
            char ch = text.charAt(i);
            if (inline) {
                if (ch == '<') {
                    while (text.charAt(i) != '>') {
                        ++i;
                    }
                    i++;
                } else if (text.charAt(i) == '#') {
                    while (text.charAt(i) != '*') {
                        ++i;
                    }
                    i++;
                    buf.append(indentPad);
                } else {
                    buf.append(ch);
                    i++;
                }
            } else if (ch == '<') {
                while (text.charAt(i) != '>') {
                    ++i;
                }
                i++;
            } else {
                buf.append(ch);
                i++;
            }
        }

        return buf.toString();
    }

    /**
     * 原始绘制函数
     * @param g Graphics
     * @param x int
     * @param y int
     * @param cdefault int
     * @param cmask int
     * @param multicolor boolean
     * @param mask boolean
     * @param outliner boolean
     */
    private void drawPage(javax.microedition.ui.Graphics g, int x, int y, int cdefault, int cmask, boolean multicolor, boolean mask, boolean outliner) {
    	// An empty text draws nothing and leaves the icon cache as it is.
    	if (this.lines.length == 0) {
            return;
        }

        int offset;
        int put;
        int start;
        int stop;
        if (pageIndex == 0) {
            start = 0;
            stop = pageStart + 0;
        } else {
            start = pageStart + linesPerPage * (pageIndex - 1);
            stop = start + linesPerPage;
        }

        // firstIndex and maxIndex bound the character range of the drawn lines; maxIndex grows by
        // each line's length in the loop, and tags outside the range are skipped below.
        int firstIndex = 0 + this.lineOffsets[start];
        int maxIndex = firstIndex;
        offset = y;
        this.drawColor = cmask;
        for (int i = start; i < stop && i < this.lines.length; ++i) {
            // Each widget on this line is drawn 16 below the line top and moved on one frame per
            // drawPage call, so drawShadowed, which calls drawPage twice, moves it two frames.
            if (hasInline) {
            	int len;
                for (len = this.inlineWidgets.size() - 1; len >= 0; --len) {
                    FrameCursor widget = (FrameCursor) this.inlineWidgets.elementAt(len);
                    put = x + (Integer) this.inlinePositions.elementAt(len);
                    if ((Integer) this.inlineLines.elementAt(len) == i) {
                        widget.drawAt(g, (put), (offset + 15 + 1));
                        widget.nextFrame();
                    }
                }
            }

            // The whole line, tag text included, is drawn first in the default color; tag pieces
            // are drawn over it afterwards.
            if (multicolor) {
                UiManager.drawOutlinedText(g, lines[i], 0 + x, offset, cdefault, cmask);
            } else {
                g.setColor(cdefault);
                g.drawString(lines[i], 0 + x, offset, 20);
            }

            offset += ConnectTask.lineHeight;
            maxIndex += lineLengths[i];
        }

        // An outlined shadow pass draws no tag text at all. Otherwise the cached pieces are
        // redrawn if present, or else computed, drawn and cached.
        if (mask && outliner) {
            ;
        } else if (iconX != null && iconY != null) {
            // offset is reused here as the index into the cached pieces.
            for (offset = 0; offset < this.iconColors.length; ++offset) {
                if (outliner) {
                    int style = UiManager.currentOutlineStyle;
                    // Tag pieces drawn with an outline use style 1 whenever the current outline
                    // style is 2.
                    if (style == 2) {
                        style = 1;
                    }

                    UiManager.drawTextWithOutline(g, this.iconNames[offset], 0 + this.iconX[offset] + x, 0 + this.iconY[offset] + y, this.iconColors[offset], cmask, 20, style);
                } else if (multicolor) {
                    UiManager.drawOutlinedText(g, this.iconNames[offset], this.iconX[offset] + x, this.iconY[offset] + y, this.iconColors[offset], cmask);
                } else {
                    // In the shadow pass every cached piece takes the one shadow color; in the
                    // main pass each piece takes its own tag color.
                    if (mask) {
                        g.setColor(this.drawColor);
                    } else {
                        g.setColor(this.iconColors[offset]);
                    }

                    g.drawString(this.iconNames[offset], 0 + this.iconX[offset] + x, 0 + this.iconY[offset] + y, 20);
                }
            }
        } else {
            Vector xSet = new Vector();
            Vector ySet = new Vector();
            Vector namesSet = new Vector();
            Vector colorsSet = new Vector();
            if (this.tagColors != null) {
                for (int i = 0; i < this.tagColors.length; ++i) {
                    int tagOffset = this.tagOffsets[i];
                    int tagEnd = tagOffset + this.tagNames[i].length();
                    // A tag is used only if its span [tagOffset, tagEnd) overlaps the drawn range
                    // [firstIndex, maxIndex).
                    if (tagEnd > firstIndex && tagOffset < maxIndex) {
                        String fixedTagName = this.tagNames[i];
                        // A tag that starts on an earlier page loses its leading characters so it
                        // begins at the first drawn character.
                        if (tagOffset < firstIndex) {
                            fixedTagName = fixedTagName.substring(firstIndex - tagOffset);
                            tagOffset = firstIndex;
                        }

                        int consumed = 0;
                        if (mask) {
                            g.setColor(cmask);
                        } else {
                            g.setColor(this.tagColors[i]);
                        }

                        int nextIndex;
                        while ((nextIndex = this.lineIndexAt(tagOffset)) >= 0 && nextIndex < this.lines.length) {
                            int nextLineY = (nextIndex - start) * ConnectTask.lineHeight;
                            int nextX = this.lineOffsets[nextIndex];
                            int nextLineMaxIndex = nextX + this.lineLengths[nextIndex];
                            String fixedTagName0;
                            if (fixedTagName.length() + tagOffset - consumed > nextLineMaxIndex) {
                                fixedTagName0 = fixedTagName.substring(consumed, consumed + nextLineMaxIndex - tagOffset);
                            } else {
                                fixedTagName0 = fixedTagName.substring(consumed);
                            }

                            // Only pieces on this page's lines are drawn and cached, but pieces on
                            // other lines still advance consumed.
                            if (nextIndex - start >= 0 && nextIndex < stop) {
                                // The x of a piece is the pixel width of the unreplaced line text
                                // before it; a piece at the line start gets 0.
                                int realX = this.plainLines[nextIndex].substring(0, tagOffset - nextX).length() != 0 ? ConnectTask.fontMetrics.stringWidth(this.plainLines[nextIndex].substring(0, tagOffset - nextX)) : 0;
                                if (outliner) {
                                    int outlineStyle = UiManager.currentOutlineStyle;
                                    if (outlineStyle == 2) {
                                        outlineStyle = 1;
                                    }

                                    // Each branch records the piece relative to the origin, so the
                                    // shadow pass at x + 1, y + 1 and the main pass at x, y can
                                    // share one cache.
                                    xSet.addElement(new Short((short)realX));
                                    ySet.addElement(new Short((short)nextLineY));
                                    namesSet.addElement(fixedTagName0);
                                    colorsSet.addElement(new Integer(this.tagColors[i]));
                                    UiManager.drawTextWithOutline(g, fixedTagName0, 0 + realX + x, 0 + nextLineY + y, this.tagColors[i], cmask, 20, outlineStyle);
                                } else if (multicolor) {
                                    xSet.addElement(new Short((short)realX));
                                    ySet.addElement(new Short((short)nextLineY));
                                    namesSet.addElement(fixedTagName0);
                                    colorsSet.addElement(new Integer(this.tagColors[i]));
                                    UiManager.drawOutlinedText(g, fixedTagName0, realX + x, 0 + nextLineY + y, this.tagColors[i], cmask);
                                } else {
                                    xSet.addElement(new Short((short)realX));
                                    ySet.addElement(new Short((short)nextLineY));
                                    namesSet.addElement(fixedTagName0);
                                    colorsSet.addElement(new Integer(this.tagColors[i]));
                                    g.drawString(fixedTagName0, realX + x, 0 + nextLineY + y, 20);
                                }
                            }

                            // Moves to the start of the next line; the tag is done once tagOffset
                            // reaches tagEnd.
                            consumed += nextLineMaxIndex - tagOffset;
                            tagOffset += nextLineMaxIndex - tagOffset;
                            if (tagOffset >= tagEnd) {
                                break;
                            }
                        }
                    }
                }

                // The cache arrays are built even when empty, so later draws of this page skip the
                // computation above.
                this.iconX = new short[xSet.size()];

                for (int i = 0; i < xSet.size(); ++i) {
                    this.iconX[i] = (Short) xSet.elementAt(i);
                }

                this.iconY = new short[ySet.size()];

                for (int i = 0; i < ySet.size(); ++i) {
                    this.iconY[i] = (Short) ySet.elementAt(i);
                }

                this.iconNames = new String[namesSet.size()];

                for (int i = 0; i < namesSet.size(); ++i) {
                    this.iconNames[i] = (String) namesSet.elementAt(i);
                }

                this.iconColors = new int[colorsSet.size()];

                for (int i = 0; i < colorsSet.size(); ++i) {
                    this.iconColors[i] = (Integer) colorsSet.elementAt(i);
                }

            }
        }
    }

    /**
     * 测试指定的标记文本是否可以被解析
     * @param input String
     * @return boolean
     */
    public static boolean canParse(String input) {
        // Parses on a throwaway pager whose lineWidth and maxHeight stay 0. The result only
        // reports whether parsing completed without an exception.
        TextPager pager = new TextPager();
        boolean yes = false;

        try {
            pager.parseText(input);
            yes = true;
        } catch (Exception e) {
            ;
        }

        return yes;
    }

    /**
     * 解析带颜色标签和#...*动画标记的文本
     * @param input String
     */
    private void parseText(String input) {
        // Three views of the input are used. The text with tags removed and markers padded is
        // wrapped and drawn. toParse keeps tags but pads markers, so tag offsets count each marker
        // as indentPad, as the wrapped text does. A second wrap with markers kept finds the
        // animations.
        String plainLines = TextPager.stripMarkup(input, true);
        int i = 0;
        int len = input.length();
        StringBuffer toParse = new StringBuffer();

        while (i < len) {
            char ch = input.charAt(i);
            if (input.charAt(i) == '#') {
                while (input.charAt(i) != '*') {
                    ++i;
                }
                i++;
                toParse.append(TextPager.indentPad);
            } else {
                toParse.append(ch);
                i++;
            }
        }

        this.parseTags(toParse.toString());
        String[] lines = ConnectTask.wrapText(plainLines, this.lineWidth, ConnectTask.fontMetrics);
        // Example: maxHeight 100 and lineHeight 16 give 6 lines per page; a result of 0 is raised
        // to 1.
        if (this.maxHeight == -1) {
            this.linesPerPage = lines.length;
        } else {
            this.linesPerPage = this.maxHeight / ConnectTask.lineHeight;
        }

        if (this.linesPerPage <= 0) {
            this.linesPerPage = 1;
        }

        // The first page gets the same size as the others, and pageCount rounds up: 14 lines at 6
        // per page gives 2 + 1 = 3 pages.
        this.pageStart = this.linesPerPage;
        this.pageCount = lines.length / this.linesPerPage;
        if (lines.length % this.linesPerPage != 0) {
            this.pageCount += 1;
        }

        this.pageIndex = 0;
        this.lines = lines;
        this.lineOffsets = new short[lines.length];
        this.lineLengths = new short[lines.length];

        int lineWidth;
        // Offsets are running sums of the line lengths; the widest line's pixel width is kept in
        // maxLineWidth.
        for (i = 0; i < lines.length; ++i) {
            if (i > 0) {
                this.lineOffsets[i] = (short)(this.lineOffsets[i - 1] + this.lineLengths[i - 1]);
                this.lineLengths[i] = (short)lines[i].length();
            } else {
                short MSG_SEG_PRE = 0;
                this.lineOffsets[i] = MSG_SEG_PRE;
                this.lineLengths[i] = (short)lines[i].length();
            }

            lineWidth = ConnectTask.fontMetrics.stringWidth(lines[i]);
            if (lineWidth > this.maxLineWidth) {
                this.maxLineWidth = lineWidth;
            }
        }

        // The copy is taken before ｜ is replaced, so tag x positions are measured on the
        // unreplaced text.
        this.plainLines = new String[this.lines.length];
        System.arraycopy(this.lines, 0, this.plainLines, 0, this.plainLines.length);

        for (i = 0; i < this.lines.length; ++i) {
            this.lines[i] = ConnectTask.replaceAll(pipeMark, TextPager.wideSpace, this.lines[i]);
        }

        // Animations are found by wrapping again with tags removed but markers kept, then scanning
        // each line for '#'.
        if (input.indexOf("#") >= 0) {
            lines = ConnectTask.wrapText(TextPager.stripMarkup(input, false), this.lineWidth, ConnectTask.fontMetrics);

            for (i = 0; i < lines.length; ++i) {
                if (lines[i].indexOf("#") != -1) {
                    if (this.inlineWidgets == null) {
                        this.inlineWidgets = new Vector();
                    }

                    if (this.inlinePositions == null) {
                        this.inlinePositions = new Vector();
                    }

                    if (this.inlineLines == null) {
                        this.inlineLines = new Vector();
                    }

                    len = 0;

                    for (; len < lines[i].length(); ++len) {
                        try {
                            if (lines[i].charAt(len) == '#') {
                                // lineWidth is reused here to hold the index of the closing '*'.
                                lineWidth = lines[i].indexOf("*", len + 1);
                                // The trimmed text between the markers is the sequence number; a
                                // non-number throws and is caught below.
                                int animID = Integer.parseInt(lines[i].substring(len + 1, lineWidth).trim());
                                FrameCursor widget = new FrameCursor();
                                widget = FrameCursor.create(UiManager.emoteFaceActionSet, 0, 0, 0, true);
                                widget.setSequence(animID);
                                // The marker is replaced by indentPad, and the widget's x is the
                                // pixel width of the line text before it.
                                lines[i] = lines[i].substring(0, len) + TextPager.indentPad + lines[i].substring(lineWidth + 1);
                                this.inlineWidgets.addElement(widget);
                                this.inlinePositions.addElement(new Integer(ConnectTask.fontMetrics.stringWidth(lines[i].substring(0, len))));
                                this.inlineLines.addElement(new Integer(i));
                                this.hasInline = true;
                                // 自增后从原'*'所在位置继续扫描
                                len = lineWidth - 1;
                            }
                        } catch (Exception e) {
                            // 无法解析的标记跳过一个字符
                        }
                    }
                }
            }
        }
    }

    /**
     * 提取颜色标签
     * @param input String 输入串
     * @return String 原始串
     */
    private String parseTags(String input) {
        // Walks the input once. "<c" starts a color read as hex up to '>'; "</" ends the tag, with
        // i += 3 landing on the closing '>' and the loop step passing it. On the close, a
        // non-empty collected text is recorded with its start offset and color. Any other '<'
        // counts as text. The scratch arrays are sized to the input length, an upper bound on the
        // tag count. Example: "ab<c1a>xy</c>" records "xy" at offset 2 with color 26.
        int len = input.length();
        StringBuffer plainRaw = new StringBuffer();
        int[] offsets = new int[len];
        String[] names = new String[len];
        int[] colors = new int[len];
        Integer current = null;
        int activeTags = 0;
        int plainOffset = 0;
        boolean lastWasPlain = true;
        String buffer = "";

        int putIn;
        for (int i = 0; i < len; ++i) {
            if (input.charAt(i) == '<') {
                if (input.charAt(i + 1) == 'c') {
                    i += 2;

                    StringBuffer colorBuf;
                    for (colorBuf = new StringBuffer(); input.charAt(i) != '>'; ++i) {
                        colorBuf.append(input.charAt(i));
                    }

                    // Invalid hex throws NumberFormatException, which reaches the caller's catch.
                    Integer newColor = new Integer(Integer.parseInt(colorBuf.toString(), 16));
                    current = newColor;
                    plainRaw.append(buffer);
                    buffer = "";
                    lastWasPlain = false;
                    continue;
                }

                if (input.charAt(i + 1) == '/') {
                    i += 3;
                    if (!buffer.equals("")) {
                        // 按标签文本宽度补充空格
                        putIn = ConnectTask.fontMetrics.stringWidth(buffer) / spaceWidth;
                        // The space count rounds up: a width of 20 with spaces 3 wide gives 6 + 1
                        // = 7 spaces.
                        if (ConnectTask.fontMetrics.stringWidth(buffer) % spaceWidth != 0) {
                            putIn += 1;
                        }

                        for (int ii = 0; ii < putIn; ++ii) {
                            plainRaw.append(" ");
                        }
                        offsets[activeTags] = plainOffset;
                        plainOffset += buffer.length();
                        names[activeTags] = buffer;
                        // A close that has collected text but no color before it unboxes a null
                        // here and throws, which the callers catch.
                        colors[activeTags] = current;
                        ++activeTags;
                        buffer = "";
                    }

                    current = null;
                    lastWasPlain = true;
                    continue;
                }
            }

            char ch = input.charAt(i);
            if (ch == '\n' && buffer == "" && !lastWasPlain) {
                buffer = new StringBuilder(String.valueOf(buffer)).append(ch).toString();
            } else {
                if (ch != '\n') {
                    if (!lastWasPlain) {
                        buffer = new StringBuilder(String.valueOf(buffer)).append(ch).toString();
                    } else  {
                        // Plain characters advance plainOffset one at a time, tag text advances it
                        // by its length when the tag closes, and '\n' never advances it.
                        ++plainOffset;
                        buffer = new StringBuilder(String.valueOf(buffer)).append(ch).toString();
                    }
                }

                // The last character flushes the pending text into the returned string.
                if (i == input.length() - 1) {
                    plainRaw.append(buffer);
                    buffer = "";
                }
            }
        }

        // Copies only the used part of the scratch arrays; with no tags the arrays are empty
        // rather than null.
        this.tagColors = new int[activeTags];
        this.tagOffsets = new int[activeTags];
        this.tagNames = new String[activeTags];
        if (activeTags > 0) {
            System.arraycopy(colors, 0, this.tagColors, 0, activeTags);
            System.arraycopy(offsets, 0, this.tagOffsets, 0, activeTags);
            System.arraycopy(names, 0, this.tagNames, 0, activeTags);
        }

        return plainRaw.toString();
    }

    /**
     * 初始化占位空格串
     */
    private static void initPadding() {
        // Runs once per process. Example: spaces 4 wide give 15 / 4 = 3, so 4 spaces (16) are used
        // as marker padding. A character 16 wide gives 4 spaces for wideSpace; the division rounds
        // down, so the result can be narrower than the character.
        if (!initDone) {
            //动画标记占位
            int sw = ConnectTask.fontMetrics.stringWidth(" ");
            int nups = 15 / sw;
            if (sw < 15) {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i <= nups; ++i) {
                    sb.append(" ");
                }
                indentPad = sb.toString();
            }
            //与汉字等宽的空格
            int fw = ConnectTask.fontMetrics.stringWidth(wideSpace);
            int w = ConnectTask.fontMetrics.stringWidth("字");
            int nupw = w / fw;
            if (fw < w) {
                StringBuffer sw2 = new StringBuffer();
                for (int i = 0; i < nupw; ++i) {
                    sw2.append(" ");
                }
                wideSpace = sw2.toString();
            }
            initDone = true;
        }

    }

    /**
     * 分页函数
     * @param offset int 首页行数
     * @param charsPerPage int 每页行数
     * @param atPage int
     * @return TextPager
     */
    public final TextPager paginate(int offset, int charsPerPage, int atPage) {
        // The new pager shares this one's arrays and widget vectors by reference, so the widgets'
        // frames advance for both. pageCount is 1 plus the rounded-up rest: 14 lines, offset 4 and
        // 5 per page give 1 + 2 = 3 pages. charsPerPage must be above 0.
        TextPager pgr = new TextPager();
        pgr.lines = this.lines;
        pgr.pageStart = offset;
        pgr.linesPerPage = charsPerPage;
        pgr.pageCount = 1;
        int rest = pgr.lines.length - pgr.pageStart;
        if (rest > 0) {
            pgr.pageCount += rest / pgr.linesPerPage;
            if (rest % pgr.linesPerPage != 0) {
                pgr.pageCount += 1;
            }
        }

        pgr.pageIndex = atPage;
        pgr.lineOffsets = this.lineOffsets;
        pgr.lineLengths = this.lineLengths;
        pgr.tagColors = this.tagColors;
        pgr.tagNames = this.tagNames;
        pgr.tagOffsets = this.tagOffsets;
        pgr.lineWidth = this.lineWidth;
        pgr.plainLines = this.plainLines;
        pgr.inlinePositions = this.inlinePositions;
        pgr.inlineLines = this.inlineLines;
        pgr.hasInline = this.hasInline;
        pgr.maxLineWidth = this.maxLineWidth;
        pgr.inlineWidgets = this.inlineWidgets;
        // The cache starts empty so the new pager works out its own tag pieces.
        pgr.iconX = null;
        pgr.iconY = null;
        pgr.iconColors = null;
        pgr.iconNames = null;
        return pgr;
    }

    public final void draw(javax.microedition.ui.Graphics g, int y) {
        // Draws at x 15 with fixed main and shadow colors and no outline.
        this.drawShadowed(g, 15, y, 16367441, 7480080, false);
    }

    /**
     * 绘制无样式文本
     * @param g Graphics
     * @param x int
     * @param y int
     * @param color int
     */
    public final void drawAt(javax.microedition.ui.Graphics g, int x, int y, int color) {
        // A single pass: lines in the given color and tag text in each tag's own color.
        this.drawPage(g, x, y, color, 0, false, false, false);
    }

    /**
     * int cdeault, 默认色
     * int cmask, <c.../>
     * @param g Graphics
     * @param x int
     * @param y int
     * @param cdefault int
     * @param cmask int
     */
    public final void drawColored(javax.microedition.ui.Graphics g, int x, int y, int cdefault, int cmask) {
        // Lines and tags are drawn with UiManager.drawOutlinedText, using cmask as the second
        // color.
        this.drawPage(g, x, y, cdefault, cmask, true, false, false);
    }

    /**
     * 阴影
     * @param g Graphics
     * @param x int
     * @param y int
     * @param cdefault int
     * @param cmask int
     * @param outliner boolean
     */
    public final void drawShadowed(javax.microedition.ui.Graphics g, int x, int y, int cdefault, int cmask, boolean outliner) {
        // The shadow pass runs first, one pixel right and down, so the main pass lands on top of
        // it.
        this.drawPage(g, x + 1, y + 1, cmask, cmask, false, true, outliner);
        this.drawPage(g, x, y, cdefault, cdefault, false, false, outliner);
    }

    public final boolean hasNextPage() {
        return pageIndex < pageCount - 1;
    }

    public final boolean hasPreviousPage() {
        return pageIndex > 0;
    }

    public final void setText(String input) {
        try {
            // Parses again with the current lineWidth and maxHeight; a failure shows the fixed
            // error message instead.
            this.parseText(input);
        } catch (Exception e) {
            this.parseText("<cff0000>格式错误！</c>");
        }

    }

    /**
     * 返回文本所占窗口行数
     * @return int
     */
    public final int getLinesPerPage() {
        return this.linesPerPage;
    }

    public final String[] getLines() {
        return this.lines;
    }

    public final int getLineWidth() {
        return this.lineWidth;
    }

    public final int getLineCount() {
        return this.lines.length;
    }

    /**
     * 清理页
     */
    public final void clearIcons() {
        // The next draw works out the tag pieces again for the current page.
        this.iconX = null;
        this.iconY = null;
        this.iconColors = null;
        this.iconNames = null;
    }

    public final void nextPage() {
        // Stops at the last page; the cache is dropped because its pieces belong to the old page.
        ++this.pageIndex;
        if (this.pageIndex >= this.pageCount) {
            this.pageIndex = this.pageCount - 1;
        }

        this.clearIcons();
    }

    public final void prevPage() {
        --this.pageIndex;
        if (this.pageIndex < 0) {
            this.pageIndex = 0;
        }

        this.clearIcons();
    }

    /**
     * 返回当前页的行数
     * @return int
     */
    public final int pageCharCount() {
        // Returns the number of lines on the current page. Example: 14 lines, pageStart 6 and
        // linesPerPage 6 on page 2 give start 12 and end 18, which is capped to 14, so the result
        // is 2.
        int start;
        if (this.pageIndex == 0) {
            start = 0;
        } else {
            start = this.pageStart + linesPerPage * (this.pageIndex - 1);
        }

        int end = start + (this.pageIndex == 0 ? this.pageStart : linesPerPage);
        if (end > this.lines.length) {
            end = this.lines.length;
        }

        return end - start;
    }

    public final int getPageIndex() {
        return this.pageIndex;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    public final int getMaxLineWidth() {
        return this.maxLineWidth;
    }
}
