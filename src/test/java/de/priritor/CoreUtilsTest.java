package de.priritor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

public class CoreUtilsTest {

	@Test
	public void callStatisticsCountsCallsAndPrintsItsTable() {
		CallStatistics.factory("CoreUtilsTest never").calls();
		CallStatistics cs = CallStatistics.factory("CoreUtilsTest counted");
		cs.count();
		cs.count();
		cs.count();
		assertEquals(3, CallStatistics.factory("CoreUtilsTest counted").calls());
		String t = CallStatistics.printStats();
		assertTrue(t, t.contains("   " + Misc.stringformatter("CoreUtilsTest counted", 50) + "      3 "));
		assertTrue(t, t.contains("   " + Misc.stringformatter("CoreUtilsTest never", 50)
				+ "      -    -1.00    -1.00\n"));
	}

	@Test
	public void cyclicLIFOYieldsNewestFirstAndStopsBeforeOverwrittenOnes() {
		CyclicLIFO<String> l = new CyclicLIFO<String>(3);
		for (String s : new String[] { "a", "b", "c", "d" }) {
			l.add(s);
		}
		assertTrue(l.contains("b")); // the oldest, in the slot written next
		Iterator<String> it = l.iterator();
		assertEquals("d", it.next());
		l.add("e"); // overwrites b
		assertEquals("c", it.next());
		assertFalse(it.hasNext());

		it = l.iterator();
		assertEquals("e", it.next());
		l.add("f");
		l.add("g"); // overwrites d, the next one to yield
		assertFalse(it.hasNext());
	}

	@Test
	public void miscParsesWhatItsCallersPass() {
		byte[] reply = "HTTP/1.1 200 OK\r\ncontent-length: 1234\r\n\r\n".getBytes();
		assertEquals(200, Misc.extractInt(reply, 9, reply.length));
		byte[] cl = "Content-Length: ".getBytes();
		int pos = Misc.find_bytes(reply, 0, reply.length, cl, false);
		assertEquals(17, pos);
		assertEquals(-1, Misc.find_bytes(reply, 0, reply.length, cl, true));
		assertEquals(1234, Misc.extractInt(reply, pos + cl.length, reply.length));
		byte[] udp = "7:10.0.0.1:5353:data".getBytes();
		assertEquals(5353, Misc.extractInt(udp, 11, udp.length));
		assertEquals(8080, Misc.extractInt("8080"));
		assertEquals(0, Misc.extractInt("x1"));

		assertArrayEquals(new String[] { "123", "2", "a:b" }, Misc.StringSplit("123:2:a:b", ':', 3));
		assertArrayEquals(new String[] { "REPLY", "OK", "" }, Misc.StringSplit("REPLY\nOK\n", '\n'));
		assertArrayEquals(new String[] { "skip", "foo  bar" }, Misc.StringSplitWhitespace("skip \t foo  bar", 2));

		assertTrue(Misc.looksLikeIP("10.1.2.3"));
		assertFalse(Misc.looksLikeIP("10.1.2.256"));
		assertFalse(Misc.looksLikeIP(null));
		assertTrue(Misc.smellsLikeIPv6("2001:db8::1"));
		assertFalse(Misc.smellsLikeIPv6("example.com"));
		byte[] ip = Misc.IPDottedToBytes("192.168.1.200");
		assertArrayEquals(new byte[] { (byte) 192, (byte) 168, 1, (byte) 200 }, ip);
		assertEquals("192.168.1.200", Misc.IPBytesToDotted(ip, 0));
		assertNull(Misc.IPDottedToBytes("localhost"));

		byte[] b = new byte[6];
		Misc.shortToBytes((short) 0xfffe, b, 0);
		Misc.intToBytes(0x01020304, b, 2);
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xfe, 1, 2, 3, 4 }, b);
		assertEquals((short) 0xfffe, Misc.bytesToShort(b));
		assertEquals(0x01020304, Misc.bytesToInt(b, 2));
	}

	@Test
	public void rc4MatchesThePublishedVector() {
		byte[] b = "Plaintext".getBytes();
		new RC4("Key").doCrypto(b);
		assertEquals("bbf316e8d940af0ad3", Misc.hex(b, b.length));
	}

	@Test
	public void base94WritesEachGroupWithOneDigitMore() {
		Base94 b94 = new Base94();
		assertEquals("X\"\"|J", b94.encode(new byte[] { -1, -1, -1, -1 }));
		assertEquals("!!!!!#d", b94.encode(new byte[] { 0, 0, 0, 0, -1 }));
	}

	@Test(timeout = 5000)
	public void threadFreezerKeepsAThawThatCameFirst() {
		ThreadFreezer f = new ThreadFreezer();
		f.thaw();
		f.freeze();
	}
}
