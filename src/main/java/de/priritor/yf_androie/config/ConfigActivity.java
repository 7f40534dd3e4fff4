package de.priritor.yf_androie.config;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import de.priritor.blockit.BlockItActivity;
import de.priritor.emsc.Config;
import de.priritor.emsc.Tweaks;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_androie.config.items.ActivityButtonItem;
import de.priritor.yf_androie.config.items.BooleanItem;
import de.priritor.yf_androie.config.items.DividerItem;
import de.priritor.yf_androie.config.items.EditTextItem;
import de.priritor.yf_androie.config.items.ExplanationItem;
import de.priritor.yf_androie.config.items.ItemPlate;
import de.priritor.yf_androie.config.items.ThreeColumnItem;

import java.util.Arrays;

/**
 * The settings screen: plates of items over the settings the client reads.
 */
public class ConfigActivity extends BaseActivity {

	static final int REQUEST_BLOCKIT = 1;

	LinearLayout plates;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Xlate.get("CONFIG_TITLE"));
		plates = new LinearLayout(this);
		plates.setOrientation(LinearLayout.VERTICAL);
		ScrollView sv = new ScrollView(this);
		sv.addView(plates);
		setContentView(sv);

		new Plate("PLATE_SERVER")
			.add(new EditTextItem<String>(this, Config.TUNNELHOST, "CFG_TUNNELHOST", null))
			.add(new EditTextItem<Integer>(this, Config.TUNNELPORT, "CFG_TUNNELPORT", null, null, 1, 65535))
			.add(new EditTextItem<String>(this, Config.PROTOCOL, "CFG_PROTOCOL", null, Arrays.asList("https", "get")))
			.add(new DividerItem(this))
			.add(new EditTextItem<String>(this, Config.USERNAME, "CFG_USERNAME", null))
			.add(password(new EditTextItem<String>(this, Config.PASSWORD, "CFG_PASSWORD", null)));

		BooleanItem encryption = new BooleanItem(this, Config.ENCRYPTION, "CFG_ENCRYPTION");
		new Plate("PLATE_SECURITY")
			.add(encryption)
			.add(encryptionOption(encryption, Config.AES, "CFG_AES"))
			.add(encryptionOption(encryption, Config.REKEY, "CFG_REKEY"))
			.add(new DividerItem(this))
			.add(new BooleanItem(this, Config.HTTPS_SSL, "CFG_HTTPS_SSL"));

		new Plate("PLATE_PROXY")
			.add(new ExplanationItem(this, Xlate.get("CFG_PROXY_EXPLANATION")))
			.add(new EditTextItem<String>(this, Config.PROXYHOST, "CFG_PROXYHOST", null))
			.add(new EditTextItem<Integer>(this, Config.PROXYPORT, "CFG_PROXYPORT", null, null, 1, 65535));

		Tweaks.loadTweaks();
		new Plate("PLATE_MORE")
			.add(new EditTextItem<String>(this, Config.TWEAKS, "CFG_TWEAKS", null, Tweaks.getOptions()))
			.add(new DividerItem(this))
			.add(new ActivityButtonItem(this, "BUTTON_BLOCKIT", new Intent(this, BlockItActivity.class), REQUEST_BLOCKIT));
	}

	static EditTextItem<String> password(EditTextItem<String> item) {
		item.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return item;
	}

	/** a switch shown, indented, only while ENCRYPTION is on */
	ThreeColumnItem encryptionOption(BooleanItem encryption, Config.ValueDef<Boolean> configItem, String titleText) {
		BooleanItem item = new BooleanItem(this, configItem, titleText) {
			{ indentLevel = 1; }
			@Override
			protected boolean isVisible() {
				return ems.newConfig.get(Config.ENCRYPTION, false);
			}
		};
		encryption.addDependingItem(item);
		return item;
	}

	/** A titled plate holding its items' rows in one table. */
	class Plate extends ItemPlate {
		final TableLayout tl = new TableLayout(ConfigActivity.this);

		Plate(String title) {
			super(ConfigActivity.this, plates, title);
			tl.setColumnStretchable(1, true);
			tl.setColumnShrinkable(0, true);
			ll.addView(tl);
			plates.addView(ll, getLayoutParameters());
		}

		Plate add(ThreeColumnItem item) {
			tl.addView(item.getTableRow());
			return this;
		}
	}
}
