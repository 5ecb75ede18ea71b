package com.welrator.reader;

import com.welrator.font.BitmapFont;
import com.welrator.font.FontCache;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Renders a page of text to the display.
 */
public final class TextPageRenderer {
    /**
     * The display bounds.
     */
    private int originX, originY, lineWidth, blockHeight, viewWidth, viewHeight;

    /**
     * The background color.
     */
    private int backgroundColor;

    /**
     * The display orientation.
     */
    private int orientation;

    /**
     * The text font used for rendering.
     */
    private BitmapFont textFont;

    /**
     * The title font.
     */
    private BitmapFont titleFont;

    /**
     * The page number font.
     */
    private BitmapFont pageNumberFont;

    /**
     * The bookmark image.
     */
    private Image bookmarkImage;

    /**
     * The standard font size.
     */
    private int fontSize;

    /**
     * The left margin.
     */
    private int contentLeft;

    /**
     * The right margin.
     */
    private int contentRight;

    /**
     * The top margin.
     */
    private int contentTop;

    /**
     * The bottom margin.
     */
    private int contentBottom;

    /**
     * The right margin for the page number indicator.
     */
    private int indicatorRight;

    /**
     * The font stack.
     */
    private BitmapFont[] fontStack;

    /**
     * The rendered line buffers.
     */
    private StringBuffer[] lineBuffers;

    /**
     * The buffer for the current word.
     */
    private StringBuffer wordBuffer;

    /**
     * The buffer for holding xref text.
     */
    private StringBuffer plainTextBuffer;

    /**
     * The markup enabled flag.
     */
    private boolean markupEnabled;

    /**
     * The highlighting state.
     */
    private boolean highlighting;

    /**
     * The scroll direction flag.
     */
    private boolean reverseScroll;

    /**
     * Constructs a text page renderer.
     */
    public TextPageRenderer() {
        // Preallocate the buffers...
        fontStack = new BitmapFont[20];
        // One buffer per font-stack level; each bold or italic toggle advances a level without
        // bound checks, so a line holding more than nineteen toggles overruns both arrays.
        lineBuffers = new StringBuffer[20];
        for (int i = 0; i < lineBuffers.length; ++i)
            lineBuffers[i] = new StringBuffer();
        wordBuffer = new StringBuffer();
        plainTextBuffer = new StringBuffer();

        // Use the default orientation...
        orientation = 1;
        fontSize = 12;
        // The text and title fonts start identical at the default size; setFont later replaces
        // only the text font.
        textFont = FontCache.getInstance().getFont(fontSize, 0, orientation, 0);
        titleFont = FontCache.getInstance().getFont(fontSize, 0, orientation, 0);
        pageNumberFont = FontCache.getInstance().getFont(9, 0, orientation, 0);
    }

    /**
     * Sets the markup enabled flag.
     *
     * @param value true if markup elements are enabled
     */
    public final void setMarkupEnabled(boolean value) {
        markupEnabled = value;
    }

    /**
     * Sets the bounds of the drawing area.
     *
     * @param x the x origin
     * @param y the y origin
     * @param width the width
     * @param height the height
     */
    public final void setBounds(int x, int y, int width, int height) {
        originX = x;
        originY = y;
        viewWidth = width;
        viewHeight = height;
        // Bounds and orientation together decide which screen axis the text runs along, so the
        // derived widths and margins are recomputed whenever either changes.
        applyOrientation();
    }

    /**
     * Sets the background color.
     *
     * @param value the RGB background color
     */
    public final void setBackgroundColor(int value) {
        backgroundColor = value;
    }

    /**
     * Sets the display orientation.
     *
     * @param newOrientation the new display orientation
     */
    public final void setOrientation(int newOrientation) {
        orientation = newOrientation;
        applyOrientation();
        // Cached fonts carry their own orientation mode, so each one is told about the change to
        // draw glyphs rotated to match.
        textFont.setMode(orientation);
        titleFont.setMode(orientation);
        pageNumberFont.setMode(orientation);
    }

    /**
     * Returns the display orientation.
     *
     * @return the display orientation
     */
    public final int getOrientation() {
        return orientation;
    }

    /**
     * Returns the block height.
     *
     * @return the height of a screenful of text
     */
    public final int getBlockHeight() {
        return blockHeight;
    }

    /**
     * Returns the line width.
     *
     * @return the width of a maximum length line
     */
    public final int getLineWidth() {
        return lineWidth;
    }

    /**
     * Sets the font, to be used for rendering.
     *
     * @param font the base content font
     */
    public final void setFont(BitmapFont font) {
        fontSize = font.getSize();
        textFont = font;
        // Margins depend on the font's line height and its advance for 'A', so a font change must
        // recompute them.
        computeMargins();
    }

    /**
     * Orientation 1 lays lines along the screen's x axis; any other value swaps the axes, so a
     * line runs down the screen and a page fills across it.
     */
    private void applyOrientation() {
        // Determine the book width...
        if (orientation == 1) {
            lineWidth = viewWidth;
            blockHeight = viewHeight;
        } else {
            lineWidth = viewHeight;
            blockHeight = viewWidth;
        }

        // Determine the margins...
        if (textFont != null)
            computeMargins();
    }

    private void computeMargins() {
        int lineHeight = textFont.getHeight();
        contentTop = originY;
        // Two line heights are held back at the bottom for the page indicator; with a 14 pixel
        // line and a 320 pixel block at origin 0, text stops at 292.
        contentBottom = originY + blockHeight - lineHeight * 2;
        // The left inset is one 'A' advance; the indicator keeps the same inset on the right,
        // while text may run to the full line width.
        int left = textFont.getCharAdvance('A');
        contentLeft = originX + left;
        indicatorRight = originX + lineWidth - left;
        contentRight = originX + lineWidth;
    }

