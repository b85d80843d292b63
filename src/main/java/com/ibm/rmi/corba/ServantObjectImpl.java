package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ORB;
import com.ibm.CORBA.iiop.ServantObject;

/**
 * The local servant record of a delegate, with its request count, or the record of one call on it.
 */
public class ServantObjectImpl extends ServantObject
{
    private final ServantObjectImpl local;

    private int requestCount;

    /** Set when the ServerDelegate's doPreinvoke ran for this call; cookie is what it returned. */
    public boolean preinvoked;

    public Object cookie;

    public ServantObjectImpl(ORB orb)
    {
        local = this;
    }

    public ServantObjectImpl(ORB orb, ServantObjectImpl local)
    {
        this.local = local;
        tie = local.tie;
    }

    public ServantObject getLocalServantObject()
    {
        return local;
    }

    public synchronized int requestCount()
    {
        return requestCount;
    }

    public synchronized int incrementRequestCounter()
    {
        return ++requestCount;
    }

    public synchronized int decrementRequestCounter()
    {
        return --requestCount;
    }
}
