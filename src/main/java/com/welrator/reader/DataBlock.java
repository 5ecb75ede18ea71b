package com.welrator.reader;

/**
 * Holder for raw bytes of a page with its page number and a pinned flag.
 *
 */
final class DataBlock {

	/**
	* Whether the page cache should keep this block.
	*/
	boolean pinned;

	/**
	* Page number of the data within the book.
	*/
	int pageNumber;

	/**
	* Raw data of the block.
	*/
	byte[] bytes;

	/**
	* Construct a block from given data.
	* @param pageNumber Page number of the data.
	* @param data The array of data.
	*/
	public DataBlock(int pageNumber, byte[] data) {
		this.pageNumber = pageNumber;
		// The array is stored as given, so changes the caller makes later appear in this block.
		this.bytes = data;
	}

	/**
	* Get the pinned flag of the block.
	* @return The flag.
	*/
	public final boolean isPinned() {
		return pinned;
	}

	/**
	* Set the pinned flag of the block.
	* @param pinned The flag.
	*/
	public final void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	/**
	* Get the page number of the data in the block.
	*/
	public final int getPageNumber() {
		return pageNumber;
	}

	/**
	* Get raw bytes from the block.
	* @return The raw data blob.
	*/
	public final byte[] getBytes() {
		return bytes;
	}
}
