package com.welrator.font;

/**
 * Shares one bitmap font per size and style. A font's sheet image loads when it first draws, and
 * the cache can drop those images again to free memory.
 */
public final class FontCache {

	private static FontCache instance;

	/** Sizes served, each with its cell width, line height and ascent in pixels. */
	private static final int[][] METRICS = { { 9, 5, 12, 9 }, { 12, 7, 15, 12 }, { 16, 10, 19, 15 } };

	/** Sheet name endings for the styles 0 to 3: plain, bold, italic, bold italic. */
	private static final String[] STYLE_NAMES = { "", "b", "i", "bi" };

	/**
	 * Four slots per size row, one per style, so the index is row * 4 + style and 12 slots in all.
	 */
	private final BitmapFont[] fonts = new BitmapFont[METRICS.length * 4];

	public static synchronized FontCache getInstance() {
		if (instance == null) {
			instance = new FontCache();
		}
		return instance;
	}

	/**
	* Get the font of a size (9, 12 or 16) and style (Font.STYLE_BOLD, STYLE_ITALIC or both), set
	* to the given rendition mode. The 9 point font comes in plain style only.
	*/
	public final synchronized BitmapFont getFont(int size, int style, int mode, int face) {
		// Sizes below 9 take the 9 point row and sizes above 12 take the 16 point row.
		int row = size <= 9 ? 0 : (size <= 12 ? 1 : 2);
		// The 9 point row has only a plain sheet, so every style maps to slot 0. Other rows keep
		// the low two bits, which keeps style within 0 to 3.
		style = row == 0 ? 0 : style & 3;
		int index = row * 4 + style;
		if (fonts[index] == null) {
			int[] metrics = METRICS[row];
			// Size 12 with style 1 gives "/font12b.png", cell width 7, line height 15 and ascent
			// 12.
			fonts[index] = new GridFont("/font" + metrics[0] + STYLE_NAMES[style] + ".png",
				metrics[0], metrics[1], metrics[2], metrics[3]);
		}
		// The font is shared, so each call resets its mode and callers see the mode set last.
		fonts[index].setMode(mode);
		return fonts[index];
	}

	/**
	* Clear the image of one font that has it loaded.
	* @return True if an image was cleared.
	*/
	public final synchronized boolean evictOne() {
		for (int i = 0; i < fonts.length; i++) {
			if (fonts[i] != null && fonts[i].clearImage()) {
				return true;
			}
		}
		return false;
	}

	/**
	* Clear the images of all fonts.
	*/
	public final synchronized void releaseAll() {
		// evictOne clears at most one image per call, so this loops until none is left.
		while (evictOne()) {
		}
	}

	/**
	* A fixed width font whose sheet holds the characters 32 to 255 in cells of one size,
	* 16 to a row.
	*/
	private static final class GridFont extends BitmapFont {

		GridFont(String path, int size, int cellWidth, int cellHeight, int ascent) {
			imagePath = path;
			fontSize = size;
			glyphHeight = cellHeight;
			this.ascent = ascent;
			firstChar = 32;
			lastChar = 255;
			int count = lastChar - firstChar + 1;
			glyphAdvances = new byte[count];
			glyphWidths = new byte[count];
			glyphOffsets = new short[count * 2];
			for (int i = 0; i < count; i++) {
				glyphAdvances[i] = (byte)cellWidth;
				glyphWidths[i] = (byte)cellWidth;
				// Cell i sits at column i % 16 and row i / 16. For 'A' (65), i is 33, which is
				// column 1 and row 2, so x 7 and y 30 at 12 point.
				glyphOffsets[i * 2] = (short)(i % 16 * cellWidth);
				glyphOffsets[i * 2 + 1] = (short)(i / 16 * cellHeight);
			}
		}
	}
}