    /**
     * The cursor coordinates.
     */
    private int cursorX, cursorEnd, cursorLine, previousCursorX;

    /**
     * The selected text.
     */
    private String selectedText;

    /**
     * The width of the selected text.
     */
    private int selectedWidth;

    /**
     * Turns text highlighting on or off.
     *
     * @param value the highlighting state
     */
    public final void setHighlighting(boolean value) {
        highlighting = value;

        // Initialize the cursor...
        selectedText = null;
        // The cursor starts at the first glyph of the top line; cursorLine holds a text baseline,
        // so it matches lineY values produced by renderText.
        cursorX = contentLeft;
        cursorEnd = contentLeft + 1;
        cursorLine = contentTop + textFont.getAscent();
        // A negative value means no cursor position is saved for restoring after a short line.
        previousCursorX = -1;
    }

    /**
     * Returns the highlighting state.
     *
     * @return true if highlighting is enabled
     */
    public final boolean isHighlighting() {
        return (highlighting);
    }

    /**
     * Moves the selection cursor up one line.
     */
    public final void moveCursorUp() {
        // The top baseline is contentTop plus the ascent, so the cursor stops at the first line.
        if (cursorLine > contentTop + textFont.getAscent()) {
            int lineHeight = textFont.getHeight();
            cursorLine -= lineHeight;
            if (cursorLine < 0)
                cursorLine = 0;
            selectedText = null;

            // Restore the cursor after skipping a small line...
            if (previousCursorX >= 0) {
                cursorX = previousCursorX;
                previousCursorX = -1;
            }
        }
        // Vertical moves and rightward moves select the word at or after the cursor; only moving
        // left sets reverse scanning.
        reverseScroll = false;
    }

    /**
     * Moves the selection cursor down one line.
     */
    public final void moveCursorDown() {
        int lineHeight = textFont.getHeight();
        // The last usable baseline sits one line above contentBottom, matching where renderText
        // stops drawing.
        if (cursorLine < contentBottom - lineHeight) {
            cursorLine += lineHeight;
            selectedText = null;

            // Restore the cursor after skipping a small line...
            if (previousCursorX >= 0) {
                cursorX = previousCursorX;
                previousCursorX = -1;
            }
        }
        reverseScroll = false;
    }

    /**
     * Moves the selection cursor to the left.
     */
    public final void moveCursorLeft() {
        if (cursorX > contentLeft) {
            // Moves left by a fixed 8 pixels rather than a word, so several presses may be needed
            // to reach the previous word; renderText then snaps the selection to the word found.
            cursorX -= 8;
            if (cursorX < contentLeft) {
                cursorX = contentLeft;
                selectedText = null;
            }
            reverseScroll = true;
            previousCursorX = -1;
        }
    }

    /**
     * Moves the selection cursor right one word.
     */
    public final void moveCursorRight() {
        // Moving right needs a current selection, since the step size is the selected word's
        // width; with nothing selected the cursor stays put.
        if (selectedText != null && cursorX + selectedWidth < contentRight) {
            cursorX += selectedWidth;
            selectedText = null;
        }
        reverseScroll = false;
        // Any horizontal move drops the saved position, so a later vertical move keeps the new
        // column.
        previousCursorX = -1;
    }

    /**
     * Returns the currently selected text.
     *
     * @return the selected text, or null if nothing is selected
     */
    public final String getSelectedText() {
        return selectedText;
    }

    /**
     * Chooses the current word to the right of the cursor.
     *
     * @param font the current font
     * @param text the text to be searched
     * @param x the text x position
     * @return true if a word was found
     */
    private boolean selectNextWord(BitmapFont font, StringBuffer text, int x) {
        boolean found = false;

        // Scan for the word boundaries...
        int inWord = 0, wordEnd = 0, wordStart = 0;
        int checkX = x, endX = x;
        int j = 0;
        // Stops at the first selected word; j is left one past the character that ended the
        // search.
        for (int length = text.length(); !found && j < length; ++j) {
            char c = text.charAt(j);
            // These punctuation and whitespace characters end a word; everything else, including
            // apostrophes and digits, counts as part of one.
            switch (c) {
                case '\n':
                case '\r':
                case ' ':
                case '!':
                case '"':
                case '(':
                case ')':
                case '+':
                case ',':
                case '-':
                case '.':
                case '/':
                case ':':
                case ';':
                case '<':
                case '=':
                case '>':
                case '?':
                case '[':
                case '\\':
                case ']':
                case '_':
                case '`':
                case '{':
                case '|':
                case '}':
                    if (inWord != 0) {
                        inWord = 0;
                        wordEnd = j;
                        endX = checkX;

                        // Show the word...
                        cursorEnd = checkX;
                        // Moving forward, the first word ending past the cursor is chosen, so a
                        // cursor resting inside a word selects that word.
                        if (!reverseScroll && endX > cursorX) {
                            selectedText = text.toString().substring(wordStart, wordEnd);
                            selectedWidth = endX - x;
                            cursorX = x;
                            found = true;
                        }
                    }
                    break;
                default:
                    if (inWord == 0) {
                        // Check if the cursor is already past the word...
                        if (reverseScroll && checkX > cursorX) {
                            // wordStart and wordEnd still describe the previously completed word
                            // here; on the first word both are 0, giving an empty selection.
                            selectedText = text.toString().substring(wordStart, wordEnd);
                            selectedWidth = endX - x;
                            cursorX = x;
                            found = true;
                            break;
                        }
                        inWord = 1;
                        wordStart = j;
                        x = checkX;
                    }
                    break;
            }
            // checkX is the left pixel edge of the next character, advanced after the character is
            // classified so word bounds use the edge before it.
            checkX += font.getCharAdvance(c);
        }

        // Check if we're inside a word...
        if (inWord != 0 && j == text.length()) {
            wordEnd = j;
            endX = checkX;
            // Uses >= so a cursor at the very end of the run still selects the last word.
            if (endX >= cursorX) {
                selectedText = text.toString().substring(wordStart, wordEnd);
                selectedWidth = endX - x;
                cursorX = x;
                found = true;
            }

            // Show the word...
            cursorEnd = checkX;
        }
        return (found);
    }

