package de.priritor.stubs;

import de.priritor.ems.CoDec_byteblock_old;
import de.priritor.ems.CoDec_bytestream;
import de.priritor.ems.Disguiser;
import de.priritor.ems.DisguiserAES;
import de.priritor.ems.DisguiserRandom;
import de.priritor.ems.Frame;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/*
 * Stand-in for the tunnel server, which cannot be had. One loopback TCP port
 * serves the https transport (session id and flags, then a CoDec_bytestream byte stream; TLS with
 * stubs/keystore.p12 when the first byte is 0x16) and the GET transport (a request starting
 * "GET ", blocks of CoDec_byteblock_old in Base94 headers, answered in the body). Users come
 * from stubs/users.txt ("user password" lines). What a session answers is in TunnelSession.
 */
public class TunnelServer {
	final Map<String, String> users = new HashMap<String, String>();
	final Map<String, String> payments = new ConcurrentHashMap<String, String>();
	final Map<Long, GetSession> getSessions = new ConcurrentHashMap<Long, GetSession>();
	final Set<Closeable> open = ConcurrentHashMap.newKeySet();
	volatile ServerSocket listener, tlsListener;
	volatile Thread acceptor, tlsAcceptor;

	public TunnelServer() {
		try {
			for(String line : Files.readAllLines(Paths.get("stubs/users.txt"))) {
				String[] p = line.trim().split("\\s+");
				if(p.length == 2)
					users.put(p[0], p[1]);
			}
		}
		catch(IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// listens on 127.0.0.1:port (0: any free port) and returns the port
	public int start(int port) throws IOException {
		ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		listener = ss;
		// TLS connections are relayed to this inner listener, so any TLS provider will do
		tlsListener = tlsContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
		acceptor = accept(ss);
		tlsAcceptor = accept(tlsListener);
		return ss.getLocalPort();
	}

	// the server goes away: the listeners, every connection and every session are closed
	public void stop() {
		close(listener);
		close(tlsListener);
		try {
			// the port is free once the accepting thread has left accept()
			if(acceptor != null)
				acceptor.join(2000);
			if(tlsAcceptor != null)
				tlsAcceptor.join(2000);
		}
		catch(InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		for(Closeable c : open)
			close(c);
		open.clear();
		getSessions.clear();
	}

	// a test's own call: the PayPal payment with this JSON counts as paid with amount
	public void registerPayment(String json, String amount) {
		payments.put(json, amount);
	}

	Thread accept(final ServerSocket ss) {
		return thread("TunnelServer accept", new Runnable() { public void run() {
			while(true) {
				final Socket s;
				try {
					s = ss.accept();
				}
				catch(IOException e) {
					return;
				}
				open.add(s);
				thread("TunnelServer connection", new Runnable() { public void run() { serve(s); } });
			}
		} });
	}

	void serve(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			int b = in.read();
			if(b == 0x16)
				relay(s, b);
			else if(b == 'G')
				serveGet(in, out);
			else if(b > 0)
				serveHttps(in, out, b);
		}
		catch(IOException e) {
			// the client went, or stop() closed the socket
		}
		finally {
			open.remove(s);
			close(s);
		}
	}

	// a TLS start goes byte for byte to the TLS listener, which serves what it decrypts
	void relay(final Socket s, int first) throws IOException {
		final Socket r = new Socket(InetAddress.getLoopbackAddress(), tlsListener.getLocalPort());
		open.add(r);
		try {
			r.getOutputStream().write(first);
			thread("TunnelServer relay", new Runnable() { public void run() { pump(r, s); } });
			pump(s, r);
		}
		finally {
			open.remove(r);
			close(r);
		}
	}

	static void pump(Socket from, Socket to) {
		byte[] buf = new byte[8192];
		try {
			for(int n; (n = from.getInputStream().read(buf)) > 0; )
				to.getOutputStream().write(buf, 0, n);
		}
		catch(IOException e) {
			// one side closed
		}
		close(from);
		close(to);
	}

	void serveHttps(InputStream in, OutputStream out, int b) throws IOException {
		ByteArrayOutputStream id = new ByteArrayOutputStream();
		for(; b > 0; b = in.read())
			id.write(b);
		if(b < 0)
			return;
		HttpsSession hs = new HttpsSession(this, id.toByteArray(), out);
		try {
			hs.start();
			byte[] buf = new byte[8192];
			for(int n; (n = in.read(buf)) > 0 && !hs.codec.badState(); )
				for(Frame f = hs.codec.Server_decode(buf, n); f != null; f = hs.codec.Server_decode(null))
					hs.receive(f);
		}
		finally {
			hs.close();
		}
	}

	// "GET <uri> HTTP/1.x", one header "X-Abc: Base94(block)" per block
	void serveGet(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		for(int b, newlines = 0; newlines < 2; head.write(b)) {
			if((b = in.read()) < 0 || head.size() > 65536)
				return;
			newlines = b == '\n' ? newlines + 1 : b == '\r' ? newlines : 0;
		}
		String text = head.toString("ISO-8859-1");
		List<byte[]> blocks = new ArrayList<byte[]>();
		for(String line : text.split("\r?\n"))
			if(line.matches("X-[A-Z][a-z]*: [!-~]+")) {
				byte[] block = base94(line.substring(line.indexOf(' ') + 1));
				if(block.length >= 8)
					blocks.add(block);
			}
		if(!text.startsWith("ET ") || blocks.isEmpty()) {
			out.write("HTTP/1.0 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			return;
		}
		long number = 0;
		for(int i = 0; i < 8; ++i)
			number = (number << 8) | (blocks.get(0)[i] & 0xff);
		number &= ~(1L << 61);
		GetSession gs = getSessions.get(number);
		if(gs == null) {
			gs = new GetSession(this, number);
			getSessions.put(number, gs);
			gs.start();
		}
		byte[] body = gs.exchange(blocks);
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.length
			+ "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(body);
		out.flush();
	}

	// groups of n+1 digits ('!' is 0) give n bytes, big-endian
	static byte[] base94(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(int i = 0; i < s.length(); i += 5) {
			int n = Math.min(5, s.length() - i) - 1;
			long v = 0;
			for(int k = 0; k <= n; ++k)
				v = v * 94 + (s.charAt(i + k) - 33);
			for(int k = n - 1; k >= 0; --k)
				out.write((int)(v >> (8 * k)));
		}
		return out.toByteArray();
	}

	static Disguiser disguiser(boolean aes, String seed) {
		if(seed == null)
			return aes ? new DisguiserAES() : new DisguiserRandom();
		return aes ? new DisguiserAES(seed) : new DisguiserRandom(seed);
	}

	static SSLContext tlsContext() throws IOException {
		try(InputStream in = new FileInputStream("stubs/keystore.p12")) {
			char[] password = "stubstub".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(kmf.getKeyManagers(), null, null);
			return sc;
		}
		catch(GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	static Thread thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void close(Closeable c) {
		try {
			if(c != null)
				c.close();
		}
		catch(IOException e) {
			// closed anyway
		}
	}

	// https transport: session id letters and a 0 byte (bit 0x80 of byte 0: encryption, of byte 2: AES)
	static class HttpsSession extends TunnelSession {
		final String sessionId;
		final Disguiser rxd, txd;
		final CoDec_bytestream codec;
		final OutputStream out;

		HttpsSession(TunnelServer server, byte[] id, OutputStream out) {
			super(server);
			this.out = out;
			boolean encryption = (id[0] & 0x80) != 0, aes = id.length > 2 && (id[2] & 0x80) != 0;
			for(int i = 0; i < id.length; ++i)
				id[i] &= 0x7f;
			sessionId = new String(id, StandardCharsets.US_ASCII);
			rxd = encryption ? disguiser(aes, sessionId + "uplink") : null;
			txd = encryption ? disguiser(aes, sessionId + "downlink") : null;
			codec = new CoDec_bytestream(rxd, txd);
		}

		@Override
		synchronized void send(Frame f) {
			byte[] buf = new byte[f.getDataLength() + 13];
			int len = codec.Server_encode(buf, f);
			try {
				out.write(buf, 0, len);
				out.flush();
			}
			catch(IOException e) {
				return;
			}
			if(f.getType() == 18)
				txd.seed(sessionId, secret, f.getDataBuffer(), f.getDataLength());
		}

		@Override
		void receive(Frame f) {
			if(f.getType() == 0)
				send(Frame.getInstance(0));
			else if(f.getType() == 18 && rxd != null) {
				// follow the client's seed, then send our own for the downlink
				rxd.seed(sessionId, secret, f.getDataBuffer(), f.getDataLength());
				byte[] seed = new byte[16];
				random.nextBytes(seed);
				send(Frame.getInstance(18, seed));
			}
			else
				super.receive(f);
		}
	}

	// GET transport: one session per number; the HTTP reply is the answer, so a null frame is not echoed
	static class GetSession extends TunnelSession {
		final CoDec_byteblock_old codec;
		final ArrayDeque<Frame> outq = new ArrayDeque<Frame>();

		GetSession(TunnelServer server, long number) {
			super(server);
			boolean encryption = number < 0, aes = (number & (1L << 62)) != 0;
			codec = new CoDec_byteblock_old(encryption ? disguiser(aes, null) : null, encryption ? disguiser(aes, null) : null);
			codec.setSessionId(number);
		}

		@Override
		void authenticated() {
			codec.setEncryptionSecret(secret);
		}

		@Override
		synchronized void send(Frame f) {
			outq.add(f);
		}

		// takes a request's blocks, returns the reply body: blocks of one frame each, 2-byte length first
		synchronized byte[] exchange(List<byte[]> blocks) {
			for(byte[] block : blocks) {
				codec.feedBlock(block);
				for(Frame f = codec.getFrame(); f != null; f = codec.getFrame())
					receive(f);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			while(body.size() < 30000) {
				if(!codec.hasBlocks() && !outq.isEmpty())
					codec.feedFrame(outq.poll());
				byte[] block = codec.getBlock(2048);
				if(block == null)
					break;
				body.write(block.length >> 8);
				body.write(block.length);
				body.write(block, 0, block.length);
			}
			return body.toByteArray();
		}
	}
}
