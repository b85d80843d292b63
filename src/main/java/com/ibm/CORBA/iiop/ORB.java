package com.ibm.CORBA.iiop;

import java.net.InetAddress;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * The ORB a program creates. It has no listener of its own: servants connected here are reached in
 * this process, and other references over IIOP through the transport.
 */
public class ORB extends com.ibm.rmi.corba.ORB
{
    private final ServerDelegate serverDelegate = new ServerDelegate(getSubcontractRegistry());

    /**
     * Exports an ObjectImpl servant, or a javax.rmi.CORBA.Tie, and gives it a new delegate.
     */
    public void connect(org.omg.CORBA.Object servant)
    {
        ObjectImpl object = (ObjectImpl) ServerDelegate.corbaObject(servant);
        com.ibm.rmi.IOR ior = new com.ibm.rmi.IOR(this,
                                                  object._ids()[0],
                                                  InetAddress.getLoopbackAddress().getHostAddress(),
                                                  0,
                                                  serverDelegate.export(servant));
        ClientDelegate delegate = new ClientDelegate();
        delegate.setOrb(this, ior, servant, serverDelegate);
        object._set_delegate(delegate);
    }

    public void disconnect(org.omg.CORBA.Object servant)
    {
        serverDelegate.unexport(servant);
        ((ClientDelegate) ((ObjectImpl) ServerDelegate.corbaObject(servant))._get_delegate()).unexport();
    }

    public org.omg.CORBA.Object string_to_object(String str)
    {
        com.ibm.rmi.IOR ior = com.ibm.rmi.IOR.parse(this, str);
        ObjectKey key = ior.getProfile().getObjectKeyObject();
        ServerSubcontract ssc = getSubcontractRegistry().getServerSubcontract(key);
        Object servant = ssc == null ? null : ssc.getServant(key);
        ClientDelegate delegate = new ClientDelegate();
        if (servant != null)
        {
            delegate.setOrb(this, ior, servant, ssc);
        }
        else
        {
            delegate.setOrb(this, ior);
        }
        return new Reference(ior.getTypeId(), delegate);
    }

    public String object_to_string(org.omg.CORBA.Object obj)
    {
        return objectToIOR(obj).stringify();
    }

    /**
     * A reference made by string_to_object, answering its IOR's type id.
     */
    private static final class Reference extends ObjectImpl
    {
        private final String[] ids;

        Reference(String typeId, ClientDelegate delegate)
        {
            ids = new String[] { typeId };
            _set_delegate(delegate);
        }

        public String[] _ids()
        {
            return ids.clone();
        }
    }
}
