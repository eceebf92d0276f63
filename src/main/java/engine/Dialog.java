package engine;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameBase;

/**
 * Text on the screen: outlined and plain strings, soft-key labels, the text box that types its
 * text out page by page, the story text, a selectable list and a scrolling text page. The text
 * box, the list and the story text each keep one state shared by every screen.
 */
public final class Dialog {
    /** Characters typed per frame. */
    private static final int TYPING_SPEED = 2;
    /** The confirm keys: the left soft key and fire. */
    public static final int CONFIRM_KEYS = 49184;

    private static boolean active;
    private static String boxText;
    private static String[] boxLines = new String[0];
    private static int linesPerPage = 1;
    private static int page;
    private static int typed;

    private static int selection;
    private static int positions;

    private static String[] storyLines = new String[0];
    private static int storyPage;
    private static int storyTyped;
    private static boolean storyDone = true;

    /**
     * Draws the text with a one-pixel outline in outlineColor. An x of -1 centres the text on the
     * screen.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        if (x == -1)
            x = 320 - GameListener.font.stringWidth(text) >> 1;
        g.setClip(0, 0, 320, 240);
        g.setFont(GameListener.font);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** Draws the text in one colour. */
    public static void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
        g.setClip(0, 0, 320, 240);
        g.setFont(GameListener.font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the text box: the text is wrapped to width w and cut into pages of h / lineHeight
     * lines, and the current page is typed out a few characters each frame. A new text, or the
     * first draw after the box was switched off, starts again from its first page.
     */
    public static void drawTextBox(Graphics g, String text, int color, int x, int y, int w, int h) {
        if (!active || !text.equals(boxText)) {
            boxText = text;
            boxLines = wrap(text, w);
            linesPerPage = Math.max(1, h / GameListener.lineHeight);
            page = 0;
            typed = 0;
            active = true;
        }
        if (typed < pageLength())
            typed += TYPING_SPEED;
        drawPage(g, boxLines, page * linesPerPage, linesPerPage, typed, color, x, y);
    }

    /** Draws the soft-key labels in the bottom corners; a null label draws nothing. */
    public static void drawSoftKeys(Graphics g, String left, String right) {
        if (left != null)
            drawOutlinedText(g, left, 3, 237, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.LEFT);
        if (right != null)
            drawOutlinedText(g, right, 317, 237, 0xFFFFFF, 0, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Switches the text box on or off. Off, the next drawTextBox starts its text afresh. */
    public static void setActive(boolean on) {
        active = on;
    }

    /** Types the current text out again from its first page. */
    public static void resetScroll() {
        page = 0;
        typed = 0;
    }

    /** True once the current page is typed out. */
    public static boolean isPageDone() {
        return typed >= pageLength();
    }

    /** Shows the rest of the current page at once. */
    public static void showPage() {
        typed = pageLength();
    }

    /** Turns to the next page and types it out; false when no page is left. */
    public static boolean nextPage() {
        if (!hasNextPage())
            return false;
        page++;
        typed = 0;
        return true;
    }

    /** True while a page follows the current one. */
    public static boolean hasNextPage() {
        return (page + 1) * linesPerPage < boxLines.length;
    }

    /**
     * True once the whole text is shown. Asked on a typed-out page that is not the last, it turns
     * the page and answers false.
     */
    public static boolean isLineDone() {
        if (!isPageDone())
            return false;
        return !nextPage();
    }

    /**
     * Ends the text box, so the next drawTextBox starts from the beginning. With all set the list
     * selection goes back to the first row too.
     */
    public static void reset(boolean all) {
        active = false;
        if (all)
            selection = 0;
    }

    /** Empties the text box. */
    public static void clear() {
        active = false;
        boxText = null;
        boxLines = new String[0];
        page = 0;
        typed = 0;
    }

    /** Closes the text box and the scrolling page; the page opens at its top next time. */
    public static void close() {
        active = false;
        selection = 0;
    }

    /** Starts the story text that drawStoryText draws; each entry starts a new line. */
    public static void startText(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            if (i > 0)
                text.append('\n');
            text.append(lines[i]);
        }
        storyLines = wrap(text.toString(), 300);
        storyPage = 0;
        storyTyped = 0;
        storyDone = false;
    }

    /**
     * Draws one frame of the story text, typed out page by page on a black screen. A confirm key
     * shows the rest of the page, or turns it; after the last page it returns true.
     */
    public static boolean drawStoryText(Graphics g) {
        if (storyDone)
            return true;
        int rows = (240 - 40) / GameListener.lineHeight;
        int length = 0;
        for (int i = storyPage * rows; i < storyLines.length && i < (storyPage + 1) * rows; i++) {
            length += storyLines[i].length();
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        if (storyTyped < length)
            storyTyped += TYPING_SPEED;
        drawPage(g, storyLines, storyPage * rows, rows, storyTyped, 0xFFFFFF, 10, 20);
        if ((GameBase.pressedKeys & CONFIRM_KEYS) != 0) {
            if (storyTyped < length)
                storyTyped = length;
            else if ((storyPage + 1) * rows < storyLines.length) {
                storyPage++;
                storyTyped = 0;
            } else
                storyDone = true;
        }
        return storyDone;
    }

    /** Ends the story text; the next drawStoryText returns true. */
    public static void dismiss() {
        storyDone = true;
    }

    /**
     * Draws rows of the list from y, one line each: the label on the left and its detail, where
     * there is one, on the right of the w-pixel row. The selected row is red; the list scrolls to
     * keep it among the rows shown. The third argument is not used.
     */
    public static void drawList(Graphics g, String[] labels, Object unused, String[] details, int x, int y, int w, int rows) {
        positions = labels.length;
        int top = Math.max(0, selection - rows + 1);
        for (int i = 0; i < rows && top + i < labels.length; i++) {
            int row = top + i;
            int color = row == selection ? 0xFF0000 : 0xFFFFFF;
            int ry = y + i * (GameListener.lineHeight + 19) + 9;
            drawText(g, labels[row], x + 4, ry, color, Graphics.TOP | Graphics.LEFT);
            if (details != null && details[row] != null)
                drawText(g, details[row], x + w - 4, ry, color, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** The selected list row, or the first line shown on the scrolling page. */
    public static int getSelection() {
        return selection;
    }

    /** Moves the selection one row down, stopping at the last. */
    public static void selectNext() {
        if (selection < positions - 1)
            selection++;
    }

    /** Moves the selection one row up, stopping at the first. */
    public static void selectPrevious() {
        if (selection > 0)
            selection--;
    }

    /** Selects the first row again. */
    public static void clearSelection() {
        selection = 0;
    }

    /**
     * Draws a scrolling text page: the background, the frame skin behind the title and behind the
     * text, and as many lines as fit from y, each centred on centerX. selectNext and
     * selectPrevious scroll it a line at a time.
     */
    public static void drawTextPage(Graphics g, String[] lines, int centerX, int y, Image background, Image frame) {
        int rows = (240 - 10 - y) / GameListener.lineHeight;
        positions = Math.max(1, lines.length - rows + 1);
        Background.drawImage(g, background, 0, 0);
        FrameDrawer.drawFrame(g, frame, 32, 12, 256, 30);
        FrameDrawer.drawFrame(g, frame, 8, y - 5, 304, 240 - y);
        for (int i = 0; i < rows && selection + i < lines.length; i++) {
            drawText(g, lines[selection + i], centerX, y + i * GameListener.lineHeight, 0xFFFFFF,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** Lets go of the list and the text box when the menus they showed are dropped. */
    public static void release() {
        clear();
        selection = 0;
        positions = 0;
    }

    /** The number of characters on the current page of the text box. */
    private static int pageLength() {
        int length = 0;
        for (int i = page * linesPerPage; i < boxLines.length && i < (page + 1) * linesPerPage; i++) {
            length += boxLines[i].length();
        }
        return length;
    }

    /** Draws count lines from first, with only the first shown characters of them. */
    private static void drawPage(Graphics g, String[] lines, int first, int count, int shown, int color, int x, int y) {
        g.setClip(0, 0, 320, 240);
        g.setFont(GameListener.font);
        g.setColor(color);
        for (int i = 0; i < count && first + i < lines.length && shown > 0; i++) {
            String line = lines[first + i];
            g.drawString(shown < line.length() ? line.substring(0, shown) : line, x, y + i * GameListener.lineHeight,
                    Graphics.TOP | Graphics.LEFT);
            shown -= line.length();
        }
    }

    /** Breaks the text into lines no wider than w, at spaces where it can and at '\n'. */
    private static String[] wrap(String text, int w) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                space = -1;
                continue;
            }
            if (c == ' ')
                space = i;
            if (i > start && GameListener.font.substringWidth(text, start, i - start + 1) > w) {
                if (space > start) {
                    lines.addElement(text.substring(start, space));
                    start = space + 1;
                } else {
                    lines.addElement(text.substring(start, i));
                    start = i;
                }
                space = -1;
            }
        }
        if (start < text.length())
            lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
