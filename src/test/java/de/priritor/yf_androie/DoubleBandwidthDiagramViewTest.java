package de.priritor.yf_androie;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DoubleBandwidthDiagramViewTest {

	@Test
	public void prefillsBothSeriesNewestLast() {
		DoubleBandwidthDiagramView v = new DoubleBandwidthDiagramView(RuntimeEnvironment.getApplication(), 120, 96,
				Arrays.asList(1, 2).iterator(), Arrays.asList(5, 6, 7).iterator());
		assertArrayEquals(new int[] { -1, 2, 1 }, Arrays.copyOfRange(v.values1, 2045, 2048));
		assertArrayEquals(new int[] { 7, 6, 5 }, Arrays.copyOfRange(v.values2, 2045, 2048));
	}
}
