package de.priritor;

public class ThreadManagement {

	/** the thread's name, state and stack as text; a null thread throws NullPointerException */
	public static String threadStackTrace(Thread t) {
		StringBuilder b = new StringBuilder(1024);
		b.append(t.getName()).append(" (").append(t.getState()).append(")\n");
		for (StackTraceElement e : t.getStackTrace()) {
			b.append("\tat ").append(e).append('\n');
		}
		return b.toString();
	}
}
