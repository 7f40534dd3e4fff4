package de.priritor.activelog;

import java.util.Objects;

/** one entry of an {@link ActiveLog}; records are equal when key, title and value are */
public class LogRecord {

	public final int key;
	public final String title;
	public final String value;

	public LogRecord(int rcid, String title, String value) {
		this.key = rcid;
		this.title = title;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LogRecord)) {
			return false;
		}
		LogRecord r = (LogRecord) o;
		return key == r.key && Objects.equals(title, r.title) && Objects.equals(value, r.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, title, value);
	}
}
