/*
 * Draws a scrolling bandwidth graph. update shifts one new sample onto the end of the values array
 * and asks for a redraw, and onDraw paints one sample per pixel column, leftward from the right
 * edge, on a log-scaled axis. The vlcount phase advances with each sample, so the vertical rulers
 * scroll with the data. onSizeChanged resizes the buffer, and onMeasure trims a density-scaled
 * margin chosen by landscapeMode.
 */
package de.priritor.yf_androie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Arrays;
import java.util.Iterator;

public class BandwidthDiagramView extends View {
	static final Paint paint_rulers = new Paint();
	static final int HORIZONTAL_LINES = 8;
	static final int VERTICAL_LINE_EVERY = 15;
	static final int LEAVE_SPACE_WIDTH_PORTRAIT = 75;
	static final int LEAVE_SPACE_HEIGHT_PORTRAIT = 100;
	static final int LEAVE_SPACE_WIDTH_LANDSCAPE = 110;
	static final int LEAVE_SPACE_HEIGHT_LANDSCAPE = 2;
	static final double LOG_FACTOR = 10.;

	final boolean landscapeMode;

	int[] values;
	int maximumValue;

	int vlcount;

	final static Paint paint_graph;
	final DisplayMetrics metrics = getResources().getDisplayMetrics();

	static {
		paint_rulers.setColor(Color.rgb(0x00, 0x80, 0x00));
		paint_rulers.setStyle(Paint.Style.FILL);

		paint_graph = new Paint();
		paint_graph.setColor(Color.argb(0xf0, 0xf0, 0xf0, 0));
		paint_graph.setStyle(Paint.Style.FILL);
		paint_graph.setStrokeWidth(2);
		paint_graph.setAntiAlias(true);
	}

	@Deprecated
	public BandwidthDiagramView(Context context) {
		this(context, false, null);
	}

	public BandwidthDiagramView(Context context, boolean landscapeMode, Iterator<Integer> iterator) {
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
		this.landscapeMode = landscapeMode;
		// The iterator yields the newest sample first and fills the array from the end backward,
		// so its first value lands at index 2047. Filling stops when the iterator runs out or
		// gives a null, and every slot left over stays -1, meaning no sample.
		values = new int[2048];
		Arrays.fill(values, -1);
		if (iterator != null) {
			for (int i = values.length; i > 0; ) {
				if (!iterator.hasNext()) break;
				Integer j = iterator.next();
				if (j == null) break;
				values[--i] = j;
			}
		}
	}

	void setMaximumValue(int maximumValue) {
		synchronized (this) {
			this.maximumValue = maximumValue;
		}
	}

	void update(final int value) {
		synchronized (this) {
			System.arraycopy(values, 1, values, 0, values.length - 1);
			values[values.length - 1] = value;
		}
		vlcount++;
		if (vlcount >= VERTICAL_LINE_EVERY) vlcount = 0;
		invalidate();
	}

	@Override
	synchronized public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.DKGRAY);
		final int yo = 0;
		final int yb = getHeight() - 1 + yo;
		int xm = 0;
		int ym = 0;
		int vlcount = this.vlcount;
		// Walks leftward from the right edge with a local copy of the phase. When vlcount is 0 the
		// first ruler falls on the rightmost column, and each later ruler is 15 columns further
		// left.
		for (int x = getWidth() - 1; x >= xm; x--) {
			if (vlcount == 0) {
				canvas.drawLine(x, ym, x, yb, paint_rulers);
				vlcount = VERTICAL_LINE_EVERY;
			}
			vlcount--;
		}
		final int xe = getWidth() - 1 + xm;
		for (int i = 1; i < HORIZONTAL_LINES; i++) {
			// Seven rulers mark eighths of maximumValue with integer division, so with
			// maximumValue 100 the first one sits at scaleY(12).
			final int y = yb - scaleY(maximumValue * i / HORIZONTAL_LINES, yb - ym) + ym;
			canvas.drawLine(xm, y, xe, y, paint_rulers);
		}
		int x = xe;
		int vi = values.length - 1;
		int vx = -1;
		while (x >= xm) {
			// Columns that reach past the start of the buffer get 0, which lands on the bottom
			// row.
			int v = vi >= 0 ? values[vi] : 0;
			if (v != -1) {
				final int y = yb - scaleY(v, yb - ym) + ym;
				// A sample that follows an empty slot is drawn as a lone point; otherwise a line
				// joins it to its neighbour on the right.
				if (vx == -1 || v == -1) {
					canvas.drawPoint(x, y, paint_graph);
				} else {
					// connect to the previous value one pixel to the right
					canvas.drawLine(x + 1, yb - scaleY(vx, yb - ym) + ym, x, y, paint_graph);
				}
			}
			vi--;
			x--;
			vx = v;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The buffer length is clamped to 512..10000 whatever the width is. Growing pads the
		// oldest end with -1, and shrinking drops the oldest samples, so 2048 shrunk to 600 keeps
		// the last 600.
		if (w > 10000) w = 10000;
		if (w < 512) w = 512;
		synchronized (BandwidthDiagramView.this) {
			if (values.length != w) {
				int[] ov = values;
				values = new int[w];
				if (ov.length > w) {
					System.arraycopy(ov, ov.length - w, values, 0, w);
				} else {
					Arrays.fill(values, 0, values.length - ov.length, -1);
					System.arraycopy(ov, 0, values, values.length - ov.length, ov.length);
				}
			}
		}
	}

	@Override
	protected void onMeasure(final int wms, final int hms) {
		super.onMeasure(wms, hms);
		int dw = getDefaultSize(getSuggestedMinimumWidth(), wms);
		int dh = getDefaultSize(getSuggestedMinimumHeight(), hms);
		int leave_height, leave_width;
		// At densityDpi 160 the portrait margins become 50 px of height and 37 px of width; at 320
		// they are taken as written.
		if (!landscapeMode) {
			leave_height = LEAVE_SPACE_HEIGHT_PORTRAIT;
			leave_width = LEAVE_SPACE_WIDTH_PORTRAIT;
		} else {
			leave_height = LEAVE_SPACE_HEIGHT_LANDSCAPE;
			leave_width = LEAVE_SPACE_WIDTH_LANDSCAPE;
		}
		// leave space around the diagram, scaled by screen density
		dh -= (int) (leave_height * metrics.densityDpi / 320.0F);
		dw -= (int) (leave_width * metrics.densityDpi / 320.0F);
		setMeasuredDimension(dw, dh);
	}

	int old_scaleY(int v, int max) {
		return Math.max(Math.min((int) (v / (double) maximumValue * max + .5), max - 1), 0);
	}
	int scaleY(int v, int max) {
		// A v equal to maximumValue gives log 11 / log 11 = 1 and is clamped to max - 1. Half of
		// maximumValue gives log 6 / log 11 ≈ 0.747, which is 74 of a 100-pixel range. While
		// maximumValue is 0, a positive v maps to the top row and 0 maps to the bottom.
		int y = (int) (Math.log(1 + v * LOG_FACTOR / (double) maximumValue) / Math.log(1 + LOG_FACTOR) * max);
		return y < 0? 0: (y >= max? max - 1: y);
	}
}
