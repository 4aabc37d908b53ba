package com.evbetia.player.util;

import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.util.function.SupplierEx;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Collection maintaining actual reference count of entry values allowing to detect duplicates and unique objects.
 * All <code>reference</code> calls must be balanced with corresponding <code>release</code> by same key.
 * 
 * @param <K> - key object type
 * @param <V> - stored objects type
 */
public class RefCountMap<K, V> {
  /**
   * Pairs a stored value with its number of outstanding references. The count starts at 0 and
   * reference() raises it.
   */
  public static class RefCount<T> {
    public T value;
    public int count;

    public RefCount(T value) {
      this.value = value;
    }

    public int increment() {
      return ++count;
    }

    /**
     * The count never goes below zero. An unbalanced call is logged and reports 0.
     */
    public int decrement() {
      if (count > 0) {
        --count;
        return count;
      }
      AppContext.logger().wtf(this, "can't decrement 0");
      return 0;
    }
  }

  /**
   * Reference that calls <code>RefCountMap.release</code> automatically on close.
   * 
   * @param <K> - key object type
   * @param <V> - stored objects type
   */
  public static class RefCountReference<K, V> implements Reference<V>, AutoCloseable {
    public K key;
    public RefCountMap<K, ? super V> map;
    public V value;

    /**
     * Created only by getReference, so value is whatever reference() returned for key, which may
     * be null.
     */
    private RefCountReference(RefCountMap<K, ? super V> map, K key, V value) {
      this.key = key;
      this.map = map;
      this.value = value;
    }

    /**
     * Decrement reference count and or call remove if reference count reaches zero.
     */
    @Override
    public void close() {
      // Clearing map makes any later close a no-op, so each wrapper releases its count at most
      // once.
      if (map != null) {
        map.release(key, value);
        value = null;
        map = null;
      }
    }

    /**
     * Get reference key.
     */
    public K getKey() {
      return key;
    }

    /**
     * Get reference value.
     */
    @Override
    public V getValue() {
      return value;
    }
  }

  /**
   * Callback executed when value is created.
   * 
   * @param value - created value
   */
  public void onCreate(V value) {
  }

  /**
   * Callback executed when value is removed.
   * 
   * @param value - removed value
   */
  public void onRemove(V value) {
  }

  /**
   * Concurrent so the read methods can run without the refs lock. Every write to either map
   * happens while holding refs, which keeps the two maps in step.
   */
  private final Map<K, V> entries = new ConcurrentHashMap<>();
  /**
   * Accessed only inside synchronized (refs). This object is also the lock guarding every change
   * to both maps.
   */
  private final Map<K, RefCount<V>> refs = new HashMap<>();

  /**
   * Get unmodifiable value collection.
   */
  public Collection<V> values() {
    return Collections.unmodifiableCollection(entries.values());
  }

  /**
   * Get unmodifiable key collection.
   */
  public Set<K>keys() {
    return Collections.unmodifiableSet(entries.keySet());
  }

  /**
   * Get unmodifiable entry set.
   */
  public Collection<Map.Entry<K, V>> entrySet() {
    return Collections.unmodifiableCollection(entries.entrySet());
  }

  /**
   * Check if collection contains entry for key.
   */
  public boolean containsKey(K key) {
    return entries.containsKey(key);
  }

  /**
   * Get value for specified key.
   */
  public V get(K key) {
    return entries.get(key);
  }

  /**
   * Clear collection.
   */
  public void clear() {
    // Drops all counts without calling onRemove. Later release calls for the dropped keys throw.
    synchronized (refs) {
      refs.clear();
      entries.clear();
    }
  }

  /**
   * Get collection size.
   */
  public int size() {
    return entries.size();
  }

  /**
   * Check if collection is empty.
   */
  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * Add new entry to the collection or increment reference count for it if entry is exist.
   * Do not allow to reference null.
   * 
   * @param key - key
   * @param supplier - supplier to crate new object if it doesn't exists in collection.
   * 
   * @return stored value, or null if supplier returned null
   */
  @SuppressWarnings("unchecked")
  public <R extends V, E extends Throwable> R reference(K key, SupplierEx<R, E> supplier) throws E {
    // Lookup and insert share one lock, so concurrent callers with the same key trigger a single
    // supplier call and get the same instance. The supplier and onCreate run while the lock is
    // held.
    synchronized (refs) {
      RefCount<V> refObj = refs.get(key);
      R value;

      if (refObj == null) {
        value = supplier.get();
        // A null result stores nothing and takes no count.
        if (value == null) {
          return null;
        }

        // Runs before the value is put in entries. If it throws, nothing is stored.
        onCreate(value);

        entries.put(key, value);
        refObj = new RefCount<>(value);
        refs.put(key, refObj);
      } else {
        value = (R) refObj.value;
      }
      // The first reference leaves count at 1, and each further call for the key adds one.
      refObj.increment();
      return value;
    }
  }

  /**
   * Release value and removes it from collection when last reference released.
   * Returns null for null reference if key doesn't exist, otherwise throws IllegalArgumentException if key doesn't
   * exists or incorrect passed a value.
   * 
   * @param key - key
   * @param value - valid reference value or null
   * 
   * @return previously stored entry
   */
  @SuppressWarnings("unchecked")
  public <R extends V> R release(K key, R value) {
    synchronized (refs) {
      if (value != null) {
        RefCount<V> refObj = refs.get(key);

        if (refObj == null) {
          throw new IllegalArgumentException("value not found for key " + key);
        } else if (refObj.value != value) {
          throw new IllegalArgumentException("value mismatch for key " + key);
        }

        R ret = (R) refObj.value;

        refObj.decrement();

        // On the last release the entry leaves both maps. onRemove runs after removal and still
        // under the lock.
        if (refObj.count == 0) {
          // clear
          refs.remove(key);
          entries.remove(key);

          onRemove(ret);
        }

        return ret;
      } else if (refs.containsKey(key)) {
        throw new IllegalArgumentException("incorrect null value");
      }
    }
    return null;
  }

  /**
   * Get reference wrapping object for generic reference usage.
   * 
   * @param key - key
   * @param supplier - supplier to crate new object if it doesn't exists in collection.
   * 
   * @return closeable reference object allowing to release it when no longer needed
   */
  @SuppressWarnings("unchecked")
  public <R extends V, E extends Throwable> RefCountReference<K, R> getReference(K key, SupplierEx<R, E> supplier) throws E {
    // If the supplier returns null, the wrapper holds null, and closing it goes through the null
    // branch of release.
    return new RefCountReference<K, R>(this, key, reference(key, supplier));
  }

  @Override
  public boolean equals(Object obj) { 
    if (obj instanceof RefCountMap) {
      // Compares key-to-value contents only, not reference counts.
      return entries.equals(((RefCountMap<?, ?>) obj).entries);
    }
    return false;
  }

  @Override
  public String toString() {
    return entries.toString();
  }
}
