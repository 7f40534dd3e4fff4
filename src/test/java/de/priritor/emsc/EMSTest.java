package de.priritor.emsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import de.priritor.Log;
import de.priritor.ems.Frame;
import de.priritor.yf_androie.VpnControl;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@org.robolectric.annotation.Config(shadows = EMSHarness.ShadowPeekService.class)
@RunWith(RobolectricTestRunner.class)
public class EMSTest {
	EMSHarness h;

	@After
	public void tearDown() {
		h.close();
	}

	@Test
	public void wrongPasswordIsLoggedAndStops() throws Exception {
		h = new EMSHarness();
		h.config.set(Config.PASSWORD, "wrong");
		EMS ems = h.create();
		h.app.sendBroadcast(new Intent(VpnControl.ACTION_START_CONNECTION));
		EMSHarness.waitFor(() -> ems.c == null && h.states.contains(0));
		boolean logged = false;
		for (Iterator<LogBuffer.LogMessage> i = EMS.logBuffer.iterator(); i.hasNext(); ) {
			LogBuffer.LogMessage m = i.next();
			logged |= m.getLevel() == Log.ERROR && m.getMessage().startsWith("Authentication failed");
		}
		assertTrue(logged);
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
		InetAddress lo = InetAddress.getLoopbackAddress();
		DatagramSocket echo = new DatagramSocket(0, lo), client = new DatagramSocket(0, lo);
		new Thread(() -> {
			try {
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				while (true) {
					echo.receive(p);
					echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
				}
			} catch (Exception e) { }
		}).start();
		client.setSoTimeout(10000);
		byte[] ping = "ping".getBytes();

		UDPForwarder plain = new UDPForwarder(ems.c, "127.0.0.1", client.getLocalPort(), "127.0.0.1", echo.getLocalPort(), (char) 0);
		assertArrayEquals(ping, roundTrip(client, plain, ping));
		plain.close();

		UDPForwarder socks = new UDPForwarder(ems.c, "127.0.0.1", client.getLocalPort());
		byte[] head = { 0, 0, 0, 1, 127, 0, 0, 1, (byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort() };
		byte[] out = Arrays.copyOf(head, 14);
		System.arraycopy(ping, 0, out, 10, 4);
		assertArrayEquals(out, roundTrip(client, socks, out));
		socks.close();
		echo.close();
		client.close();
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
	}
}
