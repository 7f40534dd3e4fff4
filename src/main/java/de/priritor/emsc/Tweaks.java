/*
 * Reads one named tweak asset line by line into skip lists, protocol sets, flags, VPN excludes,
 * DNS servers and a key/value map of other settings, which the instance accessors then query.
 * Instances come only from get, which returns an instance with every option unset when reading
 * throws an IOException. The static side, loadTweaks, scans every tweak asset once and builds two
 * shared parallel lists of option names and labels. Those lists are guarded by locking both of
 * them and by the volatile loaded flag.
 */
package de.priritor.emsc;

import de.priritor.Barfers;
import de.priritor.Log;
import de.priritor.Misc;
import de.priritor.emsc.lang.Xlate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/** 
 * A "tweak" is a set of tuning options read from an asset file under the tweaks asset path.
 */
public class Tweaks
{
	final static String assetsPath = "tweaks";
	
	/**
	 * disable is the only collection created up front; the other lists and sets stay null until
	 * their keyword first appears, so the getters for excludes and nameservers return null when
	 * the asset had no such line.
	 */
	final HashSet <String> disable = new HashSet <String> ();
	
	String			 name ;
	HashMap <String, String> other;
	/**
	 * Set when the asset can't be opened; other is then an empty map.
	 */
	boolean 		 nonexistant;
	
	ArrayList <String>  skip;
	ArrayList <Pattern> skip_regex;
	
	HashSet <String> protocol_disabled;
	HashSet <String> protocol_enabled;
	
	boolean enable_u2;
	
	boolean use_cgi_for_http;
	boolean use_post_for_http;
	
	ArrayList <String> openvpnExcludes;
	
	ArrayList <String> dns_nameservers;
	
	private Tweaks (String inName) throws IOException
	{
		name = inName;
		
		// A null name yields an instance with all options unset and other left null; get uses this
		// as its fallback.
		if (name == null)
			return;
		
		other = new HashMap <String, String> ();
		BufferedReader r = getBufferedReader();
		
		if (r == null)
		{
			nonexistant = true;
			return;
		}
		
		String line;
		while ((line = r.readLine()) != null)
		{
			// Blank lines, lines starting with '#' and lines starting with whitespace are skipped,
			// so an indented setting is ignored.
			if (line.length() == 0 || line.charAt(0) == '#' || Character.isWhitespace(line.charAt(0)))
				continue;
			
			// sw[0] is the keyword matched below, and sw[1], when present, is its value.
			String [] sw = Misc.StringSplitWhitespace(line, 2);
			
			if ("skip".equals(sw[0]))
			{
				if (sw.length >= 2)
				{
					if (skip == null)
						skip = new ArrayList <String> ();
					
					skip.add(sw[1]);
				}
				
				continue;
			}
			
			if ("skip_regex".equals(sw[0]))
			{
				if (sw.length >= 2)
				{
					if (skip_regex == null)
						skip_regex = new ArrayList <Pattern> ();
					
					// Pattern.compile throws an unchecked PatternSyntaxException on a bad
					// expression; get does not catch it in its first try, so it reaches the
					// caller.
					Pattern sp = Pattern.compile(sw[1]);
					
					if (sp != null)
						skip_regex.add(sp);
				}
				
				continue;
			}
			
			if ("protocol_disabled".equals(sw[0]))
			{
				if (sw.length >= 2)
				{
					// Names are lowercased and the later line wins: "protocol_disabled ftp"
					// followed by "protocol_enabled FTP" leaves ftp only in protocol_enabled.
					String proto = sw[1].toLowerCase();
					
					if (protocol_disabled == null)
						protocol_disabled = new HashSet <String> ();
					
					protocol_disabled.add(proto);
					
					// remove as enabled if it's listed as both
					if (protocol_enabled != null)
						protocol_enabled.remove(proto);
				}
				continue;
			}
			
			if ("protocol_enabled".equals(sw[0]))
			{
				if (sw.length >= 2)
				{
					String proto = sw[1].toLowerCase();
					
					if (protocol_enabled == null)
						protocol_enabled = new HashSet <String> ();
					
					protocol_enabled.add(proto);
					
					// remove as disabled if it's listed as both
					if (protocol_disabled != null)
						protocol_disabled.remove(proto);
				}
				continue;
			}
			
			if ("disable".equals(sw[0]))
			{
				if (sw.length >= 2)
				{
					final String t = sw[1].toLowerCase();
					// Locks on disable because isDisabled reads the set under the same lock.
					synchronized (disable)
					{
						disable.add(t);
					}
				}
				
				continue;
			}
			
			// Flag keywords take no value; any text after them is ignored.
			if ("enable_u2".equals(sw[0]))
			{
				enable_u2 = true;
				continue;
			}
			
			if ("use_cgi_for_http".equals(sw[0]))
			{
				use_cgi_for_http = true;
				continue;
			}
			
			if ("use_post_for_http".equals(sw[0]))
			{
				use_post_for_http = true;
				continue;
			}
			
			if ("openvpn_exclude".equals(sw[0]))
			{
				if (sw.length >= 2)
				{
					if (openvpnExcludes == null)
						openvpnExcludes = new ArrayList <String> ();
					
					openvpnExcludes.add(sw[1]);
				}
				continue;
			}
			
			if ("dns_nameserver".equals(sw[0]))
			{
				if (sw.length >= 2)
				{
					if (dns_nameservers == null)
						dns_nameservers = new ArrayList <String> ();
					
					dns_nameservers.add(sw[1]);
				}
				continue;
			}
			
			// Any other keyword with a value goes into other, and a repeated key keeps its last
			// value. A keyword with no value is dropped.
			if (sw.length == 2)
				other.put(sw[0], sw[1]);
		}
		
		r.close();
	}
	
