package de.priritor.ems;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CoDec_bytestreamTest {
	static final byte[] DATA = "some data".getBytes();
	// very short, short, long, ack, retransmit
	static final Frame[] FRAMES = { Frame.getInstance(26), Frame.getInstance(10, DATA),
		Frame.getInstance(1, 5, 7, DATA), Frame.getInstance(3, 5, 8), Frame.getInstance(29, 5, 9) };

	static byte[] encode(CoDec c, Frame... frames) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[CoDec_bytestream.BUFFERSIZE];
		for(Frame f : frames)
			out.write(buf, 0, c.Client_encode(buf, f));
		return out.toByteArray();
	}

	// feeds the bytes in reads of at most chunk bytes, collecting every frame decoded
	static List<Frame> decode(CoDec c, byte[] bytes, int chunk) {
		List<Frame> frames = new ArrayList<Frame>();
		for(int i = 0; i < bytes.length; i += chunk) {
			byte[] read = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + chunk));
			for(Frame f = c.Server_decode(read, read.length); f != null; f = c.Server_decode(null))
				frames.add(f);
		}
		return frames;
	}

	static void assertFrames(Frame[] expected, List<Frame> actual) {
		assertEquals(expected.length, actual.size());
		for(int i = 0; i < expected.length; ++i) {
			assertEquals(expected[i].dump(), actual.get(i).dump());
			assertArrayEquals(expected[i].getDataBuffer(), actual.get(i).getDataBuffer());
		}
	}

	static void roundTrip(Disguiser tx, Disguiser rx) {
		CoDec enc = new CoDec_bytestream(null, tx), dec = new CoDec_bytestream(rx, null);
		// whole reads (two frames in one read), then split reads of 1 and 4 bytes
		for(int chunk : new int[] { 1000, 1, 4 })
			assertFrames(FRAMES, decode(dec, encode(enc, FRAMES), chunk));
	}

	@Test
	public void eachEncapsulationComesBack() {
		roundTrip(null, null);
	}

	@Test
	public void disguisedAlikeComesBack() {
		roundTrip(new DisguiserAES("seed"), new DisguiserAES("seed"));
		roundTrip(new DisguiserRandom("seed"), new DisguiserRandom("seed"));
	}

	@Test
	public void garbageBeforeFrameIsSkipped() {
		byte[] frame = encode(new CoDec_bytestream(), FRAMES[1]);
		byte[] bytes = new byte[frame.length + 5];
		Arrays.fill(bytes, 0, 5, (byte)'x');
		System.arraycopy(frame, 0, bytes, 5, frame.length);
		assertFrames(new Frame[] { FRAMES[1] }, decode(new CoDec_bytestream(), bytes, 1000));
	}

	static void newStyleRoundTrip(Frame[] frames, byte[] key) {
		CoDec_bytestream enc = new CoDec_bytestream(null, null, true), dec = new CoDec_bytestream(null, null, true);
		enc.newStyle_setEncryptionKey(key);
		dec.newStyle_setDecryptionKey(key);
		assertFrames(frames, decode(dec, encode(enc, frames), 100000));
	}

	@Test
	public void newStyleComesBack() {
		newStyleRoundTrip(new Frame[] { FRAMES[1], Frame.getInstance(0), FRAMES[2] }, null);
		// keyed, the first byte is the high byte of the encrypted length: 0 under 256 bytes, and
		// 0x10 from 4096, the low byte of a short frame's length
		byte[] big = new byte[300], huge = new byte[4100];
		Arrays.fill(big, (byte)7);
		newStyleRoundTrip(new Frame[] { FRAMES[1], Frame.getInstance(0), FRAMES[2], Frame.getInstance(10, big),
			Frame.getInstance(0), Frame.getInstance(1, 5, 7, huge), Frame.getInstance(0) }, "0123456789abcdef".getBytes());
	}
}
