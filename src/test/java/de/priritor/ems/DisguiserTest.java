package de.priritor.ems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class DisguiserTest {
	static byte[] stream(Disguiser d) {
		byte[] b = new byte[100];
		d.encrypt(b, 0, b.length);
		return b;
	}

	static void check(Disguiser unkeyed, Disguiser a, Disguiser b, Disguiser c) {
		byte[] s = stream(a);
		assertArrayEquals(s, stream(b));
		assertFalse(Arrays.equals(s, new byte[100]));
		// decrypting with a disguiser seeded alike, byte by byte and in one go
		byte[] plain = new byte[100];
		c.decrypt(s, 0, 50, plain, 0);
		for(int i = 50; i < 100; ++i)
			plain[i] = c.decrypt(s[i]);
		assertArrayEquals(new byte[100], plain);

		byte[] data = { 1, 2, 3 };
		a.seed("session", "secret", data, 3);
		b.seed("session", "secret", data, 2);
		c.seed("session", "secret", data, 3);
		byte[] s2 = stream(a);
		assertArrayEquals(s2, stream(c));
		assertFalse(Arrays.equals(s2, stream(b)));
		assertFalse(Arrays.equals(s2, s));

		try {
			unkeyed.encrypt(new byte[1], 0, 1);
			fail();
		}
		catch(IllegalStateException e) {
		}
		try {
			unkeyed.decrypt((byte)1);
			fail();
		}
		catch(IllegalStateException e) {
		}
	}

	@Test
	public void aesSeededAlikeStaysInStep() {
		check(new DisguiserAES(), new DisguiserAES("k"), new DisguiserAES("k"), new DisguiserAES("k"));
	}

	@Test
	public void randomSeededAlikeStaysInStep() {
		check(new DisguiserRandom(), new DisguiserRandom("k"), new DisguiserRandom("k"), new DisguiserRandom("k"));
	}

	@Test
	public void seedRestartsAsConstructed() {
		Disguiser a = new DisguiserAES("x");
		stream(a);
		a.seed("x", "", null, 0);
		assertArrayEquals(stream(new DisguiserAES("x")), stream(a));
	}
}
