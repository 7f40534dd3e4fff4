package de.priritor.emsc;

import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.RC4;
import de.priritor.ems.WordGenerator;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 *  Get current EMS servers from Ixquick
 *  Returns a list of servers, or null if none were found.
 */
public class IxquickSearchParallel {
	final static boolean DEBUG = false;
	final static boolean DEBUG_MATCHER = false;
	final static boolean DEBUG_CRYPT = false;

	final static String IXQUICK[] = {
			"ixquick.com",
	};

	final Pattern patt;
        final Pattern patt_cgi;

	/*
	 * Millisconds we'll wait until socket operations time out.
	 */
	final static int TIMEOUT = 10000;

	/*
	 * A reference to the EMS instance...
	 */
	EMS ems;

	/*
	 * ... and the config to read settings from
	 */
	Config config;

	/*
	 * The WordGenerator to create search strings
	 */
	WordGenerator wg;

	/*
	 * A place to store eventual results
	 */
	ArrayList<String> servers;

	/*
	 * A place to store what went wrong (if anything)
	 */
	String problem;

	/*
	 * The thing to send our status updates to
	 */
	SearchStatus status;

	String pattern;

	boolean ay_caramba;

	/*
	 * Type of the search, like "direct servers".
	 */
	String type;

	/*
	 * When set, getResults() returns an empty result
	 */
	boolean dontrun;

	/*
	 * ems: a reference to the EMS instance; config: the config to read
	 * settings from; seed: use this seed to generate a sequence of search
	 * terms; status: reference to a SearchStatus to return status updates to;
	 * type: search term part like "direct servers"
	 */
	public IxquickSearchParallel(EMS ems, Config config, long seed,
			SearchStatus status, String type, String pattern) {
		dontrun = false;
		problem = null;
		this.type = "direct servers";
		ay_caramba=false;

		this.ems = ems;
		this.config = config;
		this.status = status;
		this.pattern = pattern;

		patt = Pattern.compile(".*" + pattern + " (\\S+) (\\S*?)\\<.*");
		patt_cgi = Pattern.compile(".*\\>Oi! (.*?)\\<.*");

		if (type != null)
			this.type = type;

		wg = new WordGenerator(seed);

		servers = new ArrayList<String>();

	}

	public void start() {
		askIxquickAboutServers();
	}

	/*
	 * Fetch search results
	 */
	public String[] getResults() {
		if (dontrun)
			return new String[0];
		if (servers.isEmpty())
			return null;
		String[] result = new String[servers.size()];
		servers.toArray(result);
		return result;
	}

	/*
	 * What went wrong?
	 */
	public String getProblem() {
		return problem;
	}

	/*
	 * Search phrase (POST body)
	 */
	String makeSearchCmd(boolean spacesMagic, String hostname) {
		String[] words = wg.getSomeWords();
		String heap;

		heap = "cat=web&cmd=process_search&language=english&query=";
		for (int i = 0; i < words.length; i++) {
			if (i != 0)
				heap += "+";
			heap += words[i];
		}
		heap += "&ff=";

		return heap;
	}

	/*
	 * Connect to servers and tell them ...
	 */
	void askIxquickAboutServers() {
		int num = 0;

		for (int i = 0; i < IXQUICK.length; i++) {
			num += askIxquickAboutServers(IXQUICK[i]);
			if (num >= 20) {
				break;
			}
		}
	}

