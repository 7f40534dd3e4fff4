package de.priritor.stubs;

import de.priritor.Misc;
import de.priritor.ems.Frame;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/*
 * Stand-in for the tunnel server, which cannot be had: one client session of TunnelServer,
 * whatever the transport. It sends CHALLENGE, checks AUTH against stubs/users.txt, answers the
 * PayPal voucher dialog (unpaid unless TunnelServer.registerPayment was called for that JSON) and
 * relays UDP forwarding frames to loopback addresses only.
 */
abstract class TunnelSession {
	final TunnelServer server;
	final SecureRandom random = new SecureRandom();
	final Map<Integer, DatagramSocket> udp = new ConcurrentHashMap<Integer, DatagramSocket>();
	final String challenge = randomHex(16);
	volatile String secret;

	TunnelSession(TunnelServer server) {
		this.server = server;
	}

	abstract void send(Frame f);

	// the secret of a successful AUTH is known from here on
	void authenticated() {
	}

	void start() {
		send(Frame.getInstance(11, challenge.getBytes(StandardCharsets.UTF_8)));
	}

	void receive(Frame f) {
		switch(f.getType()) {
		case 10: forward(f); break;
		case 12: auth(f.getString()); break;
		case 14: voucher(f.getString()); break;
		}
	}

	void close() {
		for(DatagramSocket ds : udp.values())
			ds.close();
	}

	// "user\nhex(HmacSHA256(key = password, challenge))"
	void auth(String text) {
		String[] p = text == null ? new String[0] : text.split("\n");
		String password = p.length == 2 ? server.users.get(p[0]) : null;
		if(password != null && MessageDigest.isEqual(hmac(password, challenge).getBytes(StandardCharsets.UTF_8),
				p[1].trim().toLowerCase().getBytes(StandardCharsets.UTF_8))) {
			secret = randomHex(16);
			authenticated();
			send(Frame.getInstance(13, ("OK\n" + secret).getBytes(StandardCharsets.UTF_8)));
		}
		else
			send(Frame.getInstance(13, "FAIL\nunknown user or wrong password".getBytes(StandardCharsets.UTF_8)));
	}

	// "ANDROID_PAYPAL_PAYMENT\n<user>\n<clid>\n<json>\n"
	void voucher(String text) {
		String[] p = text == null ? new String[] { "" } : text.split("\n", 4);
		String reply = "REPLY " + p[0] + "\n";
		if(!"ANDROID_PAYPAL_PAYMENT".equals(p[0]) || p.length < 4)
			reply += "ERROR";
		else {
			String json = p[3].endsWith("\n") ? p[3].substring(0, p[3].length() - 1) : p[3];
			String amount = server.payments.get(json);
			reply += amount == null ? "NO_SUCH_PAYMENT" : "OK\n" + amount;
		}
		send(Frame.getInstance(14, reply.getBytes(StandardCharsets.UTF_8)));
	}

	// "uaid:desthost:[o|e]destport:payload", "uaid::[o|e]0:" asks for our address (answered "uaid:addr:port"), "uaid" closes
	void forward(Frame f) {
		byte[] data = f.getDataBuffer();
		String[] p = new String(data, StandardCharsets.ISO_8859_1).split(":", 4);
		try {
			int uaid = Integer.parseInt(p[0].trim());
			if(p.length < 4) {
				DatagramSocket ds = udp.remove(uaid);
				if(ds != null)
					ds.close();
				return;
			}
			char parity = p[2].isEmpty() || Character.isDigit(p[2].charAt(0)) ? 0 : Character.toLowerCase(p[2].charAt(0));
			int port = Integer.parseInt(parity == 0 ? p[2] : p[2].substring(1));
			DatagramSocket ds = udp.get(uaid);
			if(ds == null)
				ds = open(uaid, parity);
			if(p[1].isEmpty() && port == 0) {
				send(Frame.getInstance(10, (uaid + ":" + ds.getLocalAddress().getHostAddress() + ":" + ds.getLocalPort())
					.getBytes(StandardCharsets.ISO_8859_1)));
				return;
			}
			InetAddress dest = loopback(p[1]);
			int off = p[0].length() + p[1].length() + p[2].length() + 3;
			if(dest != null)
				ds.send(new DatagramPacket(data, off, data.length - off, dest, port));
		}
		catch(NumberFormatException | IOException e) {
			// a malformed frame or a closed socket: the datagram is dropped
		}
	}

	DatagramSocket open(final int uaid, char parity) throws IOException {
		DatagramSocket ds;
		for(int tries = 0; ; ++tries) {
			ds = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			if(parity == 0 || tries > 50 || (ds.getLocalPort() & 1) == (parity == 'o' ? 1 : 0))
				break;
			ds.close();
		}
		final DatagramSocket socket = ds;
		udp.put(uaid, socket);
		server.open.add(socket);
		TunnelServer.thread("TunnelServer udp " + uaid, new Runnable() { public void run() {
			byte[] buf = new byte[65536];
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			try {
				while(true) {
					socket.receive(dp);
					byte[] head = (uaid + ":" + dp.getAddress().getHostAddress() + ":" + dp.getPort() + ":").getBytes(StandardCharsets.ISO_8859_1);
					byte[] out = Arrays.copyOf(head, head.length + dp.getLength());
					System.arraycopy(buf, 0, out, head.length, dp.getLength());
					send(Frame.getInstance(10, out));
				}
			}
			catch(IOException e) {
				server.open.remove(socket);
			}
		} });
		return socket;
	}

	// a loopback address written as an address (never looked up by name), or null
	static InetAddress loopback(String host) {
		try {
			InetAddress a = null;
			if("localhost".equals(host))
				a = InetAddress.getLoopbackAddress();
			else if(host.matches("(\\d{1,3}\\.){3}\\d{1,3}")) {
				byte[] b = new byte[4];
				String[] p = host.split("\\.");
				for(int i = 0; i < 4; ++i) {
					int v = Integer.parseInt(p[i]);
					if(v > 255)
						return null;
					b[i] = (byte)v;
				}
				a = InetAddress.getByAddress(b);
			}
			else if(host.matches("[0-9a-fA-F:]*:[0-9a-fA-F:.]*"))
				a = InetAddress.getByName(host);
			return a != null && a.isLoopbackAddress() ? a : null;
		}
		catch(UnknownHostException e) {
			return null;
		}
	}

	static String hmac(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] h = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
			return Misc.hex(h, h.length);
		}
		catch(GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	String randomHex(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return Misc.hex(b, b.length);
	}
}
