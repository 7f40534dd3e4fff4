package de.priritor.emsc;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
	final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void valueSetIsReadByNewConfig() {
		Config c = new Config(ctx);
		c.set(Config.TUNNELPORT, 8443);
		c.set(Config.TUNNELHOST, "127.0.0.1");
		c.set(Config.ENCRYPTION, true);
		Config d = new Config(ctx);
		assertEquals(Integer.valueOf(8443), d.get(Config.TUNNELPORT));
		assertEquals("127.0.0.1", d.get(Config.TUNNELHOST));
		assertTrue(d.get(Config.ENCRYPTION));
		d.set(Config.TUNNELHOST, null);
		assertNull(new Config(ctx).get(Config.TUNNELHOST));
	}

	@Test
	public void collectionChangedInPlaceSurvivesWrite() {
		Config c = new Config(ctx);
		c.get(Config.PAYPAL_PAYMENTS).add("1:{\"id\":\"a:b\"}");
		c.get(Config.HEADER).put("X-A", "1");
		c.get(Config.VOUCHER_LOAD_LABELS).add("5.00");
		assertTrue(new Config(ctx).get(Config.PAYPAL_PAYMENTS).isEmpty());
		c.writeNonValuesToDatabase();
		Config d = new Config(ctx);
		assertEquals(Arrays.asList("1:{\"id\":\"a:b\"}"), d.get(Config.PAYPAL_PAYMENTS));
		assertEquals(Collections.singletonMap("X-A", "1"), d.get(Config.HEADER));
		assertEquals(Collections.singleton("5.00"), d.get(Config.VOUCHER_LOAD_LABELS));
	}

	@Test
	public void unsetKeyGivesDefault() {
		Config c = new Config(ctx);
		assertEquals("https", c.get(Config.PROTOCOL));
		assertFalse(c.get(Config.REDIRECT_DNS));
		assertTrue(c.get(Config.HEADER).isEmpty());
		assertEquals(Integer.valueOf(5000), c.get(Config.RECONNECT_DELAY, 5000));
	}
}
