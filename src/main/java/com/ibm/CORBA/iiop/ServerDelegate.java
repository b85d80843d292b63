package com.ibm.CORBA.iiop;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Exports the servants of one ORB under object keys in its SubcontractRegistry.
 */
public class ServerDelegate implements ServerSubcontract
{
    private final SubcontractRegistry registry;

    /** Keeps the key of every servant ever exported, so a servant exported again gets the key it had. */
    private final Map<Object, ObjectKey> keys = new IdentityHashMap<>();

    private final Map<ObjectKey, Object> servants = new HashMap<>();

    private final Map<ObjectKey, Integer> activeCalls = new HashMap<>();

    private final long prefix = new SecureRandom().nextLong();

    private long lastKey;

    public ServerDelegate(SubcontractRegistry registry)
    {
        this.registry = registry;
    }

    /**
     * Exports a servant (an ObjectImpl or a javax.rmi.CORBA.Tie) and returns its key.
     */
    public synchronized ObjectKey export(Object servant)
    {
        ObjectKey key = keys.get(corbaObject(servant));
        if (key == null)
        {
            key = new ObjectKey(ByteBuffer.allocate(16).putLong(prefix).putLong(++lastKey).array());
            keys.put(corbaObject(servant), key);
        }
        servants.put(key, servant);
        registry.register(key, this);
        return key;
    }

    public synchronized void unexport(Object servant)
    {
        ObjectKey key = keys.get(corbaObject(servant));
        servants.remove(key);
        registry.remove(key);
    }

    public synchronized Object getServant(ObjectKey key)
    {
        return servants.get(key);
    }

    /**
     * Begins a local call on tie; the returned cookie goes to doPostinvoke.
     */
    public synchronized Object doPreinvoke(Object tie, String operation)
    {
        ObjectKey key = keys.get(tie);
        if (key == null || !servants.containsKey(key))
        {
            throw new org.omg.CORBA.OBJECT_NOT_EXIST("The servant of " + operation + " is not exported.",
                                                     0, org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        activeCalls.merge(key, 1, Integer::sum);
        return key;
    }

    public synchronized void doPostinvoke(Object tie, String operation, Object reply, Object cookie,
                                          Throwable exception)
    {
        activeCalls.computeIfPresent((ObjectKey) cookie, (key, count) -> count == 1 ? null : count - 1);
    }

    /** The number of local calls running on the servant exported under key. */
    public synchronized int activeCalls(ObjectKey key)
    {
        return activeCalls.getOrDefault(key, 0);
    }

    static Object corbaObject(Object servant)
    {
        return servant instanceof javax.rmi.CORBA.Tie ? ((javax.rmi.CORBA.Tie) servant).thisObject() : servant;
    }
}
