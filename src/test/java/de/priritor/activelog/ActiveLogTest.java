package de.priritor.activelog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActiveLogTest {

	@Test
	public void dropsDuplicatesEvictsTheOldestAndTellsWatchers() {
		ActiveLog log = new ActiveLog(2);
		List<String> seen = new ArrayList<String>();
		ActiveLogWatcher w = new ActiveLogWatcher() {
			public void appended(LogRecord r) {
				seen.add("+" + r.key);
			}

			public void removed(LogRecord r) {
				seen.add("-" + r.key);
			}
		};
		log.registerWatcher(w);
		log.log(1, "t", "a");
		log.log(1, "t", "a");
		log.log(2, "t", "b");
		log.log(new LogRecord(1, "t", "a"));
		log.log(3, "t", "c");
		assertEquals("[+1, +2, -1, +3]", seen.toString());
		assertEquals(2, log.getLength());
		assertNull(log.getByKey(1));
		assertEquals(new LogRecord(3, "t", "c"), log.getByKey(3));
		log.unregisterWatcher(w);
	}

	@Test
	public void defaultLogTakes1001Records() {
		ActiveLog log = new ActiveLog();
		for (int i = 0; i <= 1000; i++) {
			log.log(i, "title", "value " + i);
		}
		assertEquals(1000, log.getLength());
		assertNull(log.getByKey(0));
		assertNotNull(log.getByKey(1000));
	}
}
