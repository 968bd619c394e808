/*
 * Thread-safe key-value store backed by a ConcurrentHashMap; set replaces any existing value for a
 * key. The map rejects null keys and values, so set, get, exists and delete throw
 * NullPointerException on null. getKeys and getValues return live views of the map, not copies.
 */
package com.zenmevia.android.sms.util;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Cache<TKey, TValue> {

  private ConcurrentHashMap<TKey, TValue> cache;
  
  public Cache() {
    cache = new ConcurrentHashMap<TKey, TValue>();
  }
  
  public void set(TKey key, TValue value) { 
    cache.put(key, value);
  }
  
  public TValue get(TKey key) {
    return cache.get(key);
  }
  
  public boolean exists(TKey key) {
    return cache.containsKey(key);
  }
  
  public void delete(TKey key) {
    cache.remove(key);
  }
  
  public void flush() {
    cache.clear();
  }
  
  public Set<TKey> getKeys() {
    // called through AbstractMap so the generic Set-returning keySet() is bound
    return ((AbstractMap<TKey, TValue>) cache).keySet();
  }
  
  public Collection<TValue> getValues() {
    return cache.values();
  }
}
