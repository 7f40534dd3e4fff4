package de.priritor.emsc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;
import de.priritor.stubs.NetworkStandIn;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/** Connect through VpnControl, a round trip to the stand-in, and stop: one run per transport and setting. */
@org.robolectric.annotation.Config(shadows = EMSHarness.ShadowPeekService.class)
@RunWith(ParameterizedRobolectricTestRunner.class)
public class EMSConnectTest {
	static NetworkStandIn proxy;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> variants() {
		return Arrays.asList(new Object[][] {
			{ "https direct", (Consumer<Config>) c -> { } },
			{ "get direct", (Consumer<Config>) c -> c.set(Config.PROTOCOL, "get") },
			{ "https direct aes", (Consumer<Config>) c -> { c.set(Config.ENCRYPTION, true); c.set(Config.AES, true); } },
			{ "https direct rekey", (Consumer<Config>) c -> { c.set(Config.ENCRYPTION, true); c.set(Config.REKEY, true);
					c.set(Config.DUMP, true); } },
			{ "get direct aes rekey", (Consumer<Config>) c -> { c.set(Config.PROTOCOL, "get"); c.set(Config.ENCRYPTION, true);
					c.set(Config.AES, true); c.set(Config.REKEY, true); } },
			{ "ssl direct", (Consumer<Config>) c -> c.set(Config.HTTPS_SSL, true) },
			{ "https proxy", (Consumer<Config>) c -> {
				try {
					proxy = new NetworkStandIn(null, null);
					c.set(Config.PROXYHOST, "127.0.0.1");
					c.set(Config.PROXYPORT, proxy.start());
				} catch (Exception e) { throw new RuntimeException(e); }
			} },
		});
	}

	final String name;
	final Consumer<Config> setting;
	EMSHarness h;

	/** name starts with the protocol name and the way the link went */
	public EMSConnectTest(String name, Consumer<Config> setting) {
		this.name = name;
		this.setting = setting;
	}

	@After
	public void tearDown() {
		h.close();
		if (proxy != null)
			proxy.stop();
		proxy = null;
	}

	@Test
	public void connectsAndStops() throws Exception {
		h = new EMSHarness();
		setting.accept(h.config);
		EMS ems = h.create();
		h.connect();
		assertEquals(2, ems.figureOutState());
		assertTrue(name, name.startsWith(ems.c.sc.getProtoName() + " " + ems.c.sc.connectedVia.split(" ")[0]));
		// a voucher dialog after the rekey still comes back readable
		final String[] reply = new String[1];
		ems.registerVoucherMgr(r -> reply[0] = r);
		ems.sendVoucherDialog("ANDROID_PAYPAL_PAYMENT\ndemo\n" + ems.clid + "\n{}\n");
		EMSHarness.waitFor(() -> reply[0]);
		assertEquals("REPLY ANDROID_PAYPAL_PAYMENT\nNO_SUCH_PAYMENT", reply[0]);
		EMSC_SC sc = ems.c.sc;
		if (sc instanceof EMSC_SC_https)
			assertEquals(25000, ((EMSC_SC_https) sc).keepaliveInterval);
		boolean aes = name.contains("aes"), rekey = name.contains("rekey");
		if (sc instanceof EMSC_SC_https && (aes || rekey)) {
			Class<?> d = aes ? DisguiserAES.class : DisguiserRandom.class;
			assertTrue(d.isInstance(sc.txd) && d.isInstance(sc.rxd));
		}
		// the rekey: the server's seed (18, in the dump) answers the client's
		assertTrue(!(rekey && sc instanceof EMSC_SC_https) || EMSHarness.logged(" R: type=18 ") > 0);
		h.disconnect();
		assertEquals(null, ems.c);
		if (sc instanceof EMSC_SC_get) {
			// a block's session number: bit 63 encryption, 62 AES, 61 keyed with the credentials
			((EMSC_SC_get) sc).codec.feedFrame(Frame.getInstance(0));
			assertEquals((aes || rekey ? 0x80 : 0) | (aes ? 0x40 : 0) | (rekey ? 0x20 : 0), ((EMSC_SC_get) sc).codec.getBlock(100)[0] & 0xe0);
		}
	}
}
