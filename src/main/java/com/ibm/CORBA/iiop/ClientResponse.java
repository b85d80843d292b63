package com.ibm.CORBA.iiop;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;

/**
 * The reply to a ClientRequest: its input stream, or the user exception it carried.
 */
public class ClientResponse
{
    private final InputStream input;

    private final ApplicationException exception;

    public ClientResponse(InputStream input, ApplicationException exception)
    {
        this.input = input;
        this.exception = exception;
    }

    public InputStream getInputStream()
    {
        return exception == null ? input : exception.getInputStream();
    }

    public ApplicationException getException()
    {
        return exception;
    }
}
