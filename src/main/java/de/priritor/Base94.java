package de.priritor;

/**
 * encodes bytes with the 94 characters '!'..'~'. Each group of up to 4 bytes is
 * the big-endian number it forms, written with one digit more than it has
 * bytes, most significant first, digit d as the character 33+d.
 */
public class Base94 {

	public String encode(byte[] in) {
		StringBuilder b = new StringBuilder(in.length / 4 * 5 + 5);
		char[] digits = new char[5];
		for (int i = 0; i < in.length; i += 4) {
			int n = Math.min(4, in.length - i);
			long v = 0;
			for (int j = 0; j < n; j++) {
				v = (v << 8) | (in[i + j] & 0xff);
			}
			for (int j = n; j >= 0; j--) {
				digits[j] = (char) (33 + v % 94);
				v /= 94;
			}
			b.append(digits, 0, n + 1);
		}
		return b.toString();
	}
}
