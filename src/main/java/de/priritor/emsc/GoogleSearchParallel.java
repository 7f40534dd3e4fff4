package de.priritor.emsc;

import de.priritor.Misc;
import de.priritor.MyBase64;
import de.priritor.RC4;
import de.priritor.ems.WordGenerator;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;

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
 *  Get current EMS servers from search engines
 *  Returns a list of servers, or null if none were found.
 */
public final class GoogleSearchParallel {
    final static boolean DEBUG = false;
    final static boolean DEBUG_MATCHER = false;
    final static boolean DEBUG_CRYPT = false;

    final static String GOOGLE[] =
    {
        "www.google.de",            // DE
        "www.google.co.uk",         // UK
        "www.google.cn",            // CN
        "www.google.co.in",         // India
        "www.google.com.cu",        // Cuba
        "www.ask.com"
    };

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

    /*
     * Millisconds we'll wait until socket operations time out.
     */
    final static int TIMEOUT = 10000;

    /*
     * Type of the search, like "direct servers".
     */
    String type;

    String pattern;

    /**
     * Set when the pattern is "Ay caramba!"; then only the decrypted
     * entries are kept, not the plain host names of the results.
     */
    boolean ay_caramba;

    /*
     * ems:       a reference to the EMS instance
     * config:    the config to read settings from
     * seed:      use this seed to generate a sequence of search terms
     * status:    reference to a SearchStatus to return status updates to
     * type:      search term part like "direct servers"
     */
    public GoogleSearchParallel(EMS ems, Config config, long seed, SearchStatus status, String type, String pattern) {
        problem = null;
        this.type = "direct servers";
        ay_caramba = false;
        
        this.ems = ems;
        this.config = config;
        this.status = status;
        this.pattern = pattern;

        if (pattern.equals("Ay caramba!")) {
                ay_caramba = true;
        }

        if (type != null)
                this.type = type;

        wg = new WordGenerator(seed);
        
        servers = new ArrayList<String>();

        askGoogleAboutServers();
    }

    /*
     * Fetch search results
     */
    public String[] getResults() {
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
     * Search phrase
     */
    String makeSearchCmd(boolean spacesMagic, String hostname) {
        String target;

        String[] words;
        if (hostname.indexOf("google") >= 0) {
            words = wg.getSomeWords();
            target = "/search?as_q=";
            for (int i = 0; i < words.length; i++) {
                if (i != 0)
                    target += "+";
                target += words[i];
            }
            target += "&num=100&filter=0";
        } else if (hostname.indexOf("ask") >= 0) {
            StringBuilder tmp = new StringBuilder();
            tmp.append("/web?q=");
            words = wg.getSomeWords();
            for (int i = 0; i < words.length; i++) {
                if (i != 0) {
                    tmp.append('+');
                }
                tmp.append(words[i]);
            }
            tmp.append("&qsrc=0&o=312&l=dir&part=&dm=all");
            target = tmp.toString();
        } else
            return null;

        return target;
    }

    /*
     * Connect to servers and tell them ...
     */
    void askGoogleAboutServers() {
        int num = 0;

        for (int i = 0; i < GOOGLE.length; i++) {
            num += askGoogleAboutServers(GOOGLE[i]);
            if (num >= 20) {
                break;
            }
        }
    }

    /*
     * ... where we can find EMS servers
     */
    int askGoogleAboutServers(String server) {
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
        if(config.get(Config.USERAGENT) != null) {
                web.setUserAgent(config.get(Config.USERAGENT));
        }
        String target = makeSearchCmd(false, server);
        web.setProtocol("http");
        web.setTarget(server, 80);
        web.setURI(target);
        web.setMethod("GET");
        // Setup parameters
        Map<String, Object> p = new HashMap<String, Object>();
        p.put("Connection", "close");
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
        try {
            web.request(TIMEOUT);
        } catch (Exception e) {
            return 0;
        }

        if ((web.errcode() / 100) != 2) {
            if (status != null) {
                    status.SearchStatus_text_detail(Xlate.get("Failed"));
            }
            return 0;
        }

        int num = 0;

        try {
            Socket io = web.getSocket();
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    io.getInputStream()));
            StringBuffer saved = null;
            String line;
            if (ems.dump != null)
                saved = new StringBuffer();

            while ((line = in.readLine()) != null) {
                if (saved != null) { 
            	    saved.append(line);
            	    saved.append('\n');
            	}

                num += do_line(line);
            }

            io.close();

            if (saved != null)
                ems.dump.dump("GoogleSearchServers " + server + " " + type, saved.toString());
        } catch (IOException e) {
            problem = "I/O error";
            if(ems.dump != null)
                ems.dump.dumpException(e);
        } catch (Exception e) {
            problem = "see stack trace";
            if(ems.dump != null)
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
        Matcher matcher = Pattern.compile("<h3 class=r>(.*?)</h3>").matcher(
                line);
        int num = 0;
        while (matcher.find()) {
            num += do_match(matcher.group(1));
        }
        return num;
    }

    /*
     * Scan find a domain name in that match, try to base64 decode, de-sanitize
     * the output, put it in a list and look at the next one
     */
    int do_match(String minimatch) {
        int num = 0;		/* How many valid host names did we extract */
        
        Matcher matcher_host = Pattern.compile("<a href=\"http:\\/\\/([^\\/]+).*" + pattern + "(!?)\\s*([^<]*)").
        		matcher(minimatch);
        if (matcher_host.find()) {
            /*
             * The host of the result link counts as a server, unless
             * we are in "ay caramba" mode.
             */
            if(!ay_caramba) {
                servers.add(matcher_host.group(1));
                ++num;
            }

            String data = matcher_host.group(3);

            /*
             * A "!" after the pattern marks an RC4 encrypted, base64 coded address.
             */
            if ("!".equals(matcher_host.group(2))) {
                String[] split = data.split("\\s+");

                if (split.length == 2) {
                    String password = split[0];
                    String host = split[1].replace('.', '+');

                    RC4 bouncer = new RC4(password + "Ay caramba!!");

                    /*
                     * Just _exactly_ one attempt. False positives are _really_ bad.
                     */
                    data = null;
                    try {
                        byte[] x = MyBase64.base64ToByteArray(host);
                        bouncer.doCrypto(x);
                        data = new String(x, 0, x.length, Charsets.UTF_8);
                    } catch (IllegalArgumentException e) {
                    	/* We can safely ignore this one */
                    	;
                    }

                    if (!Misc.looksLikeIP(data))
                        data = null;
                }
            }

            if (data != null){
                servers.add(data);
                ++num;
            }
        }
        return num;
    }

}
