package de.priritor.blockit;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

import de.priritor.emsc.Config;
import de.priritor.emsc.lang.Xlate;
import de.priritor.yf_androie.EditableTableLayout2;
import de.priritor.yf_androie.config.BaseActivity;

/**
 * The blocked domains and networks, each an editable table whose rows ("value\ttitle") are kept in
 * Config.BLOCKIT_DNS and Config.BLOCKIT_IP.
 */
public class BlockItActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(Xlate.get("BLOCKIT_title"));
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		addTable(ll, "BLOCKIT_domains", new DomainAdapter());
		addTable(ll, "BLOCKIT_networks", new NetworkAdapter());
		ScrollView sv = new ScrollView(this);
		sv.addView(ll);
		setContentView(sv);
	}

	void addTable(LinearLayout ll, String title, RowsAdapter adapter) {
		TextView tv = new TextView(this);
		tv.setText(Xlate.get(title));
		ll.addView(tv);
		adapter.table = new EditableTableLayout2(this, adapter);
		adapter.table.haveEditButton(true);
		ll.addView(adapter.table);
	}

	abstract class RowsAdapter implements EditableTableLayout2.ListAdapter {
		final Config.ValueDef<List<String>> key;
		EditableTableLayout2 table;

		RowsAdapter(Config.ValueDef<List<String>> key) {
			this.key = key;
		}

		List<String> rows() {
			return ems.newConfig.get(key);
		}

		String part(int index, int n) {
			String[] vt = rows().get(index).split("\t", 2);
			return vt.length > n ? vt[n] : "";
		}

		public int getSize() {
			return rows().size();
		}

		public View getElementAt(int index) {
			TableRow tr = new TableRow(BlockItActivity.this);
			for (int n = 0; n < 2; n++) {
				TextView tv = new TextView(BlockItActivity.this);
				tv.setPadding(5, 5, 5, 5);
				tv.setText(part(index, n));
				tr.addView(tv);
			}
			return tr;
		}

		public void addClicked() {
			edit(-1);
		}

		public void editElementAt(int index) {
			edit(index);
		}

		public void removeElementAt(int index) {
			rows().remove(index);
			changed();
		}

		/** index -1 adds a row */
		abstract void edit(int index);

		void put(int index, String row) {
			if (index < 0) rows().add(row);
			else rows().set(index, row);
			changed();
		}

		void changed() {
			ems.newConfig.writeNonValuesToDatabase();
			table.setListAdapter(this);
		}
	}

	class DomainAdapter extends RowsAdapter {
		DomainAdapter() {
			super(Config.BLOCKIT_DNS);
		}

		void edit(final int index) {
			Blacklist.BlacklistRecord preset = null;
			if (index >= 0) {
				preset = new Blacklist.BlacklistRecord();
				preset.value = part(index, 0);
				preset.title = part(index, 1);
			}
			DialogEditRecord d = new DialogEditRecord(Xlate.get(index < 0 ? "BLOCKIT_add_domain" : "BLOCKIT_edit_domain"), preset);
			d.setListener(new DialogEditRecord.Listener() {
				public void click_OK(Blacklist.BlacklistRecord rp) {
					put(index, rp.value + "\t" + rp.title);
				}

				public void click_Cancel() {
				}
			});
			d.show(BlockItActivity.this);
		}
	}

	class NetworkAdapter extends RowsAdapter {
		NetworkAdapter() {
			super(Config.BLOCKIT_IP);
		}

		void edit(final int index) {
			IPNetwork preset = index < 0 ? null : IPNetwork.fromString(rows().get(index));
			DialogEditIPNetwork d = new DialogEditIPNetwork(Xlate.get(index < 0 ? "BLOCKIT_add_network" : "BLOCKIT_edit_network"), preset);
			d.setListener(new DialogEditIPNetwork.Listener() {
				public void click_OK(IPNetwork network) {
					put(index, network.toString());
				}

				public void click_Cancel() {
				}
			});
			d.show(BlockItActivity.this);
		}
	}
}
