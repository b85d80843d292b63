package com.ibm.jtc.orb.map;

import java.lang.ref.SoftReference;

public interface Cache
{
    /**
     * The place of a value not yet held, shared by every thread asking for the same key.
     */
    final class FutureEntry
    {
        private SoftReference value;

        public synchronized Object get()
        {
            return value == null ? null : value.get();
        }

        /**
         * Stores the value if none is held yet and returns the one held.
         */
        public synchronized Object get(Object newValue)
        {
            Object held = get();
            if (held == null)
            {
                value = new SoftReference(newValue);
                held = newValue;
            }
            return held;
        }
    }
}
