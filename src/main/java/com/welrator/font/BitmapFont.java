package com.welrator.font;

import com.welrator.reader.ReaderCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This abstract class provides font information and methods for rendering strings
 * using a particular font embedded in an image. The map provides information about
 * the layout of the font in the image.
 */

public abstract class BitmapFont {

	/**
	* Name of the PNG file for this font in resources.
	* Must be set by the extending class.
	*/
	protected String imagePath;

	/**
	* Image for this font.
	* Only loaded when a string of the font is drawn.
	*/
	protected Image image;

	/**
	* Ascent in pixels.
	*/
	protected int ascent;

	/**
	* Font size.
	*/
	protected int fontSize;

	/**
	* Glyph height in pixels.
	*/
	protected int glyphHeight;

	/**
	* First character representable by this font.
	*/
	protected int firstChar;

	/**
	* Last character representable by this font.
	*/
	protected int lastChar;

	/**
	* Array of character advances.
	*/
	protected byte[] glyphAdvances;

	/**
	* Array of character widths.
	*/
	protected byte[] glyphWidths;

	/**
	* Array of left side spacing per glyph, in eighths of a pixel.
	*/
	protected byte[] leftSpacing;

	/**
	* Array of right side spacing per glyph, in eighths of a pixel.
	*/
	protected byte[] rightSpacing;

	/**
	* Source positions of the glyphs in the image, x and y per glyph.
	*/
	protected short[] glyphOffsets;

	/**
	* User set rendition mode for this font: 1 draws normally, other values rotated.
	*/
	protected int mode = 1;

	public BitmapFont() {
	}

	/**
	* Set the rendition mode for this font.
	* New drawings will be made using this mode.
	*/
	public final void setMode(int mode) {
		this.mode = mode;
	}

	/**
	* Clear the cached image for this font.
	*/
	public final boolean clearImage() {
		if (image != null) {
			image = null;
			return true;
		}
		return false;
	}

	/**
	* Get font size set for this font.
	*/
	public final int getSize() {
		return fontSize;
	}

	/**
	* Get the height of glyphs in this font.
	*/
	public final int getHeight() {
		return glyphHeight;
	}

	/**
	* Get the ascent of this font in pixels.
	*/
	public final int getAscent() {
		return ascent;
	}

	/**
	* Get drawing width of given character.
	* Returns 0 for characters outside this font.
	*/
	public final int getCharAdvance(char c) {
		if (c >= firstChar && c <= lastChar) {
			return (int)glyphAdvances[(int)(c - firstChar)];
		}
		return 0;
	}

	/**
	* Get width of a string in this font using glyph advances.
	*/
	public final int measure(StringBuffer s) {
		int width = 0;
		int length = s.length();
		for (int i = 0; i < length; i++) {
			char c;
			if ((c = s.charAt(i)) >= firstChar && c <= lastChar) {
				width += (int)glyphAdvances[(int)(c - firstChar)];
			}
		}
		return width;
	}

	/**
	* Draw a string, rotated unless the mode is 1.
	* In the 12 point font glyphs from U+00C0 upwards are raised by two pixels.
	*/
	public final void draw(Graphics g, StringBuffer s, int x, int y) {
		if (image == null) {
			try {
				// Retries loading after each eviction from the font cache; once nothing more can
				// be evicted the error is thrown again.
				while (true) {
					try {
						image = Image.createImage(imagePath);
						break;
					}
					catch (OutOfMemoryError e) {
						// Evicting may clear cached images of other fonts, which reload the next
						// time they draw.
						if (!FontCache.getInstance().evictOne()) {
							throw new OutOfMemoryError();
						}
					}
				}
			}
			catch (IOException e) {
			}
		}
		if (mode == 1) {
			drawNormal(g, s, x, y);
		}
		else {
			drawRotated(g, s, x, y);
		}
	}

	private void drawNormal(Graphics g, StringBuffer s, int x, int y) {
		Image image = this.image;
		short[] glyphOffsets = this.glyphOffsets;
		byte[] glyphAdvances = this.glyphAdvances;
		byte[] glyphWidths = this.glyphWidths;
		byte[] leftSpacing = this.leftSpacing;
		byte[] rightSpacing = this.rightSpacing;
		int glyphHeight = this.glyphHeight;
		int fontSize = this.fontSize;
		// Pen position kept in eighths of a pixel so per-glyph spacing can move it by fractions; x
		// is always its whole-pixel part.
		int bits = x * 8;

		int length = s.length();
		for (int i = 0; i < length; i++) {
			char c;
			if ((c = s.charAt(i)) < firstChar || c > lastChar) {
				continue;
			}
			// For the 12 point font, glyphs from U+00C0 up are drawn two pixels higher and y is
			// restored after the draw.
			if (fontSize == 12 && c >= (char)192) {
				y -= 2;
			}
			char gn = (char)(c - firstChar);
			if (leftSpacing != null) {
				// A left spacing of 8 leaves the pen in place; e.g. 5 moves it back 3/8 pixel.
				bits -= 8 - leftSpacing[gn];
				x = bits >> 3;
			}
			g.drawRegion(image, (int)glyphOffsets[gn*2], (int)glyphOffsets[gn*2+1], glyphWidths[(int)gn],
				glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
			if (fontSize == 12 && gn >= (192-firstChar)) {
				y += 2;
			}
			// Without right spacing the pen moves in whole pixels and bits is not updated, so a
			// later left spacing starts from the older bits value.
			x += (int)glyphAdvances[gn];
			if (rightSpacing != null) {
				// Advances by the full advance, then pulls back by 8 minus the right spacing; e.g.
				// advance 7 and spacing 6 gives 56 - 2 = 54 eighths.
				bits += (int)glyphAdvances[gn] * 8 - (8 - rightSpacing[gn]);
				x = bits >> 3;
			}
		}
	}

	/**
	* Draw a string rotated by 90 degrees.
	*/
	private void drawRotated(Graphics g, StringBuffer s, int x, int y) {
		// Rotated text runs down the screen: the string's x becomes the screen y and its y is
		// mirrored against the screen width.
		int width = ReaderCanvas.screenWidth();
		Image image = this.image;
		short[] glyphOffsets = this.glyphOffsets;
		byte[] glyphAdvances = this.glyphAdvances;
		byte[] glyphWidths = this.glyphWidths;
		byte[] leftSpacing = this.leftSpacing;
		byte[] rightSpacing = this.rightSpacing;
		int glyphHeight = this.glyphHeight;
		int fontSize = this.fontSize;
		int bits = x * 8;

		int length = s.length();
		for (int i = 0; i < length; i++) {
			char c;
			if ((c = s.charAt(i)) < firstChar || c > lastChar) {
				continue;
			}
			if (fontSize == 12 && c >= (char)192) {
				y -= 2;
			}
			char gn = (char)(c - firstChar);
			if (leftSpacing != null) {
				bits -= 8 - leftSpacing[gn];
				x = bits >> 3;
			}
			g.drawRegion(image, (int)glyphOffsets[gn*2], (int)glyphOffsets[gn*2+1], glyphWidths[(int)gn],
				glyphHeight, Sprite.TRANS_ROT90, width - y - glyphHeight, x, Graphics.TOP | Graphics.LEFT);
			if (fontSize == 12 && gn >= (192-firstChar)) {
				y += 2;
			}
			x += (int)glyphAdvances[gn];
			if (rightSpacing != null) {
				bits += (int)glyphAdvances[gn] * 8 - (8 - rightSpacing[gn]);
				x = bits >> 3;
			}
		}
	}
}
