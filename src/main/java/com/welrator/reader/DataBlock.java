package com.welrator.reader;

/**
 * Holder for raw bytes of a block with a size and a flag.
 *
 */
final class DataBlock {

	/**
	* Flag kept for the users of this block.
	*/
	boolean flag;

	/**
	* Byte size of raw data within the block.
	*/
	int size;

	/**
	* Raw data of the block.
	*/
	byte[] bytes;

	/**
	* Construct a block from given data.
	* @param size Length of data in bytes.
	* @param data The array of data.
	*/
	public DataBlock(int size, byte[] data) {
		// size may be less than bytes.length; only the first size bytes are data.
		this.size = size;
		// The array is stored as given, so changes the caller makes later appear in this block.
		this.bytes = data;
	}

	/**
	* Get the flag of the block.
	* @return The flag.
	*/
	public final boolean getFlag() {
		return flag;
	}

	/**
	* Set the flag of the block.
	* @param flag The flag.
	*/
	public final void setFlag(boolean flag) {
		this.flag = flag;
	}

	/**
	* Get the size of raw data in the block.
	*/
	public final int getSize() {
		return size;
	}

	/**
	* Get raw bytes from the block.
	* @return The raw data blob.
	*/
	public final byte[] getBytes() {
		return bytes;
	}
}