	/*
	 * ... where we can find EMS servers
	 */
	int askIxquickAboutServers(String server) {
		if (status != null) {
			status.SearchStatus_text_detail(Xlate.get("SS_Asking", server));
		}

		WebConnection web = new WebConnection(ems.dump);

		web.fool_pix(config.get(Config.FOOL_PIX, false));

		web.setHTTP10();
		if (config.get(Config.PROXYHOST) != null
				&& config.get(Config.PROXYPORT, 0) != 0) {
			web.setProxy(config.get(Config.PROXYHOST),
					config.get(Config.PROXYPORT, 0));
			if (config.get(Config.PROXYUSER) != null
					&& config.get(Config.PROXYPASS) != null) {
				web.setProxyAuth(config.get(Config.PROXYUSER),
						config.get(Config.PROXYPASS),
						config.get(Config.PROXYDOMAIN),
						config.get(Config.PROXYAUTH));
			}
		}
		if (config.get(Config.USERAGENT) != null) {
			web.setUserAgent(config.get(Config.USERAGENT));
		}

		String target = "/do/search?";
		web.setProtocol("http");
		web.setTarget(server, 443);
		web.setURI(target);
		web.setMethod("POST");
		
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("Connection", "close");
		p.put("Referer", "https://" + server + "/do/search?");

		web.setUserAgent("Mozilla/5.0 (Windows NT 6.1; WOW64; rv:22.0) Gecko/20100101 Firefox/22.0");
		
		target= makeSearchCmd(false, server);
		p.put("Content-Length", target.length());
		web.setHeaders(p);
		
		Map<String, String> configmap = ems.newConfig.get(
				Config.HEADER);
		String[] additionalHeaders = new String[configmap.size()];
		int i = 0;
		for (Map.Entry<String, String> entry : configmap.entrySet()) {
			additionalHeaders[i] = entry.getKey() + ": " + entry.getValue();
			i++;
		}
		web.setAdditionalHeaders(additionalHeaders);

		web.setWrapIntoSSL(true);
		try {
			web.request(TIMEOUT,true);
		} catch (Exception e) {
			return 0;
		}

		int num = 0;

		try {

			// Send the POST body
			 Socket io = web.getSocket();
			 io.getOutputStream().write(target.getBytes());
			
			 BufferedReader in = new BufferedReader(new InputStreamReader(
			 io.getInputStream()));

			StringBuilder saved = null;
			String line;
			if (ems.dump != null)
				saved = new StringBuilder();

			while ((line = in.readLine()) != null) {
				if (saved != null) {
					saved.append(line);
					saved.append('\n');
				}

				num += do_line(line);
			}

			io.close();

                        if (saved != null) {
                            ems.dump.dump("IxquickSearchServers " + server + " "
					+ type, saved.toString());
                        }
		} catch (IOException e) {
			problem = "I/O error";
			if (ems.dump != null)
				ems.dump.dumpException(e);
		} catch (Exception e) {
			problem = "see stack trace";
			if (ems.dump != null)
				ems.dump.dumpException(e);
			e.printStackTrace();
		}

		if (status != null) {
			status.SearchStatus_text_detail(Xlate.get("Done"));
		}

		return num;
	}

	/*
	 * Match on that line
	 */
	int do_line(String line) throws Exception {
                Matcher cgimatcher = patt_cgi.matcher(line);
                int numCgi = 0;

                while(cgimatcher.find()) {
                    String serv = cgimatcher.group(1);
                    servers.add(serv);
                    ++numCgi;
                }

                Matcher matcher = patt.matcher(line);

		int num = 0;
		while (matcher.find()) {
			/*
			 * We use the key as cipher-password 
			 */
			String pass = matcher.group(1);

			/*
			 * The encrypted, base64 coded address
			 */
			String vict = matcher.group(2).replace('.', '+');

			byte[] buffer = null;

			try {
				buffer = MyBase64.base64ToByteArray(vict);
			} catch (IllegalArgumentException e) {
				if(ems.dump != null)
					ems.dump.dumpSingleLine("IXQUICK", "Bad base64: " + vict);
				return numCgi+num;
			}

			/*
			 * Mix the caramba from our magic string and the password
			 */
			String superSecretPassword = pass + "Ay caramba!!";
	
			RC4 r = new RC4(superSecretPassword);
			r.doCrypto(buffer);

			String a = new String(buffer);

			if (Misc.looksLikeIP(a) || Misc.smellsLikeIPv6(a)) {
				servers.add(a);
				num++;
			}
		}
		return numCgi + num;
	}

	
}
