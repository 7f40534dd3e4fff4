package de.priritor.blockit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import de.priritor.PageServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class BlacklistFromURLTest {
	static final String LIST = "### hosts file ###\n127.0.0.1 ads.example.com # tracker # see\n"
			+ "tracker.example.net\n\t20130101\tmal.example.org\tphishing\tsomeone\n";

	@Test
	public void fetchesTheListAndMatchesSubdomains() throws Exception {
		HttpServer server = PageServer.serve(LIST.getBytes(StandardCharsets.UTF_8));
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/hosts.txt";
		assertNull(BlacklistFromURL.getBlacklistFromURL(url));
		BlacklistFromURL bl = null;
		for (int i = 0; i < 50 && bl == null; i++) {
			Thread.sleep(200);
			bl = BlacklistFromURL.getBlacklistFromURL(url);
		}
		server.stop(0);
		assertTrue(bl.list.contains("ads.example.com"));
		assertTrue(bl.list.contains("tracker.example.net"));
		assertTrue(bl.list.contains("mal.example.org"));
		assertFalse(bl.list.contains("127.0.0.1"));
		assertFalse(bl.list.contains("tracker"));
		assertFalse(bl.list.contains("hosts"));
		assertFalse(bl.list.contains("phishing"));
		assertTrue(bl.isOnBlacklist("www.Mal.example.org"));
		assertFalse(bl.isOnBlacklist("example.org"));
	}
}
