package de.priritor.yf_androie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.stubs.TunnelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StatusActivityTest {
	Application app = RuntimeEnvironment.getApplication();
	ServiceController<EMS> service;
	StatusActivity sa;

	/** Runs the main looper and hands the services VpnControl starts to EMS, as Android would, until the state text is key's. */
	void awaitState(String key) throws InterruptedException {
		for (int i = 0; i < 300 && !Xlate.get(key).equals(sa.stateView.getText().toString()); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent started = shadowOf(app).getNextStartedService();
			if (started != null)
				service.withIntent(started).startCommand(0, 1);
			Thread.sleep(50);
		}
		assertEquals(Xlate.get(key), sa.stateView.getText().toString());
	}

	@Test
	public void toggleConnectsToStandInAndStateFollows() throws Exception {
		TunnelServer server = new TunnelServer();
		int port = server.start(0);
		try {
			service = Robolectric.buildService(EMS.class).create();
			EMS ems = service.get();
			ems.newConfig.set(Config.TUNNELHOST, "127.0.0.1");
			ems.newConfig.set(Config.TUNNELPORT, port);
			ems.newConfig.set(Config.USERNAME, "demo");
			ems.newConfig.set(Config.PASSWORD, "demopass");
			shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EMS.class), ems.onBind(new Intent(app, EMS.class)));
			ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
			int widget = awm.createWidget(BandwidthIndicatorWidget.class, R.layout.widget_2x1_layout);

			sa = Robolectric.buildActivity(StatusActivity.class).setup().get();
			awaitState("STATE_0");
			sa.toggleButton.performClick();
			awaitState("STATE_2");
			assertTrue(sa.logView.getText().toString().contains("connected to 127.0.0.1"));
			ImageView indicator = awm.getViewFor(widget).findViewById(R.id.widget_2x1_statusIndicator);
			assertEquals(R.drawable.icon_open, shadowOf(indicator.getDrawable()).getCreatedFromResId());

			sa.toggleButton.performClick();
			awaitState("STATE_0");
		} finally {
			service.destroy();
			server.stop();
		}
	}
}
