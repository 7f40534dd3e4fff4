package de.priritor.ems;

import java.util.ArrayDeque;
import java.util.Arrays;

// Frames as a CoDec_bytestream byte stream, cut into blocks: 8 bytes session id number
// (bit 61: keyed with the credentials), then the next piece of the stream, disguised.
public class CoDec_byteblock_old {
	static final long CREDENTIALS = 1L << 61;

	final Disguiser rxd, txd;
	final CoDec_bytestream codec = new CoDec_bytestream();
	final ArrayDeque<Frame> frames = new ArrayDeque<Frame>();
	byte[] pending = new byte[0];
	long sessionId;
	String secret;
	boolean txCredentials, rxCredentials;

	public CoDec_byteblock_old(Disguiser receive, Disguiser send) {
		rxd = receive;
		txd = send;
	}

	public synchronized void setSessionId(long id) {
		sessionId = id & ~CREDENTIALS;
		seed(rxd, "");
		seed(txd, "");
	}

	public synchronized void setEncryptionSecret(String secret) {
		this.secret = secret;
	}

	// from the next block on, the sending disguiser is keyed with the secret and bit 61 is set
	public synchronized void startUsingCredentials() {
		if(!txCredentials) {
			txCredentials = true;
			seed(txd, secret);
		}
	}

	void seed(Disguiser d, String secret) {
		if(d != null)
			d.seed(Long.toString(sessionId), secret, new byte[0], 0);
	}

	public synchronized void feedFrame(Frame frame) {
		byte[] buf = new byte[frame.getDataLength() + 13];
		int len = codec.Client_encode(buf, frame);
		int old = pending.length;
		pending = Arrays.copyOf(pending, old + len);
		System.arraycopy(buf, 0, pending, old, len);
	}

	public synchronized boolean hasBlocks() {
		return pending.length > 0;
	}

	public synchronized byte[] getBlock(int maxSize) {
		int len = Math.min(pending.length, maxSize - 8);
		if(len <= 0)
			return null;
		byte[] block = new byte[8 + len];
		long h = sessionId | (txCredentials ? CREDENTIALS : 0);
		for(int i = 0; i < 8; ++i)
			block[i] = (byte)(h >>> (56 - 8 * i));
		System.arraycopy(pending, 0, block, 8, len);
		pending = Arrays.copyOfRange(pending, len, pending.length);
		if(txd != null)
			txd.encrypt(block, 8, len);
		return block;
	}

	public synchronized void feedBlock(byte[] block) {
		if((block[0] & 0x20) != 0 && !rxCredentials) {
			rxCredentials = true;
			seed(rxd, secret);
			startUsingCredentials();
		}
		int len = block.length - 8;
		byte[] piece = Arrays.copyOfRange(block, 8, block.length);
		if(rxd != null)
			rxd.decrypt(piece, 0, len, piece, 0);
		for(Frame f = codec.Server_decode(piece, len); f != null; f = codec.Server_decode(null))
			frames.add(f);
	}

	public synchronized Frame getFrame() {
		return frames.poll();
	}
}
