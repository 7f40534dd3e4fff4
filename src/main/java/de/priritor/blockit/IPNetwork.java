package de.priritor.blockit;

import de.priritor.Misc;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

/** An address, a network (address and prefix length) or the URL of a list, with a title. */
public class IPNetwork {
	/** null unless a list */
	public String url;
	public InetAddress ia;
	/** prefix length, 0 for one address */
	public int vlsm;
	public String title;

	/**
	 * Parses "URL:&lt;url&gt;[\t&lt;title&gt;]" or "&lt;IPv4 or IPv6&gt;[/&lt;n&gt;][\t&lt;title&gt;]"; null
	 * otherwise. Only address literals are taken, so no name is looked up.
	 */
	public static IPNetwork fromString(String s) {
		IPNetwork n = new IPNetwork();
		int tab = s.indexOf('\t');
		if (tab >= 0) {
			n.title = s.substring(tab + 1);
			if (n.title.isEmpty()) n.title = null;
			s = s.substring(0, tab);
		}
		s = s.trim();
		if (s.startsWith("URL:")) {
			n.url = s.substring(4).trim();
			try {
				new URL(n.url);
				return n;
			} catch (MalformedURLException e) {
				return null;
			}
		}
		int slash = s.indexOf('/');
		String addr = slash < 0 ? s : s.substring(0, slash);
		n.ia = parseAddress(addr);
		if (n.ia == null) return null;
		if (slash >= 0) {
			int max = n.ia.getAddress().length * 8;
			try {
				n.vlsm = Integer.parseInt(s.substring(slash + 1));
			} catch (NumberFormatException e) {
				return null;
			}
			if (n.vlsm < 1 || n.vlsm > max) return null;
		}
		return n;
	}

	static InetAddress parseAddress(String s) {
		try {
			byte[] b = Misc.IPDottedToBytes(s);
			if (b != null) return InetAddress.getByAddress(b);
			// With a colon and only these characters InetAddress takes it as a literal, never as a name.
			if (s.contains(":") && s.matches("[0-9a-fA-F:.]+")) return InetAddress.getByName("[" + s + "]");
		} catch (UnknownHostException e) {
		}
		return null;
	}

	@Override
	public String toString() {
		String s = url != null ? "URL:" + url : ia.getHostAddress() + (vlsm > 0 ? "/" + vlsm : "");
		return title != null ? s + "\t" + title : s;
	}
}
