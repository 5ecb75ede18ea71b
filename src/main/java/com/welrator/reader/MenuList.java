package com.welrator.reader;

import com.welrator.font.BitmapFont;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu list of labels and optional key names on their right side.
 * Rendering and layout of the list depends on its orientation.
 *
 */

class MenuList {

	/** Background and selection highlight colors. */
	protected int backColor = -2694934, highlightColor = -2039616;

	/** Orientation given in constructor. */
	protected boolean vertical;

	/** Size depending on contents. */
	protected int width, height;

	/**
	* 0-based index of the selected item.
	*/
	protected int selected;

	/** Labels of the items. */
	protected Vector labels = new Vector();

	/** Key hints shown right of the labels, null where an item has none. */
	protected Vector values = new Vector();

	/** Font in use. */
	protected BitmapFont font;

	/** Screen instance present in UI. */
	protected TextPageRenderer screen;

	/** Top left position of the list. */
	protected int x, y;

	protected MenuList() {
	}

	/**
	* Construct a menu/button list with labels and possible values of items.
	* @param x Start position of the list.
	* @param y Start position of the list.
	* @param font Font to paint with.
	* @param screen Screen to paint in.
	* @param vertical If paint vertical downwards from first position.
	*/
	public MenuList(int x, int y, BitmapFont font, TextPageRenderer screen, boolean vertical) {
		this();
		this.vertical = vertical;
		this.font = font;
		this.x = x;
		this.y = y;
		this.screen = screen;
	}

	public void paint(Graphics g) {
		int emW = font.getCharAdvance('M');
		int height = font.getHeight();
		if (vertical) {
			int screenWidth = screen.getLineWidth();
			// Pulls the list left so it ends half an em before the right edge, or flush with the
			// edge when it is too wide for that margin.
			if (x + width > screenWidth - emW / 2) {
				x = (width < screenWidth - emW / 2) ? screenWidth - emW / 2 - width : screenWidth - width;
			}
			// Lists anchored in the lower half open upward and the rest open downward, below the
			// anchor line.
			int y = this.y > screen.getBlockHeight() / 2 ? this.y - this.height :
				this.y + height;

			// Draw the background and border of the list.
			g.setColor(backColor);
			screen.fillOriented(g, x, y, width, this.height);
			g.setColor(0);
			screen.drawRectOriented(g, x, y, width, this.height);

			// Draw texts on the surface.
			int tx = x + emW / 2;
			int ty = y;
			for (int i = 0; i < labels.size(); i++) {
				tx = x + emW / 2;
				if (i == selected) {
					g.setColor(highlightColor);
					// The highlight is inset by one pixel on each side so the black border stays
					// visible.
					screen.fillOriented(g, x + 1, ty + 1, width - 2, height - 2);
				}
				StringBuffer text = (StringBuffer)labels.elementAt(i);
				font.draw(g, text, tx, ty);
				if ((text = (StringBuffer)values.elementAt(i)) != null) {
					// The key hint is right-aligned, half an em inside the right border.
					tx = x + width - font.measure(text) - emW / 2;
					font.draw(g, text, tx, ty);
				}
				ty += height;
			}
		}
		else {
			// Draw the background and border of the list.
			g.setColor(backColor);
			screen.fillOriented(g, x, y, width, this.height);
			g.setColor(0);
			screen.drawRectOriented(g, x, y, width, this.height);

			// Draw texts on the surface.
			int tx = x + emW / 2;
			int ty = y;
			for (int i = 0; i < labels.size(); i++) {
				StringBuffer text = (StringBuffer)labels.elementAt(i);
				font.draw(g, text, tx, ty);
				tx += font.measure(text) + emW;
			}
		}
	}

	/**
	* Add item into the list with optional key to press.
	* The list grows by the added item.
	* @param name Name of the added menu item.
	* @param value Value of the added menu item or null when not set.
	*/
	public final void addItem(String name, String value) {
		StringBuffer label = new StringBuffer(name);
		StringBuffer key = null;
		int screenWidth = screen.getLineWidth();
		int emW = font.getCharAdvance('M');
		// Each item gets a full em of padding: half an em on each side of the label.
		int itemWidth = font.measure(label) + emW;
		if (value != null) {
			key = new StringBuffer(value);
			itemWidth += font.measure(key) + emW;
		}
		// Items are capped at the line width, so a long label can overflow the list background.
		if (itemWidth > screenWidth) {
			itemWidth = screenWidth;
		}
		if (vertical) {
			if (width < itemWidth) {
				width = itemWidth;
			}
			this.height += font.getHeight();
		}
		else {
			// A horizontal list grows in width only, and its height stays one line.
			width += itemWidth;
			height = font.getHeight();
		}
		labels.addElement(label);
		// A null is stored as well, so labels and values stay index-aligned.
		values.addElement(key);
	}

	/** @return Width of the list. */
	public final int getWidth() {
		return width;
	}

	/**
	* Move item selection down in the list.
	*/
	public void moveDown() {
		// An empty list keeps the selection at 0.
		if (selected < labels.size() - 1) {
			selected++;
		}
	}

	/**
	* Move item selection up in the list.
	*/
	public void moveUp() {
		if (selected > 0) {
			selected--;
		}
	}
}
