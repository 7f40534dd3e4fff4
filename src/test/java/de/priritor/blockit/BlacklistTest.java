package de.priritor.blockit;

import static org.junit.Assert.*;

import org.junit.Test;

public class BlacklistTest {
	@Test
	public void match() {
		assertTrue(Blacklist.match("ads.example", "ads.example"));
		assertTrue(Blacklist.match("ads.example", "x.y.ads.example"));
		assertTrue(Blacklist.match("Ads.Example", "x.ADS.example"));
		assertFalse(Blacklist.match("ads.example", "badads.example"));
		assertFalse(Blacklist.match("ads.example", "example"));
	}
}