    /**
     * Fills the background with the background color.
     *
     * @param g the graphics context to paint
     */
    public final synchronized void fillBackground(Graphics g) {
        // Clear the background...
        g.setColor(backgroundColor);
        // Clears the whole view from the screen origin, not from originX and originY.
        g.fillRect(0, 0, viewWidth, viewHeight);
    }

    /**
     * Renders text originating from the given starting offset, returning the
     * offset of the data in the page when the bottom of the drawing area is
     * reached or we run out of data.
     *
     * @param g the graphics context to paint or null to skip drawing
     * @param pageBuffer the data for the text page
     * @param start the start offset within the page data buffer for the text
     * @param segment the existing rendering hints, updated with the new hints
     * @return the offset at which rendering stopped
     */
    public final synchronized int renderText(Graphics g, byte[] pageBuffer,
            int start, Segment segment) {
        // Clear the background...
        if (g != null) {
            fillBackground(g);
            g.setColor(0xff000000);
        }

        // Select the beginning rendering state for this page...
        int leftEdge = contentLeft;
        int lineY = contentTop + textFont.getAscent();

        // Reset the font stack and line buffer...
        int style = segment.style, fontMode = 0;
        if ((style & 8) != 0)
            fontMode |= Font.STYLE_ITALIC;
        if ((style & 0x10) != 0)
            fontMode |= Font.STYLE_BOLD;
        BitmapFont font = FontCache.getInstance().getFont(fontSize, fontMode,
                orientation, 0);
        // Each style change starts a new level with its own buffer and font, so one visual line is
        // drawn as consecutive runs, one per level.
        int fontLevel = 0;
        fontStack[fontLevel] = font;
        int xpos = leftEdge;
        // Text may span from the left content inset to the full line width.
        int textMargin = contentRight - leftEdge;
        StringBuffer buffer = lineBuffers[fontLevel], word = wordBuffer,
                xref = plainTextBuffer;
        buffer.setLength(0);
        word.setLength(0);

        // Render until the page is full or the text runs out...
        int lineHeight = textFont.getHeight(), blockBottom = contentBottom;
        // nextPos is the read position; breakPos is the last word boundary, the offset returned so
        // the next page begins on a whole word; breakStyle is the style in effect there.
        int pageBufferLength = pageBuffer.length - start, lineWidth = 0,
        wordWidth = 0, nextPos = start, breakPos = start, breakStyle = style;
        boolean leadingSpace = true, aborted = false;
        while (!aborted && pageBufferLength > 0) {
            // Get the next character...
            char c = (char) (pageBuffer[nextPos++] & 255);
            --pageBufferLength;

            // Analyze and toggle any markup...
            if (markupEnabled) {
                try {
                    if (c == '\\') {
                        boolean displayPrevented = true;
                        leadingSpace = false;

                        // Commands are preceded by "\\"...
                        if (pageBufferLength == 0) {
                            // A command split across blocks continues in the next block; the
                            // returned offset then refers to the new block, which segment.block now
                            // holds.
                            DataBlock dataBlock = segment.loader.getPage(segment.block.getPageNumber() + 1, 0);
                            pageBuffer = dataBlock.getBytes();
                            segment.block = dataBlock;
                            pageBufferLength = pageBuffer.length;
                            breakPos = nextPos = 0;
                        }
                        // The byte after the backslash picks the command.
                        c = (char) (pageBuffer[nextPos++] & 255);
                        --pageBufferLength;
                        switch (c) {
                            // Check for single character tokens...
                            case 'B':
                            case 'b':
                                // Bold toggles close the current run, and the new level takes the
                                // toggled font.
                                style ^= 0x10;
                                fontMode ^= Font.STYLE_BOLD;
                                buffer.append(word);
                                word.setLength(0);
                                buffer = lineBuffers[++fontLevel];
                                buffer.setLength(0);
                                font = FontCache.getInstance().getFont(fontSize,
                                        fontMode, orientation, 0);
                                fontStack[fontLevel] = font;
                                break;
                            case 'U': {
                                // Decode a character given as four hex digits...
                                int value = 0;
                                int digits = 4;
                                do {
                                    if (pageBufferLength == 0) {
                                        // Request the next block of text...
                                        DataBlock dataBlock = segment.loader.getPage(segment.block.getPageNumber() + 1, 0);
                                        pageBuffer = dataBlock.getBytes();
                                        segment.block = dataBlock;
                                        pageBufferLength = pageBuffer.length;
                                        breakPos = nextPos = 0;
                                    }
                                    c = (char) (pageBuffer[nextPos++] & 255);
                                    --pageBufferLength;
                                    int digit;
                                    if (c >= '0' && c <= '9')
                                        digit = c - '0';
                                    else if (c >= 'A' && c <= 'F')
                                        digit = c - 'A' + 10;
                                    else if (c >= 'a' && c <= 'f')
                                        digit = c - 'a' + 10;
                                    else
                                        continue;
                                    value = value * 16 + digit;
                                } while (--digits > 0);
                                if ((c = normalizeChar(value)) != 0)
                                    displayPrevented = false;
                                break;
                            }
                            case 'a': {
                                // Decode a character given as three decimal digits...
                                int value = 0;
                                int digits = 3;
                                do {
                                    if (pageBufferLength == 0) {
                                        // Request the next block of text...
                                        DataBlock dataBlock = segment.loader.getPage(segment.block.getPageNumber() + 1, 0);
                                        pageBuffer = dataBlock.getBytes();
                                        segment.block = dataBlock;
                                        pageBufferLength = pageBuffer.length;
                                        breakPos = nextPos = 0;
                                    }
                                    c = (char) (pageBuffer[nextPos++] & 255);
                                    --pageBufferLength;
                                    // Non-digits count toward the three positions but add nothing,
                                    // so "\a9x1" yields 91.
                                    if (c >= '0' && c <= '9')
                                        value = value * 10 + (c - '0');
                                } while (--digits > 0);
                                if ((c = normalizeChar(value)) != 0)
                                    displayPrevented = false;
                                break;
                            }
                            case 'c':
                                // Closing a centered block forces out the pending line, even if it
                                // is short, so the centered text does not merge with what follows.
                                if ((style & 1) != 0
                                        && (word.length() > 0 || buffer.length() > 0
                                        || fontLevel > 0)) {
                                    buffer.append(word);
                                    lineWidth += wordWidth;
                                    word.setLength(0);
                                    wordWidth = 0;
                                    leadingSpace = true;

                                    // Save the current breakPos and graphics rendering state...
                                    breakStyle = style ^ 1;
                                    breakPos = nextPos;

                                    // Draw the word buffer...
                                    if (g != null) {
                                        // Center the text if necessary...
                                        if ((style & 1) != 0)
                                            xpos = originX + this.lineWidth / 2 - lineWidth / 2;

                                        // Process the font stack...
                                        int x = xpos;
                                        // Levels run 0 through fontLevel inclusive; incrementing
                                        // lets the loop cover the current level too.
                                        ++fontLevel;
                                        for (int i = 0; i < fontLevel; ++i) {
                                            font = fontStack[i];
                                            buffer = lineBuffers[i];

                                            // Show the cursor if necessary...
                                            if (highlighting && cursorLine == lineY) {
                                                // Bring the cursor into view if necessary...
                                                if (cursorX < xpos) {
                                                    previousCursorX = cursorX;
                                                    cursorX = xpos;
                                                }
                                                if (cursorX > xpos + lineWidth) {
                                                    previousCursorX = cursorX;
                                                    cursorX = xpos + lineWidth - 1;
                                                }
                                                if (x <= cursorX && x + font.measure(buffer) > cursorX
                                                        && selectNextWord(font, buffer, x)) {
                                                    g.setColor(0xffe0e0c0);
                                                    fillOriented(g, cursorX, lineY,
                                                            selectedWidth, lineHeight);
                                                    g.setColor(0xff808060);
                                                    drawRectOriented(g, cursorX, lineY,
                                                            selectedWidth, lineHeight);
                                                    g.setColor(0xff000000);
                                                }
                                            }
                                            font.draw(g, buffer, x, lineY);
                                            x += font.measure(buffer);
                                            buffer.setLength(0);
                                        }
                                        // The last level's font becomes the base font for the next
                                        // line, so styles carry over line breaks.
                                        fontStack[0] = font;

                                        // Center the text if necessary...
                                        if ((style & 1) != 0)
                                            xpos = leftEdge;
                                    } else
                                        for (int i = 0; i < fontLevel; ++i) {
                                            buffer = lineBuffers[i];
                                            buffer.setLength(0);
                                        }
                                    lineY += lineHeight;
                                    lineWidth = 0;

                                    // Go back to the first buffer...
                                    buffer = lineBuffers[fontLevel = 0];
                                    // Returns the last word boundary and its style so the next
                                    // page starts exactly there.
                                    if (lineY >= blockBottom) {
                                        segment.style = breakStyle;
                                        return (breakPos);
                                    }
                                }
                                style ^= 1;
                                break;
                            case 'i':
                                style ^= 8;
                                fontMode ^= Font.STYLE_ITALIC;
                                buffer.append(word);
                                word.setLength(0);
                                buffer = lineBuffers[++fontLevel];
                                buffer.setLength(0);
                                font = FontCache.getInstance().getFont(fontSize,
                                        fontMode, orientation, 0);
                                fontStack[fontLevel] = font;
                                break;
                            case 'p':
                                // \p ends the page at once; the offset returned is just past the
                                // command.
                                aborted = true;
                                break;
                            case 'v':
                                // \v toggles hidden text; characters are read but not shown while
                                // bit 2 is set.
                                style ^= 2;
                                break;
                            case 'w':
                                // Parse the progress bar width...
                                if (pageBufferLength == 0) {
                                    // Request the next block of text...
                                    DataBlock dataBlock = segment.loader.getPage(segment.block.getPageNumber() + 1, 0);
                                    pageBuffer = dataBlock.getBytes();
                                    segment.block = dataBlock;
                                    pageBufferLength = pageBuffer.length;
                                    breakPos = nextPos = 0;
                                }
                                c = (char) (pageBuffer[nextPos++] & 255);
                                --pageBufferLength;
                                if (c != '=')
                                    break;
                                if (pageBufferLength == 0) {
                                    // Request the next block of text...
                                    DataBlock dataBlock = segment.loader.getPage(segment.block.getPageNumber() + 1, 0);
                                    pageBuffer = dataBlock.getBytes();
                                    segment.block = dataBlock;
                                    pageBufferLength = pageBuffer.length;
                                    breakPos = nextPos = 0;
                                }
                                c = (char) (pageBuffer[nextPos++] & 255);
                                --pageBufferLength;
                                if (c != '"')
                                    break;
                                int value = 0;
                                do {
                                    if (pageBufferLength == 0) {
                                        // Request the next block of text...
                                        DataBlock dataBlock = segment.loader.getPage(segment.block.getPageNumber() + 1, 0);
                                        pageBuffer = dataBlock.getBytes();
                                        segment.block = dataBlock;
                                        pageBufferLength = pageBuffer.length;
                                        breakPos = nextPos = 0;
                                    }
                                    c = (char) (pageBuffer[nextPos++] & 255);
                                    --pageBufferLength;
                                    if (c >= '0' && c <= '9')
                                        value = value * 10 + (c - '0');
                                } while (c != '%');
                                if (pageBufferLength == 0) {
                                    // Request the next block of text...
                                    DataBlock dataBlock = segment.loader.getPage(segment.block.getPageNumber() + 1, 0);
                                    pageBuffer = dataBlock.getBytes();
                                    segment.block = dataBlock;
                                    pageBufferLength = pageBuffer.length;
                                    breakPos = nextPos = 0;
                                }
                                c = (char) (pageBuffer[nextPos++] & 255);
                                --pageBufferLength;
                                if (c != '"')
                                    break;

                                // Draw a progress bar for the given value...
                                if (value > 100)
                                    value = 100;
                                // The bar takes a new line but does not test the page bottom, so
                                // it may draw below blockBottom.
                                lineY += lineHeight;
                                int pixels = this.lineWidth * value / 100;
                                int x = originX + this.lineWidth / 2 - pixels / 2;
                                if (g != null) {
                                    fillOriented(g, x, lineY, pixels, 2);
                                }
                                xpos = leftEdge;
                                break;
                            case 'x':
                                // An \x outside an xref block ends the page; inside one, during
                                // the non-drawing pass, the collected text is stored against
                                // segment.entryIndex.
                                if ((style & 4) == 0)
                                    aborted = true;
                                else if (g == null) {
                                    // Store the collected xref text...
                                    segment.loader.addNote(xref, segment.entryIndex);
                                    xref.setLength(0);
                                }
                                style ^= 4;
                                break;
                            // A doubled backslash shows a literal backslash.
                            case '\\':
                                displayPrevented = false;
                                break;
                            default:
                                break;
                        }

                        // Skip the command unless it produced a character...
                        if (displayPrevented)
                            continue;
                    } else if (c == '&') {
                        boolean displayPrevented = true;

                        // Numeric entities look like "&#NNN;"...
                        if (pageBufferLength == 0) {
                            DataBlock dataBlock = segment.loader.getPage(segment.block.getPageNumber() + 1, 0);
                            pageBuffer = dataBlock.getBytes();
                            segment.block = dataBlock;
                            pageBufferLength = pageBuffer.length;
                            breakPos = nextPos = 0;
                        }
                        c = (char) (pageBuffer[nextPos++] & 255);
                        --pageBufferLength;
                        // Not a numeric entity: the peeked byte is pushed back and '&' shown as
                        // is. After a block refill the push-back returns to offset 0 of the new
                        // block.
                        if (c != '#') {
                            ++pageBufferLength;
                            --nextPos;
                            displayPrevented = false;
                            c = '&';
                        } else {
                            int value = 0;
                            do {
                                if (pageBufferLength == 0) {
                                    // Request the next block of text...
                                    DataBlock dataBlock = segment.loader.getPage(segment.block.getPageNumber() + 1, 0);
                                    pageBuffer = dataBlock.getBytes();
                                    segment.block = dataBlock;
                                    pageBufferLength = pageBuffer.length;
                                    breakPos = nextPos = 0;
                                }
                                c = (char) (pageBuffer[nextPos++] & 255);
                                --pageBufferLength;
                                if (c >= '0' && c <= '9')
                                    value = value * 10 + (c - '0');
                            } while (c != ';');

                            // Draw an entity for the given number...
                            if ((c = normalizeChar(value)) != 0)
                                displayPrevented = false;
                        }

                        // Display the character if necessary...
                        if (displayPrevented)
                            continue;
                    }
                } catch (Throwable t) {
                    // An error while decoding an extended character indicates
                    // the page didn't terminate...

                    // Quit rendering...
                    aborted = true;
                }

                // Don't display while the 'v' flag is set...
                if ((style & 2) != 0)
                    continue;
            }

            // Append the character...
            int charWidth = font.getCharAdvance(c);
            wordWidth += charWidth;
            word.append(c);

            // Save the xref text...
            if (g == null && (style & 4) != 0)
                xref.append(c);

            // Check if we're moving to the next line or page...
            if (lineWidth + wordWidth >= textMargin) {
                // Check for word wrap...
                if (lineWidth == 0) {
                    // Truncate the word...
                    word.setLength(word.length() - 1);
                    buffer.append(word);
                    word.setLength(0);
                    word.append(c);

                    // Save the current breakPos and graphics rendering state...
                    breakPos = nextPos;
                    breakStyle = style;

                    // Track the current line width...
                    wordWidth = charWidth;
                }

                // Draw the word buffer...
                if (g != null) {
                    // Center the text if necessary...
                    if ((style & 1) != 0)
                        xpos = originX + this.lineWidth / 2 - lineWidth / 2;

                    // Process the font stack...
                    int x = xpos;
                    ++fontLevel;
                    for (int i = 0; i < fontLevel; ++i) {
                        font = fontStack[i];
                        buffer = lineBuffers[i];

                        // Show the cursor if necessary...
                        showCursor: {
                            // On the last level the cursor may sit past the run's end; the
                            // fallback below moves it to the end of the last word so something on
                            // the line is still selected.
                            if (highlighting && cursorLine == lineY && x <= cursorX
                                    && (i == fontLevel - 1 || x + font.measure(buffer) > cursorX)) {
                                if (!selectNextWord(font, buffer, x)) {
                                    if (i != fontLevel - 1)
                                        break showCursor;
                                    cursorX = cursorEnd - 1;
                                    if (!selectNextWord(font, buffer, x))
                                        break showCursor;
                                }
                                g.setColor(0xffe0e0c0);
                                fillOriented(g, cursorX, lineY, selectedWidth, lineHeight);
                                g.setColor(0xff808060);
                                drawRectOriented(g, cursorX, lineY, selectedWidth, lineHeight);
                                g.setColor(0xff000000);
                            }
                        }
                        font.draw(g, buffer, x, lineY);
                        x += font.measure(buffer);

                        // Reset the buffer...
                        buffer.setLength(0);
                    }
                    fontStack[0] = font;

                    // Center the text if necessary...
                    if ((style & 1) != 0)
                        xpos = leftEdge;
                } else
                    for (int i = 0; i < fontLevel; ++i) {
                        buffer = lineBuffers[i];
                        buffer.setLength(0);
                    }
                lineY += lineHeight;
                lineWidth = 0;

                // Go back to the first buffer...
                buffer = lineBuffers[fontLevel = 0];
                if (lineY >= blockBottom) {
                    segment.style = breakStyle;
                    return (breakPos);
                }
            }

            // Skip any delimiter...
            if (c != ' ' && c != '\n') {
                if (leadingSpace)
                    leadingSpace = false;
            } else {
                if (!leadingSpace) {
                    // Remove any trailing whitespace before append the new word...
                    if (c == '\n')
                        word.setLength(word.length() - 1);
                    buffer.append(word);
                    lineWidth += wordWidth;
                    word.setLength(0);
                    wordWidth = 0;
                    leadingSpace = true;

                    // Save the current breakPos and graphics rendering state...
                    breakStyle = style;
                    breakPos = nextPos;
                }
                if (c == '\n') {
                    // Draw the word buffer...
                    if (g != null) {
                        // Center the text if necessary...
                        if ((style & 1) != 0)
                            xpos = originX + this.lineWidth / 2 - lineWidth / 2;

                        // Process the font stack...
                        int x = xpos;
                        ++fontLevel;
                        for (int i = 0; i < fontLevel; ++i) {
                            font = fontStack[i];
                            buffer = lineBuffers[i];

                            // Show the cursor if necessary...
                            if (highlighting && cursorLine == lineY) {
                                // An empty line or one starting with '\r' gets an 'M'-wide marker,
                                // so the cursor stays visible on blank lines.
                                if (fontLevel == 1 && (buffer.length() == 0
                                        || buffer.charAt(0) == '\r')) {
                                    // Mark an empty line...
                                    g.setColor(0xffe0e0c0);
                                    fillOriented(g, leftEdge, lineY,
                                            font.getCharAdvance('M'), lineHeight);
                                    g.setColor(0xff808060);
                                    drawRectOriented(g, leftEdge, lineY,
                                            font.getCharAdvance('M'), lineHeight);
                                    g.setColor(0xff000000);
                                } else {
                                    // Bring the cursor into view if necessary...
                                    if (cursorX < xpos) {
                                        previousCursorX = cursorX;
                                        cursorX = xpos;
                                    }
                                    if (cursorX > xpos + lineWidth) {
                                        previousCursorX = cursorX;
                                        // Lands 4 pixels inside the line end, unlike the 1 pixel
                                        // used elsewhere.
                                        cursorX = xpos + lineWidth - 4;
                                    }
                                    showCursor: {
                                        if (x <= cursorX && (i == fontLevel - 1
                                                || x + font.measure(buffer) > cursorX)) {
                                            if (!selectNextWord(font, buffer, x)) {
                                                if (i != fontLevel - 1)
                                                    break showCursor;
                                                cursorX = cursorEnd - 1;
                                                if (!selectNextWord(font, buffer, x))
                                                    break showCursor;
                                            }
                                            g.setColor(0xffe0e0c0);
                                            fillOriented(g, cursorX, lineY, selectedWidth, lineHeight);
                                            g.setColor(0xff808060);
                                            drawRectOriented(g, cursorX, lineY, selectedWidth, lineHeight);
                                            g.setColor(0xff000000);
                                        }
                                    }
                                    font.draw(g, buffer, x, lineY);
                                    x += font.measure(buffer);
                                }
                            } else {
                                font.draw(g, buffer, x, lineY);
                                x += font.measure(buffer);
                            }

                            // Reset the buffer...
                            buffer.setLength(0);
                        }
                        fontStack[0] = font;

                        // Center the text if necessary...
                        if ((style & 1) != 0)
                            xpos = leftEdge;
                    } else
                        for (int i = 0; i < fontLevel; ++i) {
                            buffer = lineBuffers[i];
                            buffer.setLength(0);
                        }
                    lineY += lineHeight;
                    lineWidth = 0;

                    // Go back to the first buffer...
                    buffer = lineBuffers[fontLevel = 0];
                    if (lineY >= blockBottom) {
                        segment.style = breakStyle;
                        return (breakPos);
                    }
                }
            }

            // Try to load more data when available and necessary...
            if (pageBufferLength == 0) {
                // An exhausted block continues with the next; a null result leaves the length at
                // zero and the loop ends.
                DataBlock dataBlock = segment.loader.getPage(segment.block.getPageNumber() + 1, 0);
                if (dataBlock != null) {
                    segment.block = dataBlock;
                    pageBuffer = dataBlock.getBytes();
                    pageBufferLength = pageBuffer.length;
                    breakPos = nextPos = 0;
                }
            }
            if (pageBufferLength == 0)
                aborted = true;
        }

        // Draw the word buffer...
        if (lineWidth + wordWidth > 0) {
            buffer.append(word);
            if (g != null) {
                // Center the text if necessary...
                if ((style & 1) != 0)
                    xpos = originX + this.lineWidth / 2 - lineWidth / 2;

                // Process the font stack...
                int x = xpos;
                ++fontLevel;
                for (int i = 0; i < fontLevel; ++i) {
                    font = fontStack[i];
                    buffer = lineBuffers[i];

                    // Show the highlighting cursor if necessary...
                    if (highlighting && cursorLine == lineY && x <= cursorX
                            && x + font.measure(buffer) > cursorX
                            && selectNextWord(font, buffer, x)) {
                        g.setColor(0xffe0e0c0);
                        fillOriented(g, cursorX, lineY, selectedWidth, lineHeight);
                        g.setColor(0xff808060);
                        drawRectOriented(g, cursorX, lineY, selectedWidth, lineHeight);
                        g.setColor(0xff000000);
                    }
                    font.draw(g, buffer, x, lineY);
                    x += font.measure(buffer);

                    // Reset the buffer...
                    buffer.setLength(0);
                }
            }
        }

        // Update the rendering hints...
        segment.style = style;

        // Return the new byte offset...
        return (nextPos);
    }

