package de.priritor.emsc;

import de.priritor.utils.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One HTTP request or a raw TCP link, directly or through a proxy: an HTTP proxy (CONNECT for
 * tunnels, an absolute URI for plain requests) or, with proxy type "socks", a SOCKS proxy.
 */
public class WebConnection {
	final Dump dump;
	boolean foolPix;
	String protocol = "http";
	int ipVersion;
	boolean avoidDNS;
	String method = "GET";
	String host;
	int port;
	String uri = "/";
	String httpVersion = "HTTP/1.1";
	boolean noHTTP;
	String proxyHost;
	int proxyPort;
	String proxyUser, proxyPass, proxyDomain, proxyType;
	String userAgent;
	final Map<String, Object> headers = new LinkedHashMap<String, Object>();
	final List<String> additionalHeaders = new ArrayList<String>();
	List<String> payloadHeaders;
	Tweaks tweaks;
	boolean wrapIntoSSL;

	Socket socket;
	int errcode;
	String errtext;
	String via;

	public WebConnection(Dump dump) {
		this.dump = dump;
	}

	/** write the first byte of a request on its own, so it leaves in a packet of its own */
	public void fool_pix(boolean b) {
		foolPix = b;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	/** 0 any, 4 or 6 */
	public void setIPVersion(int v) {
		ipVersion = v;
	}

	/** through a SOCKS proxy, leave the name of the target to the proxy */
	public void setAvoidDNS(boolean b) {
		avoidDNS = b;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setTarget(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	public void setHTTP10() {
		httpVersion = "HTTP/1.0";
	}

	public void setHTTP11() {
		httpVersion = "HTTP/1.1";
	}

	/** a raw link: no request is sent to the target */
	public void setNoHTTP() {
		noHTTP = true;
	}

	public void setProxy(String host, int port) {
		proxyHost = host;
		proxyPort = port;
	}

	/** Basic authentication; a domain is put before the user as "domain\\user" */
	public void setProxyAuth(String user, String pass, String domain, String auth) {
		proxyUser = user;
		proxyPass = pass;
		proxyDomain = domain;
	}

	public void setProxyType(String type) {
		proxyType = type;
	}

	public void setUserAgent(String ua) {
		userAgent = ua;
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setHeaders(Map<String, ?> h) {
		headers.putAll(h);
	}

	public void setAdditionalHeaders(Map<String, String> h) {
		for (Map.Entry<String, String> e : h.entrySet())
			additionalHeaders.add(e.getKey() + ": " + e.getValue());
	}

	/** lines "Name: value" */
	public void setAdditionalHeaders(String[] h) {
		for (String s : h)
			additionalHeaders.add(s);
	}

	/** lines "Name: value", written last */
	public void setPayloadHeaders(List<String> h) {
		payloadHeaders = h;
	}

	public void setTweaks(String name) {
		tweaks = name != null ? Tweaks.get(name) : null;
	}

	public void setWrapIntoSSL(boolean b) {
		wrapIntoSSL = b;
	}

	public boolean request(int timeout) throws IOException {
		return request(timeout, false);
	}

	/**
	 * Connects and sends the request. Unless leaveReply, the status line and header of the reply
	 * are read (errcode, errtext) and the body is left on the socket. True when the request went
	 * out and, where a reply was read, its status is 2xx; otherwise, or on an exception, the socket is closed.
	 */
	public boolean request(int timeout, boolean leaveReply) throws IOException {
		boolean ok = false;
		try {
			return ok = open(timeout, leaveReply);
		} finally {
			if (!ok && socket != null)
				socket.close();
		}
	}

	boolean open(int timeout, boolean leaveReply) throws IOException {
		boolean proxied = proxyHost != null && proxyPort != 0;
		boolean socks = proxied && proxyType != null && proxyType.toLowerCase().contains("socks");
		boolean tunnel = noHTTP || wrapIntoSSL || "CONNECT".equals(method) || "https".equals(protocol);
		Socket s = socket = socks ? new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxyHost, proxyPort))) : new Socket();
		if (socks) {
			s.connect(avoidDNS ? InetSocketAddress.createUnresolved(host, port) : new InetSocketAddress(resolve(host), port), timeout);
			via = "socks " + proxyHost + ":" + proxyPort;
		} else if (proxied) {
			s.connect(new InetSocketAddress(resolve(proxyHost), proxyPort), timeout);
			via = "proxy " + proxyHost + ":" + proxyPort;
		} else {
			s.connect(new InetSocketAddress(resolve(host), port), timeout);
			via = "direct";
		}
		errcode = 200;
		errtext = "OK";
		if (proxied && !socks && tunnel) {
			send(head("CONNECT", host + ":" + port, true));
			if (!readReplyHeader(timeout))
				return false;
		}
		if (wrapIntoSSL) {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
			SSLParameters sp = ssl.getSSLParameters(); // the certificate must name the host
			sp.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sp);
			ssl.startHandshake();
			socket = ssl;
		}
		if (noHTTP || "CONNECT".equals(method))
			return true;
		String target = proxied && !socks && !tunnel ? "http://" + host + (port != 80 ? ":" + port : "") + uri : uri;
		send(head(method, target, proxied && !socks && !tunnel));
		if (leaveReply)
			return true;
		return readReplyHeader(timeout);
	}

