package de.priritor.ems;

/**
 * One end of a link that frames are sent over.
 */
public abstract class Connection {

	public abstract Object getConfig();

	public boolean sendFrame(Frame frame) {
		return sendFrame(frame, 0, false);
	}

	public abstract boolean sendFrame(Frame frame, int prio, boolean force);
}
