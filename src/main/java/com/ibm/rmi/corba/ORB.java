package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ServantObject;
import com.ibm.CORBA.iiop.SubcontractRegistry;
import com.ibm.rmi.pi.InterceptorManager;

import java.util.Properties;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * What a ClientDelegate asks of its ORB. IIOP and CDR are handed to the transport, an ORB of the
 * org.omg.CORBA.ORB.init kind made on first need.
 */
public class ORB
{
    private final SubcontractRegistry registry = new SubcontractRegistry();

    private final InterceptorManager interceptorManager = new InterceptorManager();

    private final ClientDelegate disconnectedDelegate = new ClientDelegate();

    private final ThreadLocal<ServantObject> proxyServantInvoke = new ThreadLocal<>();

    private org.omg.CORBA.ORB transport;

    public ORB()
    {
        disconnectedDelegate.setOrb(this);
    }

    public SubcontractRegistry getSubcontractRegistry()
    {
        return registry;
    }

    public InterceptorManager getInterceptorManager()
    {
        return interceptorManager;
    }

    /**
     * The delegate of disconnected servants: it has no IOR, so every remote operation raises
     * OBJECT_NOT_EXIST.
     */
    public ClientDelegate getDisconnectedDelegate()
    {
        return disconnectedDelegate;
    }

    /** The ServantObject of the local call running through a proxy on this thread. */
    public ServantObject getProxyServantInvoke()
    {
        return proxyServantInvoke.get();
    }

    public void setProxyServantInvoke(ServantObject so)
    {
        proxyServantInvoke.set(so);
    }

    /**
     * The IOR of one of our references, or of a transport reference through its string form.
     */
    public com.ibm.rmi.IOR objectToIOR(org.omg.CORBA.Object obj)
    {
        org.omg.CORBA.portable.Delegate delegate = ((ObjectImpl) obj)._get_delegate();
        if (delegate instanceof ClientDelegate)
        {
            return (com.ibm.rmi.IOR) ((ClientDelegate) delegate).marshal();
        }
        return com.ibm.rmi.IOR.parse(this, getTransport().object_to_string(obj));
    }

    public synchronized org.omg.CORBA.ORB getTransport()
    {
        if (transport == null)
        {
            // The transport's ORB starts on Java 17 only with this property set.
            System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
            transport = org.omg.CORBA.ORB.init(new String[0], new Properties());
        }
        return transport;
    }
}
