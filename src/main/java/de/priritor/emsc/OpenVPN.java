package de.priritor.emsc;

public class OpenVPN {

	public boolean isConnected() {
		return false;
	}

	public void stop() {
		;
	}

}
