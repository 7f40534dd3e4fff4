package de.priritor.emsc;

import de.priritor.ems.Frame;

public class OpenVPNPort {

	public static void receiveFrame(Frame frame) {
	}
}