	/**
	 * An IOException is reported through Barfers.barf, and an empty instance built with a null
	 * name is returned instead. The result is null only if that fallback also throws.
	 */
	public static Tweaks get (String inName)
	{
		try
		{
			return new Tweaks(inName);
		} catch (IOException e)
		{
			Barfers.barf("Tweaks.get", e);
		}
		
		try
		{
			return new Tweaks(null);
		} catch (Exception ignore) {}
		
		return null;
	}
	
	public BufferedReader getBufferedReader()
	{
		return getBufferedReader(name);
	}
	
	/**
	 * Opens e.g. "tweaks/foo" through EMS.readAsset. It returns null when there is no EMS
	 * instance, when the asset is missing or when readAsset throws. The reader uses the platform
	 * default charset, whereas _loadTweaks reads UTF-8.
	 */
	public static BufferedReader getBufferedReader(String inName)
	{
		BufferedReader br = null;
		try
		{
			EMS e = EMS.getInstance();
			if (e == null)
				return null;
			
			InputStream is = e.readAsset(Tweaks.class, assetsPath + '/' + inName);
			if (is != null)
				br = new BufferedReader(new InputStreamReader(is));
		} catch (IOException e)
		{
			Barfers.barf("Tweaks " + inName, e);
		}
		
		return br;
	}
	
	/**
	 * A null txt counts as skipped. txt is lowercased but the skip entries are stored as written,
	 * so only lowercase entries can match. A regex must match the whole lowercased string.
	 */
	public boolean skipThis (String txt)
	{
		if (txt == null)
			return true;

		txt = txt.toLowerCase();

		if (skip != null)
		{
			int size = skip.size();
			for (int i = 0; i < size; i++)
			{
				if (txt.equals(skip.get(i)))
					return true;
			}
		}

		if (skip_regex != null)
		{
			int size = skip_regex.size();
			for (int i = 0; i < size; i++)
			{
				if (skip_regex.get(i).matcher(txt).matches())
					return true;
			}
		}

		return false;
	}
	
	public boolean isDisabled (String tweak)
	{
		// A null name counts as disabled; other names are compared in lowercase, as stored.
		if (tweak == null)
			return true;
		
		tweak = tweak.toLowerCase();
		
		if (disable == null)
			return false;
		else synchronized (disable)
		{
			return disable.contains(tweak);
		}
	}
	
	public boolean protocolDisabled (String inName)
	{
		if (inName == null)
			return false;
		
		inName = inName.toLowerCase();
		
		if (protocol_disabled == null)
			return false;
		
		return protocol_disabled.contains(inName);
	}
	
	public boolean protocolEnabled (String inName)
	{
		if (inName == null)
			return false;
		
		inName = inName.toLowerCase();
		
		if (protocol_enabled == null)
			return false;
		
		return protocol_enabled.contains(inName);
	}
	
	public boolean enableU2()
	{
		return enable_u2;
	}
	
	public boolean useCGIforHTTP()
	{
		return use_cgi_for_http;
	}
	
	public boolean usePOSTforHTTP()
	{
		return use_post_for_http;
	}
	
	public ArrayList <String> getOpenvpnExcludes()
	{
		return openvpnExcludes;
	}
	
	public ArrayList <String> getDnsNameservers()
	{
		return dns_nameservers;
	}
	
	public String getOther (String what)
	{
		return other.get(what);
	}
	
