package de.priritor;

import java.util.HashMap;

/**
 * helper class to report statistics on callbacks etc.
 *
 * @see #factory(String)
 */
public class CallStatistics {

	/** number of calls that we will memorize for accurate statistics */
	final static int RESOLUTION = 1000;

	/** a registry of all known statitics objects */
	final static HashMap<String, CallStatistics> cs = new HashMap<String, CallStatistics>(0);

	/** the name of the callback */
	String name;

	/** the total number of calls */
	long calls;

	/**
	 * an array of time stamps for the last RESOLUTION calls, used as a ring
	 * buffer
	 */
	long[] times;

	/**
	 * a pointer in the time stamp array, pointing to the next free entry and
	 * running around and around
	 */
	int inptr;

	/**
	 * get the statistics object for a given callback name. If a statistics
	 * object for this name already exists, it will be returned. When it does
	 * not exist yet, it will be created.
	 * 
	 * @param name
	 *            the name of the callback
	 */
	static public CallStatistics factory(String name) {
		CallStatistics call;
		// One lock covers both lookup and insert, so concurrent callers asking for the same name
		// always share a single object.
		synchronized (cs) {
			call = cs.get(name);
			if (call == null) {
				call = new CallStatistics(name);
				cs.put(name, call);
			}
		}
		return call;
	}

	/**
	 * protected constructor
	 * 
	 * @param name
	 *            the name of the callback this object keeps statitics for
	 */
	protected CallStatistics(String name) {
		this.name = name;
		times = new long[RESOLUTION];
	}

	/**
	 * set a time stamp in the statistics object. Call this once for each call
	 * of the same kind you encounter.
	 */
	public synchronized void count() {
		// inptr always stays within 0..RESOLUTION-1, while calls keeps growing past RESOLUTION and
		// is what tells whether the ring has wrapped.
		times[inptr++] = System.currentTimeMillis();
		if (inptr >= RESOLUTION) {
			inptr = 0;
		}
		calls++;
	}

	/**
	 * get the total number of calls counted for this statistics object
	 * 
	 * @return the total number of calls
	 */
	public synchronized long calls() {
		return calls;
	}

	/**
	 * get the current number of calls per second. The result will be averaged
	 * over all known past calls for this sattitics object but it may be cut off
	 * after RESOLUTION calls. It is important to note that when the stored
	 * timerange - this is the RESOLUTION number of calls - is small, there may
	 * be enormous fluctuations as the result will be extrapolated to be
	 * expressed as calls per seconds.
	 * 
	 * @param noOldTimeStamps
	 *            if true, the difference between now() and the oldest stored
	 *            time stamp will be taken as a time base, else the time base
	 *            is given by the time span covered by the time stamps
	 * @return the current calls per second, averaged over the time span RESOLUTION
	 *         or until now, or -1 if fewer than two calls were counted.
	 */
	public synchronized double callsPerSecond(boolean noOldTimeStamps) {
		// A rate needs at least two time stamps, so callers must treat -1 as "no rate yet".
		if (calls < 2) {
			return -1.0d;
		}
		int ptr = 0;
		int latest = inptr;
		int size;
		// Once the ring has wrapped, the oldest stamp sits at inptr, the slot the next call will
		// overwrite. Before that, inptr equals calls and the oldest stamp is in slot 0.
		if (calls >= times.length) {
			size = times.length;
			ptr = latest;
		} else {
			size = latest;
		}

		long now;
		if (noOldTimeStamps) {
			now = System.currentTimeMillis();
		} else  {
			// The newest stamp sits just behind inptr and wraps to the last slot when inptr is 0.
			if (latest != 0) {
				now = times[latest - 1];
			} else {
				now = times[times.length - 1];
			}
		}
		long then = times[ptr];
		// Example: 500 stored stamps spanning 2000 ms give 1000 * 500 / 2000 = 250 calls per
		// second.
		return 1000d * size / (now - then);
	}

	@Override
	public String toString() {
		// Both rate columns read -1 until at least two calls have been counted.
		return Misc.stringformatter(name, 50) + " "
				+ Misc.numberformatter(calls(), 6, "-", null) + " "
				+ Misc.floatformatter(callsPerSecond(false), 8, 2) + " "
				+ Misc.floatformatter(callsPerSecond(true), 8, 2);
	}

	/**
	 * get the statistics as a table. At the moment, no column headers will be
	 * printed, although there will always be four columns: The callback name,
	 * the total number of calls made so far, the calls per second within the
	 * stored time stamps, and the calls per second from the oldest stored
	 * time stamp until now.
	 * 
	 * @return a printable, human readable table, containing all statistics
	 */
	public static String printStats() {
		String[] cbn;
		int size;
		HashMap<String, CallStatistics> mycs = cs;

		if (mycs.isEmpty()) {
			return "no statistics collected so far\n";
		}

		StringBuilder sb = new StringBuilder();
		// The registry lock is held while each entry is formatted, and toString takes each
		// object's own lock, so locks are always taken registry first, object second.
		synchronized (mycs) {
			size = mycs.size();
			cbn = new String[size];
			mycs.keySet().toArray(cbn);

			// sort by callback name
			for (int i = 0; i < size - 1; i++) {
				for (int j = i; j < size; j++) {
					if (cbn[i].compareTo(cbn[j]) > 0) {
						String s = cbn[i];
						cbn[i] = cbn[j];
						cbn[j] = s;
					}
				}
			}

			for (int i = 0; i < size; i++) {
				String n = cbn[i];
				sb.append("   ");
				sb.append(cs.get(n).toString());
				sb.append('\n');
			}
		}
		return sb.toString();
	}

}
