package de.priritor.emsc;

import de.priritor.Log;
import de.priritor.Misc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/** Time-stamped debug entries to Log.debug. */
public class Dump {

	String stamp(String title) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + title;
	}

	public void dumpSingleLine(String title, String line) {
		Log.getLog().debug(stamp(title) + ": " + line);
	}

	public void dump(String title, String text) {
		Log.getLog().debug(stamp(title) + ":\n" + text);
	}

	public void dump(String title, byte[] buf, int off, int len) {
		Misc.hexdump(stamp(title), Arrays.copyOfRange(buf, off, off + len), len);
	}

	public void dumpException(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		Log.getLog().debug(stamp("exception") + ": " + sw);
	}
}
