package de.priritor.blockit;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.priritor.emsc.Config;
import de.priritor.emsc.EMS;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_androie.EditableTableLayout2;

@RunWith(RobolectricTestRunner.class)
public class BlockItActivityTest {

	ServiceController<EMS> ems;

	/** A fresh EMS each test: one left from an earlier test holds that test's Config. */
	@Before
	public void startEms() {
		ems = Robolectric.buildService(EMS.class).create();
	}

	@After
	public void stopEms() {
		ems.destroy();
	}

	static <T extends View> List<T> find(View v, Class<T> c, List<T> found) {
		if (c.isInstance(v)) found.add(c.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), c, found);
		return found;
	}

	static View root(Dialog d) {
		return d.getWindow().getDecorView();
	}

	static void click(View root, String text) {
		for (TextView tv : find(root, TextView.class, new ArrayList<TextView>()))
			if (tv.getText().toString().equals(text)) {
				(tv instanceof Button ? tv : (View) tv.getParent()).performClick();
				return;
			}
		fail("no " + text);
	}

	static List<EditText> fields(Dialog d) {
		return find(root(d), EditText.class, new ArrayList<EditText>());
	}

	/** Presses button on the table, types into the dialog it opens and presses OK. */
	static Dialog enter(View table, String button, String value, String title) {
		click(table, button);
		Dialog d = ShadowDialog.getLatestDialog();
		fields(d).get(0).setText(value);
		fields(d).get(1).setText(title);
		click(root(d), "OK");
		return d;
	}

	EditableTableLayout2 table(int n) {
		BlockItActivity a = Robolectric.buildActivity(BlockItActivity.class).setup().get();
		return find(a.getWindow().getDecorView(), EditableTableLayout2.class, new ArrayList<EditableTableLayout2>()).get(n);
	}

	static TableLayout rows(View table) {
		return find(table, TableLayout.class, new ArrayList<TableLayout>()).get(0);
	}

	@Test
	public void domainsAddChooseEditRemove() {
		EditableTableLayout2 t = table(0);
		enter(t, "Add", "example.com", "Example");
		enter(t, "Add", "ads.example", "");
		click(t, "Add");
		Dialog edit = ShadowDialog.getLatestDialog();
		click(root(edit), "List");
		ListItem li = Blacklist.lists_dns.get(0);
		click(root(ShadowDialog.getLatestDialog()), li.title);
		click(root(edit), "OK");

		rows(t).getChildAt(1).performClick();
		click(t, "Edit");
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("ads.example", fields(d).get(0).getText().toString());
		assertEquals("", fields(d).get(1).getText().toString());
		fields(d).get(0).setText("ads2.example");
		click(root(d), "OK");
		rows(t).getChildAt(0).performClick();
		click(t, "Remove");

		List<String> want = Arrays.asList("ads2.example\tads2.example", li.url + "\t" + li.title);
		assertEquals(want, new Config(t.getContext()).get(Config.BLOCKIT_DNS));
		TableRow r = (TableRow) rows(table(0)).getChildAt(1);
		assertEquals(li.title, ((TextView) r.getChildAt(1)).getText().toString());
	}

	@Test
	public void networksAddAndRejectGarbage() {
		EditableTableLayout2 t = table(1);
		enter(t, "Add", "10.1.0.0/16", "LAN");
		enter(t, "Add", "https://lists.example/drop.txt", "");
		Dialog d = enter(t, "Add", "neither", "");
		assertEquals(Xlate.get("BLOCKIT_error_neither_ip_nor_net_nor_url"), ShadowToast.getTextOfLatestToast());
		assertTrue(d.isShowing());
		assertEquals(Arrays.asList("10.1.0.0/16\tLAN", "URL:https://lists.example/drop.txt"),
				new Config(t.getContext()).get(Config.BLOCKIT_IP));
		assertEquals(2, rows(table(1)).getChildCount());
	}
}
