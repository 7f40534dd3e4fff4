package de.priritor;

import de.priritor.utils.OsArchHelper;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public
class	TimeOuter
	implements Runnable, Comparable<TimeOuter> {
    /**
     * Unique per instance, drawn from instanceCounter; compareTo relies on it to order TimeOuters
     * that share a due time.
     */
    final	int	instanceNumber;
    final	static  AtomicInteger	instanceCounter;

    static	{
	// Android gets a smaller pool: 5 core threads, 3000 ms keepalive, core timeout on, at most 300
	// threads. Elsewhere the defaults apply.
	if (OsArchHelper.android) {
	    TimeOuterFirer.init(5, 3000L, true, 300);
	}
	else {
	    TimeOuterFirer.init();
	}
	instanceCounter = new AtomicInteger();
    }

    /**
     * Nanoseconds per millisecond. An int times this long yields a long, so 3,000,000 ms becomes
     * 3,000,000,000,000 ns without int overflow.
     */
    static private final long F_MS = 1000000L;

    TimeOuterContainer	container;	// the entry currently in the schedule, null if not scheduled

    // These are always set/altered together while synchronized on this TimeOuter
    long	periodic;	// NB nanoseconds, not ms
    long	autoreschedule;	// NB nanoseconds, not ms
    long	precision;	// NB nanoseconds, not ms
    long	lastScheduled;
    long	nextScheduled;

    Socket	socket;
    DatagramSocket datagramsocket;
    TimeOutable	t_caller;
    String	t_name;

    public	TimeOuter(String name) {
	instanceNumber = TimeOuter.instanceCounter.getAndIncrement();

	if (name != null) {
	    t_name = name;
	}
	else {
	    t_name = "(" + instanceNumber + ")";
	}
    }

    public synchronized
    void	init(TimeOutable t_caller) {
	this.t_caller = t_caller;
    }

    public synchronized
    void	init(Socket socket) {
	this.socket = socket;
    }

    public synchronized
    void	init(DatagramSocket socket) {
	this.datagramsocket = socket;
    }


    public synchronized
    void	setPrecision(int in_ms) {
	precision = in_ms * F_MS;
    }

    public synchronized
    void	setPrecisionNanos(long in_nanos) {
	precision = in_nanos;
    }

    public synchronized
    void	periodic(int in_ms) {
	// Setting one repeat mode clears the other and clears precision, so only one mode is active
	// and the first schedule is never skipped by the precision check.
	periodic = in_ms * F_MS;
	autoreschedule = 0;
	precision = 0;
	_reschedule(System.nanoTime() + periodic);
    }

    public synchronized
    void	periodicNanos(int in_nanos) {
	periodic = in_nanos;
	autoreschedule = 0;
	precision = 0;
	_reschedule(System.nanoTime() + periodic);
    }

    public synchronized
    void	autoReschedule(int in_ms) {
	periodic = 0;
	autoreschedule = in_ms * F_MS;
	precision = 0;
	_reschedule(System.nanoTime() + autoreschedule);
    }

    public synchronized
    void	autoRescheduleNanos(long in_nanos) {
	periodic = 0;
	autoreschedule = in_nanos;
	precision = 0;
	_reschedule(System.nanoTime() + autoreschedule);
    }

    public synchronized
    void	reschedule(int delay_ms) {
	_reschedule(System.nanoTime() + delay_ms * F_MS);
    }

    public synchronized
    void	rescheduleNanos(long delay_nanos) {
	_reschedule(System.nanoTime() + delay_nanos);
    }

    // move the scheduled time earlier (bring a timeout sooner); only reschedules if earlier
    public
    void	advance(int delay_ms) {
	_advance(System.nanoTime() + delay_ms * F_MS);
    }

    public
    void	advanceNanos(long delay_nanos) {
	_advance(System.nanoTime() + delay_nanos);
    }

    // move the scheduled time later (postpone a timeout); only reschedules if later
    public
    void	pushback(int delay_ms) {
	_pushback(System.nanoTime() + delay_ms * F_MS);
    }

    public
    void	pushbackNanos(long delay_nanos) {
	_pushback(System.nanoTime() + delay_nanos);
    }

    public synchronized
    boolean	scheduled() {
	if (container == null) {
	    return false;
	}
	return true;
    }

    // time, in millis, until scheduled
    // @return: maxint if not scheduled
    public synchronized
    int		scheduledIn() {
	TimeOuterContainer	x;
	x = container;
	if (x == null) {
	    return Integer.MAX_VALUE;
	}
	long	ret;
	// Integer division truncates toward zero: 3,500,000 ns left gives 3, and 1,500,000 ns overdue
	// gives -1.
	ret = (x.when - System.nanoTime()) / F_MS;
	if (ret >= Integer.MAX_VALUE) {
	    // NOT maxint, which is reserved for "not scheduled"
	    return Integer.MAX_VALUE - 1;
	}
	if (ret < Integer.MIN_VALUE) {
	    return Integer.MIN_VALUE;
	}
	return (int) ret;		// may be negative if overdue
    }

    // time, in nanos, until scheduled
    public synchronized
    long	scheduledInNanos() {
	TimeOuterContainer	x;
	x = container;
	if (x == null) {
	    return Long.MAX_VALUE;
	}
	return x.when - System.nanoTime();		// may be negative if overdue
    }

    // Note, a t_caller's timeout method may already be in progress and is not stopped by this
    public synchronized
    void	cancel() {
	periodic = 0;
	autoreschedule = 0;
	precision = 0;
	_reschedule(null);
    }

    public synchronized
    void	stopPeriodic() {
	periodic = 0;
    }

    public synchronized
    void	stopAutoReschedule() {
	autoreschedule = 0;
    }

    // Completely reset this TimeOuter so it can be reused
    public synchronized
    void	clear() {
	cancel();
	t_caller = null;
	socket = null;
	datagramsocket = null;
    }

    // return description of this event
    public synchronized
    String	desc() {
	String	s;
	if (datagramsocket != null) { s = "DatagramSocket"; }
	else if (socket != null) { s = "Socket"; }
	else if (t_caller != null) { s = t_caller.getClass().getName(); }
	else { s = "Thread interrupter"; }
	return s;
    }

    /**
     * Callers must hold this TimeOuter's lock. A null argument means unschedule. With precision
     * set, a new time within precision of the current one, in either direction, is ignored: with 5
     * ms precision, a time 3 ms away keeps the old schedule.
     */
    protected void	_reschedule(final Long when) {

	if (precision != 0) {
	    if (when != null) {
		if (container != null) {
		    if (Math.abs(when - container.when) <= precision) {
			// close enough to the current schedule, keep it
			return;
		    }
		}
	    }
	}

			// Nothing scheduled and nothing to schedule:
			// stop periodic and auto reschedules too.
	if (when == null && container == null) {
	    periodic = 0;
	    autoreschedule = 0;
	    return;
	}

	// The old entry is removed before the new one is added, so the schedule holds at most one
	// entry per TimeOuter.
	if (container != null) {
	    TimeOuterFactory.schedule.removeFromSchedule(container);
	    container = null;
	}
	if (when != null) {
	    container = new TimeOuterContainer(this, when);
	    TimeOuterFactory.schedule.addToSchedule(container);
	}
    }

    private synchronized
    void	_advance(long proposal) {
	if (container == null || proposal < container.when) {
	    _reschedule(proposal);
	}
    }

    private synchronized
    void	_pushback(long proposal) {
	if (container == null || proposal > container.when) {
	    _reschedule(proposal);
	}
    }

    // Called by the scheduler when this TimeOuter is due.
    // Records the schedule data, then hands the actual work to TimeOuterFirer.
    void	fire() {
	// This hands off through TimeOuterFirer.fire(Runnable), since TimeOuter is a Runnable. If the
	// pool rejects it, run() waits in the backlog.
	synchronized (this) {
	    // Clearing container makes scheduled() report false while run() is pending. lastScheduled
	    // is the planned time, not the actual firing time, so repeats do not drift with scheduler
	    // lateness.
	    if (container != null) {
		lastScheduled = container.when;
		container = null;
	    }
	    if (periodic != 0) {
		// Planned at T with a 100 ms period, the next time is T+100 ms even if firing happened at
		// T+7 ms.
		nextScheduled = lastScheduled + periodic;
	    }
	    else {
		nextScheduled = 0;
	    }
	}
		// the lock is released before handing off the work
	TimeOuterFirer.fire(this);
    }

    // Executes the scheduled event: closes the socket(s), calls the timeout callback
    // and reschedules if periodic or auto rescheduling.
    public
    void	run() {
	// Fields are read once into locals without the lock, so a concurrent clear() cannot null them
	// between check and use. Sockets are closed before the callback runs.
	Socket	sock = socket;
	if (sock != null) {
	    try {
		sock.close();
	    }
	    catch (IOException x) { }
	}
	DatagramSocket	dsock = datagramsocket;
	if (dsock != null) {
	    try {
		dsock.close();
	    }
	    catch (Exception x) { }
	}

	TimeOutable	caller = t_caller;
	if (caller != null) {
	    try {
		// An exception here is printed and does not stop the rescheduling below.
		caller.timeout(this);
	    }
	    catch (Exception x) {
		System.out.println("TimeOuter " + t_name + " caught Exception:");
		x.printStackTrace();
	    }
	}

		// If cancelled during the 'timeout' method, periodic and autoreschedule
		// are 0 and nothing gets rescheduled here.

	synchronized (this) {
	    if (autoreschedule != 0) {
		long	new_wakeup;
		long	now = System.nanoTime();
		// With a 100 ms autoreschedule, a timeout that ends 30 ms after T gives T+100 ms; one that
		// ends 150 ms after T gives now. Comparing the difference with zero keeps this correct
		// when nanoTime wraps.
		new_wakeup = lastScheduled + autoreschedule;
		if (new_wakeup - now <= 0) {
		    new_wakeup = now;
		}
		// This replaces any reschedule the callback made, unless precision keeps the callback's
		// one.
		_reschedule(new_wakeup);
		// Zeroing means a second run() without a new fire() does not reschedule again.
		lastScheduled = 0;
	    }
	    if (periodic != 0 && nextScheduled != 0) {
		_reschedule(nextScheduled);
		nextScheduled = 0;
	    }
	}
    }

    public
    String	toString() {
	return toString(System.nanoTime());
    }

    public
    String	toString(long now) {
	TimeOuterContainer	x;
	x = container;
	// Read without the lock. An entry's when is final, so the snapshot is consistent.
	return toString(now, (x != null) ? x.when : 0);
    }

    String	toString(long now, long x_when) {
	synchronized (this) {
	    String name;
	    name = t_name;
	    if (name == null) name = "";

	    StringBuilder	b = new StringBuilder(128);

	    b.append('"');
	    b.append(name);
	    b.append('"');
	    // A 12-character name gets 18 spaces; names of 30 or more characters get none.
	    int	xspc = (30 - name.length());

			// pad the name to 30 characters
	    b.append(("                              ").substring(0, xspc < 0 ? 0 : xspc));
	    if (x_when != 0) {
		b.append(" (in ");
		// A time 2,500,000 ns ahead prints 2.5; the value is negative when overdue.
		b.append((x_when - now) / 1000000.0);
		b.append(" ms)");
	    }
	    {
		String	tname;
		if (socket != null) {
		    tname = "socket_closer";
		}
		else if (datagramsocket != null) {
		    tname = "datagram_socket_closer";
		}
		else {
		    tname = "timeout_caller";
		}
		b.append(" type=");
		b.append(tname);
	    }
	    return b.toString();
	}
    }

    public
    int compareTo(TimeOuter o) {
	// instanceNumber is unique per instance, so only the same object yields 0.
	if (this == o) {
	    return 0;
	}
	if (this.instanceNumber < o.instanceNumber){
	    return -1;
	}
	if (this.instanceNumber > o.instanceNumber){
	    return 1;
	}
	return 0;//should never happen.
    }
}
