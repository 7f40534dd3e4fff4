package de.priritor.emsc;

import de.priritor.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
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
		StringBuilder sb = new StringBuilder(stamp(title)).append(" (").append(len).append(" bytes):");
		for (int i = 0; i < len; i++) {
			if (i % 16 == 0) sb.append('\n');
			sb.append(String.format("%02x ", buf[off + i] & 0xff));
		}
		Log.getLog().debug(sb.toString());
	}

	public void dumpException(Exception e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		Log.getLog().debug(stamp("exception") + ": " + sw);
	}
}
