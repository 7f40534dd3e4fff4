package de.priritor.blockit;

/** A predefined list: its title and the URL it is fetched from. */
public class ListItem {
	public final String title;
	public final String url;

	public ListItem(String title, String url) {
		this.title = title;
		this.url = url;
	}
}
