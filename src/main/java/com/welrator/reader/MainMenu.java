/*
 * Draws a one-item "Menu" bar at the bottom of the reading block and owns a vertical main menu
 * plus six sub menus that open over it. The activeMenu ID picks which list gets painted, moved and
 * keyed: 0 is the main menu, 1 to 6 are sub menus. handleKey turns the selected index, or a digit
 * hint, into ReaderCanvas calls. Its boolean result tells whether the key was handled; when it was
 * not, the toolbar is redrawn. show must be called before moves have any effect.
 */
package com.welrator.reader;

import com.welrator.font.FontCache;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Container for all menus used by the reading UI.
 * Movement and handling keys is delegated to the active menu between IDs 0...6.
 */

final class MainMenu extends MenuList {

	/** Main reader to exit or call other screens. */
	private ReaderCanvas reader;

	/** List of items in the menu. */
	private MenuList mainMenu;
	/**
	 * The sub menus and their IDs are 1 bookmark, 2 go to, 3 orientation (View), 4 browse (Open),
	 * 5 info and 6 font.
	 */
	private MenuList gotoMenu, infoMenu, markMenu, fontMenu, orientationMenu, browseMenu;

	/** ID of the active menu, 0 being the main menu and 1...6 its sub menus. */
	private int activeMenu;

	/**
	* Whether the menu is visible for painting.
	*/
	private boolean visible;

	/**
	* Construct the menu bar and its sub menus.
	*/
	public MainMenu(ReaderCanvas reader, TextPageRenderer screen, int x) {
		this.reader = reader;
		this.screen = screen;
		// The font comes from the shared cache and is given the screen's current orientation, so
		// every list here is drawn in the page's rotation.
		font = FontCache.getInstance().getFont(12, 0, this.screen.getOrientation(), 0);
		this.x = x;
		// Puts the bar's single row at the bottom of the block: with a block height of 320 and a
		// glyph height of 16, y is 304.
		y = this.screen.getBlockHeight() - font.getHeight();

		// Main menu grows to right.
		vertical = false;
		// The bar itself is horizontal (vertical false), so its width is the label plus one em and
		// its height is one glyph.
		addItem("Menu", null);

		// Sub menus grow upwards.
		mainMenu = new MenuList(this.x, y, font, this.screen, true);
		// handleKey dispatches on these positions, 0 for About through 8 for Font, so reordering
		// the items means changing the case labels there too.
		mainMenu.addItem("About", null);
		mainMenu.addItem("Help", null);
		mainMenu.addItem("Exit", "[#]");
		mainMenu.addItem("Info", ">");
		mainMenu.addItem("Bookmark", ">");
		mainMenu.addItem("Go to", ">");
		mainMenu.addItem("View", ">");
		mainMenu.addItem("Open", ">");
		mainMenu.addItem("Font", ">");

		// The sub menus start 4 pixels left of the main menu's right edge so they overlap its
		// border. This only works after every main item has been added, because getWidth grows
		// with each addItem.
		fontMenu = new MenuList(this.x + mainMenu.getWidth() - 4, y, font, this.screen, true);
		fontMenu.addItem("small", null);
		fontMenu.addItem("large", null);

		gotoMenu = new MenuList(this.x + mainMenu.getWidth() - 4, y, font, this.screen, true);
		gotoMenu.addItem("chapter...", null);
		gotoMenu.addItem("page...", null);
		gotoMenu.addItem("first page", "[3]");
		gotoMenu.addItem("prev page", "[2]");
		gotoMenu.addItem("next page", "[8]");
		gotoMenu.addItem("last page", "[9]");

		// MenuList.paint draws a vertical list above its anchor only while the anchor lies in the
		// lower half of the block. With a block of 200 and rows of 16, y is 184 and y minus four
		// rows is 120, which is more than 100, so the list opens upward. On a shorter block it
		// opens downward instead.
		infoMenu = new MenuList(this.x + mainMenu.getWidth() - 4, y - font.getHeight() * 4, font, this.screen, true);
		infoMenu.addItem("Book info...", null);
		infoMenu.addItem("Word lookup", "[5]");

		markMenu = new MenuList(this.x + mainMenu.getWidth() - 4, y - font.getHeight() * 2, font, this.screen, true);
		markMenu.addItem("toggle mark", "[4]");
		markMenu.addItem("prev mark", "[1]");
		markMenu.addItem("next mark", "[7]");

		orientationMenu = new MenuList(this.x + mainMenu.getWidth() - 4, y - font.getHeight(), font, this.screen, true);
		orientationMenu.addItem("portrait", null);
		orientationMenu.addItem("landscape", null);

		browseMenu = new MenuList(this.x + mainMenu.getWidth() - 4, y - font.getHeight(), font, this.screen, true);
		browseMenu.addItem("list all...", null);
		browseMenu.addItem("browse...", null);

		// Until show is called, paint draws only the bar and the move methods do nothing.
		visible = false;
	}

