package de.priritor.emsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.priritor.Misc;
import de.priritor.ems.Frame;
import de.priritor.stubs.NetworkStandIn;
import de.priritor.yf_androie.VpnControl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@org.robolectric.annotation.Config(shadows = EMSHarness.ShadowPeekService.class)
@RunWith(RobolectricTestRunner.class)
public class EMSTest {
	EMSHarness h;
	NetworkStandIn proxy;

	@After
	public void tearDown() {
		h.close();
		if (proxy != null)
			proxy.stop();
	}

	/** the proxy stand-in with a user; the client's settings point at it with the given password */
	void viaProxy(String password) throws Exception {
		proxy = new NetworkStandIn("user", "secret");
		h.config.set(Config.PROXYHOST, "127.0.0.1");
		h.config.set(Config.PROXYPORT, proxy.start());
		h.config.set(Config.PROXYUSER, "user");
		h.config.set(Config.PROXYPASS, password);
	}

	@Test
	public void wrongPasswordIsLoggedAndStops() throws Exception {
		h = new EMSHarness();
		h.config.set(Config.PASSWORD, "wrong");
		EMS ems = h.create();
		h.app.sendBroadcast(new Intent(VpnControl.ACTION_START_CONNECTION));
		EMSHarness.waitFor(() -> ems.c == null && h.states.contains(0));
		assertTrue(EMSHarness.logged("Authentication failed") > 0);
	}

	@Test
	public void unknownHostIsLoggedOnce() throws Exception {
		h = new EMSHarness();
		h.config.set(Config.TUNNELHOST, "no-such-host.invalid");
		h.create();
		h.app.sendBroadcast(new Intent(VpnControl.ACTION_START_CONNECTION));
		EMSHarness.waitFor(() -> EMSHarness.logged("Unknown host no-such-host.invalid") > 0);
		Thread.sleep(1500);
		assertEquals(1, EMSHarness.logged("Unknown host no-such-host.invalid"));
	}

	@Test
	public void sslToANameTheCertificateLacksDoesNotConnect() throws Exception {
		h = new EMSHarness();
		h.config.set(Config.TUNNELHOST, "127.1"); // the stand-in's address, in a form its certificate lacks
		h.config.set(Config.HTTPS_SSL, true);
		h.create();
		h.app.sendBroadcast(new Intent(VpnControl.ACTION_START_CONNECTION));
		EMSHarness.waitFor(() -> EMSHarness.logged("SSLHandshakeException") > 0);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(h.states.contains(2));
	}

	@Test
	public void proxyDenialClosesAndANewStartConnects() throws Exception {
		h = new EMSHarness();
		viaProxy("wrong");
		EMS ems = h.create();
		h.app.sendBroadcast(new Intent(VpnControl.ACTION_START_CONNECTION));
		EMSHarness.waitFor(() -> ems.c == null && h.states.contains(0));
		assertEquals(1, (int) h.states.get(0));
		assertTrue(EMSHarness.logged("The proxy denied the connection") > 0);
		ems.newConfig.set(Config.PROXYPASS, "secret");
		h.connect();
	}

	@Test
	public void getTransportThroughTheProxyCarriesUdp() throws Exception {
		h = new EMSHarness();
		h.config.set(Config.PROTOCOL, "get");
		viaProxy("secret");
		EMS ems = h.create();
		h.connect();
		assertTrue(ems.c.sc.connectedVia, ems.c.sc.connectedVia.startsWith("proxy "));
		int[] from = new int[1];
		DatagramSocket echo = echo(from), client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		client.setSoTimeout(10000);
		UDPForwarder f = new UDPForwarder(ems.c, "127.0.0.1", client.getLocalPort(), "127.0.0.1", echo.getLocalPort(), (char) 0);
		assertArrayEquals("ping".getBytes(), roundTrip(client, f, "ping".getBytes()));
		f.close();
		echo.close();
		client.close();
	}

	@Test
	public void reconnectsOnceTheServerIsBack() throws Exception {
		h = new EMSHarness();
		EMS ems = h.create();
		h.connect();
		h.server.stop();
		EMSHarness.waitFor(() -> ems.figureOutState() == 1);
		h.states.clear();
		h.server.start(h.port);
		EMSHarness.waitFor(() -> h.states.contains(2));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// 2 once logged in again, not already when the link is up
		assertEquals(h.states.toString(), 1, Collections.frequency(h.states, 2));
	}

