/*
 * Keeps a process-wide registry of named caches, each a Hashtable from key to value. The static
 * methods look up a cache by name in the shared `caches` table and pass the call on to that
 * instance; static put creates the cache on first use. Creating a Cache registers it at once, so a
 * second cache built under an existing name replaces the first in the registry. The static block
 * must run before any lookup, which class initialisation guarantees.
 */
package org.elrobex.util;

import java.util.Enumeration;
import java.util.Hashtable;

public final class Cache
  {
  // STATIC:
  // *************************************************************************
  // *************************************************************************
  
  private static Hashtable caches;         // holds name --> Cache
  
  public String getName()
    { return name; }
  
  public void put(Object key, Object value)
    { values.put(key, value); }
  
  public Object get(Object key)
    { return values.get(key); }
  
  public Enumeration getKeys()
    { return values.keys(); }
  
  public Enumeration getElements()
    { return values.elements(); }
  
  public void remove(Object key)
    { values.remove(key); }

  public static Cache getCache(String cacheName)
    {
    // Hashtable.get throws NullPointerException on a null key, so a null name is answered with
    // null here instead.
    if(cacheName == null) return null;
    return (Cache)caches.get(cacheName);
    } // /getCache
    
  public static Object get(String cacheName, Object key)
    {
    Cache cache = (Cache)caches.get(cacheName);
    if(cache == null) { return null; }
    return cache.get(key);
    } // /get

  public static void put(String cacheName, Object key, Object value)
    {
    Cache cache = (Cache)caches.get(cacheName);
    if(cache == null)
      {
      cache = new Cache(cacheName);
      caches.put(cacheName, cache);
      }
    cache.put(key, value);
    } // /put

  public static void remove(String cacheName, Object key)
    {
    Cache cache = (Cache)caches.get(cacheName);
    if(cache == null) { return; }
    cache.remove(key);
    } // /remove

  /**
   * Returns the removed cache, or null if none was registered. The returned instance keeps its
   * entries but is no longer reachable by name.
   */
  public static Cache delete(String cacheName)
    {
    return (Cache)caches.remove(cacheName);
    } // /delete from caches

  // registers an existing cache under its own name
  public static void add(Cache cache)
    {
    // Lets a cache removed by delete be registered again; it replaces any cache now held under the
    // same name.
    caches.put(cache.getName(), cache);
    }


  // FIELDS:
  // *************************************************************************
  // *************************************************************************

  private String name;
  private Hashtable values;


  // CONSTRUCTORS:
  // *************************************************************************
  // *************************************************************************
  public Cache(String name)
    {
    values = new Hashtable();
    this.name = name;
    // Registration happens in the constructor, so `new Cache("x")` discards any earlier "x" cache
    // from the registry. A null name makes Hashtable.put throw.
    caches.put(name, this);
    }

  static
    {
    caches = new Hashtable();
    }
  }
