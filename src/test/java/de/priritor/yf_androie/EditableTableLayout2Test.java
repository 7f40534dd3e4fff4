package de.priritor.yf_androie;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EditableTableLayout2Test {

	@Test
	public void addSelectEditRemoveThroughAdapter() {
		final Context ctx = RuntimeEnvironment.getApplication();
		final ArrayList<String> rows = new ArrayList<>(Arrays.asList("a", "b"));
		EditableTableLayout2 etl = new EditableTableLayout2(ctx, new EditableTableLayout2.ListAdapter() {
			public int getSize() { return rows.size(); }
			public View getElementAt(int index) {
				TableRow tr = new TableRow(ctx);
				TextView tv = new TextView(ctx);
				tv.setText(rows.get(index));
				tr.addView(tv);
				return tr;
			}
			public void addClicked() { rows.add("new"); }
			public void editElementAt(int index) { rows.set(index, "edited"); }
			public void removeElementAt(int index) { rows.remove(index); }
		});
		etl.b_add.performClick();
		assertEquals(Arrays.asList("a", "b", "new"), rows);
		assertEquals(3, etl.tl.getChildCount());

		etl.b_remove.performClick(); // nothing selected: ignored
		assertEquals(3, rows.size());
		etl.tl.getChildAt(1).performClick();
		assertEquals(Color.BLACK, etl.b_remove.getCurrentTextColor());
		etl.b_edit.performClick();
		assertEquals(Arrays.asList("a", "edited", "new"), rows);
		etl.b_remove.performClick();
		assertEquals(Arrays.asList("a", "new"), rows);
		etl.b_remove.performClick(); // nothing selected since
		assertEquals(Arrays.asList("a", "new"), rows);
		assertEquals("new", ((TextView) ((TableRow) etl.tl.getChildAt(1)).getChildAt(0)).getText().toString());
	}
}
