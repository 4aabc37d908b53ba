/*
 * Wraps the root of a value tree with a read-write lock and change listeners. Child lookups and
 * path evaluation run the superclass code under the read lock, which is released in a finally
 * block. commitChanges runs one commit at a time on the listener list's monitor and passes the set
 * of changed nodes to the listeners. Callers that use lockRead or lockWrite directly must pair
 * each with unlockRead or unlockWrite on the same thread.
 */
package com.evbetia.player.model.script;

import com.evbetia.player.util.IListener;
import com.evbetia.player.util.WeakListenerList;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ValueTree extends ValueNode {

	ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	
	/**
	 * Only stored and returned here; nothing in this class reads it to change behaviour.
	 */
	volatile boolean supressErrors = false;
	
	ValueListenerList changeListeners = new ValueListenerList();
	

	/**
	 * Commits all pending model changes
	 */
	public boolean commitChanges() {
		return commitChanges(null);
	}
	
	@Override
	public boolean commitChanges(Set<ValueNode> changeset) {
		
		synchronized (changeListeners) {
			
			// A change set is only created when someone will consume it: with no listeners and a
			// null argument, the superclass gets null.
			boolean hasListeners = !changeListeners.isEmpty();
			
			if (hasListeners && changeset == null) {
				// create track list
				changeset = new HashSet<ValueNode>();
			}
			
			boolean result = super.commitChanges(changeset);
			// Listeners hear only about commits that report true, and they receive the same set
			// the superclass filled.
			if (result && hasListeners) {
				changeListeners.update(this, changeset);
			}

			return result;
			
		}
	}
	
	public synchronized void addListener(IValueListener listener) {
		changeListeners.addListener(listener);
	}
	
	public synchronized void removeListener(IValueListener listener) {
		changeListeners.removeListener(listener);
	}
	
	public ReentrantReadWriteLock.ReadLock lockRead() {
		ReentrantReadWriteLock.ReadLock rl = lock.readLock();
		rl.lock();
		return rl;
	}
	
	public void unlockRead() {
		lock.readLock().unlock();
	}
	
	public ReentrantReadWriteLock.WriteLock lockWrite() {
		ReentrantReadWriteLock.WriteLock wl = lock.writeLock();
		wl.lock();
		return wl;
	}
	
	public void unlockWrite() {
		lock.writeLock().unlock();
	}
	
	@Override
	public boolean hasChildren() {
		lockRead();
		try {
			return super.hasChildren();
		} finally {
			unlockRead();
		}
	}
	
	@Override
	public ValueNode getChild(String id) {
		lockRead();
		
		try {
			return super.getChild(id);
		} finally {
			unlockRead();
		}
	}
	
	@Override
	public boolean hasChild(String id) {
		lockRead();
		try {
			return super.hasChild(id);
		} finally {
			unlockRead();
		}
	}
	

	@Override
	public EvalResult eval(String fullPath, String pathExpression, String[] pathChunks,
			int chunkIdx, int startOffset) {
		
		lockRead();
				
		try {
			return super.eval(fullPath, pathExpression, pathChunks, chunkIdx, startOffset);
		} finally {
			unlockRead();
		}
	}
	
	/**
	 * Builds a root whose single child named key holds the value, unlike singletonMap, which
	 * stores the value on the root itself and maps that root under key.
	 */
	public static ValueTree singleton(String key, Object value) {
		ValueTree pt = new ValueTree();
		pt.createChild(key).setValue(value);
		return pt;
	}
	
	public static Map<String, ValueTree> singletonMap(String key, Object value) {
		ValueTree pt = new ValueTree();
		pt.setValue(value);
		return Collections.singletonMap(key, pt);
	}

	public static interface IValueListener extends IListener<ValueTree, Set<ValueNode>> {
	}
	
	public static class ValueListenerList extends WeakListenerList<ValueTree, Set<ValueNode>> {
	}

	public boolean isSupressErrors() {
		return supressErrors;
	}

	public void setSupressErrors(boolean supressErrors) {
		this.supressErrors = supressErrors;
	}
	
}
