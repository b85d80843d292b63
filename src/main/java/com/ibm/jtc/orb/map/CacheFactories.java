package com.ibm.jtc.orb.map;

/**
 * Makers of caches over the maps of MapFactories.
 */
public enum CacheFactories
{
    /** Values are held softly. */
    CONCURRENT_SOFT;

    public ConcurrentCache create(MapFactories maps, int initialCapacity, int concurrencyLevel)
    {
        return new ConcurrentCache(maps.create(initialCapacity));
    }
}
