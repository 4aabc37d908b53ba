/*
 * Records GL object handles in sets grouped by a name string, and allows changes only from one
 * thread. Each GL wrapper adds a handle when it creates an object and removes it when it deletes
 * one, so the remaining count shows objects not yet freed. setVerifyThread must be called before
 * any add or remove, because both methods reject any thread other than the stored one.
 */
package com.evbetia.player.ui.component.opengl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AllocationTracker {
    
    /**
     * Keyed by the caller's class name. A set ignores a duplicate handle, so adding the same
     * handle twice counts it once.
     */
    Map<String, Set<Integer>> nameToHandles = new HashMap<String, Set<Integer>>(16);

    Thread verifyThread;

    public void setVerifyThread(Thread verifyThread) {
        this.verifyThread = verifyThread;
    }
    
    /**
     * The set for a name is created the first time that name is added.
     */
    public void addAllocation(String name, int handle) {
        if (Thread.currentThread() != verifyThread) {
            throw new RuntimeException("wrong allocation thread, exprected " + verifyThread.getName() + 
                    " got " + Thread.currentThread().getName());
        }
        Set<Integer> allocSet = nameToHandles.get(name);
        if (allocSet == null) {
            allocSet = new HashSet<Integer>(16);
            nameToHandles.put(name, allocSet);
        }
        allocSet.add(handle);
    }

    public void removeAllocation(String name, int handle) {
        if (Thread.currentThread() != verifyThread) {
            throw new RuntimeException("wrong delete thread, exprected " + verifyThread.getName() + 
                    " got " + Thread.currentThread().getName());
        }
        // A name or handle that was never added is ignored. An emptied set stays in the map but
        // adds 0 to the size.
        Set<Integer> allocSet = nameToHandles.get(name);
        if (allocSet != null) {
            allocSet.remove(handle);
        }
    }

    public void clearAll() {
        nameToHandles.clear();
    }

    /**
     * Returns the internal map itself, so any change the caller makes to it changes the tracker.
     */
    public Map<String, Set<Integer>> getAllocations() {
        return nameToHandles;
    }
    /**
     * Sums the sets across all names, e.g. {"GlTexture": {3, 5}, "GLStripe2d": {7}} gives 3.
     */
    public int getAllocationsSize() {
        int size = 0;
        for (Set<Integer> allocations: nameToHandles.values()) {
            size += allocations.size();
        }
        return size;
    }
}
