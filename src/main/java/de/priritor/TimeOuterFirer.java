/*
 * Runs work on a shared cached thread pool, and parks any runnable the pool rejects in a backlog
 * queue that a daemon thread keeps resubmitting. Each Runq_Runnable is wrapped in a
 * TimeOuterFirer, which registers itself in the running map under a hex id while it executes. The
 * static listing, interrupt and stack-trace methods find live tasks through that map by id. The
 * pool is configured through the init overloads, and when statistics are enabled each submission
 * is counted in CallStatistics under a key built from its description.
 */
package de.priritor;

import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public
class	TimeOuterFirer
	implements Runnable {

    static public final int
    		DEFAULT_CORE_POOL_SIZE = 20;
    static public final int
    		DEFAULT_MAX_POOL_SIZE = 3000;
    static public final boolean
    		DEFAULT_ALLOW_CORE_THREAD_TIMEOUT = true;
    static public final int
    		DEFAULT_EXCESS_KEEPALIVE = 3000;
    /**
     * Incremented only by the backlog thread, once per resubmission attempt, including attempts
     * the pool rejects again.
     */
    protected static int
    		backlogUseCounter;
    protected static int
		initialMaximumPoolSize;

    protected static final ThreadPoolExecutor
    		tp;

    protected static final ConcurrentHashMap<String, TimeOuterFirer>
		running;

    private static final AtomicInteger
		idcnt;

    static	{
	// A cached pool hands each task straight to a thread and does not queue it, so once the
	// maximum pool size set by init is reached, execute throws RejectedExecutionException.
	tp = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	running = new ConcurrentHashMap<String, TimeOuterFirer>();
	// Assigned here although the field is declared further down; that declaration has no
	// initializer, so this value stays.
	backlog = new LinkedBlockingQueue<Runnable>();
	idcnt = new AtomicInteger();

	// Feeds runnables rejected by the pool back into it
	Thread t = new Thread(new Runnable() {
		public void run() {
		    while (true) {

			Runnable	r = null;

			synchronized (backlog) {
			    try {
				// Sleeps until fire adds a rejected task and calls notify. The check and the wait
				// share the backlog lock, so a notify cannot slip in between them.
				if (backlog.isEmpty()) {
				    backlog.wait();
				}
				r = backlog.poll();
			    }
			    catch (InterruptedException ignore) {
			    }
			}

			if (r != null) {
			    try {
				backlogUseCounter++;
				tp.execute(r);
			    }
			    catch (java.util.concurrent.RejectedExecutionException x) {
				// The task is put back without a notify. The queue is then non-empty, so the next
				// pass skips the wait and retries.
				synchronized (backlog) {
				    backlog.add(r);
				}
			    }
			}

			// The 1 ms pause keeps a full pool from turning the retry loop into a busy spin.
			try {
			    Thread.sleep(1L);
			}
			catch (InterruptedException ignore) {
			}

		    }
		}
	    });
	t.setName("TimeOuterFirer backlog");
	t.setPriority(Thread.MIN_PRIORITY + 1);
	t.setDaemon(true);
	t.start();

    }

    private static final Queue<Runnable>
    		backlog;	// runnables rejected by the pool

    /**
     * Read on every fire call from many threads, hence volatile.
     */
    private static volatile boolean	doStats = false;

    public static final long
		LONGRUNNING = 60000000000L; // 60 seconds, in nanos

    public static int getBacklogUseCounter() { return backlogUseCounter; }

    public static void init() {
	init(DEFAULT_CORE_POOL_SIZE);
    }
    public static void init(int coreThreadCount) {
	init(coreThreadCount, DEFAULT_EXCESS_KEEPALIVE);
    }
    public static void init(int coreThreadCount, long keepAlive) {
	init(coreThreadCount, keepAlive, DEFAULT_ALLOW_CORE_THREAD_TIMEOUT);
    }
    public static void init(int coreThreadCount, long keepAlive, boolean allowCoreTO) {
	init(coreThreadCount, keepAlive, allowCoreTO, DEFAULT_MAX_POOL_SIZE);
    }

    // Sets the core pool size, the keepalive in ms for idle threads,
    // whether core threads may time out, and the maximum pool size
    // (Integer.MAX_VALUE leaves the maximum pool size unchanged)
    public static void init(int coreThreadCount, long keepAlive, boolean allowCoreTO, int maxPoolSize) {
	ThreadPoolExecutor	t = tp;

	// Core size is set before the maximum, because ThreadPoolExecutor rejects a maximum below the
	// core size with IllegalArgumentException. allowCoreThreadTimeOut(true) also throws unless
	// keepAlive is above zero.
	t.setCorePoolSize(coreThreadCount);
	t.setKeepAliveTime(keepAlive, TimeUnit.MILLISECONDS);
	t.allowCoreThreadTimeOut(allowCoreTO);

	initialMaximumPoolSize = maxPoolSize;

	if (initialMaximumPoolSize < Integer.MAX_VALUE) {
	    t.setMaximumPoolSize(initialMaximumPoolSize);
	}

    }

    public static void setMaxPoolSize(int maxPoolSize) {
	tp.setMaximumPoolSize(maxPoolSize);
    }

    public static int getMaxPoolSize() {
	return tp.getMaximumPoolSize();
    }

    public static int getCurrentlyRunning() {
	return tp.getActiveCount();
    }

    public static int getBacklogSize() {
	synchronized(backlog) {
	    return backlog.size();
	}
    }

    public static int getInitialMaxPoolSize() {
	return initialMaximumPoolSize;
    }

    public static
    boolean	fire(Runq_Runnable x) {
	return fire(x, 0);
    }

    // @return: false if the pool rejected it and it went to the backlog
    public static
    boolean	fire(Runq_Runnable x, int hint) {

	// Counting happens before submission, so tasks that end up in the backlog are counted too.
	if (doStats) doStatistics(x, hint);

	// hint is passed to runq_run and is shown in listings and statistics.
	TimeOuterFirer	t = new TimeOuterFirer(x, hint);

	
	try {
	    tp.execute(t);
	    return true;
	}
	catch (java.util.concurrent.RejectedExecutionException yx) {
	    synchronized (backlog) {
		// Wakes the backlog thread if it is waiting on an empty queue.
		backlog.add(t);
		backlog.notify();
	    }
	}
	return false;
    }

    /**
     * Plain runnables go to the pool unwrapped, so they never appear in the running map or in
     * statistics.
     */
    public static
    boolean	fire(Runnable x) {
	try {
	    tp.execute(x);
	    return true;
	}
	catch (java.util.concurrent.RejectedExecutionException yx) {
	    synchronized (backlog) {
		backlog.add(x);
		backlog.notify();
	    }
	}
	return false;
    }

    /**
     * Both fields are set by run. runningSince gives the age shown in listings, and t is the
     * worker thread used by interrupt and the stack traces; t is null until run starts.
     */
    protected long	runningSince;
    protected	Thread	t;

    protected	final Runq_Runnable	rr;
    protected	final int		hint;

    protected	final String	id;

    protected
    TimeOuterFirer(Runq_Runnable x, int vhint) {
	rr = x;
	hint = vhint;
	// Hex text of a process-wide counter, so the 26th firer gets id "1a". interrupt(int) converts
	// the same way to find it.
	id = Integer.toHexString(idcnt.incrementAndGet());
    }

    public
    void	run() {
	runningSince = System.nanoTime();
	synchronized (running) {
	    running.put(id, this);
	}
	t = Thread.currentThread();
	try {
	    rr.runq_run(TimeOuterFirer.this.hint);
	}
	catch (Exception x) {
	    Barfers.barf("Runner", x);
	}
	finally {
	    // Pool threads are reused, so any priority the task set is reset before the thread takes
	    // its next task.
	    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
	    synchronized (running) {
		running.remove(id);
	    }
	}
    }

    static public String showLongRunning() { return showRunning(LONGRUNNING); }
    static public String showRunning() { return showRunning(0); }
    /**
     * min_age is in nanoseconds. Zero lists every running task, and a positive value skips tasks
     * younger than it.
     */
    static public String showRunning(long min_age) {
	StringBuilder	b = new StringBuilder(1024);
	long		now = System.nanoTime();
	synchronized (running) {
	    for (ConcurrentHashMap.Entry<String, TimeOuterFirer> pair
		 : running.entrySet()) {
			TimeOuterFirer	e = pair.getValue();
			if (min_age != 0) {
			    if (now - e.runningSince < min_age) continue;
			}
			e.toString(now, b);
			b.append('\n');
	    }
	}
	return b.toString();
    }

    // Format is id (8 wide), age in seconds (5 wide), hint, runq_getName()
    public String toString() {
	StringBuilder	b = new StringBuilder(128);
	toString(System.nanoTime(), b);
	return b.toString();
    }

    public void	toString(long now, StringBuilder	b) {

	b.append(Misc.stringformatter(id, 8));
	b.append(' ');
	// Whole seconds by integer division: a task started 65.4 s ago shows 65.
	b.append(Misc.numberformatter((now - runningSince) / 1000000000, 5));
	b.append("s ");
	b.append(hint);
	b.append(' ');

	String	name = rr.runq_getName();

	// Falls back to the task's own toString when runq_getName gives null.
	if (name != null) {
	    b.append(name);
	}
	else {
	    b.append(rr.toString());
	}

    }

    static public boolean interrupt(String id) {
	TimeOuterFirer	x;
	synchronized (running) {
	    x = running.get(id);
	}
	if (x != null) {
	    return x.interrupt();
	}
	return false;
    }

    static public boolean interrupt(int id) {
	return interrupt(Integer.toHexString(id));
    }

    public boolean	interrupt() {
	try {
	    Thread ct = t;
	    // Returns false while t is still null, before run has recorded the worker thread.
	    if (ct != null) {
		ct.interrupt();
		return true;
	    }
	}
	catch (NullPointerException x) { }
	return false;
    }

    static public String threadStackTrace(String id) {
	TimeOuterFirer	x;
	synchronized (running) {
	    x = running.get(id);
	}
	if (x != null) {
	    return threadStackTrace(x);
	}
	return "no such TimeOuterFirer: " + id;
    }

    static public
    String threadStackTrace(TimeOuterFirer e) {
	try {
	    return ThreadManagement.threadStackTrace(e.t);
	}
	catch (NullPointerException x) {
	    return "thread in TimeOuterFirer went away: " + e.id;
	}
    }

    /**
     * Iterates the concurrent map without the running lock, so tasks added or removed meanwhile
     * may or may not appear.
     */
    static public String threadStackTrace() {
	StringBuilder	b = new StringBuilder(4096);
	for (ConcurrentHashMap.Entry<String,TimeOuterFirer> pair
		 : running.entrySet()) {
			TimeOuterFirer e = pair.getValue();
			b.append(threadStackTrace(e));
	}
	return b.toString();
    }

    static public void doStatistics(Runq_Runnable x, int hint) {
	StringBuilder	b = new StringBuilder(64);
	// TimeOuters are counted by the kind of event desc reports, and other tasks by name and hint.
	if (x instanceof TimeOuter) {
	    b.append("TO ");
	    b.append(((TimeOuter) x).desc());
	}
	else {
	    b.append("TOF ");
	    String	snam = x.runq_getName();
	    if (snam == null) {
		snam = x.getClass().getName();
	    }
	    else {
		// count by the part of the name before '='
		int	eq = snam.indexOf("=");
		if (eq > 0) {
		    snam = snam.substring(0, eq);
		}
	    }
	    b.append(snam);
	    b.append('(');
	    b.append(hint);
	    b.append(')');
	}
	CallStatistics.factory(b.toString()).count();
    }

    static public void setStatsEnable(boolean yesno) { doStats = yesno; }
    static public boolean getStatsEnable() { return doStats; }

    static public int getPoolSize() { return tp.getPoolSize(); }
    static public int getCreated() { return tp.getLargestPoolSize(); }

    static public int getDestroyed() {
	ThreadPoolExecutor t = tp;
	// Largest pool size minus current size: a peak of 50 with 20 alive now gives 30.
	return t.getLargestPoolSize() - t.getPoolSize();
    }

    static public int getAlive() {
	return tp.getPoolSize();
    }

    static public int getRunning() { return tp.getActiveCount(); }

    static public int getReaped() { return 0; }

    static public void reap(int n) {
    }

    static public boolean reap() {
	return false;
    }

    static public void reapAll() {
    }

}
