package de.priritor.emsc;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings, kept in one SQLite table of name and text. Plain values are written by set at once;
 * lists, sets and maps are handed out as the stored mutable collection and written by
 * writeNonValuesToDatabase.
 */
public class Config {

	public static class ValueDef<T> {
		final String name;
		final Class<T> type;
		final T def;

		ValueDef(String name, Class<?> type, T def) {
			this.name = name;
			this.type = (Class<T>) type;
			this.def = def;
			DEFS.put(name, this);
		}

		public String getName() {
			return name;
		}

		public Class<T> getType() {
			return type;
		}

		boolean isNonValue() {
			return Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type);
		}
	}

	static final HashMap<String, ValueDef<?>> DEFS = new HashMap<String, ValueDef<?>>();

	public static final ValueDef<Boolean> ENCRYPTION = new ValueDef<Boolean>("ENCRYPTION", Boolean.class, false);
	public static final ValueDef<Boolean> AES = new ValueDef<Boolean>("AES", Boolean.class, false);
	public static final ValueDef<Boolean> REKEY = new ValueDef<Boolean>("REKEY", Boolean.class, false);
	public static final ValueDef<Boolean> FOLLOW_SERVER_RECOMMENDATIONS = new ValueDef<Boolean>("FOLLOW_SERVER_RECOMMENDATIONS", Boolean.class, false);
	public static final ValueDef<Boolean> FOOL_PIX = new ValueDef<Boolean>("FOOL_PIX", Boolean.class, false);
	public static final ValueDef<Boolean> AVOID_DNS = new ValueDef<Boolean>("AVOID_DNS", Boolean.class, false);
	public static final ValueDef<Boolean> USE_HTTP11 = new ValueDef<Boolean>("USE_HTTP11", Boolean.class, false);
	public static final ValueDef<Boolean> HTTPS_SSL = new ValueDef<Boolean>("HTTPS_SSL", Boolean.class, false);
	public static final ValueDef<Boolean> REDIRECT_DNS = new ValueDef<Boolean>("REDIRECT_DNS", Boolean.class, false);
	public static final ValueDef<Boolean> DUMP = new ValueDef<Boolean>("DUMP", Boolean.class, false);

	public static final ValueDef<Integer> TUNNELPORT = new ValueDef<Integer>("TUNNELPORT", Integer.class, null);
	/** 0 any, 4 or 6 */
	public static final ValueDef<Integer> SERVER_CONNECTION_PROTOCOL = new ValueDef<Integer>("SERVER_CONNECTION_PROTOCOL", Integer.class, 0);
	public static final ValueDef<Integer> CONNECT_TIMEOUT = new ValueDef<Integer>("CONNECT_TIMEOUT", Integer.class, null);
	public static final ValueDef<Integer> RECONNECT_DELAY = new ValueDef<Integer>("RECONNECT_DELAY", Integer.class, null);
	public static final ValueDef<Integer> PROXYPORT = new ValueDef<Integer>("PROXYPORT", Integer.class, null);

	public static final ValueDef<String> TUNNELHOST = new ValueDef<String>("TUNNELHOST", String.class, null);
	public static final ValueDef<String> PROXYHOST = new ValueDef<String>("PROXYHOST", String.class, null);
	public static final ValueDef<String> PROXYUSER = new ValueDef<String>("PROXYUSER", String.class, null);
	public static final ValueDef<String> PROXYPASS = new ValueDef<String>("PROXYPASS", String.class, null);
	public static final ValueDef<String> PROXYDOMAIN = new ValueDef<String>("PROXYDOMAIN", String.class, null);
	public static final ValueDef<String> PROXYAUTH = new ValueDef<String>("PROXYAUTH", String.class, null);
	public static final ValueDef<String> PROXYTYPE = new ValueDef<String>("PROXYTYPE", String.class, null);
	public static final ValueDef<String> USERAGENT = new ValueDef<String>("USERAGENT", String.class, null);
	public static final ValueDef<String> TWEAKS = new ValueDef<String>("TWEAKS", String.class, null);
	public static final ValueDef<String> SSLPROTO = new ValueDef<String>("SSLPROTO", String.class, null);
	public static final ValueDef<String> USERNAME = new ValueDef<String>("USERNAME", String.class, null);
	public static final ValueDef<String> PASSWORD = new ValueDef<String>("PASSWORD", String.class, null);
	/** "https" or "get" */
	public static final ValueDef<String> PROTOCOL = new ValueDef<String>("PROTOCOL", String.class, "https");
	public static final ValueDef<String> CLID = new ValueDef<String>("CLID", String.class, null);

	public static final ValueDef<Map<String, String>> HEADER = new ValueDef<Map<String, String>>("HEADER", Map.class, null);
	public static final ValueDef<List<String>> PAYPAL_PAYMENTS = new ValueDef<List<String>>("PAYPAL_PAYMENTS", List.class, null);
	public static final ValueDef<Set<String>> VOUCHER_LOAD_LABELS = new ValueDef<Set<String>>("VOUCHER_LOAD_LABELS", Set.class, null);
	/** "value\ttitle" */
	public static final ValueDef<List<String>> BLOCKIT_DNS = new ValueDef<List<String>>("BLOCKIT_DNS", List.class, null);
	/** "value\ttitle" */
	public static final ValueDef<List<String>> BLOCKIT_IP = new ValueDef<List<String>>("BLOCKIT_IP", List.class, null);

	final SQLiteDatabase db;
	final HashMap<String, Object> values = new HashMap<String, Object>();

	public Config(Context context) {
		db = context.openOrCreateDatabase("config.db", Context.MODE_PRIVATE, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS config (name TEXT PRIMARY KEY, value TEXT)");
		Cursor c = db.rawQuery("SELECT name, value FROM config", null);
		try {
			while (c.moveToNext()) {
				ValueDef<?> def = DEFS.get(c.getString(0));
				if (def != null) values.put(def.name, decode(def, c.getString(1)));
			}
		} finally {
			c.close();
		}
	}

	/** The stored value, the default if unset; for lists, sets and maps the stored collection. */
	public synchronized <T> T get(ValueDef<T> def) {
		Object v = values.get(def.name);
		if (v == null && def.isNonValue()) {
			v = Map.class.isAssignableFrom(def.type) ? new HashMap<String, String>()
					: Set.class.isAssignableFrom(def.type) ? new HashSet<String>() : new ArrayList<String>();
			values.put(def.name, v);
		}
		return v != null ? (T) v : def.def;
	}

	public synchronized <T> T get(ValueDef<T> def, T fallback) {
		Object v = values.get(def.name);
		return v != null ? (T) v : fallback;
	}

	/** Stores value at once; null clears it. */
	public synchronized <T> void set(ValueDef<T> def, T value) {
		if (value == null) {
			values.remove(def.name);
			db.execSQL("DELETE FROM config WHERE name = ?", new Object[] { def.name });
		} else {
			values.put(def.name, value);
			write(def, value);
		}
	}

	/** Writes the lists, sets and maps handed out by get. */
	public synchronized void writeNonValuesToDatabase() {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			ValueDef<?> def = DEFS.get(e.getKey());
			if (def.isNonValue()) write(def, e.getValue());
		}
	}

	void write(ValueDef<?> def, Object value) {
		String text;
		if (value instanceof Map) text = new JSONObject((Map<?, ?>) value).toString();
		else if (value instanceof Collection) text = new JSONArray((Collection<?>) value).toString();
		else text = value.toString();
		db.execSQL("INSERT OR REPLACE INTO config (name, value) VALUES (?, ?)", new Object[] { def.name, text });
	}

	static Object decode(ValueDef<?> def, String text) {
		try {
			if (def.type == Boolean.class) return Boolean.valueOf(text);
			if (def.type == Integer.class) return Integer.valueOf(text);
			if (def.type == String.class) return text;
			if (Map.class.isAssignableFrom(def.type)) {
				JSONObject o = new JSONObject(text);
				HashMap<String, String> m = new HashMap<String, String>();
				for (Iterator<String> it = o.keys(); it.hasNext();) {
					String k = it.next();
					m.put(k, o.getString(k));
				}
				return m;
			}
			JSONArray a = new JSONArray(text);
			Collection<String> c = Set.class.isAssignableFrom(def.type) ? new HashSet<String>() : new ArrayList<String>();
			for (int i = 0; i < a.length(); i++) c.add(a.getString(i));
			return c;
		} catch (NumberFormatException | JSONException e) {
			return null;
		}
	}
}
