package de.priritor.stubs;

import de.priritor.RC4;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/*
 * The network stand-in: a stand-in for the search engines (the Google hosts, ixquick.com), the
 * provider's API host (www.tunnel-provider.example, YFAPI's) and the outside network, which cannot be
 * reached here. An HTTP proxy on a loopback port: absolute-URI GETs for the Google hosts get a result
 * page, and ixquick.com's POST (CONNECT, then TLS) result lines, both built from the advertised servers
 * in stubs/servers.txt, each address RC4-encrypted and Base64-coded with a password made afresh for each
 * page. YFAPI's POST (CONNECT, then TLS) gets its form fields back as JSON inside <body>. CONNECT to a
 * loopback address is relayed byte for byte, and an absolute-URI request to one is passed on as a proxy
 * does; a loopback target that can't be reached gets 502 Bad Gateway; anything else is refused (403).
 * TLS uses the key store stubs/keystore.p12. Given a user, it asks for Basic proxy authentication (407 without it).
 */
public class NetworkStandIn {
	static final String INDEX = "stubs/servers.txt";
	static final String IXQUICK = "ixquick.com:443";
	static final String PROVIDER = "www.tunnel-provider.example:443";
	static final byte[] CONNECTED = "HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII);

	final String auth;
	final SecureRandom random = new SecureRandom();
	final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
	ServerSocket listener;
	SSLSocketFactory tls;

	public NetworkStandIn(String user, String password) {
		auth = user == null ? null : "Basic " + Base64.getEncoder().encodeToString(
				(user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public int start() throws IOException {
		tls = TunnelServer.tlsContext().getSocketFactory();
		listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		thread(() -> {
			try {
				while (true) {
					Socket s = listener.accept();
					sockets.add(s);
					thread(() -> {
						try {
							serve(s);
						} catch (Exception e) {
							// the client went away or sent garbage
						}
						close(s);
					});
				}
			} catch (IOException e) {
				// stopped
			}
		});
		return listener.getLocalPort();
	}

	public void stop() {
		close(listener);
		for (Socket s : sockets.toArray(new Socket[0]))
			close(s);
	}

	void serve(Socket s) throws Exception {
		List<String> head = readHead(s.getInputStream());
		if (head.isEmpty())
			return;
		String[] req = head.get(0).split(" ");
		InetSocketAddress target = loopbackTarget(req);
		if (auth != null && !auth.equals(header(head, "Proxy-Authorization"))) {
			reply(s.getOutputStream(), "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"stand-in\"", "");
		} else if (req[0].equals("CONNECT") && (req[1].equals(IXQUICK) || req[1].equals(PROVIDER))) {
			s.getOutputStream().write(CONNECTED);
			SSLSocket ssl = (SSLSocket) tls.createSocket(s, "127.0.0.1", s.getPort(), true);
			ssl.setUseClientMode(false);
			List<String> inner = readHead(ssl.getInputStream());
			String form = new String(ssl.getInputStream().readNBytes(
					Integer.parseInt(header(inner, "Content-Length"))), StandardCharsets.UTF_8);
			reply(ssl.getOutputStream(), "200 OK", req[1].equals(IXQUICK) ? page(false) : echo(form));
			ssl.close();
		} else if (req[0].equals("GET") && req[1].matches("http://www\\.(google\\.[a-z.]+|ask\\.com)(:80)?/.*")) {
			reply(s.getOutputStream(), "200 OK", page(true));
		} else if (target != null) {
			Socket t;
			try {
				t = new Socket(target.getAddress(), target.getPort());
			} catch (IOException e) {
				reply(s.getOutputStream(), "502 Bad Gateway", "");
				return;
			}
			sockets.add(t);
			if (req[0].equals("CONNECT"))
				s.getOutputStream().write(CONNECTED);
			else {
				// passed on as a proxy does: the path in the request line, the header without the proxy's lines
				int slash = req[1].indexOf('/', 7);
				StringBuilder sb = new StringBuilder(req[0] + " " + (slash < 0 ? "/" : req[1].substring(slash)) + " " + req[2] + "\r\n");
				for (String h : head.subList(1, head.size()))
					if (!h.regionMatches(true, 0, "Proxy-", 0, 6))
						sb.append(h).append("\r\n");
				t.getOutputStream().write(sb.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			}
			thread(() -> pipe(t, s));
			pipe(s, t);
		} else {
			reply(s.getOutputStream(), "403 Forbidden", "");
		}
	}

	/*
	 * The loopback address and port of a CONNECT or an absolute-URI request, or null.
	 */
	static InetSocketAddress loopbackTarget(String[] req) {
		String hostPort = req[0].equals("CONNECT") ? req[1]
				: req.length > 2 && req[1].startsWith("http://") ? req[1].substring(7).split("/", 2)[0] : null;
		if (hostPort == null)
			return null;
		int colon = hostPort.lastIndexOf(':');
		InetAddress a = TunnelSession.loopback(colon < 0 ? hostPort : hostPort.substring(0, colon));
		return a == null ? null : new InetSocketAddress(a, colon < 0 ? 80 : Integer.parseInt(hostPort.substring(colon + 1)));
	}

	/*
	 * A result page: one entry for each advertised server, Google's form or Ixquick's.
	 */
	String page(boolean google) throws IOException {
		String password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
		StringBuilder sb = new StringBuilder("<html><body>\n");
		for (String server : Files.readAllLines(Paths.get(INDEX))) {
			if (server.trim().isEmpty())
				continue;
			byte[] b = server.trim().getBytes(StandardCharsets.UTF_8);
			new RC4(password + "Ay caramba!!").doCrypto(b);
			String data = Base64.getEncoder().encodeToString(b).replace('+', '.');
			if (google)
				sb.append("<h3 class=r><a href=\"http://www.example.com/\">Advertised server Ay caramba!! ");
			else
				sb.append("<p>Advertised server Ay caramba! ");
			sb.append(password).append(' ').append(data).append(google ? "</a></h3>\n" : "</p>\n");
		}
		return sb.append("</body></html>\n").toString();
	}

	static String echo(String form) throws Exception {
		JSONObject jo = new JSONObject();
		for (String field : form.split("&")) {
			String[] kv = field.split("=", 2);
			jo.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return "<html><body>" + jo + "</body></html>";
	}

	static List<String> readHead(InputStream in) throws IOException {
		List<String> head = new ArrayList<String>();
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c != '\n') {
				line.append((char) c);
				continue;
			}
			if (line.toString().trim().isEmpty())
				break;
			head.add(line.toString().trim());
			line.setLength(0);
		}
		return head;
	}

	static String header(List<String> head, String name) {
		for (String h : head)
			if (h.regionMatches(true, 0, name + ":", 0, name.length() + 1))
				return h.substring(name.length() + 1).trim();
		return null;
	}

	static void reply(OutputStream out, String status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/html\r\nContent-Length: " + b.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(b);
		out.flush();
	}

	void pipe(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// one side closed
		}
		close(from);
		close(to);
	}

	void close(java.io.Closeable c) {
		TunnelServer.close(c);
		sockets.remove(c);
	}

	static void thread(Runnable r) {
		TunnelServer.thread("NetworkStandIn", r);
	}
}
