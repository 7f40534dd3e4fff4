package de.priritor;

import de.priritor.utils.Charsets;

/** the RC4 stream cipher; the key stream goes on across calls of doCrypto */
public class RC4 {

	private final int[] s = new int[256];
	private int i, j;

	/** key: its UTF-8 bytes are the cipher key */
	public RC4(String key) {
		byte[] k = key.getBytes(Charsets.UTF_8);
		for (int n = 0; n < 256; n++) {
			s[n] = n;
		}
		for (int n = 0, m = 0; n < 256; n++) {
			m = (m + s[n] + (k[n % k.length] & 0xff)) & 0xff;
			int t = s[n];
			s[n] = s[m];
			s[m] = t;
		}
	}

	/** encrypt or decrypt data in place */
	public void doCrypto(byte[] data) {
		for (int n = 0; n < data.length; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			data[n] ^= s[(s[i] + s[j]) & 0xff];
		}
	}
}
