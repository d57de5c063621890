/*
 * Lets many listeners watch the same path through a single platform FileObserver. startWatching
 * registers a listener with a lazily made singleton, which groups listeners by path into an
 * ObserverInfo. The ObserverInfo ORs the masks of its listeners and replaces its FileObserver
 * whenever that union changes, dropping it when the union is zero. Each event is passed to every
 * listener whose own mask matches, with only the matching bits. Listeners are held through weak
 * keys, and the platform observer holds its ObserverInfo only weakly.
 */
package com.android.midrive.util;

import android.os.FileObserver;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class FileObserverManager {
	private static FileObserverManager sInstance;
	
	private static synchronized FileObserverManager getInstance(){
		if(sInstance == null){
			sInstance = new FileObserverManager();	
		}
		return sInstance;
	}
	
	/**
	 * Keyed by the exact path string, so two spellings of the same directory get separate platform
	 * observers.
	 */
	private final HashMap<String, ObserverInfo> mObservers = new HashMap<String, ObserverInfo>();
	
	private FileObserverManager(){
		
	}
	
	/**
	 * The first listener for a path creates its group, and later ones join it; either way the
	 * shared mask is recomputed.
	 */
	private synchronized void register(AbsFileObserver observer){
		ObserverInfo info = mObservers.get(observer.mPath);
		if(info == null){
			info = new ObserverInfo(observer);
			mObservers.put(observer.mPath, info);
		}else{
			info.addHolder(observer);
		}
	}
	
	/**
	 * An emptied group is dropped from the map, and its platform observer was already stopped when
	 * the mask fell to zero.
	 */
	private synchronized void unregister(AbsFileObserver observer){
		final ObserverInfo info = mObservers.get(observer.mPath);
		if(info != null){
			info.removeHolder(observer);
			if(info.isEmpty()){
				mObservers.remove(observer.mPath);
			}
		}
	}
	
	public static abstract class AbsFileObserver {
		public static final int ACCESS = FileObserver.ACCESS;
		public static final int MODIFY = FileObserver.MODIFY;
		public static final int ATTRIB = FileObserver.ATTRIB;
		public static final int CLOSE_WRITE = FileObserver.CLOSE_WRITE;
		public static final int CLOSE_NOWRITE = FileObserver.CLOSE_NOWRITE;
		public static final int OPEN = FileObserver.OPEN;
		public static final int MOVED_FROM = FileObserver.MOVED_FROM;
		public static final int MOVED_TO = FileObserver.MOVED_TO;
		public static final int CREATE = FileObserver.CREATE;
		public static final int DELETE = FileObserver.DELETE;
		public static final int DELETE_SELF = FileObserver.DELETE_SELF;
		public static final int MOVE_SELF = FileObserver.MOVE_SELF;
		public static final int ALL_EVENTS = FileObserver.ALL_EVENTS;
		
		private final String mPath;
		private final int mMask;
		/**
		 * Keeps register and unregister paired, so a repeated startWatching or stopWatching call
		 * does nothing.
		 */
		private boolean mIsWatching;
		
		public AbsFileObserver(String path){
			this(path, ALL_EVENTS);
		}
		
		public AbsFileObserver(String path, int mask){
			mPath = path;
			mMask = mask;
			mIsWatching = false;
		}
		
		public abstract void onEvent(int event, String path);
		
		public synchronized void startWatching(){
			if(!mIsWatching){
				FileObserverManager.getInstance().register(this);
				mIsWatching = true;
			}
		}
		
		public synchronized void stopWatching(){
			if(mIsWatching){
				FileObserverManager.getInstance().unregister(this);
				mIsWatching = false;
			}
		}
		
		/**
		 * Unregisters a listener that is collected while still watching.
		 */
		protected void finalize(){
			stopWatching();
		}
		
	}
	
	private class ObserverInfo{
		private final String path;
		private int mask = 0;
		/**
		 * Each value is that listener's own mask; weak keys let listeners that are no longer
		 * referenced drop out.
		 */
		private final WeakHashMap<AbsFileObserver, Integer> holders = new WeakHashMap<AbsFileObserver, Integer>();
		private FileObserver observer;
		
		public ObserverInfo(AbsFileObserver holder) {
			path = holder.mPath;
			
			addHolder(holder);
		}
		
		public synchronized void addHolder(AbsFileObserver holder){
			holders.put(holder, holder.mMask);
			updateObserver();
		}
		
		public synchronized void removeHolder(AbsFileObserver holder){
			holders.remove(holder);
			updateObserver();
		}
		
		public void onEvent(int event, String path) {
			// Dispatch runs over a copy, outside this lock, so a holder may start or stop watching
			// from its callback without breaking the iteration or waiting on the manager's lock
			// while holding this one. The copy also keeps the keys strongly reachable during the
			// loop.
			final HashMap<AbsFileObserver, Integer> list;
			synchronized(this){
				list = new HashMap<AbsFileObserver, Integer>(holders);
			}
			for(Iterator<Map.Entry<AbsFileObserver, Integer>> iter = list.entrySet().iterator();
					iter.hasNext();){
				final Map.Entry<AbsFileObserver, Integer> entry = iter.next();
				final AbsFileObserver holder = entry.getKey();
				final int mask = entry.getValue();
				
				// For example, a CLOSE_WRITE event reaches a listener with ALL_EVENTS as
				// CLOSE_WRITE, and skips a listener whose mask is only MODIFY.
				int events = event & mask;
				if(events != 0 && holder != null){
					holder.onEvent(events, path);
				}
			}
		}
		
		/**
		 * A FileObserver's mask is fixed when it is built, so a change in the union means a new
		 * one. For example, listeners with CLOSE_WRITE and CLOSE_NOWRITE share one observer; when
		 * the first leaves, a CLOSE_NOWRITE-only observer replaces it, and when both leave the
		 * mask is 0 and no observer remains.
		 */
		private synchronized void updateObserver(){
			final int newMask = getMask();
			if(newMask != mask){
				if(observer != null){
					observer.stopWatching();
				}
				
				FileObserver newObserver = null;
				if(newMask != 0){
					newObserver = new MgrFileObserver(this, newMask);
					newObserver.startWatching();
				}
				
				observer = newObserver;
				mask = newMask;
			}
		}
		
		private int getMask(){
			int result = 0;
			final Collection<Integer> values = holders.values();
			for(Integer mask : values){
				result |= mask;
			}
			
			return result;
		}
		
		public boolean isEmpty(){
			return holders.isEmpty();
		}
	}
	
	private static class MgrFileObserver extends FileObserver{
		/**
		 * A weak link, so a running platform observer does not keep its group alive; events that
		 * arrive after the group is gone are dropped.
		 */
		private final WeakReference<ObserverInfo> infoRef;

		public MgrFileObserver(ObserverInfo info, int mask) {
			super(info.path, mask);
			infoRef = new WeakReference<ObserverInfo>(info);
		}

		@Override
		public void onEvent(int event, String path) {
			final ObserverInfo info = infoRef.get();
			if(info != null){
				info.onEvent(event, path);
			}
		}
	}
	
}
