package de.priritor;

import java.util.Locale;
import java.util.regex.Pattern;

/** formatting, byte order and parsing helpers */
public class Misc {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private static String padLeft(String s, int width) {
		StringBuilder b = new StringBuilder(width);
		for (int i = s.length(); i < width; i++) {
			b.append(' ');
		}
		return b.append(s).toString();
	}

	/** s padded with blanks on the right to width; longer strings are kept whole */
	public static String stringformatter(String s, int width) {
		StringBuilder b = new StringBuilder(width);
		b.append(s);
		while (b.length() < width) {
			b.append(' ');
		}
		return b.toString();
	}

	/** n right-aligned in width */
	public static String numberformatter(long n, int width) {
		return padLeft(Long.toString(n), width);
	}

	/** n right-aligned in width; zeroText stands for 0, unit is appended when not null */
	public static String numberformatter(long n, int width, String zeroText, String unit) {
		String s = (n == 0 && zeroText != null) ? zeroText : Long.toString(n);
		if (unit != null) {
			s += unit;
		}
		return padLeft(s, width);
	}

	/** d with the given decimals, right-aligned in width */
	public static String floatformatter(double d, int width, int decimals) {
		return padLeft(String.format(Locale.ROOT, "%." + decimals + "f", d), width);
	}

	/* big-endian conversions */

	public static void shortToBytes(short v, byte[] b, int off) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	public static void intToBytes(int v, byte[] b, int off) {
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	public static short bytesToShort(byte[] b) {
		return bytesToShort(b, 0);
	}

	public static short bytesToShort(byte[] b, int off) {
		return (short) (((b[off] & 0xff) << 8) | (b[off + 1] & 0xff));
	}

	public static int bytesToInt(byte[] b, int off) {
		return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16) | ((b[off + 2] & 0xff) << 8)
				| (b[off + 3] & 0xff);
	}

	/** the first len bytes as lower case hex, two digits each */
	public static String hex(byte[] b, int len) {
		return hex(b, 0, len);
	}

	private static String hex(byte[] b, int off, int len) {
		StringBuilder s = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			s.append(HEX[(b[i] >> 4) & 15]).append(HEX[b[i] & 15]);
		}
		return s.toString();
	}

	/** logs the first len bytes at debug level, 16 to a line with their offset */
	public static void hexdump(String title, byte[] b, int len) {
		StringBuilder s = new StringBuilder(title).append(" (").append(len).append(" bytes)");
		for (int i = 0; i < len; i += 16) {
			s.append('\n').append(String.format("%04x  ", i)).append(hex(b, i, Math.min(16, len - i)));
		}
		Log.getLog().debug(s);
	}

	/** the decimal number at the start of s, leading blanks skipped; 0 if none */
	public static int extractInt(String s) {
		int i = 0, n = 0;
		while (i < s.length() && s.charAt(i) == ' ') {
			i++;
		}
		for (; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++) {
			n = n * 10 + (s.charAt(i) - '0');
		}
		return n;
	}

	/** the decimal number starting at b[from], before to, leading blanks skipped; 0 if none */
	public static int extractInt(byte[] b, int from, int to) {
		int i = from, n = 0;
		while (i < to && b[i] == ' ') {
			i++;
		}
		for (; i < to && b[i] >= '0' && b[i] <= '9'; i++) {
			n = n * 10 + (b[i] - '0');
		}
		return n;
	}

	private static int lower(byte c) {
		return (c >= 'A' && c <= 'Z') ? c + ('a' - 'A') : c;
	}

	/** index of the first what lying within buf[from..to), or -1; case folds ASCII letters only */
	public static int find_bytes(byte[] buf, int from, int to, byte[] what, boolean caseSensitive) {
		outer: for (int i = from; i + what.length <= to; i++) {
			for (int j = 0; j < what.length; j++) {
				byte a = buf[i + j], w = what[j];
				if (caseSensitive ? a != w : lower(a) != lower(w)) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** true for dotted IPv4 (four numbers 0..255); null gives false */
	public static boolean looksLikeIP(String s) {
		if (s == null) {
			return false;
		}
		String[] p = s.split("\\.", -1);
		if (p.length != 4) {
			return false;
		}
		for (String x : p) {
			if (x.length() < 1 || x.length() > 3 || !x.matches("[0-9]+") || Integer.parseInt(x) > 255) {
				return false;
			}
		}
		return true;
	}

	/** true if s has two or more colons and only hex digits, colons and dots */
	public static boolean smellsLikeIPv6(String s) {
		return s != null && s.matches("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");
	}

	/** s split at every c, empty parts kept */
	public static String[] StringSplit(String s, char c) {
		return StringSplit(s, c, -1);
	}

	/** s split at c into at most maxParts parts, the last one holding the rest */
	public static String[] StringSplit(String s, char c, int maxParts) {
		return s.split(Pattern.quote(String.valueOf(c)), maxParts);
	}

	/** s split at runs of whitespace into at most maxParts parts, the last one holding the rest */
	public static String[] StringSplitWhitespace(String s, int maxParts) {
		return s.trim().split("\\s+", maxParts);
	}

	public static String IPBytesToDotted(byte[] b, int off) {
		return (b[off] & 0xff) + "." + (b[off + 1] & 0xff) + "." + (b[off + 2] & 0xff) + "." + (b[off + 3] & 0xff);
	}

	/** the 4 bytes of a dotted IPv4 address, or null if s is not one */
	public static byte[] IPDottedToBytes(String s) {
		if (!looksLikeIP(s)) {
			return null;
		}
		String[] p = s.split("\\.");
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++) {
			b[i] = (byte) Integer.parseInt(p[i]);
		}
		return b;
	}
}
