package de.priritor;

/**
 * lets one thread wait until another thaws it. A thaw that comes while no
 * thread waits is kept and ends the next wait at once.
 */
public class ThreadFreezer {

	private boolean thawed;

	/** wait up to ms milliseconds; returns early on thaw or interrupt */
	public synchronized void sleep(int ms) {
		long end = System.nanoTime() + ms * 1000000L;
		try {
			while (!thawed) {
				long left = end - System.nanoTime();
				if (left <= 0) {
					break;
				}
				wait(left / 1000000L, (int) (left % 1000000L));
			}
		} catch (InterruptedException e) {
		}
		thawed = false;
	}

	/** wait until thawed; an interrupt also ends the wait */
	public synchronized void freeze() {
		try {
			while (!thawed) {
				wait();
			}
		} catch (InterruptedException e) {
		}
		thawed = false;
	}

	public synchronized void thaw() {
		thawed = true;
		notifyAll();
	}
}
