package de.priritor.yf_androie.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import de.priritor.blockit.BlockItActivity;
import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_androie.R;
import de.priritor.yf_androie.config.items.EditTextItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
	ServiceController<EMS> service;
	EMS ems;
	ConfigActivity ca;

	@Before
	public void setUp() {
		service = Robolectric.buildService(EMS.class).create();
		ems = service.get();
		ca = Robolectric.buildActivity(ConfigActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	/** The table row whose first cell shows the text of key. */
	TableRow row(String key) {
		return row(ca.getWindow().getDecorView(), Xlate.get(key));
	}

	static TableRow row(View v, String text) {
		if (v instanceof TableRow && ((TableRow) v).getChildAt(0) instanceof TextView
				&& text.equals(((TextView) ((TableRow) v).getChildAt(0)).getText().toString()))
			return (TableRow) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TableRow r = row(((ViewGroup) v).getChildAt(i), text);
			if (r != null)
				return r;
		}
		return null;
	}

	@Test
	public void numberItemStoresChecksRangeAndClears() {
		EditText port = row("CFG_TUNNELPORT").findViewById(R.id.edittext);
		assertEquals(InputType.TYPE_CLASS_NUMBER, port.getInputType() & InputType.TYPE_MASK_CLASS);
		port.setText("8443");
		assertEquals(8443, (int) ems.newConfig.get(Config.TUNNELPORT));
		port.setText("70000");
		assertEquals(8443, (int) ems.newConfig.get(Config.TUNNELPORT));
		assertEquals(ca.getResources().getColor(R.color.text_color_bad), port.getCurrentTextColor());
		port.setText("");
		assertNull(ems.newConfig.get(Config.TUNNELPORT));
	}

	@Test
	public void ipCheckRejectsBadAddress() {
		EditTextItem<String> item = new EditTextItem<String>(ca, Config.PROXYHOST, "CFG_PROXYHOST", null);
		item.setInputTypeIPAddress();
		item.et.setText("300.1.1.1");
		assertNull(ems.newConfig.get(Config.PROXYHOST));
		item.et.setText("127.0.0.1");
		assertEquals("127.0.0.1", ems.newConfig.get(Config.PROXYHOST));
	}

	@Test
	public void switchStoresAndShowsDependingItems() {
		assertEquals(View.GONE, row("CFG_AES").getVisibility());
		((Switch) ((ViewGroup) row("CFG_ENCRYPTION").getChildAt(1)).getChildAt(0)).setChecked(true);
		assertTrue(ems.newConfig.get(Config.ENCRYPTION));
		assertEquals(View.VISIBLE, row("CFG_AES").getVisibility());
		assertEquals(View.VISIBLE, row("CFG_REKEY").getVisibility());
	}

	@Test
	public void dropDownFillsSuggestion() {
		row("CFG_PROTOCOL").findViewById(R.id.imagebutton).performClick();
		PopupMenu pm = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(pm).getOnMenuItemClickListener().onMenuItemClick(pm.getMenu().getItem(1));
		assertEquals("get", ((EditText) row("CFG_PROTOCOL").findViewById(R.id.edittext)).getText().toString());
		assertEquals("get", ems.newConfig.get(Config.PROTOCOL));
	}

	@Test
	public void buttonOpensBlockIt() {
		row("BUTTON_BLOCKIT").getChildAt(0).performClick();
		assertEquals(BlockItActivity.class.getName(), shadowOf(ca).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}
}
