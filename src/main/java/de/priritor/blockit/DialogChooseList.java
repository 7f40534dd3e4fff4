/*
 * Shows a dialog listing the given ListItem entries inside a scroll view. Each entry is a
 * clickable title over a single-line scrolling URL, with thin grey lines between entries. Tapping
 * an entry passes it to the listener and dismisses the dialog, so show must have run first, since
 * the click handler uses the dialog field. An empty horizontal layout is added below the scroll
 * view.
 */
package de.priritor.blockit;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.priritor.emsc.lang.Xlate;

import java.util.ArrayList;

public class DialogChooseList {
 	
	public interface Listener {
		/**
		 * Set list to one of the predefined blacklists.
		 * 
		 * @param li
		 */
		void dcl_setList(ListItem li);
	}

	final Context ctx;
	final Listener listener;
	final ArrayList<ListItem> lists;
	static final int COLOR_DISABLED = 0xFF888888, COLOR_ENABLED = 0xFF000000;
	
	ListItem selectedList;
	Dialog dialog; // root dialog
	LinearLayout ll; // root layout
	LinearLayout lll; // lists
	ScrollView sv;
	LinearLayout hl; // horizontal list



	public DialogChooseList(Context ctx, Listener listener, ArrayList<ListItem> lists) {
		this.ctx = ctx;
		this.listener = listener;
		this.lists = lists;
	}

	public void show() {
		dialog = new Dialog(ctx);
		dialog.setTitle(Xlate.get("BLOCKIT_title_choose_list"));

		// outer Linear Layout
		ll = new LinearLayout(ctx);
		ll.setOrientation(LinearLayout.VERTICAL);

		// ll. scroll pane for all lists
		sv = new ScrollView(ctx);
		// With weight 0 and fill-parent on both axes, the scroll view takes the whole width and
		// height offered by the outer column.
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, 0);
		ll.addView(sv, lllp);

		lllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		// Layout margins are raw pixels, so the list column gets 5 pixels of padding on each side.
		lllp.bottomMargin = MARGIN;
		lllp.topMargin = MARGIN;
		lllp.leftMargin = MARGIN;
		lllp.rightMargin = MARGIN;

		lll = new LinearLayout(ctx);
		lll.setOrientation(LinearLayout.VERTICAL);
		sv.addView(lll, lllp); // vertical linear Layout

		// predefined lists

		addSeparator(lll);
		
		for(ListItem item : lists) {
			lll.addView(makeListItemView(item));
			addSeparator(lll);
		}
		
		hl = new LinearLayout(ctx);
		hl.setOrientation(LinearLayout.HORIZONTAL);
		lllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.addView(hl, lllp); // horizontal linear Layout
		
		

		dialog.setContentView(ll);
		dialog.show();
	}

	static final int MARGIN = 5;


	void addSeparator(LinearLayout ll) {
		// Separator
		View vv = new View(ctx);
		vv.setBackgroundColor(Color.DKGRAY);
		ll.addView(vv, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 1, 0));
	}

	LinearLayout makeListItemView(final ListItem li) {

		// clickable entry with title and url
		LinearLayout item = new LinearLayout(ctx);
		item.setOrientation(LinearLayout.VERTICAL);

		TextView title = new TextView(ctx);
		title.setTextAppearance(ctx, android.R.style.TextAppearance_Medium);
		title.setText(li.title);
		item.addView(title, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView url = new TextView(ctx);
		url.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
		url.setText(li.url);
		// The marquee only runs on a single-line TextView that is selected, so long URLs scroll
		// sideways instead of wrapping.
		url.setSelected(true);
		url.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		url.setSingleLine(true);
		item.addView(url, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		item.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0));

		item.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listener.dcl_setList(li);
				dialog.dismiss();
			}
		});

		return item;
	}
	
}
