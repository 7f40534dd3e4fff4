package de.priritor.emsc;

import android.content.Context;
import android.os.PowerManager;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.Runq_Runnable;
import de.priritor.TimeOutable;
import de.priritor.TimeOuter;
import de.priritor.TimeOuterFactory;
import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.Disguiser;
import de.priritor.ems.Frame;
import de.priritor.emsc.lang.Xlate;
import de.priritor.utils.Charsets;
import de.priritor.yf_androie.BuildConfig;

import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The base of the transports to the tunnel server: session id, authentication, frame dispatch,
 * send queue, retry timer and traffic counters.
 */
public abstract class EMSC_SC implements TimeOutable, Runq_Runnable {
	static final int MAX_QUEUESIZE = 1000;
	static final int RETRY_TIMEOUT = 180000;

	final EMS ems;
	final Connection conn;
	final String session_id;
	final FrameQueue sendq = new FrameQueue(MAX_QUEUESIZE);
	final TimeOuter to_retry = TimeOuterFactory.create("EMSC_SC retry");
	final SecureRandom random = new SecureRandom();
	final Tweaks tweaks;
	final int uplink_limit;

	volatile boolean authenticated;
	volatile boolean stopped;
	volatile String encryption_secret;
	volatile String challenge;
	volatile String current_server;
	volatile String current_server_external_ip;
	volatile String connectedVia;
	boolean flag_test = false;
	volatile Disguiser txd, rxd;
	volatile int tweak_keepalive;
	volatile boolean rekeyFlag;
	int desirableQueueSize = MAX_QUEUESIZE;
	int buffersize;
	long uplink_free;

	public EMSC_SC(EMS ems, Connection conn, String server) {
		this.ems = ems;
		this.conn = conn;
		current_server = server;
		session_id = randomLetters(maxSessionIdLength());
		String t = ems.newConfig.get(Config.TWEAKS);
		tweaks = t != null ? Tweaks.get(t) : null;
		uplink_limit = getConfigValue("uplink_limit", 0);
	}

	public void runq_run(int hint) {
		startConnection();
	}

	public String runq_getName() {
		return getClass().getSimpleName() + " " + current_server;
	}

	protected void startConnection() {
		authenticated = false;
		to_retry.init(this);
		calcTxBufferSize();
	}

	/** ends the session for good; EMS, when it still holds this connection, is told, so its state goes to 0 */
	void stopThreads() {
		stopped = true;
		to_retry.cancel();
		EMSC_ServerConnection cc = ems.c;
		if (cc != null && cc.sc == this)
			TimeOuterFirer.fire(new Runnable() { public void run() { ems.stop("link ended"); } });
	}

	void restartConnection() {
		authenticated = false;
	}

	boolean hasRestartConnection() {
		return false;
	}

	boolean refuseToRun() {
		return stopped;
	}

	boolean detectStandby() {
		PowerManager pm = (PowerManager) ems.getSystemService(Context.POWER_SERVICE);
		return pm != null && pm.isDeviceIdleMode();
	}

	public boolean sendFrame(Frame frame) {
		return sendFrame(frame, 0, false);
	}

	void sendFrame_dump(Frame frame) {
		if (ems.dump != null)
			ems.dump.dumpSingleLine("S", frame.dump());
	}

	void sendVersion() {
		sendFrame(Frame.getInstance(7, BuildConfig.VERSION_NAME.getBytes(Charsets.UTF_8)));
	}

	void sendLanguage() {
		sendFrame(Frame.getInstance(8, Locale.getDefault().getLanguage().getBytes(Charsets.UTF_8)));
	}

	void receiveFrame(Frame f) {
		if (ems.dump != null)
			ems.dump.dumpSingleLine("R", f.dump());
		switch (f.getType()) {
		case 0:
			process_keepalive();
			break;
		case 10:
			UDPForwarder.receiveFromConnection(f);
			break;
		case 11:
			authenticated = false;
			challenge = f.getString();
			sendAuth();
			break;
		case 13:
			String[] r = Misc.StringSplit(String.valueOf(f.getString()), '\n', 2);
			if ("OK".equals(r[0])) {
				encryption_secret = r.length > 1 ? r[1] : "";
				authenticated = true;
				if (ems.newConfig.get(Config.ENCRYPTION, false) && ems.newConfig.get(Config.REKEY, false)) {
					rekeyFlag = true;
					triggerTX();
				}
				setKeepaliveInterval(tweak_keepalive);
				signalConnectionStateChanged();
				TimeOuterFirer.fire(new PayPalPayments(ems));
			} else {
				Log.getLog().error(Xlate.get("SC_AUTH_FAILED", r.length > 1 ? r[1] : ""));
				TimeOuterFirer.fire(new Runnable() { public void run() { ems.stop("authentication failed"); } });
			}
			break;
		case 14:
			ems.receiveVoucher(f.getString());
			break;
		case 18:
			if (rxd != null)
				rxd.seed(session_id, encryption_secret, f.getDataBuffer(), f.getDataLength());
			break;
		case 26:
			processKeepaliveInterval(f);
			break;
		}
	}

