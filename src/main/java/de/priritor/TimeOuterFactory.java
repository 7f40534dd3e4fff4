package de.priritor;

import java.util.TreeSet;

public class TimeOuterFactory {

	/** the schedule of every TimeOuter; its daemon thread fires them when due */
	static final Schedule schedule = new Schedule();

	public static TimeOuter create(String name) {
		return new TimeOuter(name);
	}

	static class Schedule implements Runnable {

		/** ordered by when, then by TimeOuter */
		private final TreeSet<TimeOuterContainer> entries = new TreeSet<TimeOuterContainer>();

		Schedule() {
			Thread t = new Thread(this, "TimeOuter schedule");
			t.setDaemon(true);
			t.start();
		}

		synchronized void addToSchedule(TimeOuterContainer c) {
			entries.add(c);
			notify();
		}

		synchronized void removeFromSchedule(TimeOuterContainer c) {
			entries.remove(c);
		}

		/** the earliest entry once it is due, removed from the schedule */
		private synchronized TimeOuterContainer next() throws InterruptedException {
			while (true) {
				if (entries.isEmpty()) {
					wait();
					continue;
				}
				TimeOuterContainer c = entries.first();
				long left = c.when - System.nanoTime();
				if (left > 0) {
					wait(left / 1000000L, (int) (left % 1000000L));
					continue;
				}
				entries.remove(c);
				return c;
			}
		}

		public void run() {
			while (true) {
				TimeOuterContainer c;
				try {
					c = next();
				} catch (InterruptedException e) {
					continue;
				}
				// The schedule's lock is not held here: TimeOuter takes its own lock first, then the
				// schedule's. An entry replaced or cancelled meanwhile is no longer the current one.
				try {
					synchronized (c.t) {
						if (c.t.container == c) {
							c.t.fire();
						}
					}
				} catch (RuntimeException e) {
					Barfers.barf("TimeOuter schedule", e);
				}
			}
		}
	}
}
