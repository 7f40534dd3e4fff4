package de.priritor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/** holds the last size elements added; the oldest is dropped when full */
public class HistoryQueue<E> implements Iterable<E> {

	private final LinkedList<E> queue = new LinkedList<E>();
	private final int size;

	public HistoryQueue(int size) {
		this.size = size;
	}

	public synchronized void add(E e) {
		if (queue.size() >= size) {
			queue.removeFirst();
		}
		queue.addLast(e);
	}

	public synchronized void clear() {
		queue.clear();
	}

	/** the elements, oldest first */
	public synchronized Object[] getSnapShot() {
		return queue.toArray();
	}

	/** iterates over a copy, oldest first */
	public synchronized Iterator<E> iterator() {
		return new ArrayList<E>(queue).iterator();
	}
}