	/** AUTH: username "\n" hex(HmacSHA256(key = password, challenge)) */
	void sendAuth() {
		try {
			String password = ems.newConfig.get(Config.PASSWORD, "");
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(password.getBytes(Charsets.UTF_8), "HmacSHA256"));
			byte[] h = mac.doFinal(String.valueOf(challenge).getBytes(Charsets.UTF_8));
			String auth = ems.newConfig.get(Config.USERNAME, "") + "\n" + Misc.hex(h, h.length);
			sendFrame(Frame.getInstance(12, auth.getBytes(Charsets.UTF_8)));
		} catch (Exception e) {
			Barfers.barf("EMSC_SC.sendAuth", e);
		}
	}

	protected void process_keepalive() {
	}

	void processKeepaliveInterval(Frame f) {
	}

	void setKeepaliveInterval(int interval) {
	}

	/** a disguiser seed for the uplink; null (and no more rekeying) without a disguiser */
	Frame generateRekeyFrame() {
		if (txd == null) {
			rekeyFlag = false;
			return null;
		}
		byte[] seed = new byte[16];
		random.nextBytes(seed);
		return Frame.getInstance(18, seed);
	}

	void tellSessionsLinkReestablished() {
		Log.getLog().debug("link to " + current_server + " established");
	}

	void reportConnectionMethod() {
		Log.getLog().info("connected to " + current_server + " via " + getProtoName()
				+ (connectedVia != null ? " " + connectedVia : "")
				+ (getAdditionalConnectionInfo() != null ? " " + getAdditionalConnectionInfo() : ""));
	}

	void reportConnectionMethod(WebConnection c) {
		addConnectedVia(c.connectedVia());
		reportConnectionMethod();
	}

	void addConnectedVia(String via) {
		if (via != null)
			connectedVia = via;
	}

	void signalConnectionStateChanged() {
		ems.signalConnectionStateChanged();
	}

	void sentBytes(int n) {
		ems.txBytes.addAndGet(n);
	}

	void receivedBytes(int n) {
		ems.rxBytes.addAndGet(n);
	}

	/** ms to wait after sending so that the uplink stays under the tweak's uplink_limit bytes/s */
	synchronized int calculateSleep(Frame f, int len) {
		if (uplink_limit <= 0)
			return 0;
		if (len <= 0)
			len = f.getDataLength();
		long now = System.currentTimeMillis();
		uplink_free = Math.max(uplink_free, now) + len * 1000L / uplink_limit;
		return (int) (uplink_free - now);
	}

	/** the number of that name in the tweak set Config.TWEAKS names, or def when it has none */
	int getConfigValue(String name, int def) {
		if (tweaks == null || tweaks.other == null || tweaks.getOther(name) == null)
			return def;
		try {
			return tweaks.getOtherInt(name);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** the name of the session id parameter: a few random letters, or "sid" */
	String genSidTag(boolean randomTag) {
		return randomTag ? randomLetters(2 + random.nextInt(4)) : "sid";
	}

	String randomLetters(int n) {
		StringBuilder sb = new StringBuilder();
		for (; n > 0; n--)
			sb.append((char) ('a' + random.nextInt(26)));
		return sb.toString();
	}

	boolean nothing_active() {
		return UDPForwarder.numberOfForwarders() == 0 && OpenVPNAssociation.numberOfAssociations() == 0;
	}

	void resetRetryTimeout() {
		to_retry.reschedule(RETRY_TIMEOUT);
	}

	void cancelRetryTimeout() {
		to_retry.cancel();
	}

	public void timeout(TimeOuter to) {
		if (to == to_retry) {
			stopLink();
			ems.connectionFailed();
		}
	}

	protected void calcTxBufferSize() {
		desirableQueueSize = getDesirableQueueSize();
		buffersize = getMaxBufferSize();
	}

	public int getMaxBufferSize() {
		return 8192;
	}

	protected int maxSessionIdLength() {
		return 10;
	}

	abstract void triggerTX();

	public abstract void stopLink();

	public abstract boolean isActive();

	public abstract String getServerConnectionLocalIP();

	public abstract boolean sendFrame(Frame frame, int prio, boolean force);

	public abstract boolean protocolUsesIVInsteadOfRekey();

	public abstract String getProtoName();

	public abstract String getAdditionalConnectionInfo();

	abstract boolean avoidServerHopping();

	public abstract boolean fast_retransmit();

	public abstract int getDesirableQueueSize();
}