	/**
	 * Returns -1 for a missing key, so a stored -1 can't be told apart from absence; a non-numeric
	 * value throws NumberFormatException.
	 */
	public int getOtherInt (String what)
	{
		String x = getOther(what);
		return x != null ? Integer.parseInt(x) : -1;
	}
	
	public float getOtherFloat (String what)
	{
		String x = getOther(what);
		return x != null ? Float.parseFloat(x) : Float.NaN;
	}
	
	/**
	 * A tri-state result: 1 for "true" or "yes", 0 for "false" or "no", and -1 for a missing key
	 * or any other text. The comparison is case-sensitive.
	 */
	public int getOtherBoolean (String what)
	{
		String x = getOther(what);
		
		if (x == null)
			return -1;
		
		if ("true".equals(x) || "yes".equals(x))
			return 1;
		
		if ("false".equals(x) || "no".equals(x))
			return 0;
		
		return -1;
	}
	
	/**
	 * Parallel lists: index i of options is an asset name and index i of descriptions is its
	 * label.
	 */
	final static List <String> options = new ArrayList <String> (),
						   descriptions = new ArrayList <String> ();
	
	static volatile boolean loaded;
	
	public static int getSize()
	{
		return Math.max(options.size(), descriptions.size());
	}
	
	public static List <String> getOptions()
	{
		// Returns the shared list itself, which _loadTweaks clears and refills under its lock.
		return options;
	}
	
	public static List <String> getDescriptions()
	{
		return descriptions;
	}
	
	// Every asset under the tweaks path that has a 'label' line and is not hidden
	// is listed, with its label as the description, sorted by description.

	public static void loadTweaks()
	{
		// This unlocked check is only a fast path; _loadTweaks checks loaded again while holding
		// both locks.
		if (loaded)
			return;
		
		_loadTweaks();
	}
	
	static void _loadTweaks()
	{
		// Both locks are taken in the order options then descriptions.
		synchronized (options)
		{
			synchronized (descriptions)
			{
				if (loaded)
					return;

				options.clear();
				descriptions.clear();

				try
				{
					EMS e = EMS.getInstance();
					// Returns before loaded is set, so a later loadTweaks call tries again.
					if (e == null)
						return;
					
					String [] s = e.getAssetList(Tweaks.class, assetsPath);
					
					Log.getLog().debug("number of tweaks: " + s.length);
					
					for (int i = 0, size = s.length; i < size; i++)
					{
						String name = s[i];
						String description = null;
						boolean hide = false;
						String resourceName = assetsPath + '/' + name;
						
						InputStream is = e.readAsset(Tweaks.class, resourceName);
						
						if (is == null)
						{
							Log.getLog().error("unable to load assets resource: " + resourceName);
							continue;
						}
						
						BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						
						String line;
						while ((line = br.readLine()) != null)
						{
							if (line.length() == 0 || line.charAt(0) == '#')
								continue;
							
							// An indented line splits into an empty first token and therefore can
							// never match label or hide.
							String [] sw = line.split("\\s+", 2);
							if (sw.length < 2)
								continue;
							
							// If the asset has several label lines, the last one is used.
							if ("label".equals(sw[0]))
								description = sw[1];
							
							else if ("hide".equals(sw[0]) && ("true".equals(sw[1]) || "yes".equals(sw[1])))
								hide = true;
						}
						
						br.close();
						
						if (description != null && !hide)
						{
							options.add(name);
							descriptions.add(description);
						}
					}
					
					// sort the final list
					
					for (int i = 0, j, size = descriptions.size(); i < size - 1; i++)
					{
						for (j = i + 1; j < size; j++)
						{
							// An exchange sort ordered by String.compareTo, which is
							// case-sensitive and puts uppercase before lowercase. Each swap also
							// swaps the same positions in options so the pairs stay aligned.
							if (descriptions.get(i).compareTo(descriptions.get(j)) > 0)
							{
								String x = descriptions.get(i);
								descriptions.set(i, descriptions.get(j));
								descriptions.set(j, x);

								x = options.get(i);
								options.set(i, options.get(j));
								options.set(j, x);
							}
						}
					}
					
					// "none" is inserted after sorting, so it is always at index 0 and its label
					// comes from Xlate.
					options.add(0, "none");
					descriptions.add(0, Xlate.get("TweaksNone"));
				} catch (IOException ex)
				{
					// After this error the lists keep any entries added before the failure, and
					// loaded is still set below, so the scan is not retried.
					Log.getLog().error("unable to open assets path " + assetsPath);
				}
				
				loaded = true;
			}
		}
	}
}
