package com.ibm.rmi;

import com.ibm.CORBA.iiop.ObjectKey;

/**
 * The IIOP profile of an IOR: where the object is and its key there.
 */
public class Profile
{
    private final String host;

    private final int port;

    private final ObjectKey key;

    public Profile(String host, int port, ObjectKey key)
    {
        this.host = host;
        this.port = port;
        this.key = key;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public ObjectKey getObjectKeyObject()
    {
        return key;
    }
}
