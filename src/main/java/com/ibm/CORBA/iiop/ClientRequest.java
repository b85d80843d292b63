package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.OutputStream;

/**
 * One request made by createRequest; its arguments are written into getOutputStream().
 */
public class ClientRequest
{
    private final String operation;

    private final boolean responseExpected;

    private final org.omg.CORBA.Request request;

    private final OutputStream output;

    public ClientRequest(String operation, boolean responseExpected, org.omg.CORBA.Request request,
                         OutputStream output)
    {
        this.operation = operation;
        this.responseExpected = responseExpected;
        this.request = request;
        this.output = output;
    }

    public String getOperation()
    {
        return operation;
    }

    public boolean isResponseExpected()
    {
        return responseExpected;
    }

    /** The DII request this one was made for, or null. */
    public org.omg.CORBA.Request getRequest()
    {
        return request;
    }

    public OutputStream getOutputStream()
    {
        return output;
    }
}