	public final void paint(Graphics g) {
		// The bar is painted on every call, even while the menus are hidden.
		super.paint(g);
		if (!visible) {
			return;
		}
		MenuList menu;
		switch (activeMenu) {
		case 0:
			menu = mainMenu;
			break;
		case 1:
			// The main menu is painted first so the open sub menu overlaps it.
			mainMenu.paint(g);
			menu = markMenu;
			break;
		case 2:
			mainMenu.paint(g);
			menu = gotoMenu;
			break;
		case 3:
			mainMenu.paint(g);
			menu = orientationMenu;
			break;
		case 4:
			mainMenu.paint(g);
			menu = browseMenu;
			break;
		case 5:
			mainMenu.paint(g);
			menu = infoMenu;
			break;
		case 6:
			mainMenu.paint(g);
			menu = fontMenu;
			break;
		default:
			return;
		}
		menu.paint(g);
	}

	/**
	* Switch to the main menu.
	*/
	public final void show() {
		// Reopening always starts at the first main item. Each sub menu's selection is reset when
		// handleKey enters it.
		activeMenu = 0;
		visible = true;
		mainMenu.selected = 0;
	}

	/**
	* Switch to showing the reading view.
	*/
	public final void hide() {
		visible = false;
	}

	/**
	* Move selection down the active menu.
	*/
	public final void moveDown() {
		// The arrow keys are ignored while the menus are hidden.
		if (!visible) return;
		MenuList menu;
		switch (activeMenu) {
		case 0:
			menu = mainMenu;
			break;
		case 1:
			menu = markMenu;
			break;
		case 2:
			menu = gotoMenu;
			break;
		case 3:
			menu = orientationMenu;
			break;
		case 4:
			menu = browseMenu;
			break;
		case 5:
			menu = infoMenu;
			break;
		case 6:
			menu = fontMenu;
			break;
		default:
			return;
		}
		// MenuList stops at the last item; it does not wrap around.
		menu.moveDown();
	}

	/**
	* Move selection up the active menu.
	*/
	public final void moveUp() {
		if (!visible) return;
		MenuList menu;
		switch (activeMenu) {
		case 0:
			menu = mainMenu;
			break;
		case 1:
			menu = markMenu;
			break;
		case 2:
			menu = gotoMenu;
			break;
		case 3:
			menu = orientationMenu;
			break;
		case 4:
			menu = browseMenu;
			break;
		case 5:
			menu = infoMenu;
			break;
		case 6:
			menu = fontMenu;
			break;
		default:
			return;
		}
		menu.moveUp();
	}

