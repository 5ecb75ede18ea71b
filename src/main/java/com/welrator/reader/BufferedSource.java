package com.welrator.reader;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Base class for buffered random access sources.
 * Allows repositioning within the open file.
 */

abstract class BufferedSource {

	/** Stream from which to get data. */
	protected DataInputStream input;

	/** Position of start of buffer data within file. */
	protected int bufferStart;

	/** Number of valid bytes in the buffer. */
	protected int bufferCount;

	/** Current absolute position of the stream. */
	protected int position = 0;

	/** Buffered data of a specified size. */
	protected byte[] buffer;

	/** Length of the file or negative if not yet known */
	protected int length;

	/**
	* Construct a buffered source with an empty buffer.
	*/
	public BufferedSource() {
		bufferStart = 0;
		bufferCount = 0;
		length = -1;

		// allocate byte array for buffering data
		buffer = new byte[10240];
	}

	/**
	* Try to open the buffered source.
	* @return If succeeded.
	*/
	public final boolean tryOpen() {
		try {
			open();
		}
		catch (IOException e) {
			return false;
		}
		return true;
	}

	/**
	* Close the stream this source uses.
	*/
	public void close() {
		if (input != null) {
			try {
				input.close();
			}
			catch (IOException e) {
			}
			input = null;
		}
	}

	/**
	* Read absolute position data out of stream. If absPos lies before our buffer,
	* seek absPos by reopening the stream; then fill buffer with count characters from there.
	* @param absPos The absolute position of the first byte to be read
	* @return The number of bytes actually read from the file, or -1 on error.
	*/
	public final synchronized int readAt(int absPos, byte[] buf, int bufPos, int count) {
		// This local shadows the field; "this.position" is the stream's position.
		int position = absPos;
		int readCount=0, bufferIgnore=0, dataRead=0, dataIgnore;

		try {
			// If request before read pos, use the buffer or start from the beginning
			if (position < this.position) {
				// The stream cannot go backwards, so data before the buffer needs a reopen and a
				// read from byte 0.
				if (position < bufferStart) {
					// Re-open file from the very beginning without reading anything

					open();
				}
				else {
					// Ignore beginning of buffer because it's before requested start position
					bufferIgnore = position - bufferStart;

					// This is the number of data that we can actually hope to use
					readCount = bufferCount - bufferIgnore;

					// But if less data had actually been requested, use only what needed
					if (readCount > count) {
						readCount = count;
					}

					// Now move the remaining data to the beginning of buffer
					System.arraycopy(buffer, bufferIgnore, buffer, 0, bufferCount - bufferIgnore);
					bufferStart = position;
					bufferCount -= bufferIgnore;
				}
			}

			// Skip data up to the requested position
			if (this.position < position) {
				dataIgnore = position - this.position;
				int ignore;

				// Continue until satisfied
				while (dataIgnore > 0) {
					// Ignore at most as much as fits in buffer
					ignore = dataIgnore > buffer.length ? buffer.length : dataIgnore;

					// Ignore data
					dataRead = input.read(buffer, 0, ignore);
					if (dataRead < 0) {
						// End of stream reached before the requested position
						break;
					}

					// Decrement what need be read, increment total position
					dataIgnore -= dataRead;
					this.position += dataRead;
				}

				// Reaching end of stream before the target position turns into the error return.
				if (this.position != position) {
					throw new IOException();
				}
			}

			// Read the rest of the request into the buffer
			if (count - readCount > 0) {
				// A count above the buffer size would overrun the buffer here.
				dataRead = input.read(buffer, readCount, count - readCount);
				// At the end of the stream the buffered part is still read; -1 only when it is empty
				if (dataRead < 0 && readCount > 0) {
					dataRead = 0;
				}
				if (dataRead > 0) {
					this.position += dataRead;

					// Remember the furthest position reached as the known length
					if (this.position > length) {
						// The length becomes only the furthest position read so far, not the size
						// of the file.
						length = this.position;
					}
				}

				// Update knowledge on where buffer contains data
				bufferStart = position;
				bufferCount = readCount + dataRead;
			}

			// Copy the data to the caller's array
			count = dataRead = readCount + dataRead;
			if (dataRead > 0) {
				System.arraycopy(buffer, 0, buf, bufPos, count);
			}
		}
		catch (IOException e) {
			dataRead = -1;
		}
		return dataRead;
	}

	/**
	* Open the buffered source.
	* @exception IOException if problem with file input
	*/
	protected abstract void open() throws IOException;
}
