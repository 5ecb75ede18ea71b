/*
 * Runs a full-screen e-book reader on a MIDP GameCanvas as a state machine: the int field state
 * picks what paintState draws and how keyReleased reacts, and each show method sets a state and
 * then redraws. All drawing goes into one cached off-screen Graphics, and redraw or drawBusy push
 * the buffer out through flushScreen, which flushes at once only on the system paint thread. Books
 * are opened by openBookFrom into a PageLoader held in currentBook. openBook keeps the user's own
 * book while help and info documents borrow currentBook, and switchOrExit moves back to it. Book
 * lists and looked-up documents arrive through the LoadListener callbacks that BookLoader is
 * handed. ConfigStore supplies saved reading state, the auto refresh setting and the stored unlock
 * name and number, and start must run before most other calls because it creates the config,
 * layout and loader they use.
 */
package com.welrator.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

import com.welrator.font.BitmapFont;
import com.welrator.font.FontCache;
import com.welrator.util.ByteUtil;

/**
 * Implements LoadListener so the book loader can hand lists and documents back to this canvas; the
 * static fields below hold the most recently built instance.
 */
public final class ReaderCanvas extends GameCanvas implements LoadListener {
    /**
     * Both are set by the constructor, and the static accessors read them, so screenWidth,
     * getCanvas and getDisplay work only after a ReaderCanvas has been built; building a second
     * one replaces both.
     */
    private static MIDlet midlet;
    private static ReaderCanvas instance;
    /**
     * Current screen. Every show method sets it before redrawing, and paintState and keyReleased
     * both switch on it, so a new screen needs a case in each.
     */
    private int state;
    /**
     * Screen to return to after SUSPENDED; only suspendDisplay writes it, and start or any key
     * release restores it.
     */
    private int previousState;
    /**
     * Screen state values. The browse list, goto-page and book-too-large screens are set and
     * matched with the bare values 8, 10 and 12, and the unlock screen is also matched as 11 in
     * paintState.
     */
    private static final int LOGO = 0;
    private static final int LOADING = 1;
    private static final int LOGOIMAGE = 2;
    private static final int PAGE = 3;
    private static final int MENU = 4;
    private static final int ABOUT = 5;
    private static final int HELP = 6;
    private static final int MMENU = 7;
    private static final int MCONTENTS = 9;
    private static final int MUNLOCK = 11;
    /**
     * Off-screen Graphics cached by getGraphics; every paint method in this class draws through
     * it.
     */
    private Graphics graphics;
    /**
     * Loaded lazily from the Busy.png resource. Besides the busy icon, its width sizes the toolbar
     * and the shared popup menu at twice the image width.
     */
    private Image busyImage;
    /**
     * Background colour for cleared areas. The initial -1 goes to Graphics.setColor, which keeps
     * only the low 24 bits, so it paints white.
     */
    private int background;
    private ConfigStore configStore;
    private BookLoader bookOpener;
    private MainMenu toolbar;
    private MenuList popupMenu;
    private TextPageRenderer screenLayout;
    private Document bookFile;
    private Document helpFile;
    /**
     * Font size and style arguments for FontCache.getFont rather than states; SUSPENDED and INFO
     * below continue the state numbering after 12.
     */
    private static final int XSIZE = 12;
    private static final int NORMAL = 0;
    private static final int SUSPENDED = 13;
    private static final int INFO = 14;
    /**
     * currentBook is whatever the page states draw; openBook is the user's book, kept while help
     * or info screens borrow currentBook, and helpBook is the help document opened once and
     * reused.
     */
    private PageLoader currentBook;
    private PageLoader openBook;
    private PageLoader helpBook;
    /**
     * Copy of currentBook.getEntryCount taken at each key release in the page states; page moves
     * and the goto range check read this copy rather than the book.
     */
    private int pageCount;
    private int currentPage;
    /**
     * Set while openBookFrom runs so the page states draw an opening message instead of a page.
     */
    private boolean loading;
    /**
     * File list selection, first visible row and last drawn row. paintState writes listBottom and
     * the DOWN handler compares against it to decide when to scroll.
     */
    private int selectedIndex;
    private int listTop;
    private int listBottom;
    private Vector fileList;
    /**
     * The same selection, top and bottom for the contents list, plus the notes it lists.
     */
    private int tocSelection;
    private int tocTop;
    private int tocBottom;
    private Vector tocEntries;
    /**
     * Digits typed on the goto screen held as a number; 0 means nothing typed yet.
     */
    private int gotoPage;
    /**
     * Unlock dialog input. activeField is 0 for the name and 1 for the number, blinkPhase picks
     * the second character of each pair, lastKey is the 0 to 8 index of the last digit key,
     * charOffset the even position in that key's string, and currentChar the letter shown but not
     * yet added.
     */
    private int activeField;
    private int blinkPhase;
    private int lastKey;
    private int charOffset;
    private char currentChar;
    /**
     * Character cycle strings for keys 1 to 9, rebuilt each time the unlock dialog opens.
     */
    private String[] keyChars;
    private StringBuffer nameText;
    private StringBuffer numberText;
    private AutoRefresher autoRefresher;
    /**
     * Count of consecutive releases of heldKey, used for the four-release actions of keys 5 and 6.
     */
    private int holdCount;
    private int heldKey;
    /**
     * Thread of the most recent system paint call; flushScreen compares the calling thread against
     * it.
     */
    private Thread paintThread;
    /**
     * Indexed by Calendar.MONTH, which runs from 0 for January to 11 for December.
     */
    private String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May",
                     "June", "July", "Aug",
                     "Sept", "Oct", "Nov", "Dec"};

    /**
     * Only records the MIDlet and creates the documents and helpers; the layout, config and loader
     * are set up later by start. super(false) leaves key events delivered to keyPressed and
     * keyReleased.
     */
    public ReaderCanvas(MIDlet app, String title) {
        super(false);
        midlet = app;
        instance = this;
        nameText = new StringBuffer();
        numberText = new StringBuffer();
        setTitle(title);
        state = LOGO;
        // Both documents name resources in the application by absolute path; the help document is
        // only opened the first time help is shown.
        bookFile = new Document("/" + "book.bin");
        helpFile = new Document("/" + "help.bin");
        background = -1;
        autoRefresher = new AutoRefresher(this);

        // put the canvas into full screen mode
        this.setFullScreenMode(true);            
    }
    
    public final int getWidth() {
        return super.getWidth();
        
    }
    
    public final int getHeight() {
        return super.getHeight();
    }     
    
    /**
     * The Graphics is fetched again whenever the canvas is shown; in the SUSPENDED state the
     * redraw paints only the background.
     */
    protected final void showNotify() {
        graphics = getGraphics();
        if ((state == SUSPENDED) && (graphics != null))
            redraw();
    }

    protected final void hideNotify() {
    }

    /**
     * Layout bounds follow the new size. The toolbar is rebuilt only once busyImage exists,
     * because the image width sets the toolbar width.
     */
    protected final void sizeChanged(int width, int height) {
        graphics = getGraphics();
        if (screenLayout != null)
            screenLayout.setBounds(0, 0, getWidth(), getHeight());
        if (busyImage != null)
            toolbar = new MainMenu(this, screenLayout,
                       busyImage.getWidth() * 2);
        redraw();
    }

    /**
     * Reads through the instance stored by the constructor.
     */
    public static int screenWidth() {
        return instance.getWidth();
    }
    
    public static Canvas getCanvas() {
        return instance;
    }    
    
    /**
     * Display of the MIDlet passed to the constructor.
     */
    public static Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    /**
     * GameCanvas hands out a new Graphics on each getGraphics call, so the first one is kept and
     * returned from then on; all drawing in this class lands in the same off-screen buffer through
     * it.
     */
    public final Graphics getGraphics() {
        if (graphics == null) {
            graphics = super.getGraphics();    
        }
        return graphics;
    }
    
    /**
     * The config is loaded only on the first start. From LOGO the layout and loader are created,
     * the splash drawn, and with a saved state the book loaded straight away; without one the
     * splash stays until a key is released. A start after suspension restores the earlier screen.
     */
    public final void start() {
        graphics = getGraphics();
        if (configStore == null) {
            configStore = ConfigStore.getInstance();
            configStore.load();
        }
        // Auto refresh restarts only when the config enables it.
        if (configStore.isAutoRefresh())
            autoRefresher.startRefreshing(false);

        ByteUtil.setLights(true);

        if (state == LOGO) {
            if (screenLayout == null) {
                screenLayout = new TextPageRenderer();
                screenLayout.setBounds(0, 0, getWidth(), getHeight());
                bookOpener = BookLoader.getInstance();
            }
            if (!configStore.hasSavedState())
                showSplash();
            else {
                showSplash();
                loadBook();
            }
        }
        else
        {
        	// Only SUSPENDED is swapped back; any other state is just redrawn as it stands.
        	if (state == SUSPENDED) 
        		state = previousState;        	
        	redraw();
        }    
    }

    /**
     * Turns the lights off and suspends the display, then releases fonts and closes whichever
     * books are open with the busy icon showing, and finally closes the config.
     */
    public final void pause() {

        ByteUtil.setLights(false);

        // Any Throwable ends the sequence silently, so a failure while closing a book skips the
        // remaining steps, including closing the config.
        try {
            suspendDisplay();
            if ((helpBook != null) || (openBook != null)) {
                drawBusy(true);
                FontCache.getInstance().releaseAll();
                if (helpBook != null)
                    helpBook.close();
                if (openBook != null)
                    openBook.close();
            }
            configStore.close();
        }
        catch (Throwable t) { }
    }

    /**
     * previousState is saved only once, so calling this twice does not overwrite the real state
     * with SUSPENDED.
     */
    public final void suspendDisplay() {        

        ByteUtil.setLights(false);

        if (state != SUSPENDED) {
            previousState = state;
            state = SUSPENDED;        
        }
        // Auto refresh is stopped on every call, even when the state was already SUSPENDED.
        autoRefresher.stopRefreshing(false);
    }

    /**
     * Tries one release step at a time and stops at the first that returns true: the layout's
     * bookmark, a page of the help book, a page of the user's book, then one cached font. It
     * returns false only when every step it reached returned false.
     */
    public final boolean freeMemory() {
        boolean busy = false;
        if (screenLayout != null)
            busy = screenLayout.dismissBookmark();
        if (!busy && (helpBook != null))
            busy = helpBook.evictPage();
        if (!busy && (openBook != null))
            busy = openBook.evictPage();
        if (!busy)
            busy = FontCache.getInstance().evictOne();
        return busy;
    }

    private void showSplash() {
        state = LOGOIMAGE;
        redraw();
    }

    public final void showAbout() {
        state = ABOUT;
        redraw();
    }

    /**
     * Returns to the reading view, and opens a book only when openBook is null. Menus, the goto
     * screen and the contents list all call it to go back, and with a book already open they just
     * get the page redrawn.
     */
    private void loadBook() {
        if (busyImage == null) {
            try {
                busyImage = Image.createImage("/" + "Busy.png");
            }
            catch (IOException e) { }
        }

        // Bounds and background are reapplied and the background filled before switching to PAGE,
        // so the page is drawn over a cleared screen.
        screenLayout.setBounds(0, 0, getWidth(), getHeight());
        screenLayout.setBackgroundColor(background);
        screenLayout.fillBackground(graphics);
        state = PAGE;
        // Needs busyImage, loaded above, because the toolbar width is twice the image width.
        if (toolbar == null)
            toolbar = new MainMenu(this, screenLayout,
				   busyImage.getWidth() * 2);
        toolbar.hide();
        redraw();
        if (openBook == null) {
            // Defaults to the bundled book. A saved state with an author value replaces it with a
            // new Document labelled with that value, and a saved title becomes the text of
            // whichever document was chosen, including the bundled one.
            Document book = bookFile;
            ReadingState saved;
            if ((saved = ConfigStore.getInstance().readState()) != null) {
                String author;
                if ((author = saved.getAuthor()) != null) {
                    book = new Document();
                    book.setLabel(author);
                }
                String title;
                if ((title = saved.getTitle()) != null)
                    book.setText(title);
            }
            try {
                openBookFrom(book);
                // show unlock dialog if needed
                if (state == MUNLOCK) {
                    return;
                }
            }
            catch (Throwable t) {
                // Any failure with the saved document falls back to the bundled one; if that also
                // fails, no book is current and the loading flag is cleared.
                book = bookFile;
                // if saved state caused error then use default file
                try {
                    openBookFrom(book);
                }
                catch (Throwable ignore) {
                    currentBook = null;
                    loading = false;
                }
            }
            // Whatever opened becomes the user's book, and its source document takes the book
            // title as text; onItemsLoaded later puts that document at the head of the open list.
            openBook = currentBook;
            if (currentBook != null)
                currentBook.getSource().setText(currentBook.getTitle());
            redraw();
        }
    }

    /**
     * The help document is opened on the first call only, into helpBook, and reused afterwards.
     * openBook is left alone so switchOrExit can go back to it, and currentBook is cleared first
     * so openBookFrom builds a new PageLoader.
     */
    public final void showHelp() {
        state = HELP;
        toolbar.hide();
        redraw();
        if (helpBook == null) {
            drawBusy(true);
            currentBook = null;
            openBookFrom(helpFile);
            helpBook = currentBook;
            drawBusy(false);
        }
        if (helpBook != null) {
            currentBook = helpBook;
            // The page comes from the reused help book's own index, so help reopens where it was
            // last left.
            currentPage = currentBook.getCurrentIndex();
            redraw();
        }
    }

    /**
     * Builds a text document describing openBook and opens it as currentBook in the INFO state,
     * leaving openBook as the user's book. Headings are wrapped in the same backslash markers each
     * time, and the markers are stored in the text as written.
     */
    public final void showBookInfo() {
        state = INFO;
        toolbar.hide();
        redraw();

        // build formatted info doc
        StringBuffer info = new StringBuffer();
        // add info fields
        info.append("\\c" + "\\B" + "Book Info" + "\\B" + "\\c" + "\r\n");
        info.append("\r\n");
        // title
        info.append("\\B" + "Title" + "\\B" + ":" + "\r\n");
        info.append(openBook.getTitle() + "\r\n");        
        info.append("\r\n");
        // date, month, year opened
        long openTime = openBook.getFirstOpened();
        Date openDate = new Date(openTime);
        Calendar opened = Calendar.getInstance();
        opened.setTime(openDate);
        info.append("\\B" + "First Opened" + "\\B" + ":" + "\r\n");
        info.append(monthNames[opened.get(Calendar.MONTH)] + " ");
        info.append(opened.get(Calendar.DATE) + ", ");
        info.append(opened.get(Calendar.YEAR) + "\r\n");
        info.append("\r\n");
        // reading time
        int minReadTime = openBook.getElapsedTime();
        int minRemainder;
        info.append("\\B" + "Reading Time" + "\\B" + ":" + "\r\n");
        if (minReadTime > 60 * 60 * 1000) {
            int hours = minReadTime / (60 * 60 * 1000);
            info.append(hours + " hr ");
            minRemainder = minReadTime - (hours * 60 * 60 * 1000);
            int minutes = minRemainder / (60 * 1000);
            info.append(minutes + " min ");
            int secRemainder = minRemainder - (minutes * 60 * 1000);
            int seconds = secRemainder / (1 * 1000);
            info.append(seconds + " sec\r\n");
        }
        else if (minReadTime > 60 * 1000) {
            int minutes = minReadTime / (60 * 1000);
            info.append(minutes + " min ");
            int secRemainder = minReadTime - (minutes * 60 * 1000);
            int seconds = secRemainder / (1 * 1000);
            info.append(seconds + " sec\r\n");
        }
        else {
            int seconds = minReadTime / (1 * 1000);
            info.append(seconds + " seconds\r\n");
        }
        info.append("\r\n");
        // total reading time
        int totalTime = openBook.getTotalElapsed();
        info.append("\\B" + "Total Reading Time" + "\\B" + ":" + "\r\n");
        if (totalTime > 60 * 60 * 1000) {
            int hours = totalTime / (60 * 60 * 1000);
            info.append(hours + " hr ");
            minRemainder = totalTime - (hours * 60 * 60 * 1000);
            int minutes = minRemainder / (60 * 1000);
            info.append(minutes + " min ");
            int secRemainder = minRemainder - (minutes * 60 * 1000);
            int seconds = secRemainder / (1 * 1000);
            info.append(seconds + " sec\r\n");
        }
        else if (totalTime > 60 * 1000) {
            int minutes = totalTime / (60 * 1000);
            info.append(minutes + " min ");
            int secRemainder = totalTime - (minutes * 60 * 1000);
            int seconds = secRemainder / (1 * 1000);
            info.append(seconds + " sec\r\n");
        }
        else {
            int seconds = totalTime / (1 * 1000);
            info.append(seconds + " seconds\r\n");
        }
        info.append("\r\n");
        // book size
        int bookSize = openBook.getBookSize();
        info.append("\\B" + "Book Size" + "\\B" + ":" + "\r\n");
        // A negative size is shown as "unknown".
        if (bookSize >= 0)
            info.append(bookSize + " bytes\r\n");
        else
            info.append("unknown" + "\r\n");
        info.append("\r\n");
        // number of pages
        info.append("\\B" + "Number of Pages" + "\\B" + ":" + "\r\n");
        // Shows getEntryCount, the same count the page keys use.
        info.append("" + openBook.getEntryCount() + "\r\n");
        info.append("\r\n");
        info.append("Press # or select menu,exit to return to book" + "\r\n");
        // String.getBytes with no charset encodes the text in the platform default encoding.
        Document infoDoc = new Document(info.toString().getBytes());

        // Auto refresh is stopped and currentBook cleared so openBookFrom creates a PageLoader for
        // the info document.
        drawBusy(true);
        autoRefresher.stopRefreshing(false);
        currentBook = null;
        openBookFrom(infoDoc);
        drawBusy(false);
        // If the info document failed to open, currentBook stays null and the page is not redrawn
        // here.
        if (currentBook != null) {
            currentPage = currentBook.getCurrentIndex();
            redraw();
        }
    }

    /**
     * Null text is ignored. Otherwise the screen enters LOADING, where paintState draws nothing,
     * shows the busy icon and hands the text to the loader with this canvas as listener, so the
     * result returns through the LoadListener methods.
     */
    private void openFile(String file) {
        if (file == null)
            return;
        state = LOADING;
        toolbar.hide();
        redraw();
        drawBusy(true);
        bookOpener.startWordLookup(file, this);
    }

    /**
     * Keeps the page on screen and makes the toolbar visible; in MENU, keys go to the toolbar.
     */
    private void showNavigation() {
        state = MENU;
        toolbar.show();
        redraw();
    }

    public final void showReading() {
        state = PAGE;
        toolbar.hide();
        redraw();
    }

    /**
     * The popup menu is created by whichever menu screen is shown first and then shared by all of
     * them, with a single Cancel item. Its width is twice the busy image width and its height runs
     * to one font line above the layout's block height, since menuLeft is 0.
     */
    private void showOpenMenu() {
        state = MMENU;
        if (popupMenu == null) {
            int orientation = screenLayout.getOrientation();
            BitmapFont font =
                FontCache.getInstance().getFont(XSIZE, 
                                 NORMAL, orientation, 
                                 0);
            int menuWidth = busyImage.getWidth() * 2;
            int menuLeft = 0;
            int menuTop = screenLayout.getBlockHeight() - font.getHeight();
            popupMenu = new MenuList(menuWidth,
                         menuTop - menuLeft,
                         font,
                         screenLayout, false);
            popupMenu.addItem("Cancel", null);
        }
        redraw();
    }

    /**
     * State 8 shares the list painting and key handling of MMENU; only FIRE and RIGHT differ,
     * loading a directory instead of opening a book.
     */
    private void showBrowseMenu() {
        state = 8;
        if (popupMenu == null) {
            int orientation = screenLayout.getOrientation();
            BitmapFont font = FontCache.getInstance().getFont(XSIZE, NORMAL, orientation, 0);
            int menuWidth = busyImage.getWidth() * 2;
            int menuLeft = 0;
            int menuTop = screenLayout.getBlockHeight() - font.getHeight();
            popupMenu = new MenuList(menuWidth,
                                     (menuTop - menuLeft),
                                     font, screenLayout,
                                     false);
            popupMenu.addItem("Cancel", null);
        }
        redraw();
    }

    /**
     * Preselects the note nearest before the current page. The loop stops at the first note past
     * currentPage, so with notes in page order, notes at 0, 10 and 25 and currentPage 12 select
     * index 1. tocTop starts at 0 and paintState scrolls it to bring the selection into view.
     */
    public final void showContents() {
        state = MCONTENTS;
        if (popupMenu == null) {
            int orientation = screenLayout.getOrientation();
            BitmapFont font =
                FontCache.getInstance().getFont(XSIZE, NORMAL, orientation, 0);
            int menuWidth = busyImage.getWidth() * 2;
            int menuLeft = 0;
            int menuTop = screenLayout.getBlockHeight() - font.getHeight();
            popupMenu = new MenuList(menuWidth,
                         (menuTop - menuLeft),
                         font, screenLayout,
                         false);
            popupMenu.addItem("Cancel", null);
        }
        tocSelection = 0;
        tocTop = 0;
        tocEntries = currentBook.getNotes();
        if (tocEntries != null) {
           for (int i = 0; i < tocEntries.size(); i++) {
               Note note = (Note)tocEntries.elementAt(i);
               if (note.getPosition() > currentPage)
                   break;
               tocSelection = i;
           }
        }
        redraw();
    }

    /**
     * State 10 is the goto screen, and the typed number starts empty on each visit.
     */
    public final void showGotoPage() {
        state = 10;
        if (popupMenu == null) {
            int orientation = screenLayout.getOrientation();
            BitmapFont font =
                FontCache.getInstance().getFont(XSIZE, NORMAL, orientation, 0);
            int menuWidth = busyImage.getWidth() * 2;
            int menuLeft = 0;
            int menuTop = screenLayout.getBlockHeight() - font.getHeight();
            popupMenu = new MenuList(menuWidth,
                         (menuTop - menuLeft),
                         font, screenLayout,
                         false);
            popupMenu.addItem("Cancel", null);
        }
        gotoPage = 0;
        redraw();
    }

    /**
     * Resets both fields and any pending character, then builds the key cycles. Each string holds
     * pairs: the digit twice, then each letter in lower and upper case, so charOffset steps by 2
     * and blinkPhase picks within a pair; key 1's string holds only doubled characters, so case
     * makes no difference there.
     */
    private void showUnlockDialog() {
        state = MUNLOCK;
        if (popupMenu == null) {
            int orientation = screenLayout.getOrientation();
            BitmapFont font =
                FontCache.getInstance().getFont(XSIZE, NORMAL, orientation, 0);
            int menuWidth = busyImage.getWidth() * 2;
            int menuLeft = 0;
            int menuTop = screenLayout.getBlockHeight() - font.getHeight();
            popupMenu = new MenuList(menuWidth,
                         (menuTop - menuLeft),
                         font, screenLayout,
                         false);
            popupMenu.addItem("Cancel", null);
        }
        activeField = 0;
        currentChar = '\0';
        charOffset = 0;
        nameText.setLength(0);
        numberText.setLength(0);
        keyChars = new String[9];
        keyChars[0] = "11..,,~~!!@@##$$%%^^&&**(())__--++==;;::[[]]{{}}\\//" +
                      "''``||";
        keyChars[1] = "22aAbBcC";
        keyChars[2] = "33dDeEfF";
        keyChars[3] = "44gGhHiI";
        keyChars[4] = "55jJkKlL";
        keyChars[5] = "66mMnNoO";
        keyChars[6] = "77pPqQrRsS";
        keyChars[7] = "88tTuUvV";
        keyChars[8] = "99wWxXyYzZ";
        redraw();
    }

    /**
     * State 12 is entered from openBookFrom when the book's open call returns 3.
     */
    private void showBookTooLarge() {
        state = 12;
        if (popupMenu == null) {
            int orientation = screenLayout.getOrientation();
            BitmapFont font =
                FontCache.getInstance().getFont(XSIZE, NORMAL, orientation, 0);
            int menuWidth = busyImage.getWidth() * 2;
            int menuLeft = 0;
            int menuTop = screenLayout.getBlockHeight() - font.getHeight();
            popupMenu = new MenuList(menuWidth,
                         (menuTop - menuLeft),
                         font, screenLayout,
                         false);
            popupMenu.addItem("Cancel", null);
        }
        redraw();
    }

    /**
     * setFontSmall changes the font to size 12 and setFontLarge to size 16. The
     * page index is re-read because a new size repaginates the book.
     */
    public final void setFontSmall() {
        if (currentBook != null) {
            currentBook.setFontSize(12);
            currentPage = currentBook.getCurrentIndex();
            // When the book is not fully loaded after the change, auto refresh is stopped.
            if (!currentBook.isLoaded())
                autoRefresher.stopRefreshing(false);
        }
    }

    public final void setFontLarge() {
        if(currentBook != null) {
            currentBook.setFontSize(16);
            currentPage = currentBook.getCurrentIndex();
            if (!currentBook.isLoaded()) {
                autoRefresher.stopRefreshing(false);
            }
        }
    }

    /**
     * Does nothing when the orientation is already 1, when no book is open, or while the book
     * reports a dirty layout. Otherwise the layout gets orientation 1 and new bounds, the toolbar
     * is rebuilt for it, the book is given mode 1, and currentPage is re-read from the book.
     */
    public final void setPortrait() {
        if (screenLayout.getOrientation() != 1) {
            if (currentBook == null || currentBook.isLayoutDirty())
                return;
            screenLayout.setOrientation(1);
            screenLayout.setBounds(0, 0, getWidth(), getHeight());
            toolbar = new MainMenu(this, screenLayout, busyImage.getWidth() * 2);
            if (currentBook != null) {
                currentBook.setMode(1);
                // use new mode to adjust page
                currentPage = currentBook.getCurrentIndex();
                if (!currentBook.isLoaded())
                    autoRefresher.stopRefreshing(false);                
            }            
        }
    }

    /**
     * Mirrors setPortrait with orientation and mode 2.
     */
    public final void setLandscape() {
        if (screenLayout.getOrientation() != 2) {
            if (currentBook == null || currentBook.isLayoutDirty())
                return;
            screenLayout.setOrientation(2);
            screenLayout.setBounds(0, 0, getWidth(), getHeight());
            toolbar = new MainMenu(this, screenLayout, busyImage.getWidth() * 2);
            if (currentBook != null) {
                currentBook.setMode(2);
                currentPage = currentBook.getCurrentIndex();
                if (!currentBook.isLoaded())
                    autoRefresher.stopRefreshing(false);
            }            
        }
    }

    /**
     * Painting is done off-screen by paintState and pushed by flushScreen; the system paint
     * callback shows that off-screen buffer, and the thread it comes on is kept for flushScreen.
     */
    public final void paint(Graphics g) {      
        paintThread = Thread.currentThread();
        super.paint(g);
    }   

    /**
     * Synchronized so two threads never run paintState on the shared Graphics at once. Errors are
     * swallowed, so a failing paint leaves the last flushed screen in place.
     */
    public final synchronized void redraw() {
        try {
            paintState(graphics);
            flushScreen();
        }
        catch (Throwable t) { }
    }

    /**
     * flushGraphics waits until the painting thread has shown the buffer, while that thread may be
     * waiting for the caller: for redraw's lock, or in a join. So only the painting thread flushes
     * at once; any other thread asks for a repaint and goes on.
     */
    private void flushScreen() {
        if (Thread.currentThread() == paintThread)
            flushGraphics();
        else
            repaint();
    }

    /**
     * Draws or erases the busy icon at the bottom left of the layout, half an image width in from
     * the edge: a 16 by 16 image with block height 220 goes at x 8, y 204. Erasing fills the same
     * box with the background colour.
     */
    public final void drawBusy(boolean visible) {
        if (busyImage == null) {
            try {
                busyImage = Image.createImage("/" + "Busy.png");
            }
            catch (IOException e) { }
        }
        // The result is not used here; the call only fills the cached field that the drawing below
        // reads.
        if (graphics == null)
            getGraphics();

        int width = busyImage.getWidth();
        int height = busyImage.getHeight();
        int x = width / 2;
        int y = screenLayout.getBlockHeight() - height;
        if (visible)
            screenLayout.drawImageOriented(graphics, busyImage, x, y,
                           Graphics.TOP | Graphics.LEFT);
        else {
            graphics.setColor(background);
            screenLayout.fillOriented(graphics, x, y, width, height);
        }        
        flushScreen();
    }

    /**
     * Updates only the page indicator and toolbar over the current page, without repainting the
     * page body, and only in the page-showing states.
     */
    public final void drawPage() {
        if ((state == PAGE) || (state == HELP) || (state == INFO)) {
            screenLayout.drawPageIndicator(graphics, currentPage,
                           currentBook.getEntryCount(),
                           currentBook.isLoaded(),
                           currentBook.getLoadedPage(),
                           currentBook.getPageCount());
            toolbar.paint(graphics);
            flushScreen();
        }
    }

    /**
     * Paints the toolbar over whatever is on screen, in any state.
     */
    public final void drawToolbar() {
        toolbar.paint(graphics);
        flushScreen();
    }

    public final void goFirstPage() {
        currentPage = 0;
    }

    /**
     * pageCount must be current; keyReleased refreshes it from getEntryCount before handling page
     * keys.
     */
    public final void goLastPage() {
        currentPage = pageCount - 1;
    }

    /**
     * Stops on the last entry, and prevPage stops on 0.
     */
    public final void nextPage() {
        if (currentPage < pageCount -1)
            currentPage++;
    }

    public final void prevPage() {
        if (currentPage > 0)
            currentPage--;
    }

    /**
     * Toggles a mark on the current page; with no book it does nothing.
     */
    public final void setBookmark() {
        if (currentBook != null)
            currentBook.toggleMark(currentPage);
    }

    /**
     * Key 7 jumps to the next mark and key 1 to the previous one. A negative result means there
     * is no mark, and the page is left as it is.
     */
    public final void jumpNextMark() {
        if (currentBook != null) {
            int nextMark = currentBook.nextMark(currentPage);        
            if (nextMark >= 0)
            currentPage = nextMark;
        }
    }
    
    public final void jumpPrevMark() {
        if (currentBook != null) {
            int previousMark = currentBook.previousMark(currentPage);        
            if (previousMark >= 0)
                currentPage = previousMark;
        }
    }

    /**
     * Closes the user's book and asks the loader for the full book list, which comes back through
     * the listener methods; the LOADING state draws nothing meanwhile.
     */
    private void returnToBrowser() {
        state = LOADING;
        if (openBook != null) {
            openBook.close();
            openBook = null;
        }
        // reload book list
        bookOpener.loadAllBooks(this);
    }

    /**
     * Same as returnToBrowser except that it asks for the null directory instead of all books.
     */
    public final void openBrowser() {
        state = LOADING;
        if (openBook != null) {
            openBook.close();
            openBook = null;
        }
        bookOpener.loadDirectory(null, this);
    }

    /**
     * While help or info is shown, currentBook differs from openBook, so the user's book becomes
     * current again and the reading view is reloaded. When the user's book is already current, the
     * app shuts down through pause and ends the MIDlet.
     */
    public final void switchOrExit() {
        if (currentBook != openBook) {
            // restore previous book
            currentBook = openBook;
            if (openBook != null) {
                currentBook.setFontSize(openBook.getFontSize());
                currentPage = currentBook.getCurrentIndex(); 
            }
            loadBook();
        }
        else {
            // shut down and exit
            pause();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Puts the open book's source document first when it has text, so it heads the Open Book list,
     * and resets the selection and scroll to the top.
     */
    public final void onItemsLoaded(Vector entries) {
        if (entries != null) {
            if (openBook != null) {
                Document entry = openBook.getSource();
                if ((entry != null) && (entry.getText() != null))
                    entries.insertElementAt(entry, 0);
            }
            selectedIndex = 0;
            listTop = 0;
            fileList = entries;
            showOpenMenu();
        }
    }

    /**
     * When the first entry's text is ".", the second entry is opened at once unless its text
     * equals the open book's title, and the reading view follows. Any other list shows the browse
     * menu, with a null list replaced by an empty Vector so painting can call size.
     */
    public final void onItemsUpdated(Vector entries) {
        Document file;

        if ((entries != null) && (entries.size() > 0)) {
            file = (Document)entries.elementAt(0);
            if (file.getText().equals(".")) {
                file = (Document)entries.elementAt(1);
                if ((openBook == null) ||
                    (file.getText().compareTo(openBook.getTitle()) != 0)) {
                    if (openBook != null) {
                        openBook.close();
                        openBook = null;
                    }
                    currentBook = null;
                    openBookFrom(file);
                    // show unlock dialog if needed
                    if (state == MUNLOCK) {
                        redraw();
                        return;
                    }
                    openBook = currentBook;
                     redraw();
                }
                loadBook();
            }
            else {
                selectedIndex = 0;
                listTop = 0;
                fileList = entries;
                showBrowseMenu();
            }
        }
        else {
            selectedIndex = 0;
            listTop = 0;
            fileList = (entries != null) ? entries : new Vector();
            showBrowseMenu();
        }
    }

    public final void setCurrentPage(int page) {
        currentPage = page;
    }

    public final void onStreamReady(DataInputStream is) {
    }

    /**
     * A document delivered by the loader is shown in the INFO state like the book info screen,
     * with auto refresh stopped and a new PageLoader for it.
     */
    public final void onDocumentLoaded(Document item) {
        state = INFO;
        autoRefresher.stopRefreshing(false);
        currentBook = null;
        openBookFrom(item);
        drawBusy(false);
        if (currentBook != null) {
            currentPage = currentBook.getCurrentIndex();
            redraw();
        }
    }

    /**
     * In the SUSPENDED state only the background is drawn until the next key or start.
     */
    private void paintState(Graphics g) {
    	if (state == SUSPENDED) {
    		if (screenLayout != null)
    			screenLayout.fillBackground(g);
    		return;
    	}
        switch (state) {
            // LOGO fills white; LOADING leaves the buffer as it was.
            case LOGO: {
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
                return;
            }
            case LOADING: {
                return;
            }
            // The splash is loaded from its resource on every paint. It is centred on each axis
            // where it is smaller than the layout's line width or block height and otherwise
            // pinned to that edge, and drawImageOriented applies the layout's orientation.
            case LOGOIMAGE: {
                Image image = null;

                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
                try {
                    image = Image.createImage("/" + "Splash.png");
                }
                catch (IOException e) { }
                if (image != null) {
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    int displayWidth = screenLayout.getLineWidth();
                    int displayHeight = screenLayout.getBlockHeight();
                    int x = 0;
                    int x_anchor = Graphics.LEFT;
                    if (imageWidth < displayWidth) {
                        x = displayWidth / 2;
                        x_anchor = Graphics.HCENTER;
                    }
                    int y = 0;
                    int y_anchor = Graphics.TOP;
                    if (imageHeight < displayHeight) {
                        y = displayHeight / 2;
                        y_anchor = Graphics.VCENTER;
                    }
                    screenLayout.drawImageOriented(g, image, x, y,
                                       x_anchor | y_anchor);
                }
                return;
            }
            // The four page-like states share this drawing; MENU differs only through the toolbar
            // that showNavigation made visible.
            case PAGE:
            case MENU:
            case HELP:
            case INFO: {
                if (screenLayout != null) {
                    if (loading)
                        screenLayout.drawTitle(g, "Opening book...");
                    else if (currentBook == null)
                        screenLayout.drawTitle(g, "No open book");
                    else {
                        // A page beyond the entries counted so far first gets a Paginating title,
                        // flushed so it is on screen while paint runs.
                        if (currentPage > currentBook.getEntryCount()) {
                            screenLayout.drawTitle(g, "Paginating...");
                            flushScreen();
                            currentBook.paint(g, currentPage);
                            // in case page changed
                            currentPage = currentBook.getCurrentIndex();
                        }
                        else currentBook.paint(g, currentPage);
                        screenLayout.drawPageIndicator(g, currentPage,
                                           currentBook.getEntryCount(),
                                           currentBook.isLoaded(),
                                           currentBook.getLoadedPage(),
                                           currentBook.getPageCount());
                    }
                    if (toolbar != null) 
                        toolbar.paint(g);
                }
                return;
            }
            // Redrawn from scratch on each paint, with the image reloaded from its resource each
            // time.
            case ABOUT: {
                Image image = null;
                g.setColor(0x00D6E0EA);
                g.fillRect(0, 0, getWidth(), getHeight());
                try {
                    image = Image.createImage("/" + "About.png");
                }
                catch (IOException e) { }
                if (image != null) {
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    int displayWidth = getWidth();
                    int displayHeight = getHeight();
                    int x = 0;
                    int x_anchor = Graphics.LEFT;
                    if (imageWidth < displayWidth) {
                        x = displayWidth / 2;
                        x_anchor = Graphics.HCENTER;
                    }
                    int y;

                    BitmapFont font =
               FontCache.getInstance().getFont(XSIZE, 1,
                                   screenLayout.getOrientation(),
                                   0);
                    // the framed image is only shown on taller screens
                    if (displayHeight > 208) {
                        // The image centre sits at half its height plus a fifth: a 100-pixel image
                        // is centred at 70, so its top is at 20 and the frame starts 2 pixels
                        // higher, at 18. Text then starts one font line below the image bottom, at
                        // 120 plus the line height.
                        y = imageHeight / 2 + imageHeight / 5;
                        screenLayout.drawImageOriented(g, image, x, y,
                                           x_anchor | Graphics.VCENTER);
                        g.setColor(0x00000000);
                        screenLayout.drawRectOriented(g, x - imageWidth / 2 - 2,
                                          y - imageHeight / 2 - 2,
                                          imageWidth + 4, imageHeight + 4);
                        y += imageHeight / 2 + font.getHeight();
                    }
                    else
                        y = font.getHeight();
                    // Text is inset by the advance of 'A' and drawn one line at a time, the first
                    // line with style 1 and the rest with NORMAL.
                    int x_inset = font.getCharAdvance('A');
                    int y_inset = y;
                    StringBuffer text = new StringBuffer();
                    text.append("Libris Book Reader");
                    font.draw(g, text, x_inset, y_inset);

                    font =
               FontCache.getInstance().getFont(XSIZE, NORMAL,
                                   screenLayout.getOrientation(),
                                   0);
                    y_inset += font.getHeight();
                    text.setLength(0);
                    text.append("Version ");
                    // The version is read from the MIDlet-Version application property.
                    text.append(midlet.getAppProperty("MIDlet-Version"));
                    font.draw(g, text, x_inset, y_inset);
                     y_inset += font.getHeight();
                    text.setLength(0);
                    text.append("Copyright " + "\u00A9" + " 2006-2007");
                    font.draw(g, text, x_inset, y_inset);
                    y_inset += font.getHeight();
                    text.setLength(0);
                    text.append("Sample Soft Ltd.");
                    font.draw(g, text, x_inset, y_inset);

                    // Total memory is read before the garbage collection and free memory after it;
                    // both are shown in whole KB, so 524288 bytes reads 512 KB.
                    Runtime r = Runtime.getRuntime();
                    long total = r.totalMemory();
                    r.gc();
                    long free = r.freeMemory();
                    y_inset += font.getHeight() + font.getHeight();
                    text.setLength(0);
                    text.append("Free Memory: " + (free/1024) + " KB");
                    font.draw(g, text, x_inset, y_inset);
                    y_inset += font.getHeight();
                    text.setLength(0);
                    text.append("Total Memory: " + (total/1024) + " KB");
                    font.draw(g, text, x_inset, y_inset);

                    y_inset += font.getHeight() + font.getHeight();
                    text.setLength(0);
                    text.append("TRIAL VERSION");
                    font.draw(g, text, x_inset, y_inset);
                    y_inset += font.getHeight();
                    text.setLength(0);
                    text.append("Buy full version at");
                    font.draw(g, text, x_inset, y_inset);
                    y_inset += font.getHeight();
                    text.setLength(0);
                    text.append("www.samplesoft.example");
                    font.draw(g, text, x_inset, y_inset);
                }
                return;
            }
            // The Open Book and Browse lists share one layout: a centred title, a framed box with
            // arrow rows at top and bottom, and the popup menu drawn last.
            case MMENU:
            case 8: {
                screenLayout.fillBackground(g);
                int displayWidth = screenLayout.getLineWidth();
                int displayHeight = screenLayout.getBlockHeight();

                StringBuffer sline = new StringBuffer();
                int x;
                int y;
                int width;
                int height;
                BitmapFont font =
               FontCache.getInstance().getFont(XSIZE, 1,
                                   screenLayout.getOrientation(),
                                   0);
                height = font.getHeight();
                if (state == MMENU)
                    sline.append("Open Book");
                else
                    sline.append("Browse For Book");
                width = font.measure(sline);
                x = (displayWidth - width) / 2;
                y = 0;
                font.draw(g, sline, x, y);

                font =
               FontCache.getInstance().getFont(XSIZE, NORMAL,
                                   screenLayout.getOrientation(),
                                   0);
                int lineHeight = font.getHeight();
                int inset = font.getCharAdvance('A');
                // The box holds lines rows, with the first and last kept for scroll arrows: with
                // block height 200 and 16-pixel lines, (200 - 64) / 16 is 8, plus 1 gives 9 rows
                // of 144 pixels, of which 7 show entries.
                int lines = ((displayHeight - lineHeight * 4) / lineHeight) +
                        1;
                // list box starts half a line below the title
                y = height + lineHeight / 2;
                height = lines * lineHeight;
                width = displayWidth - inset * 2;
                x = (displayWidth - width) / 2;
                g.setColor(0x00000000);
                screenLayout.drawRectOriented(g, x, y, width, height);
                // An up arrow fills the top row whenever the list is scrolled down.
                if (listTop > 0) {
                    int x1 = displayWidth / 2;
                    int y1 = y + 2;
                    int x2 = displayWidth / 2 - 2 * inset / 3;
                    int y2 = y + lineHeight - 2;
                    int x3 = displayWidth / 2 + 2 * inset / 3;
                    int y3 = y + lineHeight - 2;
                    screenLayout.fillTriangleOriented(g, x1, y1, x2, y2, x3, y3);
                }
                // Rows start one line down, below the arrow row, and are clipped to the box
                // interior; drawing stops once the next row would reach the bottom arrow row.
                if (fileList.size() > 0) {
                    int rowX = x + inset;
                    int rowY = y + lineHeight;
                    screenLayout.setClipOriented(g, x + 2, y + 2, width - 4, height - 4);
                    int index;
                    for (index = listTop; index < fileList.size(); index++) {
                        Document file = (Document)fileList.elementAt(index);
                        sline.setLength(0);
                        sline.append(file.getText());
                        if (index == selectedIndex) {
                            g.setColor(0x00E0E0C0);
                            screenLayout.fillOriented(g, x, rowY, width, lineHeight);
                        }
                        font.draw(g, sline, rowX, rowY);
                        rowY += lineHeight;
                        if (rowY >= y + height - lineHeight)
                            break;
                    }
                    // listBottom is the index of the last row drawn, or the list size if the list
                    // ran out first. The down arrow appears only when entries remain below that
                    // row.
                    listBottom = index;
                    if (index < fileList.size() - 1) {
                        g.setColor(0x00000000);
                        int x1 = displayWidth / 2 - 2 * inset / 3;
                        int y1 = y + height - lineHeight + 2;
                        int x2 = displayWidth / 2 + 2 * inset / 3;
                        int y2 = y1;
                        int x3 = displayWidth / 2;
                        int y3 = y + height - 2;
                        screenLayout.fillTriangleOriented(g, x1, y1, x2, y2, x3, y3);
                    }
                    // The clip is reset to the whole layout so later drawing, such as the popup
                    // menu, is not cut off.
                    screenLayout.setClipOriented(g, 0, 0, displayWidth, displayHeight);
                }
                else {
                    // With no files the message is centred halfway down the box.
                    sline.setLength(0);
                    sline.append("No books found");
                    y = y + height / 2;
                    width = font.measure(sline);
                    x = (displayWidth - width) / 2;
                    font.draw(g, sline, x, y);
                }
                 popupMenu.paint(g);
   		 
                return;
            }
            // Contents list, laid out like the file lists but filled from tocEntries.
            case MCONTENTS: {
                screenLayout.fillBackground(g);
                int displayWidth = screenLayout.getLineWidth();
                int displayHeight = screenLayout.getBlockHeight();

                StringBuffer sline = new StringBuffer();
                int x;
                int y;
                int width;
                int height;
                BitmapFont font =
               FontCache.getInstance().getFont(XSIZE, 1,
                                   screenLayout.getOrientation(),
                                   0);
                height = font.getHeight();
                sline.append("Contents");
                width = font.measure(sline);
                x = (displayWidth - width) / 2;
                y = 0;
                font.draw(g, sline, x, y);

                font = FontCache.getInstance().getFont(XSIZE, NORMAL, screenLayout.getOrientation(), 0);                        
                int lineHeight = font.getHeight();
                int inset = font.getCharAdvance('A');
                int lines = ((displayHeight - lineHeight * 4) / lineHeight) + 1;
                // list box starts half a line below the title
                y = height + lineHeight / 2;
                height = lines * lineHeight;
                width = displayWidth - inset * 2;
                x = (displayWidth - width) / 2;
                // tocBottom is first estimated as tocTop plus the box rows minus 3, which for 9
                // rows is tocTop + 6, the last visible index. If the preselected note lies below
                // it, tocTop moves down just enough to show it before anything is drawn.
                tocBottom = tocTop + (height - 3 * lineHeight) / lineHeight;
                if (tocSelection > tocBottom)
                    tocTop += tocSelection - tocBottom;
                g.setColor(0x00000000);
                screenLayout.drawRectOriented(g, x, y, width, height);
                if (tocTop > 0) {
                    int x1 = displayWidth / 2;
                    int y1 = y + 2;
                    int x2 = displayWidth / 2 - 2 * inset / 3;
                    int y2 = y + lineHeight - 2;
                    int x3 = displayWidth / 2 + 2 * inset / 3;
                    int y3 = y + lineHeight - 2;
                    screenLayout.fillTriangleOriented(g, x1, y1, x2, y2, x3, y3);
                }
                // A missing or empty notes list shows a centred message instead of rows.
                if ((tocEntries != null) &&
                    (tocEntries.size() > 0)) {
                    int rowX = x + inset;
                    int rowY = y + lineHeight;
                    screenLayout.setClipOriented(g, x + 2, y + 2, width - 4, height - 4);
                    int index;
                    for(index = tocTop; index < tocEntries.size(); index++) {
                        Note note = (Note)tocEntries.elementAt(index);
                        sline.setLength(0);
                        sline.append(note.getText());
                        if (index == tocSelection) {
                            g.setColor(0x00E0E0C0);
                            screenLayout.fillOriented(g, x, rowY, width, lineHeight);
                        }
                        font.draw(g, sline, rowX, rowY);
                        rowY += lineHeight;
                        if (rowY >= y + height - lineHeight)
                            break;
                    }
                    tocBottom = index;
                    if (index < tocEntries.size() - 1) {
                        g.setColor(0x00000000);
                        int x1 = displayWidth / 2 - 2 * inset / 3;
                        int y1 = y + height - lineHeight + 2;
                        int x2 = displayWidth / 2 + 2 * inset / 3;
                        int y2 = y1;
                        int x3 = displayWidth / 2;
                        int y3 = y + height - 2;
                        screenLayout.fillTriangleOriented(g, x1, y1, x2, y2, x3, y3);
                    }
                    screenLayout.setClipOriented(g, 0, 0, displayWidth, displayHeight);
                }
                else {
                    sline.setLength(0);
                    sline.append("No table of contents");
                    y = y + height / 2;
                    width = font.measure(sline);
                    x = (displayWidth - width) / 2;
                    font.draw(g, sline, x, y);
                }
                 popupMenu.paint(g);
   		 
                return;
            }
            // Goto screen. Pages are shown 1-based while currentPage is 0-based, so index 4 reads
            // as page 5.
            case 10: {
                int displayWidth = getWidth();
                int displayHeight = getHeight();
                g.setColor(background);
                g.fillRect(0, 0, displayWidth, displayHeight);

                StringBuffer sline = new StringBuffer();
                int x;
                int y;
                int width;
                BitmapFont font =
               FontCache.getInstance().getFont(XSIZE, 1,
                                   screenLayout.getOrientation(),
                                   0);
                sline.append("Goto Page");
                width = font.measure(sline);
                x = (displayWidth - width) / 2;
                y = 0;
                font.draw(g, sline, x, y);

                font = FontCache.getInstance().getFont(XSIZE, 
                                 NORMAL, 
                                 screenLayout.getOrientation(), 
                                 0);
                int lineHeight = font.getHeight();
                int inset = font.getCharAdvance('A');
                x = inset;
                y = 0 + lineHeight * 2;
                sline.setLength(0);
                sline.append("Current page: ");
                sline.append(Integer.toString(currentPage + 1));
                font.draw(g, sline, x, y);
                y += lineHeight;
                sline.setLength(0);
                sline.append("Valid range: 1 to ");
                sline.append(Integer.toString(pageCount));
                font.draw(g, sline, x, y);
                y += lineHeight;
                sline.setLength(0);
                sline.append("Use 0-9, select, #");
                font.draw(g, sline, x, y);
                y += lineHeight * 2;
                sline.setLength(0);
                sline.append("Page: ");
                // Nothing is shown for 0, so an empty entry reads as just the trailing underscore.
                if (gotoPage > 0)
                    sline.append(Integer.toString(gotoPage));
                sline.append("_");
                font.draw(g, sline, x, y);
                 popupMenu.paint(g);
   		 
                return;
            }
            // Unlock screen: each field shows its text, and the active one also shows the pending
            // character or an underscore.
            case 11: {
                int displayWidth = getWidth();
                int displayHeight = getHeight();
                g.setColor(background);
                g.fillRect(0, 0, displayWidth, displayHeight);
                g.setColor(0x00000000);
                StringBuffer sline = new StringBuffer();
                int x;
                int y;
                int width;
                int height;
                BitmapFont font = FontCache.getInstance().getFont(XSIZE, 1, screenLayout.getOrientation(), 0);
                sline.append("Unlock Book");
                width = font.measure(sline);
                x = (displayWidth - width) / 2;
                y = 0;
                font.draw(g, sline, x, y);
                font = FontCache.getInstance().getFont(XSIZE, NORMAL, screenLayout.getOrientation(), 0);                        
                int lineHeight = font.getHeight();
                int inset = font.getCharAdvance('A');
                width = displayWidth - inset * 2;
                x = inset;
                y = 0 + lineHeight * 2;
                sline.setLength(0);
                sline.append("Name:");
                font.draw(g, sline, x, y);
                // Field boxes begin one and a half lines below their labels and start 2 pixels
                // above the text, one line plus 2 high.
                y += 3 * lineHeight / 2;
                height = lineHeight;
                screenLayout.drawRectOriented(g, x, y - 2, width, height + 2);
                sline.setLength(0);
                sline.append(nameText);
                if (activeField == 0) {
                    if (currentChar != '\0')
                        sline.append(currentChar);
                    else
                        sline.append("_");
                }
                font.draw(g, sline, x + 2, y);
                y += lineHeight * 2;
                sline.setLength(0);
                sline.append("Number:");
                font.draw(g, sline, x, y);
                y += 3 * lineHeight / 2;
                height = lineHeight;
                screenLayout.drawRectOriented(g, x, y - 2, width, height + 2);
                sline.setLength(0);
                sline.append(numberText);
                if (activeField == 1) {
                    if (currentChar != '\0')
                        sline.append(currentChar);
                    else
                        sline.append("_");
                }
                font.draw(g, sline, x + 2, y);
                y += lineHeight * 2;
                sline.setLength(0);
                sline.append("Enter name and number");
                font.draw(g, sline, x, y);
                y += lineHeight;
                sline.setLength(0);
                sline.append("as shown on credit card");
                font.draw(g, sline, x, y);
                y += lineHeight;
                sline.setLength(0);
                sline.append("Use 0-9, select, #");
                font.draw(g, sline, x, y);
                 popupMenu.paint(g);
   		 
                return;
            }
            // Shown when the book's open call returned 3; only star or the left soft key leave it,
            // going back to the browser.
            case 12: {
                int displayWidth = getWidth();
                int displayHeight = getHeight();
                g.setColor(background);
                g.fillRect(0, 0, displayWidth, displayHeight);
                g.setColor(0x00000000);

                StringBuffer sline = new StringBuffer();
                int x;
                int y;
                int width;
                BitmapFont font =
               FontCache.getInstance().getFont(XSIZE, 1,
                                   screenLayout.getOrientation(),
                                   0);
                sline.append("Book Too Large");
                width = font.measure(sline);
                x = (displayWidth - width) / 2;
                y = 0;
                font.draw(g, sline, x, y);
                font =
               FontCache.getInstance().getFont(XSIZE, NORMAL,
                                   screenLayout.getOrientation(),
                                   0);
                int lineHeight = font.getHeight();
                int inset = font.getCharAdvance('A');
                x = inset;
                y = 0 + lineHeight * 2;
                sline.setLength(0);
                sline.append("The requested book is");
                font.draw(g, sline, x, y);
                y += lineHeight;
                sline.setLength(0);
                sline.append("too large.  Please split");
                font.draw(g, sline, x, y);
                y += lineHeight;
                sline.setLength(0);
                sline.append("it into parts.");
                font.draw(g, sline, x, y);
                 popupMenu.paint(g);
   		 
                return;
            }
        }
    }

    protected final void keyPressed(int keyCode) { 
        
        switch (keyCode) {
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:            
                break;       
                          
            default:
                try
                {    
                    getGameAction(keyCode);            
                    break;
                }
                catch (IllegalArgumentException e1)
                {   
                    break;
                }       

        }
	}

    /**
     * All reader actions fire on key release rather than press. The hold counter makes keys 5 and
     * 6 act only on their fourth consecutive release: 5 stops auto refresh and 6 starts it. Any
     * other key in between resets the count.
     */
    protected final void keyReleased(int keyCode) {
    
        // Collects whether the handled key needs a redraw; it is acted on once at the end.
        boolean repaint = false;
        // map to possible reader key
        int key = mapKeyCode(keyCode);
        // reset hold actions on different key
        if (key != heldKey)
            holdCount = 0;
        // check for starting hold action
        if (key == KEY_NUM5) {
            heldKey = key;
            // Example: releases of 5, 5, 5, 5 stop refreshing on the fourth, while 5, 5, 8, 5
            // restart the count at the 8, so the last 5 counts as 1. This runs before the state
            // switch, so it applies in every state, including key 5 typed in the unlock dialog.
            if (++holdCount == 4) {
                autoRefresher.stopRefreshing(true);
            }
        }
        if (key == KEY_NUM6) {
            heldKey = key;
            if (++holdCount == 4) {
                autoRefresher.startRefreshing(true);
            }
        }
        switch (state) {
            // From the splash or the About screen any key enters the reading view.
            case LOGOIMAGE: {
                loadBook();
                break;
            }
            case ABOUT: {
                loadBook();
                break;
            }
            case PAGE:
            case INFO:
            case HELP: {
                // Page keys redraw by default; pound and unhandled keys clear the flag, pound
                // because switchOrExit either redraws through loadBook or ends the app.
                repaint = true;
                // Refreshed here so the page moves below use the book's current count.
                if (currentBook != null)
                    pageCount = currentBook.getEntryCount();
                switch (key) {
                    // Key codes here are the result of mapKeyCode: game actions, star, pound and
                    // digits, and 4096 is the left soft key.
                    case GAME_A:
                    case KEY_POUND: {
                        switchOrExit();
                        repaint = false;
                        break;
                    }
                    case KEY_NUM3: {
                        goFirstPage();
                        break;
                    }
                    case KEY_NUM2: {
                        prevPage();
                        break;
                    }
                    case KEY_NUM1: {
                        jumpPrevMark();
                        break;
                    }
                    case KEY_NUM4: {
                        setBookmark();
                        break;
                    }
                    // Key 5 is consumed by the hold logic above and does nothing else in reading
                    // mode.
                    case KEY_NUM5:
                        break;
                    case KEY_NUM8: {
                        nextPage();
                        break;
                    }
                    case KEY_NUM7: {
                        jumpNextMark();
                        break;
                    }
                    case KEY_NUM9: {
                        goLastPage();
                        break;
                    }
                    // Star and the left soft key open navigation.
                    case KEY_STAR:
                    case 4096: {
                        showNavigation();
                        break;
                    }
                    // In highlighting mode the directions move the layout's cursor; otherwise up
                    // and down turn pages, right opens navigation and left does nothing.
                    case UP: {
                        if (screenLayout.isHighlighting())
                            screenLayout.moveCursorUp();
                        else
                            prevPage();
                        break;
                    }
                    case LEFT: {
                        if (screenLayout.isHighlighting())
                            screenLayout.moveCursorLeft();
                        break;
                    }
                    case RIGHT: {
                        if (screenLayout.isHighlighting())
                            screenLayout.moveCursorRight();
                        else
                            showNavigation();
                        break;
                    }
                    case DOWN: {
                        if (screenLayout.isHighlighting())
                            screenLayout.moveCursorDown();
                        else
                            nextPage();
                        break;
                    }
                    // FIRE ends highlighting and looks up the selected text through openFile;
                    // otherwise it turns to the next page.
                    case FIRE: {
                        if (screenLayout.isHighlighting()) {
                            String text = screenLayout.getSelectedText();
                            screenLayout.setHighlighting(false);
                            openFile(text);
                        }
                        else
                            nextPage();
                        break;
                    }
                    default: {
                        repaint = false;
                        break;
                    }
                }
                break;
            }
            case MENU: {
                // The toolbar decides whether its key needs a redraw.
                repaint = toolbar.handleKey(key);
                break;
            }
            case MMENU:
            case 8: {
                // An empty list has nothing to pick, so any key goes back to reading.
                if (fileList.size() == 0) {
                    loadBook();
                    break;
                }
                switch (key) {
                    case UP: {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            // Scrolling up keeps the selection as the top row; scrolling down
                            // moves the top by one once the selection passes the last row drawn.
                            if (selectedIndex < listTop) {
                                listTop = selectedIndex;
                            }
                            repaint = true;
                        }
                        break;
                    }
                    case DOWN: {
                        if (selectedIndex < fileList.size() - 1) {
                            selectedIndex++;
                            if (selectedIndex > listBottom) {
                                listTop++;
                            }
                            repaint = true;
                        }
                        break;
                    }
                    case RIGHT:
                    case FIRE: {
                        // In Open Book, choosing the open book itself just returns to it; another
                        // entry closes the open book and opens the chosen one, stopping when
                        // openBookFrom set MUNLOCK. In Browse, the entry's label is loaded as a
                        // directory.
                        if (state == MMENU) {
                            Document file = (Document)fileList.elementAt(selectedIndex);
                            if ((openBook == null) || (file.getText().compareTo(openBook.getTitle()) != 0)) {
                                if (openBook != null) {
                                    openBook.close();
                                    openBook = null;
                                }
                                currentBook = null;
                                openBookFrom((Document)fileList.elementAt(selectedIndex));
                                // show unlock dialog if needed
                                if (state == MUNLOCK) {
                                    redraw();
                                    break;
                                }
                                openBook = currentBook;
                                redraw();
                            }
                            loadBook();
                        }
                        else {
                            Document file = (Document)fileList.elementAt(selectedIndex);
                            bookOpener.loadDirectory(file.getLabel(), this);
                        }
                        break;
                    }
                    case LEFT:
                    case KEY_STAR:
                    case 4096: {
                        loadBook();
                        break;
                    }
                }
                break;
            }
            case MCONTENTS: {
                // Without notes any key returns to reading.
                if (tocEntries == null || tocEntries.size() == 0) {
                    loadBook();
                    break;
                }
                switch (key) {
                    case UP: {
                        if (tocSelection > 0) {
                            tocSelection--;
                            if (tocSelection < tocTop) {
                                tocTop = tocSelection;
                            }
                            repaint = true;
                        }
                        break;
                    }
                    case DOWN: {
                        if (tocSelection < tocEntries.size() - 1) {
                            tocSelection++;
                            if (tocSelection > tocBottom) {
                                tocTop++;
                            }
                            repaint = true;
                        }
                        break;
                    }
                    case RIGHT:
                    case FIRE: {
                        // Choosing a note jumps to its position and returns to the reading view.
                        Note note = (Note)tocEntries.elementAt(tocSelection);
                        currentPage = note.getPosition();
                        loadBook();
                        break;
                    }
                    case LEFT:
                    case KEY_STAR:
                    case 4096: {
                        loadBook();
                        break;
                    }
                }
                break;
            }
            case 10: {
                switch (key) {
                    case KEY_NUM0:
                    case KEY_NUM1:
                    case KEY_NUM2:
                    case KEY_NUM3:
                    case KEY_NUM4:
                    case KEY_NUM5:
                    case KEY_NUM6:
                    case KEY_NUM7:
                    case KEY_NUM8:
                    case KEY_NUM9: {
                        // Digits build the number left to right, so 1 then 2 gives 12; pound drops
                        // the last digit, 12 / 10 = 1.
                        gotoPage = (gotoPage * 10) + (key - KEY_NUM0);
                        repaint = true;
                        break;
                    }
                    case KEY_POUND: {
                        gotoPage = gotoPage / 10;
                        repaint = true;
                        break;
                    }
                    case RIGHT:
                    case FIRE: {
                        // Only 1 to pageCount is accepted and stored 0-based; anything else clears
                        // the entry.
                        if ((gotoPage > 0) && (gotoPage <= pageCount)) {
                            currentPage = gotoPage - 1;
                            loadBook();
                        }
                        else {
                            gotoPage = 0;
                            repaint = true;
                        }
                        break;
                    }
                    case LEFT:
                    case KEY_STAR:
                    case 4096: {
                        loadBook();
                        break;
                    }
                }
                break;
            }
            // Matches raw MIDP codes: 48 to 57 are KEY_NUM0 to KEY_NUM9, 35 is KEY_POUND, 42
            // KEY_STAR, and 5 and 8 are the RIGHT and FIRE game actions.
            case MUNLOCK: {
                switch (key) {
                    // In the name field 0 toggles between the two characters of each pair; in the
                    // number field it types 0.
                    case 48: {
                        if (activeField == 0)
                            blinkPhase = (blinkPhase + 1) % 2;
                        else
                            numberText.append('0');
                        repaint = true;
                        break;
                    }
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    case 56:
                    case 57: {
                        StringBuffer inputBuffer = (activeField == 0 ? 
                                nameText : numberText);
                        // A different key first commits the pending character. Repeating a key
                        // steps charOffset by 2 through its string and wraps to 0, so key 2 with
                        // blinkPhase 0 gives a, b, c, then 2.
                        if (activeField == 0) {
                            if ((currentChar != '\0') && 
                                (lastKey != key - 49)) {
                                inputBuffer.append(currentChar);
                                currentChar = '\0';
                                charOffset = 0 - activeField * 2;
                                blinkPhase = 0;
                            }
                            lastKey = key - 49;
                            String keys = keyChars[lastKey];
                            charOffset += 2;
                            if (charOffset >= keys.length())
                                charOffset = 0;
                            currentChar = keys.charAt(charOffset + blinkPhase);
                        }
                        else {
                            // The number field takes only the first character of the key's string,
                            // the digit itself.
                            lastKey = key - 49;
                            inputBuffer.append(keyChars[lastKey].charAt(0));
                        }
                        repaint = true;
                        break;
                    }
                    // Pound discards the pending character if there is one, otherwise deletes the
                    // last character of the active field.
                    case 35: {
                        if (currentChar != '\0')
                            currentChar = '\0';
                        else {
                            StringBuffer inputBuffer = 
                                         (activeField == 0 ? 
                                         nameText : numberText);
                            int lastIndex = inputBuffer.length() - 1;
                            if (lastIndex >= 0)
                                inputBuffer.setLength(lastIndex);
                        }
                        charOffset = 0 - activeField * 2;
                        blinkPhase = 0;
                        repaint = true;
                        break;
                    }
                    // RIGHT commits the pending character without waiting for another key.
                    case 5: {
                        if (currentChar != '\0') {
                            StringBuffer inputBuffer = (activeField == 0 ? 
                                    nameText : numberText);
                            inputBuffer.append(currentChar);
                            currentChar = '\0';
                            charOffset = 0 - activeField * 2;
                            blinkPhase = 0;
                            repaint = true;
                        }
                        break;
                    }
                    // Star adds a space to the name after any pending character; in the number
                    // field it leaves the dialog.
                    case 42: {
                        if (activeField == 0) {
                            if (currentChar != '\0')
                                nameText.append(currentChar);
                            nameText.append(' ');
                            currentChar = '\0';
                            charOffset = 0 - activeField * 2;
                            blinkPhase = 0;
                            repaint = true;
                        }
                        else if (openBook != null)
                            loadBook();
                        else {
                            returnToBrowser();
                        }
                        break;
                    }
                    // FIRE moves to the next field. After the number field, the name and number
                    // are saved through setLastFile and setLastFolder, which openBookFrom joins
                    // into the book password, and loadBook runs, which opens a book again only
                    // when openBook is null.
                    case 8: {
                        activeField++;
                        if (currentChar != '\0') {
                            // a pending character is only ever typed in the name field
                            nameText.append(currentChar);
                            currentChar = '\0';
                            charOffset = 0 - activeField * 2;
                            blinkPhase = 0;
                        }
                        if (activeField > 1) {
                            ConfigStore config = 
                                      ConfigStore.getInstance();
                            config.setLastFile(nameText.toString());
                            config.setLastFolder(numberText.toString());
                            loadBook();
                        }
                        else repaint = true;
                        break;
                    }
                    // The left soft key cancels, back to the open book or to the browser when none
                    // is open.
                    case 4096: {
                        if (openBook != null)
                            loadBook();
                        else {
                            returnToBrowser();
                        }
                        break;
                    }
                }
                break;
            }
            // Any key after suspension restores the previous screen.
            case SUSPENDED: {
            	state = previousState;
            	repaint = true;
            	break;
            }
            case 12: {
                switch (key) {
                    case KEY_STAR:
                    case 4096: {
                        returnToBrowser();
                        break;
                    }
                }
                break;
            }
        }
        if (repaint) {
            redraw();
        }
    }

    /**
     * Key names are compared in upper case: the first soft key names become 4096, and keys named
     * SOFT2 and SOFT3 become 4097 and 4098. Digits, star and pound keep their codes and other keys
     * become their game action; getGameAction gives 0 for a key with none, and a code it rejects
     * keeps its raw value. A name lookup that throws leaves an empty name, so such keys fall
     * through to these rules.
     */
    private int mapKeyCode(int keyCode) {
        int key = keyCode;
        String keyName;
        try {
            keyName = getKeyName(key);
            keyName = keyName.toUpperCase();
        }
        catch (IllegalArgumentException e) {
            keyName = "";
        }
        
        if ((keyName.compareTo("SOFT1") == 0) || (keyName.compareTo("LEFT SELECTION KEY") == 0) || (keyName.compareTo("LEFT SOFTKEY") == 0) || (keyName.compareTo("MENU") == 0)) {
            key = 4096;
        }
        else if ((keyName.compareTo("SOFT2") == 0) ) {            
            key = 4097;
        }
        else if (keyName.compareTo("SOFT3") == 0) {
            key = 4098;
        }
        else {
        // keep digits, star and pound; map the rest to game actions
        switch (key) {
            case KEY_POUND:
            case KEY_STAR:
            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:            
                break;                
            default:
                try
                {
                    key = getGameAction(key);                
                    break;
                }
                catch (IllegalArgumentException e1)
                {
                    break;
                }                                    
        }                
        
            
        }
        return key;
    }

    /**
     * Opens bookFile into currentBook, creating a PageLoader only when currentBook is null, which
     * is why callers clear it first; the new loader takes the user's book font size, or -1 when
     * none is open.
     */
    private void openBookFrom(Document bookFile) {
        loading = true;
        // The redraw runs with loading set, so the page states show the opening title while the
        // open call works.
        redraw();
        drawBusy(true);
        if (currentBook == null) {
            int oldSize = -1;
            if (openBook != null)
                oldSize = openBook.getFontSize();
            currentBook = new PageLoader(bookFile, screenLayout, this, 
                             oldSize);
        }
        // A stored name and number, joined in that order, become the password; if either is
        // missing the password is not set.
        ConfigStore config = ConfigStore.getInstance();
        String name = config.getLastFile();
        String number = config.getLastFolder();
        if ((name != null) && (number != null))
            currentBook.setPassword(name + number);
        // Auto refresh is stopped during the open and restarted only for a fully loaded book.
        autoRefresher.stopRefreshing(false);
        // open is told whether no user book is open. Result 0 is success, 2 shows the unlock
        // dialog and returns at once with currentBook and the loading flag still set, 3 shows the
        // too-large screen, and any nonzero result other than 2 clears currentBook.
        int opened = currentBook.open(openBook == null);
        if (opened == 0) {
            // A fully loaded book resumes at its current index; otherwise page 0 is painted at
            // once.
            if (currentBook.isLoaded()) {
                currentPage = currentBook.getCurrentIndex();
                autoRefresher.startRefreshing(false);
            }
            else {
                currentPage = 0;
                currentBook.paint(graphics, currentPage);
            }
        }
        else {
            if (opened == 3) {
                showBookTooLarge();
            }
            else if (opened == 2) {
                showUnlockDialog();
                return;
            }
            // bad book or not found; register no current book
            currentBook = null;
        }
        loading = false;
        drawBusy(false);
    }

    /**
     * Restarts auto refresh only when the config allows it; configStore must already have been set
     * by start.
     */
    public final void resumeAutoRefresh() {
        if (configStore.isAutoRefresh()) {
            autoRefresher.startRefreshing(false);
        }
    }        
}
