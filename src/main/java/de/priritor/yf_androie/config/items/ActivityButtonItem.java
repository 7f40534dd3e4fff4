/*
 * Builds a full-width config row holding either one button or a horizontal strip of buttons, each
 * starting an activity for a result through the hosting BaseActivity. The single-button
 * constructor picks a large or normal font layout from the translated label length. The list
 * constructor inflates normal-font buttons into a LinearLayout. makeTableRow then places whichever
 * view was built so that it spans all three columns.
 */
package de.priritor.yf_androie.config.items;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;

import de.priritor.Log;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_androie.R;
import de.priritor.yf_androie.config.BaseActivity;

import java.util.List;

public class ActivityButtonItem extends ThreeColumnItem {

	/**
	 * Holds either the single Button or the LinearLayout of buttons; makeTableRow attaches this
	 * one view.
	 */
	final View view;

	public ActivityButtonItem(BaseActivity activity, String buttontext, final Intent intent, final int requestCode) {
		super(activity, null, null);
		buttontext = Xlate.get(buttontext);
		// Length is measured after translation, so a 31-character translated label gets the
		// normal-font layout and a label of 30 or fewer characters gets the large one.
		if (buttontext.length() > 30)
			view = activity.getLayoutInflater().inflate(R.layout.button_normal_font, null, false);
		else
			view = activity.getLayoutInflater().inflate(R.layout.button_large_font, null, false);
		((Button) view).setText(buttontext);
		((Button) view).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					activity.startActivityForResult(intent, requestCode);
				} catch (ActivityNotFoundException e) {
					// A missing target activity is only logged, so the button stays on screen and
					// can be pressed again.
					Log.getLog().notice("unable to start activity for intent: " + intent.describeContents());
				}
			}
		});
	}

	/**
	 * An empty list gives an empty horizontal layout, so the row shows no buttons.
	 */
	public ActivityButtonItem(BaseActivity activity, List<ButtonDescriptor> buttons) {
		super(activity, null, null);
		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		view = ll;

		for (final ButtonDescriptor bd : buttons) {
			final Button btn = (Button) activity.getLayoutInflater().inflate(R.layout.button_normal_font, null, false);
			btn.setText(Xlate.get(bd.buttontext));
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.startActivityForResult(bd.intent, bd.requestCode);
				}
			});
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Margins are raw pixels, giving 8 px between neighbouring buttons.
			param.leftMargin = 4;
			param.rightMargin = 4;
			ll.addView(btn, param);
		}
	}

	@Override
	protected void makeTableRow() {
		// The same view is reused on every rebuild, so it is detached here first; Android refuses
		// to add a view that still has a parent.
		tableRow.removeAllViews();

		TableRow.LayoutParams param = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f);
		param.column = 0;
		// Spanning columns 0 to 2 centers the button or strip across the whole row.
		param.span = 3;
		param.gravity = Gravity.CENTER_HORIZONTAL;
		param.leftMargin = 4;
		param.rightMargin = 4;
		param.topMargin = 2;
		param.bottomMargin = 2;
		tableRow.addView(view, param);
	}

	/**
	 * As a non-static inner class, a descriptor is created through an ActivityButtonItem instance;
	 * its fields are read only by the list constructor.
	 */
	public class ButtonDescriptor {

		String buttontext;
		Intent intent;
		int requestCode;
	}
}
