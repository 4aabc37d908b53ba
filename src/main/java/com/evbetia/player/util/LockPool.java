/*
 * Hands out a read-write lock per string key from one static map, creating it on first use and
 * dropping it once every caller that locked the key has unlocked it.
 */
package com.evbetia.player.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockPool {
	public static Map<String,RefLock> lockMap = new HashMap<String,RefLock>();
	
	public static class RefLock extends ReentrantReadWriteLock {
		public static final long serialVersionUID = 1L;

		public int refCount = 0;

		private RefLock() {}
	}
	
	public void lockRead(String s) {
		lock(s,true);
	}
	
	public void lockWrite(String s) {
		lock(s,false);
	}
	
	public void unlockRead(String s) {
		unlock(s,true);
	}
	
	public void unlockWrite(String s) {
		unlock(s,false);
	}
	
	public void lock(String s, boolean readLock) {
		RefLock r = null;
		synchronized(lockMap) {
			r = lockMap.get(s);//GuardedBy(lockMap)
			if(r == null) {
				r = new RefLock();
				//GuardedBy(lockMap)
				lockMap.put(s, r);
			}
			// Counted before blocking on the lock, so a waiting caller keeps the entry in the map
			// and later callers share the same lock.
			r.refCount++;
		}
		
		if(readLock) {
			r.readLock().lock();
		} else {
			r.writeLock().lock();
		}
	}
	
	/**
	 * Must pair with an earlier lock call on the same key and of the same kind, made by the same
	 * thread.
	 */
	public final void unlock(String s, boolean readLock) {
		synchronized(lockMap) {
			RefLock r = lockMap.get(s);//GuardedBy(lockMap)
			r.refCount--;
			if(r.refCount <= 0) {
				lockMap.remove(s); //GuardedBy(lockMap)
			}
			
			if(readLock) {
				r.readLock().unlock();
			} else {
				r.writeLock().unlock();
			}
		}		
	}
}
