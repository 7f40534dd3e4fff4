package de.priritor;

/** a receiver of {@link Log} messages at or above its minimum level */
public interface LogFacility {
	void log(int level, String text);

	int getMinLevel();
}
