package de.priritor.blockit;

import java.util.ArrayList;
import java.util.Arrays;

public class IPBlacklist {

	/** Predefined public IP blocklists. */
	public static final ArrayList<ListItem> lists_net = new ArrayList<ListItem>(Arrays.asList(
			new ListItem("Spamhaus DROP", "https://www.spamhaus.org/drop/drop.txt"),
			new ListItem("DShield top 20 blocks", "https://feeds.dshield.org/block.txt"),
			new ListItem("FireHOL level 1", "https://raw.githubusercontent.com/firehol/blocklist-ipsets/master/firehol_level1.netset")));
}
