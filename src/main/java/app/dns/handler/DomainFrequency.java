/*
 * Keeps a running count per key for RandomDomainDetect, using a DomainCounter store, with locking
 * so reset and count never interleave.
 */
package app.dns.handler;

import nxd.data.DomainCounter;

class DomainFrequency {
	
	private DomainCounter store = null;
	final RandomDomainDetect owner;
	
	public DomainFrequency(RandomDomainDetect rd) {
		owner = rd;
		store = new DomainCounter();
	}
	
	public synchronized void reset() {
		store.clear();
	}
	
	/**
	 * Returns the store's result for adding one to key; RandomDomainDetect compares that result
	 * with its threshold, and the count restarts only after reset.
	 */
	public synchronized int count(String key) {
		return store.increment(key, 1);
		
	}
}
