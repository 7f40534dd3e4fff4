package de.priritor.emsc.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/** The English texts of texts.properties beside this class. */
public class Xlate {
	static final Properties texts = new Properties();

	static {
		try (InputStream in = Xlate.class.getResourceAsStream("texts.properties")) {
			texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			System.err.println("Xlate: texts.properties not loaded: " + e);
		}
	}

	/** The text of key with args filled in by MessageFormat; an unknown key is returned as it is. */
	public static String get(String key, Object... args) {
		String text = texts.getProperty(key);
		if (text == null) return key;
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
