package de.priritor.activelog;

/** is told of every record an {@link ActiveLog} takes in or drops */
public interface ActiveLogWatcher {
	void appended(LogRecord r);

	void removed(LogRecord r);
}
