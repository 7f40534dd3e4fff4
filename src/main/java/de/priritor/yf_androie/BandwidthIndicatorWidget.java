/*
 * Fills the widget_2x1 layout with the app icon, a state indicator and a bandwidth graph, using
 * helpers inherited from YFWidget.
 */
package de.priritor.yf_androie;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class BandwidthIndicatorWidget extends YFWidget {
	/**
	 * Size handed to setBandwidthDisplay for drawing the graph.
	 */
	final static protected int SIZEX = 120;
	final static protected int SIZEY = 96;

	@Override
	protected synchronized void updateWidget(Context context, Intent intent, RemoteViews rw) {
		setYFIconImageView(context, rw, R.id.widget_2x1_icon);
		setStatusIndicatorImageViewAccordingToState(context, rw, R.id.widget_2x1_statusIndicator);
		setBandwidthDisplay(context, intent, rw, R.id.widget_2x1_bandwidth, SIZEX, SIZEY);
	}

	@Override
	protected int getLayout() {
		return R.layout.widget_2x1_layout;
	}
}
