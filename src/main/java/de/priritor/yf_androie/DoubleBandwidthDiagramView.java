/*
 * Draws two bandwidth series over each other on a transparent background, using the same log
 * scale, scrolling rulers and one-sample-per-column layout as the single-series view. update
 * shifts both arrays together, so their samples stay aligned column for column. The size comes
 * from the constructor arguments rather than from the parent's measure spec, and an optional frame
 * outlines the edges.
 */
package de.priritor.yf_androie;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Arrays;
import java.util.Iterator;

/** handle two data sets **/
public class DoubleBandwidthDiagramView extends View {
	static final Paint paint_rulers = new Paint();
	static final int HORIZONTAL_LINES = 8;
	static final int VERTICAL_LINE_EVERY = 15;
	static final double LOG_FACTOR = 10.;

	/**
	 * Oldest-to-newest sample buffers with -1 marking empty slots. prefill and onSizeChanged
	 * replace them whole while holding the lock on this.
	 */
	int[] values1;
	int[] values2;
	int maximumValue;
	boolean haveFrame;
	int vlcount;

	final int suggestedWidth;
	final int maximumHeight;

	final static Paint paint_graph1;
	final static Paint paint_graph2;

	static {
		paint_rulers.setColor(Color.argb(0xf0, 0x00, 0x80, 0x00));
		paint_rulers.setStyle(Paint.Style.FILL);

		paint_graph1 = new Paint();
		paint_graph1.setColor(Color.argb(0xf0, 0x80, 0x80, 0xf0));
		paint_graph1.setStyle(Paint.Style.FILL);
		paint_graph1.setStrokeWidth(2);
		paint_graph1.setAntiAlias(true);

		paint_graph2 = new Paint();
		paint_graph2.setColor(Color.argb(0xf0, 0xf0, 0x80, 0x80));
		paint_graph2.setStyle(Paint.Style.FILL);
		paint_graph2.setStrokeWidth(2);
		paint_graph2.setAntiAlias(true);
	}

	@Deprecated
	public DoubleBandwidthDiagramView(Context context) {
		this(context, 0, 0, null, null);
	}

	public DoubleBandwidthDiagramView(Context context, int suggestedWidth, int maximumHeight, Iterator<Integer> iterator1, Iterator<Integer> iterator2) {
		super(context);
		setFocusable(false);
		setFocusableInTouchMode(false);
		this.suggestedWidth = suggestedWidth;
		this.maximumHeight = maximumHeight;
		prefill(iterator1, iterator2);
	}

	public int getSuggestedWidth() { return suggestedWidth; }
	public int getMaximumHeight() { return maximumHeight; }

	/**
	 * Both buffers always restart at 2048 slots and keep that length until the next onSizeChanged.
	 * Each iterator yields the newest sample first and fills its array from the end backward.
	 * Either iterator may be null, which leaves that series empty.
	 */
	public synchronized void prefill(Iterator<Integer> iterator1, Iterator<Integer> iterator2) {
		values1 = new int[2048];
		values2 = new int[2048];
		Arrays.fill(values1, -1);
		Arrays.fill(values2, -1);
		if (iterator1 != null) {
			for (int i = values1.length; i > 0; ) {
				if (!iterator1.hasNext()) break;
				Integer j = iterator1.next();
				if (j == null) break; // terminate iteration set when null found
				values1[--i] = j;
			}
		}
		if (iterator2 != null) {
			// values2 is filled from the second iterator, in the same way
			for (int i = values2.length; i > 0; ) {
				if (!iterator2.hasNext()) break;
				Integer j = iterator2.next();
				if (j == null) break; // terminate iteration set when null found
				values2[--i] = j;
			}
		}
	}

	public void setMaximumValue(int maximumValue) {
		synchronized (this) {
			this.maximumValue = maximumValue;
		}
	}

	/**
	 * This method is not synchronized and does not call invalidate, so the frame appears or
	 * disappears at the next redraw.
	 */
	public void setFrame(boolean haveFrame) {
		this.haveFrame = haveFrame;
	}

	/**
	 * Both series shift by one together, and vlcount cycles through 0..14 so the vertical rulers
	 * scroll along with the data.
	 */
	public synchronized void update(int value1, int value2) {
		System.arraycopy(values1, 1, values1, 0, values1.length - 1);
		values1[values1.length - 1] = value1;

		System.arraycopy(values2, 1, values2, 0, values2.length - 1);
		values2[values2.length - 1] = value2;

		vlcount++;
		if (vlcount >= VERTICAL_LINE_EVERY) vlcount = 0;
		invalidate();
	}

