/*
 * Keeps a bounded, de-duplicated history of log records in insertion order and tells registered
 * watchers about each record that is appended or evicted. Live records sit in the window
 * records[baseptr .. baseptr+length) of an array larger than the capacity. Evicting the oldest
 * record therefore only advances baseptr, and the window is moved back to index 0 only when it
 * reaches the array end. A sparse array indexes the live records by key for getByKey. Record state
 * is guarded by this object's monitor, and the watcher list has its own lock, taken after this one
 * wherever both are held.
 */
package de.priritor.activelog;

import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ActiveLog {

	public static final int DEFAULT_SIZE = 1000;
	public static final float DEFAULT_OVERSIZE = 0.5f;

	final LogRecord[] records;
	int baseptr;
	int length;
	LogRecord last;

	int size;

	final SparseArray<LogRecord> recordsByKey;
	final ArrayList<WeakReference<ActiveLogWatcher>> watchers;

	public static final boolean avoidDuplicates = true;

	public ActiveLog() {
		this(DEFAULT_SIZE);
	}

	public ActiveLog(int size) {
		this(size, DEFAULT_OVERSIZE);
	}

	public ActiveLog(int size, float oversize) {
		if (oversize < 0 || oversize > 10)
			throw new IllegalArgumentException(
					"ActiveLog oversize must be between 0 and 10; default is 0.5");
		if (size < 1 || size > 10000)
			throw new IllegalArgumentException(
					"ActiveLog size must be between 1 and 10000; default is 1000");
		this.size = size;
		// The cast truncates, so size 3 with oversize 0.5 gives 4 slots. Oversize 0 leaves no
		// slack, so every append on a full log compacts.
		records = new LogRecord[(int) (size * (1 + oversize))];
		recordsByKey = new SparseArray<LogRecord>(size);
		watchers = new ArrayList<WeakReference<ActiveLogWatcher>>();
	}

	public int getLength() {
		synchronized (this) {
			return length;
		}
	}

	public void log(int rcid, String title, String value) {
		log(new LogRecord(rcid, title, value));
	}

	public void log(LogRecord nl) {
		synchronized (this) {
			// A repeat of the latest record is dropped before the linear scan. The scan then
			// rejects any record equal to one still in the window, costing up to size comparisons
			// per call.
			if ((last != null) && (last.equals(nl)))
				return;

			if (avoidDuplicates) {
				for (int i = baseptr, e = baseptr + length; i < e; ++i) {
					if (nl.equals(records[i]))
						return;
				}
			}
			LogRecord maybeold = null;
			// When the log is full, the oldest record leaves from the front. Its removed notice
			// goes out only after the new record is stored.
			if (length >= size) {
				maybeold = records[baseptr++];
				--length;
				recordsByKey.remove(maybeold.key);
			}
			// Example with size 4 and oversize 0.5 (6 slots): the seventh record evicts down to
			// baseptr 3, length 3. Since 3+3 reaches 6, the three records move to slots 0..2 and
			// the new one lands at 3.
			if (baseptr + length >= records.length) { // compact
				System.arraycopy(records, baseptr, records, 0, length);
				// help gc
				for (int i = length; i < records.length; i++) {
					records[i] = null;
				}
				baseptr = 0;
			}
			records[baseptr + length] = nl;
			++length;
			recordsByKey.put(nl.key, nl);
			last = nl;
			if (maybeold != null) {
				_notifyWatchersRemoved(maybeold);
			}
			_notifyWatchersAppended(nl);
		}
	}

	/** clear log */
	public void clear() {
		synchronized (this) {
			// Watchers hear removed for every live record, oldest first, before the state is
			// reset.
			for (int i = baseptr, e = baseptr + length; i < e; ++i) {
				_notifyWatchersRemoved(records[i]);
			}
			recordsByKey.clear();
			Arrays.fill(this.records, null); // GC
			baseptr = 0;
			length = 0;
			last = null;
		}
	}

	/**
	 * get LogRecord by rcid
	 * 
	 * @param rcid
	 * @return record or null
	 */
	public LogRecord getByKey(int rcid) {
		synchronized (this) {
			return recordsByKey.get(rcid);
		}
	}

	/**
	 * WARNING: watchers are WeakReferences, so if the bound watcher is not
	 * referenced somehow it will be garbage collected eventually.
	 * 
	 * @param watcher
	 *            Watcher to be registered
	 */
	public void registerWatcher(ActiveLogWatcher watcher) {
		synchronized (this) {
			// A repeat registration returns before the replay, so a watcher never receives the
			// existing records twice. Cleared references are pruned along the way.
			synchronized (watchers) {
				// add watcher to list only if not already present
				Iterator<WeakReference<ActiveLogWatcher>> it = watchers
						.iterator();
				while (it.hasNext()) {
					ActiveLogWatcher aw = it.next().get();
					if (aw == null) {
						it.remove();
						continue;
					}
					if (aw == watcher)
						return;
				}
				watchers.add(new WeakReference<ActiveLogWatcher>(watcher));
			}
			// propagate all records to watcher, bypass watchers field
			for (int i = baseptr, e = baseptr + length; i < e; ++i) {
				watcher.appended(records[i]);
			}
		}
	}

	public void unregisterWatcher(ActiveLogWatcher watcher) {
		synchronized (watchers) {
			Iterator<WeakReference<ActiveLogWatcher>> it = watchers.iterator();
			while (it.hasNext()) {
				ActiveLogWatcher aw = it.next().get();
				if (aw == null) {
					it.remove();
					continue;
				}
				if (aw == watcher) {
					it.remove();
					return;
				}
			}
		}
	}

	protected void _notifyWatchersRemoved(LogRecord r) {
		synchronized (watchers) {
			Iterator<WeakReference<ActiveLogWatcher>> it = watchers.iterator();
			while (it.hasNext()) {
				ActiveLogWatcher aw = it.next().get();
				if (aw == null) {
					it.remove();
					continue;
				}
				aw.removed(r);
			}
		}
	}

	protected void _notifyWatchersAppended(LogRecord r) {
		synchronized (watchers) {
			Iterator<WeakReference<ActiveLogWatcher>> it = watchers.iterator();
			while (it.hasNext()) {
				ActiveLogWatcher aw = it.next().get();
				if (aw == null) {
					it.remove();
					continue;
				}
				aw.appended(r);
			}
		}
	}

}
