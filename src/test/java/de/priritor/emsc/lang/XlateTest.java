package de.priritor.emsc.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class XlateTest {
	@Test
	public void fillsArgumentsAndKeepsUnknownKey() {
		assertEquals("Asking ixquick.com", Xlate.get("SS_Asking", "ixquick.com"));
		assertEquals("The proxy reports failure (error 407)", Xlate.get("SC_PROXY_REPORTS_FAILURE", 407));
		assertEquals("NO_SUCH_KEY", Xlate.get("NO_SUCH_KEY", 1));
	}
}
