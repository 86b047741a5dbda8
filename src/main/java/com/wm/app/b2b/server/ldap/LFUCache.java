package com.wm.app.b2b.server.ldap;

import java.util.Random;

// Least Frequently Used replacement
// Use a heap structure for O(log n) replacement policy implementation
public class LFUCache extends PCache {

	private static final Random gRandom = new Random();

	/**
	 * Heap array ordered by count with the most used node at index 0; one spare slot beyond
	 * capacity holds a node that is about to be evicted.
	 */
	protected LFUNode gNodes[];
	protected int gCount = 0;

	public LFUCache(int capacity) throws IllegalArgumentException {
		this(capacity, 0);
	}

	public LFUCache(int capacity, long ttl) throws IllegalArgumentException {
		super(capacity, ttl);
		// The extra slot is the freebie that getCapacity subtracts.
		gNodes = new LFUNode[capacity+1];
	}

	public void setCapacity(int capacity) {
		if (capacity <= 0)
			throw new IllegalArgumentException();

		synchronized (gMap) {
			// new nodes
			LFUNode nn[] = new LFUNode[capacity+1];

			// decrease size
			if (capacity < gNodes.length-1)
				while ( gCount > nn.length-1 )
					remove(gNodes[gCount-1].name);

			// copy nodes over
			System.arraycopy(gNodes, 0, nn, 0, gCount);
			gNodes = nn; nn = null;
		}
	}

	public int getCapacity() {
		// always trying to maintain a freebie
		return gNodes.length-1;
	}

	static final class LFUNode extends PCache.PNode {
		// direct field access
		int count = 1, idx;
		
		public LFUNode(String name, Object data) {
			super(name, data);
		}
	}

	protected PCache.PNode newPNode(String name, Object data) {
		return new LFUNode(name, data);
	}


	protected void policyPut(PCache.PNode r, boolean insert) {
		LFUNode p = (LFUNode)r;

		// Below capacity the node goes into the next free slot; that slot is only claimed when
		// insert is true.
		if (gCount < gNodes.length-1) 
		{
			gNodes[gCount] = p;
			p.idx = gCount;
			if (insert)
				gCount++;
		}
		else
		{
			++gReplacements;

			// choose one to replace
			int idx = gRandom.nextInt(gCount);
			LFUNode q = gNodes[idx];
			gNodes[idx] = p;
			p.idx = idx;
			// The new node's count may be lower than the one it replaced, so it sifts down.
			decrease_key(idx);

			// store the unused node at end
			gNodes[gCount] = q;
			q.idx = gCount;
			increase_key(gCount);

			// remove disposable node
			remove(gNodes[gCount].name);
		}
	}
	
	protected void policyAccess(PCache.PNode q) {
		// increase use counter
		LFUNode p = (LFUNode)q;
		// An access can only raise the count, so only an upward sift is needed.
		p.count++;

		// increase priority
		increase_key(p);
	}

	protected void policyRemove(PCache.PNode p) {
		delete_key((LFUNode)p);
	}

	public int size() {
		return gCount;
	}

	// heap-ordered priority queue logic

	protected final int parent(int k) { return (k-1)/2; }
	protected final int left(int k) { return 2*k+1; }
	protected final int right(int k) { return 2*(k+1); }

	// "bubble-up"
	protected final LFUNode increase_key(int k) {
		LFUNode p = gNodes[k];

		int par; // parent's index

		// Moves parents down until p fits, updating idx on each node so delete_key can find it
		// later.
		while (k > 0 && p.count > gNodes[(par=parent(k))].count) {
			gNodes[k] = gNodes[par];
			gNodes[k].idx = k;
			k = par;
		}
		gNodes[k] = p;
		gNodes[k].idx = k;
		return p;
	}

	protected final int increase_key(LFUNode p) {
		int k = p.idx;
		return increase_key(k).idx;
	}

	protected final void delete_key(int k) {
		LFUNode p = gNodes[k];

		// put last at location of deleted
		if (k != gCount) {
			gNodes[k] = gNodes[gCount-1];
			gNodes[k].idx = k;

			// clear the vacated slot
			gNodes[gCount-1] = null;

			// count down and reheapify
			gCount--;
			if (k != gCount)
				decrease_key(k);

		} else {
			gNodes[gCount] = null;
		}
	}

	protected final void delete_key(LFUNode p) {
		delete_key(p.idx);
	}

	// "bubble-down" 
	protected final LFUNode decrease_key(int k) {
		LFUNode p = gNodes[k];

		int l;
		while (( l = left(k)) < gCount) {
			int r = right(k);
			// On equal counts the right child is chosen.
			int child = (r < gCount && gNodes[l].count <= gNodes[r].count) ? r : l;
			if (p.count >= gNodes[child].count)
				break;
			// switch in order to find next child
			gNodes[k] = gNodes[child];
			gNodes[k].idx = k;
			k = child;

		}
		gNodes[k] = p;
		gNodes[k].idx = k;
		return p;
	}

	protected final int decrease_key(LFUNode p) {
		int k = p.idx;
		return decrease_key(k).idx;
	}
	
	protected void expireStaleEntries(long ttl) {
		for (int i=0; i<gCount; i++) {
			synchronized (gMap) {
				LFUNode p = i < gCount ? gNodes[i] : null;
				if (p != null) {
					// uses lastAccess to evict stale entries
					if (p.lastAccess < System.currentTimeMillis()-ttl) {
						++gExpirations;
						gMap.remove(p.name);
						policyRemove(p);
					}
				}
			}
		}
	}
}
