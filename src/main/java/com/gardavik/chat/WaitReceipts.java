/*
 * Tracks ids that are waiting for a receipt, together with the time each one was added. A periodic
 * caller polls getExpired to collect and drop the ids that have waited at least maxLifetime, and
 * remove discards an id once its receipt arrives. Every method that touches the map is
 * synchronized, so adds, removes and sweeps from different threads don't overlap.
 */
package com.gardavik.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WaitReceipts {
	protected long maxLifetime=30*1000L; //ms
	protected Map<String,Long> map=new HashMap<String,Long>();
	
	
	public void setMaxLifeTime(long lifetimeMs) {
		this.maxLifetime=lifetimeMs;
	}
	
	
	/**
	 * A null id is not stored but is still returned. Adding an id that is already present resets
	 * its start time.
	 */
	public synchronized String add(String id) {
		if(null!=id) {
			map.put(id, System.currentTimeMillis());
		}
		return id;
	}
	
	
	public synchronized void remove(String id) {
		map.remove(id);
	}
	
	
	public synchronized List<String> getExpired() {
		List<String> expired=new ArrayList<String>();
		long ms_now=System.currentTimeMillis();
		Iterator<String> ids=map.keySet().iterator();
		while(ids.hasNext()) {
			String id=ids.next();
			// Example: an id added at 1000 ms and checked at 31000 ms gives diff 30000, which
			// meets the 30000 ms default, so it expires.
			long diff=ms_now-map.get(id);
			if(diff>=maxLifetime) {				
				expired.add(id);				
				// Removing through the iterator drops the entry during iteration without a
				// ConcurrentModificationException, so each expired id is reported only once.
				ids.remove();
			}
		}		
		return expired;
	}	
	
}
