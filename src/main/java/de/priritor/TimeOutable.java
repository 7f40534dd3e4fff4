package de.priritor;

/** a callback that a {@link TimeOuter} calls when it is due */
public interface TimeOutable {
	void timeout(TimeOuter to);
}
