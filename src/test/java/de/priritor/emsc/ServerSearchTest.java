package de.priritor.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import de.priritor.stubs.NetworkStandIn;
import de.priritor.stubs.TunnelServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The server searches through the network stand-in, and EMS following what they find. */
@RunWith(RobolectricTestRunner.class)
public class ServerSearchTest {
	final NetworkStandIn net = new NetworkStandIn("nu", "np");
	ServiceController<EMS> controller;
	EMS ems;
	Config config;
	Set<String> index;

	@Before
	public void setUp() throws Exception {
		controller = Robolectric.buildService(EMS.class).create();
		ems = controller.get();
		config = ems.newConfig;
		config.set(Config.PROXYHOST, "127.0.0.1");
		config.set(Config.PROXYPORT, net.start());
		config.set(Config.PROXYUSER, "nu");
		config.set(Config.PROXYPASS, "np");
		index = new HashSet<String>(Files.readAllLines(Paths.get("stubs/servers.txt")));
	}

	@After
	public void tearDown() {
		controller.destroy();
		net.stop();
	}

	GoogleSearchParallel google() {
		return new GoogleSearchParallel(ems, config, 1, ems, null, "Ay caramba!");
	}

	IxquickSearchParallel ixquick() {
		IxquickSearchParallel x = new IxquickSearchParallel(ems, config, 1, ems, null, "Ay caramba!");
		x.start();
		return x;
	}

	@Test
	public void bothSearchesReturnTheIndex() {
		String[] g = google().getResults();
		assertEquals(index.size() * GoogleSearchParallel.GOOGLE.length, g.length);
		assertEquals(index, new HashSet<String>(Arrays.asList(g)));
		String[] x = ixquick().getResults();
		assertEquals(index.size(), x.length);
		assertEquals(index, new HashSet<String>(Arrays.asList(x)));
	}

	@Test
	public void refusedOrBrokenFetchesFindNothing() throws Exception {
		config.set(Config.PROXYPASS, "wrong");
		assertNull(google().getResults());
		assertNull(ixquick().getResults());

		// a proxy that answers (CONNECT with 407) and then resets the connection
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		new Thread(() -> {
			try {
				while (true) {
					Socket s = ss.accept();
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					String status = in.readLine().startsWith("CONNECT") ? "407 No" : "200 OK";
					while (!in.readLine().isEmpty())
						;
					s.getOutputStream().write(("HTTP/1.0 " + status + "\r\n\r\n<h3 class=r>").getBytes(StandardCharsets.UTF_8));
					s.setSoLinger(true, 0);
					s.close();
				}
			} catch (IOException e) {
				// closed
			}
		}).start();
		config.set(Config.PROXYPORT, ss.getLocalPort());
		GoogleSearchParallel g = google();
		IxquickSearchParallel x = ixquick();
		ss.close();
		assertNull(g.getResults());
		assertEquals("I/O error", g.getProblem());
		assertNull(x.getResults());
		assertEquals("I/O error", x.getProblem());
	}

	@Test
	public void emsFollowsTheRecommendedServersWhenItsServerFails() throws Exception {
		TunnelServer server = new TunnelServer();
		config.set(Config.TUNNELPORT, server.start(0));
		config.set(Config.TUNNELHOST, "127.0.0.2");
		config.set(Config.USERNAME, "demo");
		config.set(Config.PASSWORD, "demopass");
		config.set(Config.FOLLOW_SERVER_RECOMMENDATIONS, true);
		config.set(Config.PROXYTYPE, "http");
		config.set(Config.RECONNECT_DELAY, 200);
		ems.start();
		try {
			for (int i = 0; i < 600 && ems.figureOutState() != 2; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			}
			assertEquals(2, ems.figureOutState());
			assertTrue(ems.alternativesAvailable());
		} finally {
			ems.stop("test ends");
			server.stop();
		}
	}
}
