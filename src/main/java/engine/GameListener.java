package engine;

import javax.microedition.lcdui.Font;

/**
 * The text metrics every screen lays out with: a 16 px line and 8 px characters.
 */
public interface GameListener {
    /** The game's text font. */
    Font font = Font.getDefaultFont();
    /** The height of one text line. */
    int lineHeight = 16;
    /** The width a text box leaves free around its text. */
    int linePadding = 16;
    /** The width of one character. */
    int charWidth = 8;
    /** The height of one input field line. */
    int cellWidth = 16;
}
