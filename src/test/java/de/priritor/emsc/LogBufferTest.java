package de.priritor.emsc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import de.priritor.Log;

public class LogBufferTest {

	@Test
	public void handsLogMessagesToAnObserver() {
		LogBuffer lb = new LogBuffer();
		List<String> got = new ArrayList<String>();
		LogBuffer.Observer o = new LogBuffer.Observer() {
			public void receiveMessage(LogBuffer.LogMessage msg) {
				if (msg.getMessage().startsWith("LogBufferTest"))
					got.add(msg.getLevel() + " " + msg.getMessage());
			}

			public void invalidate() {
			}
		};
		lb.registerObserver(o);
		Log.getLog().addFacility(lb);
		Log.getLog().debug("LogBufferTest one");
		Log.getLog().warn("LogBufferTest two");
		assertEquals("[0 LogBufferTest one, 3 LogBufferTest two]", got.toString());
		lb.unregisterObserver(o);
	}

	@Test
	public void dumpAndRestoreRoundTrip() {
		LogBuffer lb = new LogBuffer();
		lb.log(Log.INFO, "first");
		lb.log(Log.ERROR, "second: with colons: here");
		List<String> dump = new ArrayList<String>();
		lb.dumpToList(dump);
		assertEquals(2, dump.size());
		LogBuffer restored = new LogBuffer();
		restored.restoreFromList(dump);
		List<String> again = new ArrayList<String>();
		restored.dumpToList(again);
		assertEquals(dump, again);
	}
}
