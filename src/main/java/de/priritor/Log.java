package de.priritor;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * the program's log. Each message goes to every registered {@link LogFacility}
 * whose minimum level is at most the message's level.
 */
public class Log {

	public static final int DEBUG = 0;
	public static final int INFO = 1;
	public static final int NOTICE = 2;
	public static final int WARN = 3;
	public static final int ERROR = 4;

	private static final Log log = new Log();

	private final CopyOnWriteArrayList<LogFacility> facilities = new CopyOnWriteArrayList<LogFacility>();

	public static Log getLog() {
		return log;
	}

	/** register a facility; registering the same one again has no effect */
	public void addFacility(LogFacility facility) {
		facilities.addIfAbsent(facility);
	}

	public void debug(Object msg) { log(DEBUG, msg); }
	public void info(Object msg) { log(INFO, msg); }
	public void notice(Object msg) { log(NOTICE, msg); }
	public void warn(Object msg) { log(WARN, msg); }
	public void error(Object msg) { log(ERROR, msg); }

	void log(int level, Object msg) {
		String text = String.valueOf(msg);
		for (LogFacility f : facilities) {
			if (f.getMinLevel() <= level) {
				f.log(level, text);
			}
		}
	}
}