	/**
	* Handle a key. If the main menu is visible, showing sub menu is delegated to
	* the active one. The toolbar is redrawn when the menu stays open.
	* @param key The key to be handled.
	* @return True if the key was handled.
	*/
	protected final boolean handleKey(int key) {
		// Most paths leave this false so the toolbar is redrawn at the end.
		boolean handled = false;
		switch (key) {
		case Canvas.UP:
			moveUp();
			break;
		case Canvas.DOWN:
			moveDown();
			break;
		case Canvas.LEFT:
			switch (activeMenu) {
			case 0:
				// LEFT on the main menu goes back to reading. On a sub menu it returns to the main
				// menu, which stays open.
				reader.showReading();
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				handled = true;
				activeMenu = 0;
				break;
			default:
				break;
			}
			break;
		case Canvas.RIGHT:
		case Canvas.FIRE:
			switch (activeMenu) {
			case 0:
				switch (mainMenu.selected) {
				// About leaves the menus through showReading before showAbout, and it marks the
				// key handled so the toolbar is not redrawn.
				case 0:
					reader.showReading();
					reader.showAbout();
					handled = true;
					break;
				case 1:
					reader.showHelp();
					break;
				case 2:
					reader.switchOrExit();
					break;
				case 3:
					// Entering a sub menu leaves handled false, so the toolbar is redrawn with
					// that sub menu open.
					activeMenu = 5;
					infoMenu.selected = 0;
					break;
				case 4:
					activeMenu = 1;
					markMenu.selected = 0;
					break;
				case 5:
					activeMenu = 2;
					gotoMenu.selected = 0;
					break;
				case 6:
					activeMenu = 3;
					orientationMenu.selected = 0;
					break;
				case 7:
					activeMenu = 4;
					browseMenu.selected = 0;
					break;
				case 8:
					activeMenu = 6;
					fontMenu.selected = 0;
					break;
				default:
					break;
				}
				break;
			case 1:
				handled = true;
				switch (markMenu.selected) {
				case 0:
					reader.setBookmark();
					break;
				case 1:
					reader.jumpPrevMark();
					break;
				case 2:
					reader.jumpNextMark();
					break;
				default:
					// An unknown index neither returns to reading nor skips the toolbar redraw.
					handled = false;
					break;
				}
				if (handled) reader.showReading();
				break;
			case 2:
				handled = true;
				switch (gotoMenu.selected) {
				case 0:
					// Chapter switches to reading before showContents, while page calls only
					// showGotoPage.
					reader.showReading();
					reader.showContents();
					break;
				case 1:
					reader.showGotoPage();
					break;
				case 2:
					reader.goFirstPage();
					reader.showReading();
					break;
				case 3:
					reader.prevPage();
					reader.showReading();
					break;
				case 4:
					reader.nextPage();
					reader.showReading();
					break;
				case 5:
					reader.goLastPage();
					reader.showReading();
					break;
				default:
					break;
				}
				break;
			case 3:
				// Items 0 and 1 pick portrait and landscape; the switch goes by index, not by
				// label.
				handled = true;
				switch (orientationMenu.selected) {
				case 0:
					reader.setPortrait();
					reader.showReading();
					break;
				case 1:
					reader.setLandscape();
					reader.showReading();
					break;
				default:
					break;
				}
				break;
			case 4:
				handled = true;
				switch (browseMenu.selected) {
				case 0:
					reader.showReading();
					reader.showAbout();
					break;
				case 1:
					reader.openBrowser();
					break;
				default:
					break;
				}
				break;
			case 5:
				// No handled flag is set for Book info, so the toolbar is redrawn after
				// showBookInfo.
				switch (infoMenu.selected) {
				case 0:
					reader.showBookInfo();
					break;
				case 1:
					reader.showReading();
					reader.showAbout();
					handled = true;
					break;
				default:
					break;
				}
				break;
			case 6:
				handled = true;
				switch (fontMenu.selected) {
				case 0:
					reader.setFontSmall();
					reader.showReading();
					break;
				case 1:
					reader.setFontLarge();
					reader.showReading();
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		// Digit keys act only in the menu whose hints show them: 1, 7 and 4 in bookmarks, 3, 9, 2
		// and 8 in go to, and # in the main menu.
		case Canvas.KEY_NUM1:
			if (activeMenu == 1) {
				reader.jumpPrevMark();
				reader.showReading();
			}
			break;
		case Canvas.KEY_NUM7:
			if (activeMenu == 1) {
				reader.jumpNextMark();
				reader.showReading();
			}
			break;
		case Canvas.KEY_NUM4:
			if (activeMenu == 1) {
				reader.setBookmark();
				reader.showReading();
			}
			break;
		case Canvas.KEY_POUND:
			if (activeMenu == 0) {
				reader.switchOrExit();
			}
			break;
		case Canvas.KEY_NUM3:
			if (activeMenu == 2) {
				reader.goFirstPage();
				reader.showReading();
			}
			break;
		case Canvas.KEY_NUM9:
			if (activeMenu == 2) {
				reader.goLastPage();
				reader.showReading();
			}
			break;
		case Canvas.KEY_NUM2:
			if (activeMenu == 2) {
				reader.prevPage();
				reader.showReading();
			}
			break;
		case Canvas.KEY_NUM8:
			if (activeMenu == 2) {
				reader.nextPage();
				reader.showReading();
			}
			break;
		case Canvas.KEY_STAR:
		// Star or key code 4096 returns to reading from any menu. handled stays false, so the
		// toolbar is still redrawn.
		case 4096:
			reader.showReading();
			break;
		default:
			break;
		}
		if (!handled) {
			// Unknown keys and keys that do nothing in the active menu reach this line as well.
			reader.drawToolbar();
		}
		return handled;
	}
}
