package de.priritor;

import java.lang.ref.WeakReference;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * the CyclicLIFO class implements a circular buffer of fixed size. Upon
 * reaching the size of the buffer, the oldest elements are overwritten. An
 * {@link Iterator} obtained by calling {@link #iterator()} yields the elements
 * in LIFO order, starting with the most recently added one. Removal through
 * the iterator is not supported.
 * 
 * Only {@link #add(Object)} and {@link #clear()} modify the buffer contents.
 */
public class CyclicLIFO<E> extends AbstractCollection<E> {

	 /**
	  * pointer to the next free entry - and running around and around
	  */
	protected int headptr;

	/**
	 * the size of the buffer. After (size) entries have been written, older
	 * ones will be overwritten.
	 */
	protected final int size;

	/** the array holding the elements */
	final protected E[] elem;

	/**
	 * all current iterators, held as weak references, to be notified when the
	 * buffer changes
	 */
	protected final Set<WeakReference<CyclicLIFOIterator<E>>> iterators;

	/**
	 * some Java hackery to avoid casts
	 * 
	 * @param size
	 *            the size of the new array
	 * @param a
	 *            sample array from which a new one is made
	 */
	protected static <E> E[] newArray(final int size, @SuppressWarnings("unchecked") E... a) {
		// Called without sample elements, the varargs parameter is an empty array of the erased
		// element type, and copyOf returns a new array of that type with size null slots.
		return Arrays.copyOf(a, size);
	}

	/**
	 * create a new buffer with a given size
	 * 
	 * @param size
	 *            how many items will the buffer hold.
	 */
	public CyclicLIFO(final int size) {
		this.elem = newArray(size);
		this.size = size;
		this.headptr = 0;
		this.iterators = new HashSet<WeakReference<CyclicLIFOIterator<E>>>();
	}
	
	/**
	 * add an object to the buffer. When the buffer is full, the oldest entry
	 * will be overwritten automatically.
	 * 
	 * @param e
	 *            the object to put into the buffer
	 */
	@Override
	public synchronized boolean add(E e) {
		// Null is reserved here, since cleared and never written slots hold null and next()
		// returns null when exhausted.
		if (e == null) throw new IllegalArgumentException("CyclicLIFO cannot hold null elements");
		Iterator<WeakReference<CyclicLIFOIterator<E>>> it;
		CyclicLIFOIterator<E> iter;

		// notify all active iterators that the pointers must be updated
		it = iterators.iterator();
		while (it.hasNext()) {
			iter = it.next().get();
			if (iter == null) {
				// Dropping references to collected iterators keeps the set from growing with
				// abandoned iterators.
				it.remove();
			} else {
				iter.newHeadPtr(headptr);
			}
		}

		elem[headptr] = e;
		headptr++;
		if (headptr >= size) {
			headptr = 0;
		}
		return true;
	}

	/**
	 * return the size of the buffer, NOT the number of items stored
	 * currently. This could be used as storage capacity of the buffer.
	 */
	@Override
	public synchronized int size() {
		// This is constant for the lifetime of the buffer; callers counting stored items have to
		// skip null slots themselves.
		return size;
	}
	
	@Override
	public synchronized boolean isEmpty(){
		// Always false, even before any add, in line with size() reporting capacity.
		return false;
	}

	/**
	 * clear the buffer. The next added item will be the first one of the
	 * buffer. All iterators pointing to this buffer will be invalidated. All
	 * its memorized entries will be {@code null}.
	 */
	@Override
	public synchronized void clear() {
		Arrays.fill(elem, null);
		headptr = 0;
		// Iterators are invalidated before the set is emptied; otherwise they would go on reading
		// the null slots of the cleared array.
		for (WeakReference<CyclicLIFOIterator<E>> wr : iterators) {
			CyclicLIFOIterator<E> it = wr.get();
			if (it != null) {
				it.invalidate();
			}
		}
		iterators.clear();
	}

	/**
	 * returns a new iterator starting at the most recently added element. Many
	 * iterators may point into the buffer at the same time. Each one is
	 * notified when the buffer is updated.
	 */
	@Override
	public synchronized Iterator<E> iterator() {
		CyclicLIFO.CyclicLIFOIterator<E> iter;
		iter = new CyclicLIFOIterator<E>(this);
		iterators.add(new WeakReference<CyclicLIFOIterator<E>>(iter));
		return iter;
	}

	/**
	 * A CyclicLIFOIterator provides access to a single {@link de.priritor.CyclicLIFO} object. The
	 * iterator stops as soon as the buffer is changed in a way that would
	 * overwrite elements not yet returned. The iterator provides read access
	 * to elements only.
	 * 
	 * @see java.util.Iterator
	 */
	protected static class CyclicLIFOIterator<E> implements Iterator<E> {

		final CyclicLIFO<E> cb;
		int ptr;
		int tailptr;
		boolean noMoreElements;

		protected CyclicLIFOIterator(CyclicLIFO<E> cb) {
			this.cb = cb;
			// Reading starts just behind the head and wraps to the last slot when headptr is 0,
			// while tailptr marks the last slot of the walk, the oldest one. Example: size 4 and
			// headptr 2 yield slots 1, 0, 3 and 2.
			ptr = cb.headptr - 1;
			if (ptr < 0)
				ptr = cb.size - 1;
			tailptr = cb.headptr;
		}

		/**
		 * update the information on the tail pointer of the buffer
		 * 
		 * @param headptr
		 *            the new head pointer of the buffer
		 */
		protected void newHeadPtr(int headptr) {
			// add calls this while holding the buffer's lock, before the slot at headptr is
			// written; the oldest slot left is the one after it.
			tailptr = (headptr + 1) % cb.size;
			// the element at ptr is about to be overwritten, stop here
			if (headptr == ptr) {
				noMoreElements = true;
			}
		}

		/**
		 * mark this iterator as invalid, it will yield no more elements from
		 * now on.
		 */
		protected void invalidate() {
			noMoreElements = true;
		}

		/**
		 * returns true if the iterator has more elements to yield, otherwise false
		 */
		public boolean hasNext() {
			return !noMoreElements;
		}

		/**
		 * obtain the next element from this iterator The order elements are
		 * returned starts with the most recent and will go on with older items
		 * until the whole buffer contents is processed.
		 * 
		 * @return the next element in the iterator, or null, if there are no
		 *         more
		 */
		public E next() {
			// Past the end this returns null instead of throwing NoSuchElementException, and never
			// written slots are returned as null too.
			if (!hasNext())
				return null;
			E e = cb.elem[ptr];
			if (ptr == tailptr)
				noMoreElements = true;
			ptr -= 1;
			if (ptr < 0)
				ptr = cb.size - 1;
			return e;
		}

		/**
		 * not supported
		 * 
		 * @throws UnsupportedOperationException
		 *             in any case
		 */
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

}
