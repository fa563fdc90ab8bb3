/*
 * Runs registered callbacks each time the garbage collector clears a softly held marker object.
 * One shared instance keeps only weak references to Cleanable objects, so registering never keeps
 * them alive, and the static methods forward to it. reinit builds a GCSignal reachable only
 * through a SoftReference, plus a thread; finalizing the signal starts that thread, which runs
 * cleanup and then reinit to arm the next signal.
 */
package com.norsato.tern.util;

import static com.norsato.tern.util.Misc.InfoEnabled;
import static com.norsato.tern.util.Misc.TraceEnabled;
import static com.norsato.tern.util.Misc.WarnEnabled;
import static com.norsato.tern.util.Misc._Logger;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class CleanerForGC {
	private static final CleanerForGC _Cleaner=new CleanerForGC();
	
	public static boolean register(final Cleanable c){
		return _Cleaner.add(c);
	}
	public static boolean unregister(final Cleanable c){
		return _Cleaner.remove(c);
	}
	public static void dumpInfo(){
		_Cleaner.dump();
	}
	public static interface Cleanable {
		void cleanupAtGC();
	}
	
	/**
	 * The only reference to the current GCSignal; being soft, it lets the signal be collected
	 * under memory pressure, which is what starts the cleanup thread.
	 */
	transient SoftReference<Object> m_gcSignal;
	private final ArrayList<WeakReference<Cleanable>> m_Cleanables;
	private volatile Thread m_Thread;
	
	/**
	 * Returns false for null or for an object already registered, compared by identity through the
	 * live weak references.
	 */
	public boolean add(final Cleanable c){
		if(c==null){
			return false;
		}
		synchronized(m_Cleanables){
			for(int i=m_Cleanables.size()-1;i>=0;--i){
				WeakReference<Cleanable> cc=m_Cleanables.get(i);
				if(cc!=null && cc.get()==c){
					return false;
				}
			}
			m_Cleanables.add(new WeakReference<Cleanable>(c));
			if(TraceEnabled)
				_Logger.trace("Cleanables add("+m_Cleanables.size()+"):"+c.hashCode());
			return true;
		}
	}
	/**
	 * Removes the entry whose referent is this exact object; returns false when none matches.
	 */
	public boolean remove(final Cleanable c){
		if(c==null){
			return false;
		}
		synchronized(m_Cleanables){
			for(int i=m_Cleanables.size()-1;i>=0;--i){
				WeakReference<Cleanable> cc=m_Cleanables.get(i);
				if(cc!=null && cc.get()==c){
					m_Cleanables.remove(i);
					if(TraceEnabled)
						_Logger.trace("Cleanables remove("+m_Cleanables.size()+"):"+c.hashCode());
					return true;
				}
			}
			return false;
		}
	}
	public void dump(){
		if(!InfoEnabled){
			return;
		}
		synchronized(m_Cleanables){
			_Logger.info("dump Cleanables("+m_Cleanables.size()+") memory(KB): "+((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024));
			for(int i=m_Cleanables.size()-1;i>=0;--i){
				WeakReference<Cleanable> cc=m_Cleanables.get(i);
				Cleanable c=cc.get();
				if(c==null){
					_Logger.info("Cleanable is null element at "+i);
				}else{
					_Logger.info("Cleanable "+c.toString()+" is "+c.getClass());
				}
			}
		}
	}

	CleanerForGC() {
		m_Cleanables=new ArrayList<WeakReference<Cleanable>>();
		reinit();
	}
	/**
	 * Both the signal and the thread are replaced because a Thread can be started only once; run
	 * calls reinit again, so each collected signal arms the next.
	 */
	void reinit(){
		m_gcSignal=new SoftReference<Object>(new GCSignal());
		m_Thread=new Thread("GcSignal.finalize"){
			@Override
			public void run(){
				if(WarnEnabled)
					_Logger.warn("GcSignal.finalize ("+m_Cleanables.size()+") memory(KB): "+((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024)+'/'+(Runtime.getRuntime().totalMemory()/1024));
				cleanup();
				reinit();
			}
		};
		if(TraceEnabled)
			_Logger.trace("GcSignal.reinit ("+m_Cleanables.size()+") memory(KB): "+((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024)+'/'+(Runtime.getRuntime().totalMemory()/1024));
	}
	void cleanup(){
		ArrayList<Cleanable> cleanables;
		// Snapshot taken under the lock, dropping entries whose referent was collected; walking
		// from the end keeps the remaining indices valid during removal.
		synchronized(m_Cleanables){
			cleanables=new ArrayList<Cleanable>(m_Cleanables.size());
			for(int i=m_Cleanables.size()-1;i>=0;--i){
				WeakReference<Cleanable> cc=m_Cleanables.get(i);
				Cleanable c=cc.get();
				if(c==null){
					_Logger.warn("Cleanables remove null element at "+i);
					m_Cleanables.remove(i);
				}else{
					cleanables.add(c);
				}
			}
		}
		// Callbacks run outside the lock, so other threads can still add or remove; the snapshot
		// was filled in reverse and is read in reverse, so entry 0 runs first, and a Throwable
		// from one is logged without skipping the rest.
		for(int i=cleanables.size()-1;i>=0;--i){
			Cleanable c=cleanables.get(i);
			try{
				c.cleanupAtGC();
			}catch(Throwable e){
				_Logger.warn(c.toString()+" cleanupAtGC failed.",e);
			}
		}
	}
	protected class GCSignal{
		@Override
		protected void finalize() throws Throwable {
			m_Thread.start();
		}
	}

}
