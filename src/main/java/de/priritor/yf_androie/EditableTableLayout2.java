/*
 * Pairs a framed table of rows supplied by a ListAdapter with a column of add, remove and edit
 * buttons. Each button hands the change to the adapter, and then updateTable rebuilds every row
 * from it. Tapping a row toggles selectedIndex and the row's highlight, and remove and edit act
 * only on a valid selection. Without an adapter set, any button throws IllegalStateException.
 */
package de.priritor.yf_androie;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import de.priritor.emsc.lang.Xlate;

public class EditableTableLayout2 extends LinearLayout {
	final static int COLOR_ENABLED = Color.BLACK;
	final static int COLOR_DISABLED = Color.GRAY;

	final static int MARGIN = 5;

	final LinearLayout ll;
	final TableLayout tl;
	final LinearLayout bl;

	final Button b_add;
	final Button b_remove;
	final Button b_edit;

	ListAdapter listadapter;
	/**
	 * Position of the highlighted row, or -1 when none is selected; remove and edit check it
	 * before acting.
	 */
	int selectedIndex = -1;

	public EditableTableLayout2(final Context context) {
		super(context);

		ll = new LinearLayout(context);
		// Weight 1 gives the framed table whatever width the weight-0 button column leaves free.
		addView(ll, new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));

		tl = new TableLayout(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f);
		lp.bottomMargin = MARGIN;
		lp.topMargin = MARGIN;
		lp.leftMargin = MARGIN;
		lp.rightMargin = MARGIN;
		ll.addView(tl, lp);

		bl = new LinearLayout(context);
		bl.setOrientation(LinearLayout.VERTICAL);
		addView(bl, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f));

		b_add = new Button(context);
		b_add.setText(Xlate.get("BUTTON_ADD"));
		b_add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				addClicked();
			}
		});
		bl.addView(b_add);
		b_remove = new Button(context);
		b_remove.setText(Xlate.get("BUTTON_REMOVE"));
		b_remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeClicked();
			}
		});
		bl.addView(b_remove);
		b_edit = new Button(context);
		b_edit.setText(Xlate.get("BUTTON_EDIT"));
		b_edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editClicked();
			}
		});
		bl.addView(b_edit);
		// By default the table is framed, the edit button is hidden, and remove and edit are
		// greyed until a row is picked.
		setFrameEnabled(true);
		haveEditButton(false);
		nothingSelected();
	}

	public EditableTableLayout2(final Context context, ListAdapter listadapter) {
		this(context);
		setListAdapter(listadapter);
	}

	public void setListAdapter(ListAdapter listadapter) {
		this.listadapter = listadapter;
		updateTable();
	}

	public void setFrameEnabled(boolean enabled) {
		if (enabled) {
			ll.setBackgroundResource(R.drawable.border_background);
		} else {
			ll.setBackgroundResource(0);
		}
	}

	public void haveEditButton(boolean enabled) {
		if (enabled) b_edit.setVisibility(VISIBLE);
		else b_edit.setVisibility(GONE);
	}

	void addClicked() {
		if (listadapter == null) throw new IllegalStateException("list adapter not set");
		listadapter.addClicked();
		updateTable();
	}

	void removeClicked() {
		if (listadapter == null) throw new IllegalStateException("list adapter not set");
		// Greyed buttons are still clickable; this guard is what keeps them from acting when
		// nothing is selected.
		if (selectedIndex < 0 || selectedIndex >= tl.getChildCount()) return;
		listadapter.removeElementAt(selectedIndex);
		// the rows behind it move up, so the index no longer names the row that was chosen
		selectedIndex = -1;
		nothingSelected();
		updateTable();
	}

	void editClicked() {
		if (listadapter == null) throw new IllegalStateException("list adapter not set");
		if (selectedIndex < 0 || selectedIndex >= tl.getChildCount()) return;
		listadapter.editElementAt(selectedIndex);
		updateTable();
	}

	void updateTable() {
		// check list adapter, otherwise nothing will work correctly.
		if (listadapter == null) throw new IllegalStateException("list adapter not set");
		// Rows are rebuilt from scratch, and each listener captures its position i, so the indices
		// match the adapter again only after this rebuild.
		tl.removeAllViews();
		for (int i = 0; i < listadapter.getSize(); i++) {
			View v = listadapter.getElementAt(i);
			v.setOnClickListener(new MyOnClickListener(i));
			tl.addView(v);
		}
	}

	void nothingSelected() {
		b_remove.setTextColor(COLOR_DISABLED);
		b_edit.setTextColor(COLOR_DISABLED);
	}

	void somethingSelected() {
		b_remove.setTextColor(COLOR_ENABLED);
		b_edit.setTextColor(COLOR_ENABLED);
	}

	class MyOnClickListener implements View.OnClickListener {
		int index;

		MyOnClickListener(int index) {
			this.index = index;
		}

		public void onClick(View v) {
			if (selectedIndex >= 0) {
				// paint the old selected row to normal
				TableRow row = (TableRow) tl.getChildAt(selectedIndex);
				if (row != null) row.setBackgroundColor(Color.WHITE);
			}
			// Example: with row 2 selected, tapping row 2 clears the selection, while tapping row
			// 3 turns row 2 white and paints row 3 cyan.
			if (selectedIndex == index) {
				// if already marked, unselect
				selectedIndex = -1;
				nothingSelected();
			} else {
				// mark as selected
				selectedIndex = index;
				v.setBackgroundColor(Color.CYAN);
				somethingSelected();
			}
		}
	}

	/**
	 * Supplies the row views and carries out the edits; every index passed in is 0-based and below
	 * getSize.
	 */
	public interface ListAdapter {
		int getSize();
		View getElementAt(int index);
		void addClicked();
		void editElementAt(int index);
		void removeElementAt(int index);
	}
}
