package de.priritor.ems;

import de.priritor.Misc;
import de.priritor.utils.Charsets;

public class Frame {
	final int type, streamId, seqNo;
	final byte[] data;
	long expiry;

	Frame(int type, int streamId, int seqNo, byte[] data) {
		this.type = type;
		this.streamId = streamId;
		this.seqNo = seqNo;
		this.data = data != null ? data : new byte[0];
	}

	public static Frame getInstance(int type) {
		return new Frame(type, 0, 0, null);
	}

	public static Frame getInstance(int type, byte[] data) {
		return new Frame(type, 0, 0, data);
	}

	public static Frame getInstance(int type, int streamId, int seqNo) {
		return new Frame(type, streamId, seqNo, null);
	}

	public static Frame getInstance(int type, int streamId, int seqNo, byte[] data) {
		return new Frame(type, streamId, seqNo, data);
	}

	public int getType() {
		return type;
	}

	public int getStreamId() {
		return streamId;
	}

	public int getSeqNo() {
		return seqNo;
	}

	public byte[] getDataBuffer() {
		return data;
	}

	public int getDataLength() {
		return data.length;
	}

	public String getString() {
		return data.length > 0 ? new String(data, Charsets.UTF_8) : null;
	}

	// the frame counts as expired once ms milliseconds have passed
	public void setExpiry(int ms) {
		expiry = System.currentTimeMillis() + ms;
	}

	public boolean isExpired() {
		return expiry != 0 && System.currentTimeMillis() > expiry;
	}

	public String dump() {
		return "type=" + type + " stream=" + streamId + " seq=" + seqNo + " len=" + data.length
			+ " " + Misc.hex(data, Math.min(data.length, 32));
	}
}
