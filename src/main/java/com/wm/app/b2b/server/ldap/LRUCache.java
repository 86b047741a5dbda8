/*
 * Keeps cache entries in a doubly linked list ordered from least to most recently used, with
 * gOldest at the head and gNewest at the tail. Puts and accesses move a node to the tail, and
 * eviction and expiry work from the head. setCapacity and expiry hold gMap's monitor while they
 * change the list.
 */
package com.wm.app.b2b.server.ldap;

import java.util.Random;

// Least Recently Used replacement
public class LRUCache extends PCache {
	private static final Random gRandom = new Random();
	protected LRUNode gOldest, gNewest;
	protected int gCount = 0;
	protected int gCapacity;

	public LRUCache(int capacity) {
		this(capacity, 0);
	}

	public LRUCache(int capacity, long ttl) {
		// Negative capacities are clamped to zero.
		super(capacity < 0 ? 0 : capacity, ttl);
		gCapacity = capacity < 0 ? 0 : capacity;
	}

	public void setCapacity(int capacity) {
		synchronized (gMap) {
			gCapacity = capacity < 0 ? 0 : capacity;
			// Shrinking evicts from the oldest end until the count fits the new capacity.
			while (gCount > gCapacity)
				remove(gOldest.name);
		}
	}

	public int getCapacity() {
		return gCapacity;
	}

	static final class LRUNode extends PCache.PNode {
		LRUNode prev; LRUNode next;
		public LRUNode(String name, Object data) {
			super(name, data);
		}

		public String toString() {
			return super.toString() + "->" + next;
		}
	}

	protected PCache.PNode newPNode(String name, Object data) {
		return new LRUNode(name, data);
	}


	protected void policyPut(PCache.PNode r, boolean insert) {
		LRUNode p = (LRUNode)r;
		if (gNewest == null) {
			gOldest = p;
			gNewest = p;
			if (insert)
				gCount ++;
		}
		else {
			p.prev = gNewest;
			p.next = null;
			gNewest.next = p;
			gNewest = p;
			if (insert)
				gCount ++;
		}
		// With capacity 2, a third insert makes gCount 3, so the head entry is removed.
		if (gCount > gCapacity) {
			++gReplacements;
			remove(gOldest.name);
		}
	}


	protected void policyAccess(PCache.PNode q) {
		LRUNode p = (LRUNode)q;
		// move to gNewest
		if (p == gNewest)
			return;

		if (p.prev!=null)
			p.prev.next = p.next;
		if (p.next!=null)
			p.next.prev = p.prev;
		// The head moves forward before p is relinked, so it never points at p once p has become
		// the tail.
		if (p==gOldest)
			gOldest = gOldest.next;

		p.prev = gNewest;
		p.next = null;
		gNewest.next = p;
		gNewest = p;
	}

	protected void policyRemove(PCache.PNode q) {
		LRUNode p = (LRUNode)q;
		if (p==gNewest) {
			gNewest = p.prev;
			if (gNewest != null)
				gNewest.next = null;
			else
				gOldest = null;
		} else
		if (p == gOldest) {
			gOldest = p.next;
			gOldest.prev = null;
		} else {
			if (p.prev!=null)
				p.prev.next = p.next;
			if (p.next!=null)
				p.next.prev = p.prev;
		}

		gCount--;
	}

	public int size() {
		return gCount;
	}
	
	// the cache is ordered by last access, so we search until we reach the first entry
	// which is not stale
	protected void expireStaleEntries(long ttl) {
		// The loop can still follow p.next after policyRemove, because policyRemove does not clear
		// the removed node's own prev and next links.
		for (LRUNode p=gOldest; p!=null; p=p.next) {
			synchronized (gMap) {
				if (p.lastAccess < System.currentTimeMillis()-ttl) {
					// Expiration is counted only when the map still held this very node, so nodes
					// removed or replaced elsewhere are not removed twice.
					if (gMap.remove(p.name, p)) {
						++gExpirations;
						policyRemove(p);
					}
				} else
					break;
			}
		}
	}

	public String toString() {
		return gCount + "\n" + gOldest + "\n" + super.toString();
	}
}
