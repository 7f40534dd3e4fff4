package de.priritor.emsc;

import de.priritor.Log;

public class Main {
	public static Runnable saveConfigTask = new Runnable() {
		public void run() { Log.getLog().warn("Illegal state detected: save config file dummy task executed. This should never happen."); }
	};
}