	@Override
	synchronized public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		int yo = 0;
		int yb = getHeight() - 1 + yo;
		int xo = 0;
		int xe = getWidth() - 1;
		int vlcount = this.vlcount;

		// The frame is drawn before the rulers and graphs, so they paint over it.
		if (haveFrame) {
			canvas.drawLine(xo, yo, xe, yo, paint_rulers);
			canvas.drawLine(xe, yo, xe, yb, paint_rulers);
			canvas.drawLine(xe, yb, xo, yb, paint_rulers);
			canvas.drawLine(xo, yb, xo, yo, paint_rulers);
		}
		for (int x = getWidth() - 1; x >= xo; x--) {
			if (vlcount == 0) {
				canvas.drawLine(x, yo, x, yb, paint_rulers);
				vlcount = VERTICAL_LINE_EVERY;
			}
			vlcount--;
		}
		xe = getWidth() - 1;

		for (int i = 1; i < HORIZONTAL_LINES; i++) {
			final int y = yb - scaleY(maximumValue * i / HORIZONTAL_LINES, yb - yo) + yo;
			canvas.drawLine(xo, y, xe, y, paint_rulers);
		}
		// The second series is drawn last, so it stays on top wherever the two lines cross.
		drawGraph(canvas, values1, paint_graph1);
		drawGraph(canvas, values2, paint_graph2);
	}

	private void drawGraph(Canvas canvas, int[] values, Paint paint) {
		int yo = 0;
		int yb = getHeight() - 1;
		// ye equals yo, so the previous sample is scaled exactly like the current one.
		int ye = 0;
		int xo = 0;
		int xe = getWidth() - 1;
		int x = xe;
		int vi = values.length - 1;
		int vx = -1;
		// x and vi step down together, so the rightmost column shows the newest sample.
		while (x >= xo) {
			int v = values[vi];
			if (v != -1) {
				final int y = yb - scaleY(v, yb - yo) + yo;
				if (vx == -1 || v == -1) {
					canvas.drawPoint(x, y, paint);
				} else {
					canvas.drawLine(x + 1, yb - scaleY(vx, yb - ye) + ye, x, y, paint);
				}
			}
			vi--;
			x--;
			vx = v;
		}
	}

	/**
	 * Unlike the single-series view there is no clamp: each buffer becomes exactly w long. The
	 * newest samples are kept, and when a buffer grows its oldest end is padded with -1.
	 */
	@Override
	synchronized protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (values1.length != w) {
			int[] ov = values1;
			values1 = new int[w];
			if (ov.length > w) {
				System.arraycopy(ov, ov.length - w, values1, 0, w);
			} else {
				Arrays.fill(values1, 0, values1.length - ov.length, -1);
				System.arraycopy(ov, 0, values1, values1.length - ov.length, ov.length);
			}
		}
		if (values2.length != w) {
			int[] ov = values2;
			values2 = new int[w];
			if (ov.length > w) {
				System.arraycopy(ov, ov.length - w, values2, 0, w);
			} else {
				Arrays.fill(values2, 0, values2.length - ov.length, -1);
				System.arraycopy(ov, 0, values2, values2.length - ov.length, ov.length);
			}
		}
	}

	@Override
	protected void onMeasure(final int wms, final int hms) {
		// The measure specs are not used here. Height is two thirds of the width, capped by
		// maximumHeight. With no larger minimum set, suggestedWidth 300 gives 300 by 150 when
		// maximumHeight is 150, and 300 by 200 when it is 250.
		int dw = Math.max(getSuggestedMinimumWidth(), suggestedWidth);
		int dh = Math.min(Math.max(getSuggestedMinimumHeight(), dw * 2 / 3), maximumHeight);
		setMeasuredDimension(dw, dh);
	}

	int old_scaleY(int v, int max) {
		return Math.max(Math.min((int) (v / (double) maximumValue * max + .5), max - 1), 0);
	}

	/**
	 * A sample at a tenth of maximumValue lands at log 2 / log 11 ≈ 0.29 of the height, so low
	 * rates keep visible room.
	 */
	int scaleY(int v, int max) {
		int y = (int) (Math.log(1 + v * LOG_FACTOR / (double) maximumValue) / Math.log(1 + LOG_FACTOR) * max);
		return y < 0? 0: (y >= max? max - 1: y);
	}
}
