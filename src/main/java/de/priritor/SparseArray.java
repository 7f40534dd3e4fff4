package de.priritor;

import java.util.Iterator;
import java.util.TreeMap;

/** maps int keys to values; valueAt counts in key order. Not synchronized. */
public class SparseArray<E> {

	private final TreeMap<Integer, E> map = new TreeMap<Integer, E>();

	public void put(int key, E value) {
		map.put(key, value);
	}

	/** the value for key, or null */
	public E get(int key) {
		return map.get(key);
	}

	public void remove(int key) {
		map.remove(key);
	}

	public int size() {
		return map.size();
	}

	/** the value with the index-th smallest key */
	public E valueAt(int index) {
		Iterator<E> it = map.values().iterator();
		for (int i = 0; i < index; i++) {
			it.next();
		}
		return it.next();
	}
}
