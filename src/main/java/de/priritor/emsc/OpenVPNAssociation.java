package de.priritor.emsc;

public class OpenVPNAssociation {

	public static int numberOfAssociations() {
		return 0;
	}
}
