package de.priritor.ems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CoDec_byteblock_oldTest {
	static final long SID = 12345L | 1L << 63 | 1L << 62;

	static CoDec_byteblock_old codec() {
		CoDec_byteblock_old c = new CoDec_byteblock_old(new DisguiserAES(), new DisguiserAES());
		c.setSessionId(SID);
		c.setEncryptionSecret("secret");
		return c;
	}

	static List<byte[]> blocks(CoDec_byteblock_old c, Frame f, int size) {
		c.feedFrame(f);
		List<byte[]> blocks = new ArrayList<byte[]>();
		for(byte[] b; (b = c.getBlock(size)) != null;)
			blocks.add(b);
		return blocks;
	}

	static void pass(CoDec_byteblock_old from, CoDec_byteblock_old to, Frame f, boolean credentials) {
		for(byte[] b : blocks(from, f, 100)) {
			assertTrue(b.length <= 100);
			assertNull(to.getFrame());
			assertEquals(credentials, (b[0] & 0x20) != 0);
			to.feedBlock(b);
		}
		Frame g = to.getFrame();
		assertEquals(f.dump(), g.dump());
		assertArrayEquals(f.getDataBuffer(), g.getDataBuffer());
	}

	@Test
	public void largeFrameIsCutAndJoined() {
		CoDec_byteblock_old client = codec(), server = codec();
		byte[] data = new byte[500];
		Arrays.fill(data, (byte)'a');
		Frame f = Frame.getInstance(10, data);
		assertTrue(blocks(codec(), f, 100).size() > 5);
		pass(client, server, f, false);
		pass(server, client, Frame.getInstance(10, data), false);
	}

	@Test
	public void otherSideFollowsCredentialsSwitch() {
		CoDec_byteblock_old client = codec(), server = codec();
		Frame f = Frame.getInstance(13, "OK\nsecret".getBytes());
		pass(server, client, f, false);
		client.startUsingCredentials();
		pass(client, server, Frame.getInstance(7, "1.0".getBytes()), true);
		pass(server, client, f, true);
	}
}
