package de.priritor.yf_androie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import de.priritor.emsc.EMS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class BandwidthIndicatorWidgetTest {

	static Bitmap bitmap(View v) {
		return ((BitmapDrawable) ((ImageView) v.findViewById(R.id.widget_2x1_bandwidth)).getDrawable()).getBitmap();
	}

	@Test
	public void updateAndBroadcastsFillTheViewsAndClicksAct() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<EMS> service = Robolectric.buildService(EMS.class).create();
		ShadowAppWidgetManager awm = shadowOf(AppWidgetManager.getInstance(app));
		int id = awm.createWidget(BandwidthIndicatorWidget.class, R.layout.widget_2x1_layout);
		View v = awm.getViewFor(id);
		ImageView indicator = v.findViewById(R.id.widget_2x1_statusIndicator);
		assertEquals(R.drawable.icon_closed, shadowOf(indicator.getDrawable()).getCreatedFromResId());
		Bitmap before = bitmap(v);
		assertEquals(BandwidthIndicatorWidget.SIZEX, before.getWidth());

		app.sendBroadcast(new Intent(YFWidget.ACTION_UPDATE_WIDGETS_BANDWIDTH_ADD_VALUES).setClass(app, BandwidthIndicatorWidget.class)
				.putExtra("bw_uplink", 1000).putExtra("bw_downlink", 2000));
		shadowOf(Looper.getMainLooper()).idle();
		v = awm.getViewFor(id);
		assertNotSame(before, bitmap(v));
		DoubleBandwidthDiagramView dbdv = YFWidget.bwviews.get(R.id.widget_2x1_bandwidth);
		assertEquals(1000, dbdv.values1[dbdv.values1.length - 1]);
		assertEquals(2000, dbdv.values2[dbdv.values2.length - 1]);

		v.findViewById(R.id.widget_2x1_icon).performClick();
		assertEquals(StatusActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		v.findViewById(R.id.widget_2x1_statusIndicator).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = null;
		for (int i = 0; i < 50 && (started == null || !started.hasExtra("action")); i++) {
			Thread.sleep(100);
			started = shadowOf(app).getNextStartedService();
		}
		assertEquals(EMS.class.getName(), started.getComponent().getClassName());
		assertEquals(VpnControl.ACTION_TOGGLE_CONNECTION, started.getStringExtra("action"));
		service.destroy();
	}
}
