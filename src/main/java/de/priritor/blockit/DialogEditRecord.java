/*
 * Edits one Blacklist.BlacklistRecord in a dialog with a value field for a domain or list URL, an
 * optional description, and OK, List and Cancel buttons. show builds the dialog from the preset.
 * OK builds a new record from the two fields and passes it to the listener given to setListener.
 * List opens a DialogChooseList over Blacklist.lists_dns, and the chosen item fills both fields
 * through dcl_setList. Unlike the IP network editor, the value is passed on as typed, with no
 * parsing and no "URL:" tag.
 */
package de.priritor.blockit;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import de.priritor.emsc.lang.Xlate;

public class DialogEditRecord implements DialogChooseList.Listener {

	final CharSequence header;
	final Blacklist.BlacklistRecord preset;
	Listener listener;

	/** Create record edit dialog */
	public DialogEditRecord(CharSequence header, Blacklist.BlacklistRecord preset) {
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
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);

		// The OK button is created before the text watcher and the preset handling, since both
		// switch it on or off.
		ok = new Button(context);
		et_value = new EditText(context);
		et_value.setHint(Xlate.get("BLOCKIT_hint_fqdn_or_url_of_list"));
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
		// An empty preset value leaves the field blank and OK disabled until something is typed.
		if (preset != null && !"".equals(preset.value)) {
			et_value.setText(preset.value);
			enableOKButton();
		} else {
			disableOKButton();
		}
		ll.addView(et_value);

		et_title = new EditText(context);
		et_title.setHint(Xlate.get("BLOCKIT_hint_description_or_leave_empty"));
		et_title.setSingleLine();
		// The title is pre-filled only when it differs from the value, mirroring click_OK, which
		// stores the value as title when the description is left empty. Editing the record
		// ("a.com", "a.com") therefore shows an empty description and saves the same pair again.
		if (preset != null && !preset.value.equals(preset.title)) {
			et_title.setText(preset.title);
		}
		ll.addView(et_title);

		LinearLayout ll_h = new LinearLayout(context);
		ll_h.setOrientation(LinearLayout.HORIZONTAL);
		ok.setText(Xlate.get("BLOCKIT_button_ok"));
		ll_h.addView(ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click_OK();
			}
		});
		list = new Button(context);
		list.setText(Xlate.get("BLOCKIT_button_list"));
		ll_h.addView(list);
		list.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click_List();
			}
		});
		cancel = new Button(context);
		cancel.setText(Xlate.get("BLOCKIT_button_cancel"));
		ll_h.addView(cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				click_Cancel();
			}
		});
		ll.addView(ll_h);

		dialog.setContentView(ll);
		dialog.show();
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

	/**
	 * With no listener set, OK neither reports nor closes the dialog, while Cancel always closes
	 * it.
	 */
	void click_OK() {
		if (listener != null) {
			Blacklist.BlacklistRecord rp = new Blacklist.BlacklistRecord();
			rp.value = et_value.getText().toString();
			rp.title = et_title.getText().toString();
			if(rp.title.equals("")) rp.title = rp.value;
			listener.click_OK(rp);
			dialog.dismiss();
		}
	}

	void click_Cancel() {
		if (listener != null)
			listener.click_Cancel();
		dialog.dismiss();
	}

	void click_List() {
		DialogChooseList d = new DialogChooseList(dialog.getContext(), this,
				Blacklist.lists_dns);
		d.show();
	}
	
	@Override
	public void dcl_setList(ListItem li) {
		// The list URL goes in without the "URL:" tag the IP network editor adds.
		et_value.setText(li.url);
		et_title.setText(li.title);
		et_value.postInvalidate();
		et_title.postInvalidate();
	}

	public void setListener(Listener listener) { this.listener = listener; }

	public interface Listener {
		void click_OK(Blacklist.BlacklistRecord rp);

		void click_Cancel();
	}

}
