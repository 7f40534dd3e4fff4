package de.priritor.ems;

import java.util.Random;

// java.util.Random keystream, seeded with the first 8 bytes of the seed's SHA-256
public class DisguiserRandom extends Disguiser {
	Random random;

	public DisguiserRandom() {
	}

	public DisguiserRandom(String seed) {
		seed(seed, "", null, 0);
	}

	@Override
	void rekey(byte[] hash) {
		random = new Random(java.nio.ByteBuffer.wrap(hash).getLong());
	}

	@Override
	byte next() {
		return (byte)random.nextInt();
	}
}
