/*
 * Reads a byte source one bit at a time, fetching a new unsigned byte whenever all eight are used.
 */
package app.ui;

class BitReader {
	private final ByteReader source;
	private int currentByte;
	private int bitIndex = 8;

	public BitReader(ByteReader source) {
		this.source = source;
	}

	// Bits are read least significant first
	public int readBit() {
		if (bitIndex == 8) {
			currentByte = (source.readUnsignedByte());
			bitIndex = 0;
		}
		int bit = currentByte >> bitIndex & 1;
		bitIndex++;
		return bit;
	}

	public void alignToByte() {
		if (bitIndex != 8) {
			// Drops the unread bits so the next read starts a fresh byte.
			bitIndex = 8;
		}
	}
}
