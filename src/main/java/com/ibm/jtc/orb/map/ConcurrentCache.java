/*
 * Hands out one FutureEntry per key, through which callers share a value held softly.
 */
package com.ibm.jtc.orb.map;

import java.util.Map;

public class ConcurrentCache implements Cache
{
    private final Map entries;

    ConcurrentCache(Map entries)
    {
        this.entries = entries;
    }

    /**
     * The value held for the key, else the FutureEntry stored under it.
     */
    public Object get(Object key)
    {
        FutureEntry entry;
        // Holding the map's lock makes lookup and insert one step, so two threads never store
        // different entries for the same key.
        synchronized (entries)
        {
            entry = (FutureEntry) entries.get(key);
            if (entry == null)
            {
                entry = new FutureEntry();
                entries.put(key, entry);
            }
        }
        Object value = entry.get();
        return value == null ? entry : value;
    }
}
