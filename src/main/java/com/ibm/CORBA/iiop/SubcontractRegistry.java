package com.ibm.CORBA.iiop;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server subcontracts of the objects exported in one ORB, by object key.
 */
public class SubcontractRegistry
{
    private final Map<ObjectKey, ServerSubcontract> subcontracts = new ConcurrentHashMap<>();

    public ServerSubcontract getServerSubcontract(ObjectKey key)
    {
        return subcontracts.get(key);
    }

    public void register(ObjectKey key, ServerSubcontract ssc)
    {
        subcontracts.put(key, ssc);
    }

    public void remove(ObjectKey key)
    {
        subcontracts.remove(key);
    }
}
