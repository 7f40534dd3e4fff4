package de.priritor.emsc;

public class U2 {
	/** The host name is handed back unchanged. */
	public static String decode(String host) {
		return host;
	}
}
