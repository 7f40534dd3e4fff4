/*
 * Abstract base for a titled panel. It inflates the plate layout, optionally adds a centered
 * translated title, and exposes the LinearLayout so a parent container can add it with
 * getLayoutParameters. updateVisibility shows or hides the whole plate according to isVisible.
 * Subclasses may override isVisible and isEnabled, which both return true here.
 */
package de.priritor.yf_androie.config.items;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_androie.R;
import de.priritor.yf_androie.config.BaseActivity;

public abstract class ItemPlate implements DependingItem {

	protected final LinearLayout ll;

	protected ItemPlate(BaseActivity activity, ViewGroup container, String titleText) {
		// With attachToRoot false, container supplies only layout parameters; the caller adds the
		// view through getView.
		ll = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.plate, container, false);

		// A null title gives a plate with no heading.
		if (titleText != null) {
			TextView title = new TextView(activity);
			title.setTextAppearance(activity, R.style.PlateTitleTextStyle);
			title.setText(Xlate.get(titleText));
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			titleLayoutParams.setMargins(2, 2, 2, 2);
			ll.addView(title, titleLayoutParams);
		}

	}

	@Override
	public void updateVisibility() {
		// GONE also frees the plate's space in the parent, unlike INVISIBLE.
		ll.setVisibility(isVisible() ? View.VISIBLE : View.GONE);
	}

	public ViewGroup getView() {
		return ll;
	}

	/**
	 * Each call returns a new params object; the 2 px top and bottom margins keep stacked plates
	 * apart.
	 */
	public LinearLayout.LayoutParams getLayoutParameters() {
		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParameters.setMargins(0, 2, 0, 2);
		return layoutParameters;
	}

	/**
	 * In a parent LinearLayout, extra space is shared among the plates in proportion to weight.
	 */
	public LinearLayout.LayoutParams getLayoutParameters(float weight) {
		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
		layoutParameters.setMargins(0, 2, 0, 2);
		return layoutParameters;
	}

	protected boolean isEnabled() {
		return true; // in this base implementation, items are always enabled.
	}

	protected boolean isVisible() {
		return true; // in this base implementation, items are always visible.
	}
}
