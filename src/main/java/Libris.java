/*
 * Forwards the MIDlet lifecycle to one ReaderCanvas built in the constructor: startApp makes it
 * the current display and starts it, pauseApp suspends its display, and destroyApp pauses it.
 */
import com.welrator.reader.ReaderCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main class of the reader MIDlet.
 */
public class Libris extends MIDlet {

	private static ReaderCanvas reader;

	public Libris() {
		reader = new ReaderCanvas(this, "Libris");
	}

	protected void startApp() {
		if (reader != null) {
			Display.getDisplay(this).setCurrent(reader);
			reader.start();
		}
	}

	protected void pauseApp() {
		if (reader != null) {
			reader.suspendDisplay();
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (reader != null) {
			reader.pause();
		}
	}
}
