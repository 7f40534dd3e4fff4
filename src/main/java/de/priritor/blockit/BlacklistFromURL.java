package de.priritor.blockit;

import android.util.Log;

import de.priritor.TimeOuterFirer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class represents a blacklist that is fetched from an external URL and
 * will be re-fetched periodically.
 */
public class BlacklistFromURL {
	/**
	 * Ages are in milliseconds. A list expires after 24 h, a failed fetch is retried after 60 s,
	 * and a refresh starts once a list is 23 h old (MAXAGE - REFETCH_BEFORE_EXPIRY).
	 */
	static final int MAXAGE = 24 * 60 * 60 * 1000;
	static final int REFETCH_AFTER = 60 * 1000;
	static final int REFETCH_BEFORE_EXPIRY = 60 * 60 * 1000;
	/**
	 * Cache keyed by URL string. An instance is added only after its first successful fetch.
	 */
	static final HashMap<String, BlacklistFromURL> lists = new HashMap<String, BlacklistFromURL>();

	final String url;
	volatile boolean valid;
	volatile long lastFetched;
	final ConcurrentSkipListSet<String> list;

	static final Pattern p_malwaredomains = Pattern
			.compile("\t[0-9]*\t(\\S+)\t+(\\S+\t[^\t]+).*");
	static final Pattern p_removeComments = Pattern.compile("(.*?)\\s*#.*");
	static final Pattern p_removePort = Pattern.compile("(.*):(.*)");
	static final Pattern p_looksLikeIP = Pattern
			.compile("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+");

	/**
	 * Return a BlacklistFromURL from the cache if it is recent enough. If no
	 * usable list is cached, fetching is started in the background and NULL
	 * is returned, so the caller has to try again later. A returned list may
	 * be refreshed in the background when it is close to expiry.
	 * 
	 * @param url
	 *            url of the blacklist
	 * @return cached, recent blacklist or NULL (try again)
	 */
	public static BlacklistFromURL getBlacklistFromURL(String url) {
		synchronized (lists) {
			BlacklistFromURL in_list = lists.get(url);
			if (in_list == null) {
				// instanciate one from URL, caller has to try again later
				in_list = new BlacklistFromURL(url);
				in_list.fetchList();
				return null;
			} else {
				long now = System.currentTimeMillis();
				// valid stays false until a fetch succeeds. lastFetched marks the start of the
				// last attempt, so retries are spaced by REFETCH_AFTER.
				if ((!in_list.valid)
						&& (now - in_list.lastFetched >= REFETCH_AFTER)) {
					// previous fetch failed, retry
					in_list.fetchList();
					return null;
				} else if (now - in_list.lastFetched >= MAXAGE
						- REFETCH_BEFORE_EXPIRY) {
					// trigger refetch before the list expires
					in_list.fetchList();
				}
				// Past 24 h the entry is dropped and null is returned, even if a refresh was just
				// started.
				if (now - in_list.lastFetched >= MAXAGE) {
					// invalidate cached entry
					lists.remove(url);
					in_list = null;
				}
			}
			return in_list;
		}
	}

	BlacklistFromURL(String url) {
		this.url = url;
		this.list = new ConcurrentSkipListSet<String>();
	}

	public void fetchList() {
		TimeOuterFirer.fire(new Runnable() {
			@Override
			public void run() {
				BlacklistFromURL.this._fetchList();
			}
		});
	}

	void _fetchList() {
		// Stamped before downloading, so age and retry timing count from the attempt, not from its
		// completion.
		lastFetched = System.currentTimeMillis();
		// Lines are collected in a separate set, so a failed download returns early and leaves the
		// previous list and valid untouched.
		ConcurrentSkipListSet<String> fullclist = new ConcurrentSkipListSet<String>();
		BufferedReader br = null;
		try {
			URL url = new URL(this.url);
			br = new BufferedReader(new InputStreamReader(
					url.openStream()));
			String line;
			while ((line = br.readLine()) != null) {
				addLineFromURL(fullclist, line);
			}
			br.close();
		} catch (MalformedURLException ex) {
			Log.e("BlacklistFroURL", "malformed URL: " + this.url);
			return;
		} catch (IOException ex) {
			Log.e("BlacklistFromURL", "IOException reading " + this.url);
			try { if (br != null) br.close(); } catch (IOException x) { }
			return;
		}
		this.list.clear();
		this.list.addAll(fullclist);
		valid = true;
		synchronized (lists) {
			lists.put(url, this);
		}
	}

	void addLineFromURL(ConcurrentSkipListSet<String> fcl, String line) {
		{
			// Tab-separated lines "\t<number>\t<domain>\t<description>" contribute only the
			// domain.
			Matcher m = p_malwaredomains.matcher(line);
			if (m.matches()) {
				// "malware domains" style line: Tab Number Tab
				// Domain\tDescription
				fcl.add(m.group(1));
				return;
			}
		}
		{
			String line_wo_comments = line;
			Matcher m = p_removeComments.matcher(line);
			if (m.matches())
				line_wo_comments = m.group(1);

			String hit = null;

			for (String part : line_wo_comments.split("\\s+")) {
				// consider /etc/hosts style lines as well
				if (p_looksLikeIP.matcher(part).matches()) {
					continue;
				}
				Matcher m2 = p_removePort.matcher(part);
				if (m2.matches()) {
					hit = m2.group(1);
				} else {
					hit = part;
				}
				fcl.add(hit);
			}
		}
	}

	/**
	 * Linear scan over every entry; matching is left to Blacklist.match.
	 */
	public boolean isOnBlacklist(String domain) {
		for (Iterator<String> it = list.iterator(); it.hasNext();) {
			String candidate = it.next();
			if (Blacklist.match(candidate, domain)) {
				return true;
			}
		}
		return false;
	}

}
