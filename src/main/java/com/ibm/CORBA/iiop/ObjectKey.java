/*
 * Wraps an IOR object key's bytes and copies them on the way in and out, so a key never changes
 * while it sits in a hash map.
 */
package com.ibm.CORBA.iiop;

import java.util.Arrays;

/**
 * The object key of an IOR profile, equal by content.
 */
public final class ObjectKey
{
    private final byte[] bytes;

    public ObjectKey(byte[] bytes)
    {
        this.bytes = bytes.clone();
    }

    public byte[] getBytes()
    {
        return bytes.clone();
    }

    public boolean equals(Object other)
    {
        return other instanceof ObjectKey && Arrays.equals(bytes, ((ObjectKey) other).bytes);
    }

    public int hashCode()
    {
        return Arrays.hashCode(bytes);
    }
}
