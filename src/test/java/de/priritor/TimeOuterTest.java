package de.priritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Test;

public class TimeOuterTest {

	static class Counter implements TimeOutable {
		final AtomicInteger calls = new AtomicInteger();
		volatile long at;

		public void timeout(TimeOuter to) {
			at = System.nanoTime();
			calls.incrementAndGet();
		}
	}

	static void waitFor(BooleanSupplier c) throws InterruptedException {
		for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
			Thread.sleep(5);
		}
	}

	@Test
	public void callsItsTimeOutableOnceAfterItsDelay() throws Exception {
		Counter c = new Counter();
		TimeOuter to = TimeOuterFactory.create("once");
		to.init(c);
		long start = System.nanoTime();
		to.reschedule(100);
		waitFor(() -> c.calls.get() > 0);
		assertTrue(c.at - start >= 100000000L);
		Thread.sleep(200);
		assertEquals(1, c.calls.get());
		assertFalse(to.scheduled());
	}

	@Test
	public void periodicRepeatsUntilCancelled() throws Exception {
		Counter c = new Counter();
		TimeOuter to = TimeOuterFactory.create("periodic");
		to.init(c);
		to.periodic(20);
		waitFor(() -> c.calls.get() >= 3);
		to.cancel();
		int n = c.calls.get();
		assertTrue(n >= 3);
		Thread.sleep(150);
		// a run handed off just before cancel may still call once
		assertTrue(c.calls.get() <= n + 1);
	}

	@Test
	public void rescheduleAndCancelReplaceTheEntry() throws Exception {
		Counter c = new Counter();
		TimeOuter to = TimeOuterFactory.create("cancelled");
		to.init(c);
		to.reschedule(50);
		to.reschedule(2000);
		Thread.sleep(200);
		assertEquals(0, c.calls.get());
		to.cancel();
		Thread.sleep(2000);
		assertEquals(0, c.calls.get());
	}

	@Test(timeout = 5000)
	public void closesItsSocketOnTimeout() throws Exception {
		try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket s = new Socket(ss.getInetAddress(), ss.getLocalPort())) {
			TimeOuter to = TimeOuterFactory.create("read timeout");
			to.init(s);
			to.reschedule(100);
			try {
				s.getInputStream().read();
				fail("read returned");
			} catch (SocketException expected) {
			}
			assertTrue(s.isClosed());
		}
	}

	@Test
	public void firerRunsARunq_RunnableAndListsItWhileRunning() throws Exception {
		CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
		TimeOuterFirer.fire(new Runq_Runnable() {
			public void runq_run(int hint) {
				started.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}

			public String runq_getName() {
				return "firer test";
			}
		}, 7);
		assertTrue(started.await(5, TimeUnit.SECONDS));
		String s = TimeOuterFirer.showRunning();
		assertTrue(s, s.contains("0s 7 firer test\n"));
		release.countDown();
		waitFor(() -> !TimeOuterFirer.showRunning().contains("firer test"));
		assertFalse(TimeOuterFirer.showRunning().contains("firer test"));
	}

	@Test
	public void firerBarfsAnExceptionToLogFacilitiesOfItsLevel() throws Exception {
		List<String> got = new CopyOnWriteArrayList<String>();
		Log.getLog().addFacility(new LogFacility() {
			public void log(int level, String text) {
				got.add(level + " " + text);
			}

			public int getMinLevel() {
				return Log.ERROR;
			}
		});
		Log.getLog().warn("below the level");
		TimeOuterFirer.fire(new Runq_Runnable() {
			public void runq_run(int hint) {
				throw new IllegalStateException("boom");
			}

			public String runq_getName() {
				return "thrower";
			}
		});
		waitFor(() -> got.toString().contains("boom"));
		String all = got.toString();
		assertFalse(all.contains("below the level"));
		assertTrue(all, all.contains("4 Runner: java.lang.IllegalStateException: boom\n\tat de.priritor.TimeOuterTest"));
	}
}
