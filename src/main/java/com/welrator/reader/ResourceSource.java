package com.welrator.reader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Random access source for a resource of the application.
 * Allows repositioning within the open resource.
 *
 */
final class ResourceSource extends BufferedSource {

	/** Resource name to open. */
	private String resourceName;

	/**
	* Construct a buffered source using a stream created from given resource name.
	* @param file The resource name.
	*/
	public ResourceSource(String file) {
		resourceName = file;
	}

	/**
	* Open the resource file.
	* @exception IOException if problem with file input
	*/
	protected final void open() throws IOException {
		if (input != null) {
			input.close();
			input = null;
		}
		try {
			// The resource is looked up through the Libris class, so names resolve as they do for
			// the MIDlet's own resources.
			Class midletClass = Class.forName("Libris");
			InputStream stream = midletClass.getResourceAsStream(resourceName);
			if (stream == null) {
				throw new IOException();
			}
			input = new DataInputStream(stream);
		}
		catch (ClassNotFoundException e) {
			// A missing class is reported as IOException, so tryOpen returns false.
			throw new IOException();
		}
		// Reopening restarts the stream, so the position goes back to the start.
		position = 0;
	}
}
