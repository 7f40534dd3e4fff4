package de.priritor.emsc;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;

import de.priritor.stubs.TunnelServer;
import de.priritor.yf_androie.VpnControl;
import de.priritor.yf_androie.YFWidget;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/** The EMS service set up against the stand-in tunnel server; states seen in the widget broadcasts. */
class EMSHarness {
	/** the host's peekService, which Robolectric lacks: the binder of the bound EMS, as StatusActivity binds it */
	@Implements(BroadcastReceiver.class)
	public static class ShadowPeekService extends ShadowBroadcastReceiver {
		static IBinder bound;

		@Implementation
		protected IBinder peekService(Context context, Intent service) {
			return bound;
		}
	}

	final Application app = RuntimeEnvironment.getApplication();
	final TunnelServer server = new TunnelServer();
	final int port;
	final Config config = new Config(app);
	final List<Integer> states = new CopyOnWriteArrayList<Integer>();
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context c, Intent i) { states.add(i.getIntExtra("state", -1)); }
	};
	ServiceController<EMS> controller;
	EMS ems;

	EMSHarness() throws Exception {
		port = server.start(0);
		config.set(Config.TUNNELHOST, "127.0.0.1");
		config.set(Config.TUNNELPORT, port);
		config.set(Config.USERNAME, "demo");
		config.set(Config.PASSWORD, "demopass");
		config.set(Config.RECONNECT_DELAY, 300);
		app.registerReceiver(receiver, new IntentFilter(YFWidget.ACTION_UPDATE_WIDGETS_CONNECTION_STATE));
	}

	EMS create() {
		controller = Robolectric.buildService(EMS.class).create();
		ems = controller.get();
		ShadowPeekService.bound = ems.onBind(new Intent(app, EMS.class));
		return ems;
	}

	/** start through VpnControl and wait for state 2, after state 1 */
	void connect() {
		states.clear();
		app.sendBroadcast(new Intent(VpnControl.ACTION_START_CONNECTION));
		waitFor(() -> states.contains(2));
		if (states.indexOf(1) < 0 || states.indexOf(1) > states.indexOf(2))
			fail("states " + states);
	}

	void disconnect() {
		states.clear();
		app.sendBroadcast(new Intent(VpnControl.ACTION_STOP_CONNECTION));
		waitFor(() -> states.contains(0) && ems.figureOutState() == 0);
	}

	void close() {
		if (ems != null) {
			ems.stop("test ends");
			controller.destroy();
		}
		ShadowPeekService.bound = null;
		server.stop();
		app.unregisterReceiver(receiver);
	}

	/** the number of log messages that contain text */
	static int logged(String text) {
		int n = 0;
		for (Iterator<LogBuffer.LogMessage> i = EMS.logBuffer.iterator(); i.hasNext(); )
			n += i.next().getMessage().contains(text) ? 1 : 0;
		return n;
	}

	/** the main looper is run while waiting, so broadcasts arrive */
	static <T> T waitFor(Supplier<T> s) {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idle();
			T v = s.get();
			if (v != null && !Boolean.FALSE.equals(v))
				return v;
			try { Thread.sleep(20); } catch (InterruptedException e) { }
		}
		fail("timed out");
		return null;
	}
}
