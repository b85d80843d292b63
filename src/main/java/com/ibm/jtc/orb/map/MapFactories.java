package com.ibm.jtc.orb.map;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Makers of the maps a cache is kept in.
 */
public enum MapFactories
{
    /** Safe for concurrent use; keys are held weakly. */
    CONCURRENT_WEAK
    {
        public Map create(int initialCapacity)
        {
            return Collections.synchronizedMap(new WeakHashMap(initialCapacity));
        }
    };

    public abstract Map create(int initialCapacity);
}
