package de.priritor.blockit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class Blacklist {

	/** Predefined public domain blocklists. */
	public static final ArrayList<ListItem> lists_dns = new ArrayList<ListItem>(Arrays.asList(
			new ListItem("StevenBlack unified hosts", "https://raw.githubusercontent.com/StevenBlack/hosts/master/hosts"),
			new ListItem("AdAway default hosts", "https://adaway.org/hosts.txt"),
			new ListItem("Peter Lowe's ad and tracking servers", "https://pgl.yoyo.org/adservers/serverlist.php?hostformat=hosts&showintro=0&mimetype=plaintext"),
			new ListItem("URLhaus malware hosts", "https://urlhaus.abuse.ch/downloads/hostfile/")));

	/** True if domain equals candidate or is a subdomain of it, ignoring case. */
	public static boolean match(String candidate, String domain) {
		String c = candidate.toLowerCase(Locale.ROOT);
		String d = domain.toLowerCase(Locale.ROOT);
		return d.equals(c) || d.endsWith("." + c);
	}

	/** A domain name or list URL and its description. */
	public static class BlacklistRecord {
		public String value;
		public String title;
	}
}
