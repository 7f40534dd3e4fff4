package de.priritor.emsc;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;

import de.priritor.CyclicLIFO;
import de.priritor.Log;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;
import de.priritor.yf_androie.VpnControl;
import de.priritor.yf_androie.YFWidget;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The service that holds the connection to the tunnel server, its settings, the log and the
 * rate history, and tells the widget about them.
 */
public class EMS extends Service implements SearchStatus, TimeOutable {
	static final int HISTORY = 600;
	static final String PATTERN = "Ay caramba!";

	public static volatile EMS instance;

	public static final LogBuffer logBuffer = new LogBuffer();

	static {
		Log.getLog().addFacility(logBuffer);
	}

	public class EMSBinder extends Binder {
		public EMS getService() {
			return EMS.this;
		}
	}

	final IBinder binder = new EMSBinder();

	public Config newConfig;
	public Dump dump;
	public volatile EMSC_ServerConnection c;
	public String clid;
	public boolean rightToLeft;

	final OpenVPN openvpn = new OpenVPN();
	final AtomicLong txBytes = new AtomicLong(), rxBytes = new AtomicLong();
	long lastTx, lastRx;
	final CyclicLIFO<Integer> sendRates = new CyclicLIFO<Integer>(HISTORY);
	final CyclicLIFO<Integer> receiveRates = new CyclicLIFO<Integer>(HISTORY);
	final TimeOuter to_rates = TimeOuterFactory.create("EMS rates");
	final List<VoucherMgr> voucherMgrs = new CopyOnWriteArrayList<VoucherMgr>();
	final List<String> alternatives = new ArrayList<String>();

	public static EMS getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		newConfig = new Config(this);
		clid = newConfig.get(Config.CLID);
		if (clid == null) {
			clid = UUID.randomUUID().toString();
			newConfig.set(Config.CLID, clid);
		}
		if (newConfig.get(Config.DUMP, false))
			dump = new Dump();
		rightToLeft = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		instance = this;
		to_rates.init(this);
		to_rates.periodic(1000);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getStringExtra("action") : null;
		if (action != null)
			TimeOuterFirer.fire(new Runnable() { public void run() {
				if (VpnControl.ACTION_START_CONNECTION.equals(action) || VpnControl.ACTION_TOGGLE_CONNECTION.equals(action) && c == null)
					start();
				else if (VpnControl.ACTION_STOP_CONNECTION.equals(action) || VpnControl.ACTION_TOGGLE_CONNECTION.equals(action))
					stop("action " + action);
			} });
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		stop("service ends");
		to_rates.cancel();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	public void start() {
		synchronized (this) {
			if (c != null)
				return;
			Log.getLog().info(Xlate.get("EMS_STARTING", newConfig.get(Config.TUNNELHOST)));
			if (newConfig.get(Config.FOLLOW_SERVER_RECOMMENDATIONS, false))
				searchServers();
			c = new EMSC_ServerConnection(this);
		}
		signalConnectionStateChanged();
	}

	public void stop(String reason) {
		EMSC_ServerConnection cc;
		synchronized (this) {
			cc = c;
			c = null;
		}
		if (cc == null)
			return;
		Log.getLog().info(Xlate.get("EMS_STOPPING", reason));
		cc.stop();
		signalConnectionStateChanged();
	}

	/** 0 closed, 1 connecting, 2 open (authenticated), 3 OpenVPN connected */
	public int figureOutState() {
		EMSC_ServerConnection cc = c;
		if (cc == null)
			return 0;
		if (openvpn.isConnected())
			return 3;
		return cc.sc.authenticated && cc.sc.isActive() ? 2 : 1;
	}

	void signalConnectionStateChanged() {
		sendBroadcast(new Intent(YFWidget.ACTION_UPDATE_WIDGETS_CONNECTION_STATE).setPackage(getPackageName())
				.putExtra("state", figureOutState()));
	}

	/** each second: one rate sample in each history, and the pair to the widget */
	public void timeout(TimeOuter to) {
		long tx = txBytes.get(), rx = rxBytes.get();
		int up = (int) (tx - lastTx), down = (int) (rx - lastRx);
		lastTx = tx;
		lastRx = rx;
		sendRates.add(up);
		receiveRates.add(down);
		sendBroadcast(new Intent(YFWidget.ACTION_UPDATE_WIDGETS_BANDWIDTH_ADD_VALUES).setPackage(getPackageName())
				.putExtra("bw_uplink", up).putExtra("bw_downlink", down));
	}

	/** bytes per second, one a second, newest first */
	public Iterator<Integer> getHistoricSendRates() {
		return sendRates.iterator();
	}

	public Iterator<Integer> getHistoricReceiveRates() {
		return receiveRates.iterator();
	}

	/** the asset of that name, null when there is none */
	public InputStream readAsset(Class<?> c, String name) throws IOException {
		try {
			return getAssets().open(name);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public String[] getAssetList(Class<?> c, String path) throws IOException {
		return getAssets().list(path);
	}

	public void registerVoucherMgr(VoucherMgr v) {
		voucherMgrs.add(v);
	}

	public void unregisterVoucherMgr(VoucherMgr v) {
		voucherMgrs.remove(v);
	}

	public void sendVoucherDialog(String text) {
		EMSC_ServerConnection cc = c;
		if (cc != null)
			cc.sendFrame(Frame.getInstance(14, text.getBytes(Charsets.UTF_8)));
	}

	/** the server's voucher text goes to every registered VoucherMgr */
	void receiveVoucher(String text) {
		for (VoucherMgr v : voucherMgrs)
			v.receive_reply(text);
	}

	/** both searches on the pool; what they find becomes the alternatives */
	void searchServers() {
		final long seed = System.currentTimeMillis() / 86400000L;
		TimeOuterFirer.fire(new Runnable() { public void run() {
			IxquickSearchParallel ix = new IxquickSearchParallel(EMS.this, newConfig, seed, EMS.this, null, PATTERN);
			ix.start();
			addAlternatives(ix.getResults());
		} });
		TimeOuterFirer.fire(new Runnable() { public void run() {
			addAlternatives(new GoogleSearchParallel(EMS.this, newConfig, seed, EMS.this, null, PATTERN).getResults());
		} });
	}

	synchronized void addAlternatives(String[] servers) {
		if (servers != null)
			for (String s : servers)
				if (!alternatives.contains(s))
					alternatives.add(s);
	}

	public synchronized boolean alternativesAvailable() {
		return !alternatives.isEmpty();
	}

	/** the next alternative in turn, or TUNNELHOST when there is none */
	public synchronized String getAlternativeServer() {
		if (alternatives.isEmpty())
			return newConfig.get(Config.TUNNELHOST);
		String s = alternatives.remove(0);
		alternatives.add(s);
		return s;
	}

	public synchronized void removeAlternativeServer(String server) {
		alternatives.remove(server);
	}

	/** the transport gave up */
	public void connectionFailed() {
		Log.getLog().error(Xlate.get("EMS_CONNECTION_FAILED"));
		stop("connection failed");
	}

	public void SearchStatus_text_detail(String text) {
		Log.getLog().info(text);
	}
}
