package com.ibm.CORBA.iiop;

/**
 * What servant_preinvoke hands to a stub for one local call.
 */
public abstract class ServantObject extends org.omg.CORBA.portable.ServantObject
{
    public Object tie;

    /** The proxy invocation of the enclosing local call, restored by servant_postinvoke. */
    public ServantObject previousProxy;

    public Object localRequest;

    public boolean byProxy;

    public boolean typeMismatch;

    public abstract ServantObject getLocalServantObject();
}
