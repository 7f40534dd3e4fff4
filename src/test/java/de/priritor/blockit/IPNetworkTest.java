package de.priritor.blockit;

import static org.junit.Assert.*;

import org.junit.Test;

public class IPNetworkTest {
	@Test
	public void fromStringAndBack() {
		IPNetwork n = IPNetwork.fromString("192.168.1.7");
		assertEquals("192.168.1.7", n.ia.getHostAddress());
		assertEquals(0, n.vlsm);
		assertNull(n.url);
		n = IPNetwork.fromString("10.1.0.0/16\tLAN");
		assertEquals(16, n.vlsm);
		assertEquals("10.1.0.0/16\tLAN", n.toString());
		n = IPNetwork.fromString("2001:db8::/32");
		assertEquals(16, n.ia.getAddress().length);
		assertEquals(n.toString(), IPNetwork.fromString(n.toString()).toString());
		n = IPNetwork.fromString("URL:https://lists.example/drop.txt\tDrop");
		assertEquals("https://lists.example/drop.txt", n.url);
		assertEquals("Drop", n.title);
		assertEquals("URL:https://lists.example/drop.txt\tDrop", n.toString());
	}

	@Test
	public void fromStringRejectsGarbage() {
		for (String s : new String[] { "garbage", "example.com", "300.1.1.1", "10.1.0.0/33", "10.1.0.0/x", "fe80::zz", "URL:nothing" })
			assertNull(s, IPNetwork.fromString(s));
	}
}