	@Test
	public void udpForwarderEchoesPlainAndSocks5() throws Exception {
		h = new EMSHarness();
		EMS ems = h.create();
		h.connect();
		int[] from = new int[1];
		DatagramSocket echo = echo(from), client = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		client.setSoTimeout(10000);
		byte[] ping = "ping".getBytes();

		UDPForwarder plain = new UDPForwarder(ems.c, "127.0.0.1", client.getLocalPort(), "127.0.0.1", echo.getLocalPort(), (char) 0);
		assertArrayEquals(ping, roundTrip(client, plain, ping));
		// the server's end: the address and port the datagram came from
		assertEquals("127.0.0.1", plain.getServerAddress());
		assertEquals(from[0], plain.getServerPort());
		plain.close();
		// an even port and the RTCP port after it, both let go
		UDPForwarder rtp = new UDPForwarder(ems.c, "127.0.0.1", client.getLocalPort(), "127.0.0.1", echo.getLocalPort(), 'E');
		DatagramSocket rtcp = rtp.ss_rtcp;
		rtp.close();
		assertTrue(rtcp.isClosed());

		UDPForwarder socks = new UDPForwarder(ems.c, "127.0.0.1", client.getLocalPort());
		byte[] head = { 0, 0, 0, 1, 127, 0, 0, 1, (byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort() };
		byte[] out = Arrays.copyOf(head, 14);
		System.arraycopy(ping, 0, out, 10, 4);
		assertArrayEquals(out, roundTrip(client, socks, out));
		socks.close();
		echo.close();
		client.close();
	}

	/** a loopback UDP echo; from[0] is the port of the last datagram's sender */
	static DatagramSocket echo(int[] from) throws Exception {
		DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				while (true) {
					echo.receive(p);
					from[0] = p.getPort();
					echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
				}
			} catch (Exception e) { }
		}).start();
		return echo;
	}

	static byte[] roundTrip(DatagramSocket client, UDPForwarder f, byte[] data) throws Exception {
		client.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), f.getLocalPort()));
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		client.receive(p);
		return Arrays.copyOf(p.getData(), p.getLength());
	}

	@Test
	public void payPalPaymentIsSentAfterAuthentication() throws Exception {
		h = new EMSHarness();
		String json = "{\"id\":\"PAY-1\",\"state\":\"approved\"}";
		h.config.get(Config.PAYPAL_PAYMENTS).add("0:" + json);
		h.config.writeNonValuesToDatabase();
		EMS ems = h.create();
		List<String> list = ems.newConfig.get(Config.PAYPAL_PAYMENTS);
		h.connect();
		EMSHarness.waitFor(() -> list.contains("1:" + json));

		h.server.registerPayment(json, "5 EUR");
		h.disconnect();
		h.connect();
		EMSHarness.waitFor(() -> list.isEmpty());
		assertTrue(ems.newConfig.get(Config.VOUCHER_LOAD_LABELS).contains("5 EUR"));
	}

	@Test
	public void shippedTweakIsListedAndReachesItsReaders() throws Exception {
		h = new EMSHarness();
		h.config.set(Config.TWEAKS, "slow_link");
		h.config.set(Config.DUMP, true);
		EMS ems = h.create();
		Tweaks.loadTweaks();
		assertEquals(Arrays.asList("none", "slow_link"), Tweaks.getOptions());

		EMSC_SC_get get = new EMSC_SC_get(ems, null, "127.0.0.1");
		assertEquals(4, get.max_blocks);
		assertEquals(1500, get.min_get_size);
		assertEquals(500, get.calculateSleep(Frame.getInstance(0), 32768));

		WebConnection w = new WebConnection(null);
		w.setTweaks("slow_link");
		assertEquals(40000, w.getTweakKeepalive());
		assertTrue(w.getTweakSSL());
		assertEquals("TLSv1.2", w.getTweakSSLproto());

		// the tweak's keepalive, told to the server in frame 26
		h.connect();
		assertEquals(40000, ((EMSC_SC_https) ems.c.sc).keepaliveInterval);
		assertTrue(EMSHarness.logged(" S: type=26 stream=0 seq=0 len=5 " + Misc.hex("40000".getBytes(), 5)) > 0);
	}
}
