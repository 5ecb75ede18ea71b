package com.welrator.reader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Random access source for a byte array source.
 *
 */
final class ByteArraySource extends BufferedSource {

	private byte[] data;

	public ByteArraySource(byte[] data) {
		this.data = data;
		// The length is known from the array itself, unlike sources that learn it while reading.
		this.length = data.length;
	}

	/**
	* Open the byte source.
	* @exception IOException if problem with file input
	*/
	protected final void open() throws IOException {
		if (input != null) {
			input.close();
			input = null;
		}
		try {
			// Each open makes a new stream over the same array, so seeking back restarts at byte
			// 0.
			input = new DataInputStream(new ByteArrayInputStream(data));
		}
		catch (Throwable e) {
			throw new IOException();
		}
		position = 0;
	}
}
