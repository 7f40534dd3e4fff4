/*
 * Edits one config value of type E in an EditText, validating each text change and writing the
 * parsed value into ems.newConfig when it is valid. The value type is read once from
 * configItem.getType() and cached; it decides the keyboard flags, the parser and the range checks
 * against minValue and maxValue. Invalid text turns red and leaves the stored value untouched,
 * while empty text removes the stored value. Optional suggestions add a dropdown button whose
 * PopupMenu puts the chosen entry into the field, and the text watcher then stores it. The setters
 * return this for chaining.
 */
package de.priritor.yf_androie.config.items;

import android.content.res.Resources;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import de.priritor.Log;
import de.priritor.emsc.Config;
import de.priritor.yf_androie.R;
import de.priritor.yf_androie.config.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EditTextItem<E extends Comparable<? super E>> extends ThreeColumnItem implements TextWatcher {

	/**
	 * The regex accepts digit runs of any length, so the 0 to 255 range is checked in
	 * isValidIPv4Address.
	 */
	static final Pattern p_IPv4 = Pattern.compile("^(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)$");
	/**
	 * Matched case-insensitively, so hex digits may be upper or lower case.
	 */
	static final Pattern p_IPv6 = Pattern.compile("^([\\dA-F]{1,4}:|((?=.*(::))(?!.*\\3.+\\3))\\3?)([\\dA-F]{1,4}(\\3|:\\b)|\\2){5}(([\\dA-F]{1,4}(\\3|:\\b|$)|\\2){2}|(((2[0-4]|1\\d|[1-9])?\\d|25[0-5])\\.?\\b){4})\\z", Pattern.CASE_INSENSITIVE);
	static final boolean ENFORCE_SINGLE_LINE = true;

	protected final Config.ValueDef<E> configItem;

	/**
	 * Null means no dropdown button; ib is then null as well.
	 */
	protected final Collection<E> suggestions;
	public final EditText et;
	public final ImageButton ib;
	protected E minValue, maxValue, defaultValue;
	/**
	 * 0 means no limit, because inputOK checks only positive values.
	 */
	protected int minLength, maxLength;
	protected PopupMenu pm;
	protected final ArrayList<ThreeColumnItem> dependingItems = new ArrayList<>();
	/**
	 * Null means not yet computed; each flag is filled on the first call of its is...Item method
	 * and reused after that.
	 */
	private Boolean cacheLongItem, cacheIntegerItem, cacheNumericItem, cacheDoubleItem, cacheFloatItem, cacheFractionalItem;
	/**
	 * When true, inputOK also requires the text to be an IPv4 or IPv6 address.
	 */
	private boolean check_IP;

	public EditTextItem(BaseActivity activity, Config.ValueDef<E> configItem, String descriptionText, String unit) {
		this(activity, configItem, descriptionText, unit, null);
	}

	public EditTextItem(BaseActivity activity, Config.ValueDef<E> configItem, String descriptionText, String unit, final Collection<E> suggestions) {
		this(activity, configItem, descriptionText, unit, suggestions, null, null);
	}

	public EditTextItem(BaseActivity activity, Config.ValueDef<E> configItem, String descriptionText, String unit, final Collection<E> suggestions, E minValue, E maxValue) {
		this(activity, configItem, descriptionText, unit, suggestions, minValue, maxValue, null);
	}

	public EditTextItem(BaseActivity activity, Config.ValueDef<E> configItem, String descriptionText, String unit, final Collection<E> suggestions, E minValue, E maxValue, E defaultValue) {
		// The bounds and default go to super and are also kept here, because the setters may
		// change minValue and maxValue later.
		super(activity, descriptionText, unit, minValue, maxValue, defaultValue);

		this.configItem = configItem;
		this.suggestions = suggestions;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.defaultValue = defaultValue;

		LinearLayout ev = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.template_edittextitem, null);
		controlView = ev;
		et = (EditText) ev.findViewById(R.id.edittext);
		if (ENFORCE_SINGLE_LINE) {
			et.setMaxLines(1);
			// Clears the multi-line bit and then adds no-suggestions, keeping the other input-type
			// bits.
			et.setInputType(et.getInputType() & (~InputType.TYPE_TEXT_FLAG_MULTI_LINE)); // ensure single-line
			et.setInputType(et.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // no suggestions
		}

		if (isNumericItem()) {
			// Only the class bits are replaced with NUMBER; flag bits set above remain.
			et.setInputType((et.getInputType() & ~InputType.TYPE_MASK_CLASS) | InputType.TYPE_CLASS_NUMBER);
			if (isFractionalItem()) {
				// Double and Float items get a decimal point on the keyboard.
				et.setInputType(et.getInputType() | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			}
		}

		E value = activity.ems.newConfig.get(configItem);
		// When the value is unset the field stays empty and shows defaultValue as a hint.
		if (value != null)
			et.setText(value.toString());
		// The watcher is added after setText, so loading the current value does not call
		// storeChanges.
		et.addTextChangedListener(this);

		if (suggestions != null) {
			ib = (ImageButton) ev.findViewById(R.id.imagebutton);
			ib.setImageResource(R.drawable.dropdown_button);
			ib.setVisibility(View.VISIBLE);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dropDownButtonClicked();
				}
			});
		} else
			ib = null;

		if (defaultValue != null) {
			et.setHint(defaultValue.toString());
		}
	}

	/**
	 * The length and value setters affect only later validation; the current text is not
	 * re-checked.
	 */
	public EditTextItem<E> setMaximumLength(int length) {
		this.maxLength = length;
		return this;
	}

	public EditTextItem<E> setMinimumLength(int length) {
		this.minLength = length;
		return this;
	}

	public EditTextItem<E> setMinimumWidth(int pixels) {
		et.setMinimumWidth(pixels);
		return this;
	}

	public EditTextItem<E> setMaximumValue(E value) {
		this.maxValue = value;
		return this;
	}

	public EditTextItem<E> setMinimumValue(E value) {
		this.minValue = value;
		return this;
	}

	public EditTextItem<E> setMaxEms(int value) {
		et.setMaxEms(value);
		return this;
	}

	public EditTextItem<E> setMinEms(int value) {
		et.setMinEms(value);
		return this;
	}

	public void setInputTypeIPAddress() {
		// This replaces the whole input type, dropping the no-suggestions flag set in the
		// constructor.
		setInputType(InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_CLASS_TEXT);
		check_IP = true;
	}

	public int getInputType() {
		return et.getInputType();
	}

	public void setInputType(int type) {
		et.setInputType(type);
	}

	/**
	 * value must be non-null. setText already fires afterTextChanged, so storeChanges runs once
	 * from the watcher and once here.
	 */
	public void setValue(E value) {
		et.setText(value.toString());
		storeChanges();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit, including each keystroke, is validated and stored immediately.
		storeChanges();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	protected boolean inputOK() {
		String stringValue = et.getText().toString();
		// Length limits apply to every type and are checked before any parsing.
		int l = stringValue.length();
		if (maxLength > 0 && l > maxLength)
			return false;
		if (minLength > 0 && l < minLength)
			return false;
		if (isNumericItem()) {
			// An empty numeric field counts as valid, and storeChanges then clears the stored
			// value.
			if ("".equals(stringValue))
				return true;

			// The checks run in the order Double, Float, Long, Integer; a String item skips them
			// all.
			if (isDoubleItem()) {
				Double v;
				try {
					v = Double.parseDouble(stringValue);
				} catch (NumberFormatException e) {
					return false;
				}
				// The casts assume the bounds have the item's own type. For example, an Integer
				// item with min 1 and max 65535 rejects "0" and "70000" and accepts "80".
				if (minValue != null && v < (Double) minValue)
					return false;
				if (maxValue != null && v > (Double) maxValue)
					return false;
			} else if (isFloatItem()) {
				Float v;
				try {
					v = Float.parseFloat(stringValue);
				} catch (NumberFormatException e) {
					return false;
				}
				if (minValue != null && v < (Float) minValue)
					return false;
				if (maxValue != null && v > (Float) maxValue)
					return false;
			} else if (isLongItem()) {
				Long v;
				try {
					v = Long.parseLong(stringValue);
				} catch (NumberFormatException e) {
					return false;
				}
				if (minValue != null && v < (Long) minValue)
					return false;
				if (maxValue != null && v > (Long) maxValue)
					return false;
			} else if (isIntegerItem()) {
				Integer v;
				try {
					v = Integer.parseInt(stringValue);
				} catch (NumberFormatException e) {
					return false;
				}
				if (minValue != null && v < (Integer) minValue)
					return false;
				if (maxValue != null && v > (Integer) maxValue)
					return false;
			}

		}
		// The IP check comes last and its result alone decides the outcome.
		if (check_IP) {
			if (isValidIPv4Address(stringValue))
				return true;
			else if (isValidIPv6Address(stringValue))
				return true;
			else
				return false;
		} else {
			return true;
		}
	}

	boolean isValidIPv4Address(String ipAddress) {
		Matcher m = p_IPv4.matcher(ipAddress);
		if (!m.matches())
			return false;
		// Each group is all digits but may be long: "999999999999" overflows int, so the parse
		// throws and false is returned.
		for (int i = 1; i <= 4; i++) {
			String ip = m.group(i);
			int octet;
			try {
				octet = Integer.parseInt(ip);
			} catch (NumberFormatException e) {
				return false;
			}
			if (octet < 0 || octet > 255)
				return false;
			// first octet of 224 and above (multicast/reserved) is not accepted
			if (i == 1 && octet >= 224)
				return false;
		}
		return true;
	}

    boolean isValidIPv6Address(String ipAddress) {
        Matcher m = p_IPv6.matcher(ipAddress);
        // matches() requires the whole string to fit the pattern.
        return m.matches();
    }

    protected boolean isNumericItem() {
		if (cacheNumericItem == null)
			cacheNumericItem = isFractionalItem() || isLongItem() || isIntegerItem();
		return cacheNumericItem;
	}

	protected boolean isFractionalItem() {
		if (cacheFractionalItem == null)
			cacheFractionalItem = isDoubleItem() || isFloatItem();
		return cacheFractionalItem;
	}

	/**
	 * The type is taken from configItem, which is final, so caching the answer on first use is
	 * enough.
	 */
	protected boolean isFloatItem() {
		if (cacheFloatItem == null)
			if (Float.class.isAssignableFrom(configItem.getType()))
				cacheFloatItem = true;
			else
				cacheFloatItem = false;
		return cacheFloatItem;
	}

	protected boolean isDoubleItem() {
		if (cacheDoubleItem == null)
			if (Double.class.isAssignableFrom(configItem.getType()))
				cacheDoubleItem = true;
			else
				cacheDoubleItem = false;
		return cacheDoubleItem;
	}

	protected boolean isLongItem() {
		if (cacheLongItem == null)
			if (Long.class.isAssignableFrom(configItem.getType()))
				cacheLongItem = true;
			else
				cacheLongItem = false;
		return cacheLongItem;
	}

	protected boolean isIntegerItem() {
		if (cacheIntegerItem == null)
			if (Integer.class.isAssignableFrom(configItem.getType()))
				cacheIntegerItem = true;
			else
				cacheIntegerItem = false;
		return cacheIntegerItem;
	}

	protected void storeChanges() {
		// Bad input is only marked; the previously stored value stays in place.
		if (!inputOK()) {
			markAsBad(true);
			return;
		} else
			markAsBad(false);

		// The previous value is compared below so that set is called only when the value really
		// changes.
		Object previousValue = ba.ems.newConfig.get(configItem);
		String value = et.getText().toString();

		if ("".equals(value)) {
			// if no value, then make sure we don't have a previous one stored.
			if (previousValue != null)
				ba.ems.newConfig.set(configItem, null);
			return;
		}

		try {
			if (isDoubleItem()) {
				Double doubleValue;
				doubleValue = Double.parseDouble(value);
				// Boxed equals compares both type and value, so a stored Double 1.0 against a
				// newly typed "1.0" skips the set.
				if (previousValue == null || !previousValue.equals(doubleValue))
					ba.ems.newConfig.set(((Config.ValueDef<Double>) configItem), doubleValue);
			} else if (isFloatItem()) {
				Float floatValue;
				floatValue = Float.parseFloat(value);
				if (previousValue == null || !previousValue.equals(floatValue))
					ba.ems.newConfig.set(((Config.ValueDef<Float>) configItem), floatValue);
			} else if (isLongItem()) {
				Long longValue;
				longValue = Long.parseLong(value);
				if (previousValue == null || !previousValue.equals(longValue))
					ba.ems.newConfig.set(((Config.ValueDef<Long>) configItem), longValue);
			} else if (isIntegerItem()) {
				Integer intValue;
				intValue = Integer.parseInt(value);
				if (previousValue == null || !previousValue.equals(intValue))
					ba.ems.newConfig.set(((Config.ValueDef<Integer>) configItem), intValue);
			} else {
				if (previousValue == null || !previousValue.equals(value))
					ba.ems.newConfig.set(((Config.ValueDef<String>) configItem), value);
			}
		} catch (NumberFormatException e) {
			Log.getLog().error("NumberFormatException trying to store changes to config value " + configItem.getName() + " on input " + value);
		} catch (ClassCastException e) {
			Log.getLog().error("ClassCastException trying to store changes to config value " + configItem.getName() + " on input " + value);
		}
	}

	void dropDownButtonClicked() {
		// pm also records whether the menu is open: a second click dismisses it and clears pm.
		if (pm == null) {
			pm = new PopupMenu(ba, ib);
			final Menu menu = pm.getMenu();
			final ArrayList<E> sortedList = new ArrayList<>(suggestions);
			// sort only if not a list
			if (!(suggestions instanceof List))
				Collections.sort(sortedList);

			int count = 0;
			final ArrayList<MenuItem> items = new ArrayList<>(sortedList.size());
			for (E option : sortedList) {
				// Each menu id and order equal the entry's index in sortedList.
				items.add(menu.add(Menu.NONE, count, count, option.toString()));
				count++;
			}
			final int nextItemId = count;
			pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					String editBoxContent = et.getText().toString();
					if (!"".equals(editBoxContent)) {
						Object valueFromEditBox = null;
						try {
							if (isIntegerItem())
								valueFromEditBox = Integer.valueOf(editBoxContent);
							else if (isLongItem())
								valueFromEditBox = Long.valueOf(editBoxContent);
							else if (isFloatItem())
								valueFromEditBox = Float.valueOf(editBoxContent);
							else if (isDoubleItem())
								valueFromEditBox = Double.valueOf(editBoxContent);
							else
								valueFromEditBox = et.getText().toString();
						} catch (NumberFormatException e) {
							// not a valid value, nothing to add
						}
						// Membership is tested with equals on the parsed value, so a typed Integer
						// 8080 matches a suggested Integer 8080.
						if (valueFromEditBox != null && !suggestions.contains(valueFromEditBox)) {
							// if edit box contains a valid value, which is not in the suggestion list, then add it
							sortedList.add((E) valueFromEditBox);
							items.add(menu.add(Menu.CATEGORY_SECONDARY, nextItemId, nextItemId, editBoxContent));
						}
					}
					// items and sortedList are filled in the same order, so a position in one
					// indexes the other.
					int selected = items.indexOf(item);
					E dropDownValue = sortedList.get(selected);
					// setText fires the text watcher, which validates and stores the chosen value.
					et.setText(dropDownValue.toString());
					pm.dismiss();
					// Clearing pm makes the next button click build a fresh menu from suggestions.
					pm = null;
					return true;
				}
			});

			pm.show();
		} else {
			pm.dismiss();
			pm = null;
		}
	}

	/**
	 * Only the text color changes; the focus and the stored value are not affected.
	 */
	void markAsBad(boolean markAsBad) {
		int colorId;
		if (markAsBad) {
			colorId = R.color.text_color_bad;
		} else {
			colorId = R.color.text_color;
		}

		Resources r = ba.getResources();
		et.setTextColor(r.getColor(colorId));
	}
}
