package de.priritor;

/** a task that {@link TimeOuterFirer} runs; hint is the value given to fire */
public interface Runq_Runnable {
	void runq_run(int hint);

	String runq_getName();
}
