/*
 * Records GL handles by name so outstanding allocations can be listed or counted. Add and remove
 * must run on the thread given to setVerifyThread, otherwise a RuntimeException is thrown. Plain
 * HashMap and HashSet are used with no locking. clearAll and the getters skip the thread check,
 * and getAllocations returns the live map itself.
 */
package com.evbetia.player.platform.impl.ui.view.opengl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AllocationTracker {

	public Map<String, Set<Integer>> nameToHandles = new HashMap<String, Set<Integer>>(16);
	
	public Thread verifyThread;

	public void setVerifyThread(Thread verifyThread)
	{
		this.verifyThread = verifyThread;
	}
	
	public void addAllocation(String name, int handle)
	{
		// If no verify thread was set, this comparison fails on every thread and building the
		// message then throws NullPointerException instead.
		if (Thread.currentThread() != verifyThread)
		{
			throw new RuntimeException("wrong allocation thread, exprected " + verifyThread.getName() + " got " + Thread.currentThread().getName());
		}
		
		Set<Integer> allocations = nameToHandles.get(name);
		if (allocations == null)
		{
			allocations = new HashSet<Integer>(16);
			nameToHandles.put(name, allocations);
		}
		// Set semantics: adding the same handle twice under one name counts once.
		allocations.add(handle);
	}
	
	public void removeAllocation(String name, int handle)
	{
		if (Thread.currentThread() != verifyThread)
		{
			throw new RuntimeException("wrong delete thread, exprected " + verifyThread.getName() + " got " + Thread.currentThread().getName());
		}	
		
		Set<Integer> allocations = nameToHandles.get(name);
		if (allocations != null)
		{
			// Removing an unknown name or handle does nothing; a set emptied this way stays in the
			// map.
			allocations.remove(handle);
		}
	}

	public void clearAll()
	{
		nameToHandles.clear();
	}
	
	public Map<String, Set<Integer>> getAllocations()
	{
		return nameToHandles;
	}
	
	public int getAllocationsSize()
	{
		int size = 0;
		// Total across all names, e.g. two names holding 3 and 2 handles give 5.
		for (Set<Integer> allocations : nameToHandles.values())
		{
			size += allocations.size();
		}	
		return size;
	}
}