    /**
     * Draws a book title on the page.
     *
     * @param g the graphics context
     * @param title the title string
     */
    public final void drawTitle(Graphics g, String title) {
        // Set up the title position...
        int x = contentLeft, y = (contentTop + contentBottom) / 2,
        width = contentRight - contentLeft;
        StringBuffer strings = new StringBuffer(title);
        int titleWidth = titleFont.measure(strings);
        if (titleWidth < width)
            x += (width - titleWidth) / 2;
        fillBackground(g);
        titleFont.draw(g, strings, x, y);
    }

    /**
     * Fills a rectangle in the current orientation.
     *
     * @param g the graphics context
     * @param x the x position
     * @param y the y position
     * @param width the width, in pixels
     * @param height the height, in pixels
     */
    public final void fillOriented(Graphics g, int x, int y, int width, int height) {
        if (orientation == 1)
            g.fillRect(x, y, width, height);
        else
            g.fillRect(viewWidth - y - height, x, height, width);
    }

    /**
     * Draws a rectangle in the current orientation.
     *
     * @param g the graphics context
     * @param x the x position
     * @param y the y position
     * @param width the width, in pixels
     * @param height the height, in pixels
     */
    public final void drawRectOriented(Graphics g, int x, int y, int width, int height) {
        if (orientation == 1)
            g.drawRect(x, y, width, height);
        else
            g.drawRect(viewWidth - y - height, x, height, width);
    }

