/*
 * Decodes a byte buffer into a primary array of shorts and a secondary array twice as long. It
 * keeps a private copy of the input so that reload can decode it again. A two-byte count comes
 * first, low byte first; primary values follow high byte first, then secondary values in pairs,
 * low byte first. A read failure sets both arrays to null.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public class ShortTable {

	private final byte[] raw;

	public short[] primary = null;
	public short[] secondary = null;

	public ShortTable(byte[] data) throws IOException {
		this.raw = Arrays.copyOf(data, data.length);
		this.parse(data);
	}

	private void parse(byte[] data) throws IOException {
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {

			// Example: bytes B0 04 give 0x04B0, so the count ranges from 0 to 65535.
			int sizePrimary = (in.readByte() & 0xFF) | ((in.readByte() & 0xFF) << 8);

			// Tables with fewer than 1200 entries leave the current contents untouched
			if (sizePrimary >= 0x4B0) {
				this.primary = new short[sizePrimary];

				for (int i = 0; i < sizePrimary; i++) {
					short value = (short) (((in.readByte() & 0xFF) << 8) | (in.readByte() & 0xFF));
					this.primary[i] = value;
				}

				int sizeSecondary = 2 * sizePrimary;
				this.secondary = new short[sizeSecondary];

				for (int i = 0; i < sizeSecondary - 2; i += 2) {
					short first = (short) (in.readByte() & 0xFF | ((in.readByte() & 0xFF) << 8));
					short second = (short) (in.readByte() & 0xFF | ((in.readByte() & 0xFF) << 8));

					this.secondary[i] = first;
					this.secondary[i + 1] = second;
				}
			}

		} catch (IOException ioex) {
			this.primary = null;
			this.secondary = null;
			throw ioex;
		}
	}

	public short[] getSecondary() {
		return secondary;
	}

	public short valueAt(int index) {
		return this.primary[index];
	}

	/**
	 * Swaps index with index - 1 by XOR; an index of 0 or below does nothing.
	 */
	public void swapAdjacent(int index) {
		if (index > 0) {
			this.primary[index] ^= this.primary[index - 1];
			this.primary[index - 1] ^= this.primary[index];
			this.primary[index] ^= this.primary[index - 1];
		}
	}

	/**
	 * Decodes the stored copy again; on failure both arrays become null.
	 */
	public synchronized void reload() {
		try {
			this.parse(this.raw);
		} catch (IOException e) {
			this.primary = null;
			this.secondary = null;
		}
	}
}
