package de.priritor.utils;

/** what the running VM is, from its system properties */
public class OsArchHelper {
	public static final boolean android = System.getProperty("java.vm.name", "").contains("Dalvik")
			|| System.getProperty("java.vendor", "").contains("Android");
	public static final boolean windows = System.getProperty("os.name", "").startsWith("Windows");
}
