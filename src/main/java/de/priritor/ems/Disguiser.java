package de.priritor.ems;

import de.priritor.utils.Charsets;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// A keystream cipher: two ends seeded alike stay in step byte by byte.
public abstract class Disguiser {
	boolean keyed;

	abstract void rekey(byte[] hash);

	abstract byte next();

	byte key() {
		if(!keyed)
			throw new IllegalStateException("disguiser not keyed");
		return next();
	}

	public void encrypt(byte[] buf, int off, int len) {
		for(int i = off; i < off + len; ++i)
			buf[i] ^= key();
	}

	public byte decrypt(byte b) {
		return (byte)(b ^ key());
	}

	public void decrypt(byte[] src, int off, int len, byte[] dst, int dstOff) {
		for(int i = 0; i < len; ++i)
			dst[dstOff + i] = (byte)(src[off + i] ^ key());
	}

	// rekeys from SHA-256(sessionId + secret + data[0..len)) and restarts the keystream
	public void seed(String sessionId, String secret, byte[] data, int len) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update((sessionId + secret).getBytes(Charsets.UTF_8));
			if(data != null)
				md.update(data, 0, len);
			rekey(md.digest());
			keyed = true;
		}
		catch(NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
