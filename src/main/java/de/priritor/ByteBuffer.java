package de.priritor;

import java.util.Arrays;

/** a growing array of bytes */
public class ByteBuffer {

	private byte[] buf;
	private int length;

	public ByteBuffer(int initialCapacity) {
		buf = new byte[initialCapacity];
	}

	public void append(byte[] b, int off, int len) {
		if (length + len > buf.length) {
			buf = Arrays.copyOf(buf, Math.max(length + len, buf.length * 2));
		}
		System.arraycopy(b, off, buf, length, len);
		length += len;
	}

	/** a copy of the bytes appended so far */
	public byte[] getBytes() {
		return Arrays.copyOf(buf, length);
	}
}
