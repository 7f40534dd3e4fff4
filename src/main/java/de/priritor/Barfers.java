package de.priritor;

import java.io.PrintWriter;
import java.io.StringWriter;

/** reports unexpected exceptions */
public class Barfers {

	/** log e with its stack trace through Log.error; where names the place it was caught */
	public static void barf(String where, Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		Log.getLog().error(where + ": " + sw);
	}
}