    /**
     * Draws a line in the current orientation.
     *
     * @param g the graphics context
     * @param x1 the x position of the first point
     * @param y1 the y position of the first point
     * @param x2 the x position of the second point
     * @param y2 the y position of the second point
     */
    private void drawLineOriented(Graphics g, int x1, int y1, int x2, int y2) {
        if (orientation == 1)
            g.drawLine(x1, y1, x2, y2);
        else
            g.drawLine(viewWidth - y1 - 1, x1, viewWidth - y2 - 1, x2);
    }

    /**
     * Fills a triangle in the current orientation.
     *
     * @param g the graphics context
     * @param x1 the x position of the first point
     * @param y1 the y position of the first point
     * @param x2 the x position of the second point
     * @param y2 the y position of the second point
     * @param x3 the x position of the third point
     * @param y3 the y position of the third point
     */
    public final void fillTriangleOriented(Graphics g, int x1, int y1, int x2,
            int y2, int x3, int y3) {
        if (orientation == 1)
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
        else
            g.fillTriangle(viewWidth - y1, x1, viewWidth - y2, x2, viewWidth - y3, x3);
    }

    /**
     * Draws an image in the current orientation.
     *
     * @param g the graphics context in which to draw
     * @param image the image to be drawn
     * @param x the x position of a reference point in the image
     * @param y the y position of reference point in the image
     * @param anchorPoint the reference point to use drawing
     */
    public final void drawImageOriented(Graphics g, Image image, int x, int y,
            int anchorPoint) {
        if (orientation == 1)
            g.drawImage(image, x, y, anchorPoint);
        else {
            // Get the image size...
            int width = image.getWidth(), height = image.getHeight();
            // In rotated mode the image's logical height becomes its screen width; unless
            // horizontally centered, the offset moves the rotated image left by that width so its
            // logical top-left lands where requested.
            int yOffset = (anchorPoint & Graphics.HCENTER) != 0 ? 0 : height;

            // Draw the image in the correct position...
            g.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT90,
                    viewWidth - y - yOffset, x, anchorPoint);
        }
    }

    /**
     * Sets the clipping rectangle in the current orientation.
     *
     * @param g the graphics context
     * @param x the x position
     * @param y the y position
     * @param width the width, in pixels
     * @param height the height, in pixels
     */
    public final void setClipOriented(Graphics g, int x, int y, int width, int height) {
        if (orientation == 1)
            g.setClip(x, y, width, height);
        else
            g.setClip(viewWidth - y - height, x, height, width);
    }

    /**
     * Draws a page number on the screen.
     *
     * @param g the graphics context for the page
     * @param pageNo the page number to be drawn
     * @param total the total number of pages
     * @param progressMode the mode flag
     * @param line the current line number
     * @param block the total number of blocks
     */
    public final void drawPageIndicator(Graphics g, int pageNo, int total,
            boolean progressMode, int line, int block) {
        int lineHeight = pageNumberFont.getHeight(),
        x = contentLeft, y = originY + blockHeight - lineHeight,
        width = indicatorRight - contentLeft;

        // Clear the background...
        g.setColor(backgroundColor);
        // Clears only the middle third of the line under the indicator before redrawing the
        // number.
        fillOriented(g, lineWidth / 3, y, lineWidth / 3, blockHeight - y);
        g.setColor(0);

        // Display the page number, centered...
        ++pageNo;
        StringBuffer strings = new StringBuffer(Integer.toString(pageNo));
        int pageNoWidth = pageNumberFont.measure(strings);
        if (pageNoWidth < width)
            x += (width - pageNoWidth) / 2;
        pageNumberFont.draw(g, strings, x, y);

        // Normalize the block and line numbers...
        if (line > block)
            line = block;

        // Draw either a progress bar or a notch...
        if (progressMode) {
            // Draw a simple progress bar...
            int progressWidth = width / 6,
            progressX = indicatorRight - progressWidth;
            g.setColor(0xffffff);
            fillOriented(g, progressX, y, progressWidth, lineHeight - 3);
            g.setColor(0x404040);
            drawRectOriented(g, progressX, y, progressWidth, lineHeight - 3);
            // Fills in proportion to pages read: page 5 of 10 on a 40 pixel bar fills 19 pixels.
            if (total > 0)
                fillOriented(g, progressX + 1, y, (progressWidth - 1) * pageNo / total,
                        lineHeight - 3);
        } else {
            // Draw a scrolling notch...
            int barWidth = width / 6, barX = indicatorRight - barWidth;
            g.setColor(0xc0c0c0);
            fillOriented(g, barX, y, barWidth, lineHeight - 3);
            g.setColor(0x404040);
            drawLineOriented(g, barX, y, barX, y + lineHeight - 4);
            drawLineOriented(g, barX, y, barX + (barWidth - 1) * line / block, y);
            drawLineOriented(g, barX, y + lineHeight - 4, barX +
                    (barWidth - 1) * line / block, y + lineHeight - 4);
        }
    }

    /**
     * Draws a bookmark image on the screen.
     *
     * @param g the graphics context for the page
     */
    public final void drawBookmark(Graphics g) {
        // Display the bookmark image...
        if (bookmarkImage == null)
            for (boolean loop = true; loop; )
                try {
                    bookmarkImage = Image.createImage("/BookMark.png");
                    loop = false;
                } catch (IOException e) {
                    loop = false;
                } catch (OutOfMemoryError e) {
                    loop = ((ReaderCanvas) ReaderCanvas.getCanvas()).freeMemory();
                }
        if (bookmarkImage != null) {
            int xOffset = pageNumberFont.getCharAdvance('A') * 2;
            int x = contentLeft + xOffset, y = contentTop;
            drawImageOriented(g, bookmarkImage, x, y, Graphics.TOP |
                    Graphics.LEFT);
            // The image is dropped right after drawing to free memory, so each call loads it
            // again, and dismissBookmark sees it as shown only if drawing failed.
            bookmarkImage = null;
        } else {
            // Display a rough bookmark marquee...
            g.setColor(0x80cc7e3c);
            int xOffset = pageNumberFont.getCharAdvance('A') * 3;
            int height = (contentBottom - contentTop) / 4, x = contentLeft +
                    xOffset, y = contentTop, notchHeight = height / 6;
            fillOriented(g, x, y, xOffset, height);
            fillTriangleOriented(g, x, y + height, x, y + height + notchHeight,
                    x + xOffset / 2, y + height);
            fillTriangleOriented(g, x + xOffset / 2, y + height, x + xOffset,
                    y + height + notchHeight, x + xOffset, y + height);
        }
    }

    /**
     * Dismisses the bookmark image.
     *
     * @return true if the bookmark was being displayed, false otherwise
     */
    public final boolean dismissBookmark() {
        if (bookmarkImage != null) {
            bookmarkImage = null;
            return (true);
        }
        return (false);
    }

    /**
     * Returns the Unicode representation of a character.
     *
     * @param value the character value
     * @return the normalized character or zero if not displayable
     */
    private static char normalizeChar(int value) {
        char c;
        switch (value) {
            // Em dash -> ASCII hyphen-minus...
            case 8212:
                c = (char) '-';
                break;
            // Left single quotation mark -> ASCII grave accent...
            case 8216:
                c = (char) '`';
                break;
            // Right single quotation mark -> ASCII apostrophe...
            case 8217:
                c = (char) '\'';
                break;
            // Left and right double quotation marks -> ASCII quotation mark...
            case 8220:
            case 8221:
                c = (char) '"';
                break;
            // Other...
            default:
                if (value < 0 || value > 255)
                    c = 0;
                else
                    c = (char) value;
                break;
        }
        return (c);
    }
}
