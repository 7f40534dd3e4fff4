package de.priritor.yf_androie.config.items;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_androie.config.BaseActivity;

import java.util.ArrayList;

/**
 * A config row of three columns: description, control and unit (with the range and default, when
 * given). Items added with addDependingItem are shown or hidden by updateDependingItems.
 */
public class ThreeColumnItem implements DependingItem {

	protected final BaseActivity ba;
	protected final EMS ems;
	protected final TableRow tableRow;
	protected final View descriptionView;
	protected final TextView unitView;
	protected View controlView;
	protected int indentLevel;
	private final ArrayList<DependingItem> depending = new ArrayList<>();

	public ThreeColumnItem(BaseActivity ba, String description, String unit) {
		this(ba, description, unit, null, null, null);
	}

	public <E> ThreeColumnItem(BaseActivity ba, String description, String unit, E min, E max, E def) {
		this.ba = ba;
		ems = ba.ems;
		tableRow = new TableRow(ba);
		TextView tv = new TextView(ba);
		if (description != null)
			tv.setText(Xlate.get(description));
		descriptionView = tv;

		String u = unit == null ? "" : Xlate.get(unit);
		if (min != null && max != null)
			u += " " + Xlate.get("ITEM_RANGE", String.valueOf(min), String.valueOf(max));
		if (def != null)
			u += " " + Xlate.get("ITEM_DEFAULT", String.valueOf(def));
		unitView = new TextView(ba);
		unitView.setText(u.trim());
	}

	/** The row, made afresh, with its visibility applied. */
	public TableRow getTableRow() {
		makeTableRow();
		updateVisibility();
		return tableRow;
	}

	protected void makeTableRow() {
		tableRow.removeAllViews();

		TableRow.LayoutParams param = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.column = 0;
		// The indent goes on the leading side, 30 px a level.
		if (ems.rightToLeft)
			param.rightMargin = indentLevel * 30 + 4;
		else
			param.leftMargin = indentLevel * 30 + 4;
		tableRow.addView(descriptionView, param);

		if (controlView != null) {
			param = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			param.column = 1;
			tableRow.addView(controlView, param);
		}

		param = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param.column = 2;
		param.leftMargin = 4;
		param.rightMargin = 4;
		tableRow.addView(unitView, param);
	}

	@Override
	public void updateVisibility() {
		tableRow.setVisibility(isVisible() ? View.VISIBLE : View.GONE);
	}

	protected boolean isVisible() {
		return true;
	}

	public void addDependingItem(DependingItem item) {
		depending.add(item);
	}

	public void updateDependingItems() {
		for (DependingItem item : depending)
			item.updateVisibility();
	}
}
