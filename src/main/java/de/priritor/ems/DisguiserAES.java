package de.priritor.ems;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

// AES in counter mode (counter starts at 0), key = first 16 bytes of the seed's SHA-256
public class DisguiserAES extends Disguiser {
	Cipher aes;
	final byte[] counter = new byte[16];
	final byte[] block = new byte[16];
	int used;

	public DisguiserAES() {
	}

	public DisguiserAES(String seed) {
		seed(seed, "", null, 0);
	}

	@Override
	void rekey(byte[] hash) {
		try {
			aes = Cipher.getInstance("AES/ECB/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hash, 0, 16, "AES"));
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		java.util.Arrays.fill(counter, (byte)0);
		used = 16;
	}

	@Override
	byte next() {
		if(used == 16) {
			try {
				aes.doFinal(counter, 0, 16, block, 0);
			}
			catch(GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
			for(int i = 15; i >= 0 && ++counter[i] == 0; --i)
				;
			used = 0;
		}
		return block[used++];
	}
}
