package de.priritor.emsc;

import de.priritor.HistoryQueue;
import de.priritor.LogFacility;
import de.priritor.Misc;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LogBuffer implements LogFacility {
	final static int HISTORY_SIZE = 2000;
	
	public static class LogMessage {
		final int level;
		final String message;
		final long when;
		
		public LogMessage(int level_arg, String message_arg) {
			this(level_arg, message_arg, System.currentTimeMillis());
		}
		
		LogMessage(int level_arg, String message_arg, long when_arg) {
			level = level_arg;
			message = message_arg;
			when = when_arg;
		}
		
		public int getLevel() {
			return level;
		}
		
		public String getMessage() {
			return message;
		}
		
		public long getTimeStamp() {
			return when;
		}
		
		@Override
		public String toString() {
			return when + ":" + level + ":"  + message;
		}
		
		public static LogMessage fromString(final String logmessage_str) {
			final String[] args = Misc.StringSplit(logmessage_str, ':', 3);
			if(args.length != 3) {
				return null;
			} else {
				final long when = Long.parseLong(args[0]);
				final int level = Integer.parseInt(args[1]);
				final String message = args[2];
				return new LogMessage(level, message, when);
			}
		}
	}
	
	public interface Observer {
		public void receiveMessage(LogMessage msg);
		public void invalidate();
	}
	
	protected final HistoryQueue<LogMessage> queue = new HistoryQueue<LogMessage>(HISTORY_SIZE);
	protected final Set<WeakReference<Observer>> watchers = new HashSet<WeakReference<LogBuffer.Observer>>();
	
	@Override
	public void log(int level, String string) {
		LogMessage lm = new LogMessage(level, string);
		queue.add(lm);
		synchronized(watchers) {
			for(Iterator<WeakReference<Observer>> w = watchers.iterator() ; w.hasNext() ; ) {
				WeakReference<Observer> watcherref = w.next();
				Observer observer = watcherref.get();
				if(observer == null) {
					w.remove();
				} else {
					observer.receiveMessage(lm);
				}
			}
		}
	}
	
	public void clear() {
		queue.clear();
		
		ArrayList<Observer> firelist = new ArrayList<Observer>();

		synchronized(watchers) {
			for(Iterator<WeakReference<Observer>> w = watchers.iterator() ; w.hasNext() ; ) {
				WeakReference<Observer> watcherref = w.next();
				Observer observer = watcherref.get();
				if(observer == null) {
					w.remove();
				} else {
					firelist.add(observer);
				}
			}
		}
		
		for(Observer ob : firelist) {
			ob.invalidate();
		}
	}

	public void dumpToList(List<String> loadInto) {
		Object[] lms = queue.getSnapShot();
		
		loadInto.clear();
		
		for(Object o : lms) {
			loadInto.add(((LogMessage) o).toString());
		}
	}
	
	public void restoreFromList(final List<String> items) {
		queue.clear();
		
		for(String line : items) {
			queue.add(LogMessage.fromString(line));
		}
	}

	public Iterator<LogMessage> iterator() {
		return queue.iterator();
	}

	public void registerObserver(Observer observer) {
		registerObserver(observer, false);
	}

	public void registerObserver(Observer observer, boolean playback) {
		if(playback) {
			for(LogMessage lm : queue) {
				observer.receiveMessage(lm);
			}
		}
		
		synchronized(watchers) {
			watchers.add(new WeakReference<LogBuffer.Observer>(observer));
		}
	}

	/**
	 * Unregister an Observer.
	 * This will fail silently, if nobody with that pointer is actually registered.
	 */
	public void unregisterObserver(Observer observer) {
		synchronized(watchers) {
			for(Iterator<WeakReference<Observer>> it = watchers.iterator() ; it.hasNext() ; ) {
				Observer obs = it.next().get();
				if(obs == null) {
					it.remove();
				} else if(obs == observer) {
					it.remove();
				}
			}
		}
	}

	@Override
	public int getMinLevel() { return 0; }
}
