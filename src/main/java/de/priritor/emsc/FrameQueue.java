package de.priritor.emsc;

import de.priritor.ems.Frame;

import java.util.ArrayDeque;

/**
 * The send queue of a server connection. Expired frames are dropped when they are taken out.
 */
public class FrameQueue {
	final ArrayDeque<Frame> queue = new ArrayDeque<Frame>();
	final int maxSize;
	boolean stopped;

	public FrameQueue(int maxSize) {
		this.maxSize = maxSize;
	}

	/** false when the queue is full or stopped, unless force is set; tag is not used */
	public synchronized boolean enqueue(Frame frame, Object tag, int prio, boolean force) {
		if (!force && (stopped || queue.size() >= maxSize))
			return false;
		queue.addLast(frame);
		return true;
	}

	public synchronized Frame dequeue() {
		Frame f;
		while ((f = queue.pollFirst()) != null && f.isExpired())
			;
		return f;
	}

	public synchronized void pushback(Frame frame) {
		queue.addFirst(frame);
	}

	public synchronized int size() {
		return queue.size();
	}

	public synchronized void stop() {
		stopped = true;
		queue.clear();
	}
}
