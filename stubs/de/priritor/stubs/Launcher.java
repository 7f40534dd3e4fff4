package de.priritor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_androie.StatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

/**
 * The README's start command (stand-in for the Android device): under Robolectric as the host, it
 * starts the stand-in TunnelServer, points Config at it, creates the EMS service and StatusActivity,
 * presses the toggle and prints the state and the log lines the screen shows until connected, then
 * stops. Run by JUnitCore through the pom's "start" execution.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	@Test
	public void start() throws Exception {
		TunnelServer server = new TunnelServer();
		int port = server.start(0);
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<EMS> service = Robolectric.buildService(EMS.class).create();
		EMS ems = service.get();
		ems.newConfig.set(Config.USERNAME, "demo");
		ems.newConfig.set(Config.PASSWORD, "demopass");
		ems.newConfig.set(Config.TUNNELHOST, "127.0.0.1");
		ems.newConfig.set(Config.TUNNELPORT, port);
		// bindService hands out the service's own binder, as Android would
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EMS.class), ems.onBind(new Intent(app, EMS.class)));

		StatusActivity sa = Robolectric.buildActivity(StatusActivity.class).setup().get();
		System.out.println("state: " + sa.stateView.getText());
		sa.toggleButton.performClick();

		int shown = 0;
		String state = sa.stateView.getText().toString();
		for (int i = 0; i < 600 && !state.equals(Xlate.get("STATE_2")); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// VpnControl starts the service with the action; the host delivers it
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null)
				service.withIntent(started).startCommand(0, 1);
			Thread.sleep(100);
			String log = sa.logView.getText().toString();
			System.out.print(log.substring(Math.min(shown, log.length())));
			shown = log.length();
			if (!state.equals(sa.stateView.getText().toString())) {
				state = sa.stateView.getText().toString();
				System.out.println("state: " + state);
			}
		}
		ems.stop("launcher done");
		server.stop();
	}
}
