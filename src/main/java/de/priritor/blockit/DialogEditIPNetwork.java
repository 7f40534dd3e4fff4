/*
 * Edits one IPNetwork entry in a dialog with a value field for an address, network or list URL, an
 * optional description, and OK, List and Cancel buttons. show builds and displays the dialog,
 * pre-filling it from the preset. OK turns the text into an IPNetwork through IPNetwork.fromString
 * and hands it to the listener given to setListener. List opens a DialogChooseList over
 * IPBlacklist.lists_net, and the chosen item refills both fields through dcl_setList. OK does
 * nothing while no listener is set, and the OK button is enabled only while the value field is
 * non-empty.
 */
package de.priritor.blockit;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.priritor.emsc.lang.Xlate;

public class DialogEditIPNetwork implements DialogChooseList.Listener {

	final CharSequence header;
	final IPNetwork preset;
	Listener listener;

	/** Create IP network edit dialog */
	public DialogEditIPNetwork(CharSequence header, IPNetwork preset) {
		this.header = header;
		this.preset = preset;
	}

	Dialog dialog;
	EditText et_value;
	EditText et_title;
	static final int COLOR_DISABLED = 0xFF888888, COLOR_ENABLED = 0xFF000000;
	Button ok, cancel, list;

	public void show(Context context) {
		dialog = new Dialog(context);
		dialog.setTitle(header);
		LinearLayout ll_v = new LinearLayout(context);
		ll_v.setOrientation(LinearLayout.VERTICAL);

		// The OK button must exist before the text watcher is added and the preset is applied,
		// because both of them enable or disable it.
		ok = new Button(context);
		et_value = new EditText(context);
		et_value.setHint(Xlate.get("BLOCKIT_hint_ip_network_or_url_of_list"));
		et_value.setSingleLine();
		et_value.requestFocus();
		et_value.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

		et_value.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() == 0) {
					disableOKButton();
				} else {
					enableOKButton();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		if (preset != null) {
			if (preset.url != null) {
				et_value.setText(preset.url);
			} else {
				String value = preset.ia.getHostAddress();
				if (preset.vlsm > 0) {
					value += "/" + preset.vlsm;
				}
				et_value.setText(value);
			}
			enableOKButton();
		} else {
			disableOKButton();
		}
		ll_v.addView(et_value);

		et_title = new EditText(context);
		et_title.setHint(Xlate.get("BLOCKIT_hint_description_or_leave_empty"));
		et_title.setSingleLine();
		if (preset != null) {
			et_title.setText(preset.title);
		}
		ll_v.addView(et_title);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ok.setText(Xlate.get("BLOCKIT_button_ok"));
		ll.addView(ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click_OK();
			}
		});
		list = new Button(context);
		list.setText(Xlate.get("BLOCKIT_button_list"));
		ll.addView(list);
		list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click_List();
			}
		});
		cancel = new Button(context);
		cancel.setText(Xlate.get("BLOCKIT_button_cancel"));
		ll.addView(cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click_Cancel();
			}
		});
		ll_v.addView(ll);

		dialog.setContentView(ll_v);
		dialog.show();
		// Keeps the soft keyboard visible, so typing can start at once in the focused value field.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	void enableOKButton() {
		ok.setEnabled(true);
		ok.setTextColor(COLOR_ENABLED);
	}

	void disableOKButton() {
		ok.setEnabled(false);
		ok.setTextColor(COLOR_DISABLED);
	}

	public Dialog getDialog() {
		return dialog;
	}

	public EditText getEditTextValue() {
		return et_value;
	}

	public EditText getEditTextTitle() {
		return et_title;
	}

	void click_OK() {
		if (listener != null) {
			String value = et_value.getText().toString();
			if ((!value.startsWith("URL:")) && value.contains("://"))
				value = "URL:" + value;
			String title = et_title.getText().toString();
			if ((title != null) && (!"".equals(title)))
				value += "\t" + title;
			IPNetwork rp = IPNetwork.fromString(value);
			// Unparsable input shows a toast and returns without dismissing, leaving the text in
			// place for the user to correct.
			if (rp == null) {
				// report error and give up on this event
				Log.e("DialogEditIPNetwork", "malformed record string: " + value);
				Toast.makeText(dialog.getContext(),
						Xlate.get("BLOCKIT_error_neither_ip_nor_net_nor_url"), Toast.LENGTH_LONG).show();
				return;
			}
			listener.click_OK(rp);
			dialog.dismiss();
		}
	}

	void click_Cancel() {
		if (listener != null)
			listener.click_Cancel();
		// Cancel closes the dialog even when no listener is set, unlike OK.
		dialog.dismiss();
	}

	void click_List() {
		DialogChooseList d = new DialogChooseList(dialog.getContext(), this,
				IPBlacklist.lists_net);
		d.show();
	}
	
	@Override
	public void dcl_setList(ListItem li) {
		// A chosen list always becomes a URL entry, so the tag is added here, just as click_OK
		// would add it.
		et_value.setText("URL:" + li.url);
		et_title.setText(li.title);
		et_value.postInvalidate();
		et_title.postInvalidate();
	}

	public void setListener(Listener listener) { this.listener = listener; }

	public interface Listener {
		void click_OK(IPNetwork network);
		void click_Cancel();
	}

}
