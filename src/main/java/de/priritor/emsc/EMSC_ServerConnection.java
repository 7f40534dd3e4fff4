package de.priritor.emsc;

import de.priritor.TimeOuterFirer;
import de.priritor.ems.Connection;
import de.priritor.ems.Frame;

/**
 * The session with the tunnel server over the transport that Config.PROTOCOL names.
 */
public class EMSC_ServerConnection extends Connection {
	final EMS ems;
	final EMSC_SC sc;

	public EMSC_ServerConnection(EMS ems) {
		this.ems = ems;
		String server = ems.newConfig.get(Config.TUNNELHOST);
		if ("get".equalsIgnoreCase(ems.newConfig.get(Config.PROTOCOL)))
			sc = new EMSC_SC_get(ems, this, server);
		else
			sc = new EMSC_SC_https(ems, this, server);
		TimeOuterFirer.fire(sc);
	}

	@Override
	public Object getConfig() {
		return ems.newConfig;
	}

	@Override
	public boolean sendFrame(Frame frame, int prio, boolean force) {
		return sc.sendFrame(frame, prio, force);
	}

	public void stop() {
		sc.stopThreads();
		sc.stopLink();
	}
}