	InetAddress resolve(String name) throws UnknownHostException {
		for (InetAddress a : InetAddress.getAllByName(name))
			if (ipVersion == 0 || (ipVersion == 4 && a instanceof Inet4Address) || (ipVersion == 6 && a instanceof Inet6Address))
				return a;
		throw new UnknownHostException(name + " has no IPv" + ipVersion + " address");
	}

	/**
	 * the request line and header in order: Host, User-Agent, given, additional, payload; a CONNECT
	 * ahead of the request to tunnel it gets Host, User-Agent and Proxy-Authorization only
	 */
	String head(String m, String target, boolean toProxy) {
		StringBuilder sb = new StringBuilder(512);
		sb.append(m).append(' ').append(target).append(' ').append(httpVersion).append("\r\n");
		sb.append("Host: ").append(host).append(port != 80 && port != 443 || "CONNECT".equals(m) ? ":" + port : "").append("\r\n");
		if (userAgent != null)
			sb.append("User-Agent: ").append(userAgent).append("\r\n");
		if (toProxy && proxyUser != null) {
			String user = proxyDomain != null && proxyDomain.length() > 0 ? proxyDomain + "\\" + proxyUser : proxyUser;
			String cred = user + ":" + (proxyPass != null ? proxyPass : "");
			sb.append("Proxy-Authorization: Basic ").append(Base64.getEncoder().encodeToString(cred.getBytes(Charsets.UTF_8))).append("\r\n");
		}
		if (!m.equals(method))
			return sb.append("\r\n").toString();
		for (Map.Entry<String, Object> e : headers.entrySet())
			sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
		for (String h : additionalHeaders)
			sb.append(h).append("\r\n");
		if (payloadHeaders != null && !"CONNECT".equals(m))
			for (String h : payloadHeaders)
				sb.append(h).append("\r\n");
		return sb.append("\r\n").toString();
	}

	void send(String text) throws IOException {
		byte[] b = text.getBytes(Charsets.ISO_8859_1);
		if (dump != null)
			dump.dump("WebConnection request", text);
		OutputStream os = socket.getOutputStream();
		int first = 0;
		if (foolPix) {
			os.write(b, 0, 1);
			os.flush();
			first = 1;
		}
		os.write(b, first, b.length - first);
		os.flush();
	}

	/** reads the status line and header byte by byte, so nothing after them is taken */
	boolean readReplyHeader(int timeout) throws IOException {
		InputStream is = socket.getInputStream();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		boolean first = true;
		int old = socket.getSoTimeout();
		socket.setSoTimeout(timeout);
		try {
			for (int c; (c = is.read()) >= 0;) {
				if (c == '\r')
					continue;
				if (c != '\n') {
					line.write(c);
					continue;
				}
				String l = line.toString("ISO-8859-1");
				line.reset();
				if (first) {
					String[] p = l.split(" ", 3);
					errcode = p.length > 1 && l.startsWith("HTTP") ? parseCode(p[1]) : 0;
					errtext = p.length > 2 ? p[2] : "";
					first = false;
				} else if (l.length() == 0)
					return errcode / 100 == 2;
			}
		} finally {
			socket.setSoTimeout(old);
		}
		errcode = 0;
		errtext = "connection closed";
		return false;
	}

	static int parseCode(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public Socket getSocket() {
		return socket;
	}

	public int errcode() {
		return errcode;
	}

	public String errtext() {
		return errtext;
	}

	public String connectedVia() {
		return via;
	}

	public int getTweakKeepalive() {
		return tweaks != null && tweaks.other != null ? Math.max(0, tweaks.getOtherInt("keepalive")) : 0;
	}

	public String getTweakSSLproto() {
		return tweaks != null && tweaks.other != null ? tweaks.getOther("sslproto") : null;
	}

	public boolean getTweakSSL() {
		return tweaks != null && tweaks.other != null && tweaks.getOtherBoolean("ssl") == 1;
	}

	public void markConnectionMethodAsGood() {
		if (dump != null)
			dump.dumpSingleLine("WebConnection", "connection method good: " + via);
	}

	public void markLastRepresentationAsGood() {
		if (dump != null)
			dump.dumpSingleLine("WebConnection", "request form good: " + method + " " + uri);
	}

	public void markLastRepresentationAsBad() {
		if (dump != null)
			dump.dumpSingleLine("WebConnection", "request form bad: " + method + " " + uri);
	}
}
