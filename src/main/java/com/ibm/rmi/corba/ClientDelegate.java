/*
 * Serves as the delegate of a stub or reference. It holds the reference's IOR and passes each
 * remote operation to the ORB that orb.getTransport() returns. remote() stringifies the current
 * target IOR (the forwarded one if set, else the original), turns it into that ORB's reference,
 * and caches the reference until the target object changes. is_a is answered locally from type ids
 * when it can. Equality and hashing go by the stringified IOR, and duplicate and release do no
 * reference counting.
 */
package com.ibm.rmi.corba;

import com.ibm.CORBA.iiop.ClientRequest;
import com.ibm.CORBA.iiop.ClientResponse;
import com.ibm.CORBA.iiop.IOR;

import java.util.Arrays;

import org.omg.CORBA.Context;
import org.omg.CORBA.ContextList;
import org.omg.CORBA.ExceptionList;
import org.omg.CORBA.NVList;
import org.omg.CORBA.NamedValue;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;

/**
 * The delegate of a reference: remote operations go over IIOP through the transport's reference
 * for the located IOR.
 */
public class ClientDelegate extends org.omg.CORBA.portable.Delegate
{
    protected ORB orb;

    protected IOR ior;

    /** Set after a forward; remote calls then go there. */
    protected IOR locatedIOR;

    private IOR remoteIOR;

    /**
     * Cached together with remoteIOR; both change only under the lock of remote().
     */
    private ObjectImpl remote;

    public void setOrb(ORB orb)
    {
        this.orb = orb;
    }

    public void unmarshal(IOR ior)
    {
        this.ior = ior;
        // A new IOR drops any forward, so remote() goes to the new one.
        locatedIOR = null;
    }

    public IOR marshal()
    {
        return ior;
    }

    /**
     * The transport's reference for the located IOR, made once per IOR.
     */
    private synchronized ObjectImpl remote()
    {
        IOR target = locatedIOR != null ? locatedIOR : ior;
        if (target == null)
        {
            throw new org.omg.CORBA.OBJECT_NOT_EXIST("The object has no IOR.", 0,
                                                     org.omg.CORBA.CompletionStatus.COMPLETED_NO);
        }
        // Compared by identity: a new IOR object, even an equal one, makes a new transport
        // reference.
        if (target != remoteIOR)
        {
            // Goes through the string form, so the transport parses the IOR itself; the first call
            // may also create the transport ORB.
            remote = (ObjectImpl) orb.getTransport().string_to_object(target.stringify());
            remoteIOR = target;
        }
        return remote;
    }

    public boolean is_a_byRepid(org.omg.CORBA.Object self, String repositoryId)
    {
        // Checked without a remote call: first the IOR's type id, then the ids the stub itself
        // lists.
        return (ior != null && repositoryId.equals(ior.getTypeId()))
               || (self instanceof ObjectImpl && Arrays.asList(((ObjectImpl) self)._ids()).contains(repositoryId));
    }

    public boolean is_a_byServer(org.omg.CORBA.Object self, String repositoryId)
    {
        return remote()._is_a(repositoryId);
    }

    public boolean is_a(org.omg.CORBA.Object self, String repositoryId)
    {
        // The server is asked only when the local check fails.
        return is_a_byRepid(self, repositoryId) || is_a_byServer(self, repositoryId);
    }

    public boolean non_existent(org.omg.CORBA.Object self)
    {
        return remote()._non_existent();
    }

    public org.omg.CORBA.Object get_interface_def(org.omg.CORBA.Object self)
    {
        ObjectImpl remote = remote();
        // Called on the transport reference's own delegate, so the answer comes from that ORB.
        return remote._get_delegate().get_interface_def(remote);
    }

    public OutputStream request(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {
        return remote()._request(operation, responseExpected);
    }

    public InputStream invoke(org.omg.CORBA.Object self, OutputStream output)
        throws ApplicationException, RemarshalException
    {
        return remote()._invoke(output);
    }

    public void releaseReply(org.omg.CORBA.Object self, InputStream input)
    {
        remote()._releaseReply(input);
    }

    public org.omg.CORBA.Request request(org.omg.CORBA.Object self, String operation)
    {
        return remote()._request(operation);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected)
    {
        return createRequest(self, operation, responseExpected, null);
    }

    public ClientRequest createRequest(org.omg.CORBA.Object self, String operation, boolean responseExpected,
                                       org.omg.CORBA.Request request)
    {
        // The output stream comes from request(), so it belongs to the transport reference current
        // at this moment.
        return new ClientRequest(operation, responseExpected, request, request(self, operation, responseExpected));
    }

    /**
     * Sends the request; a user exception comes back in the ClientResponse.
     */
    public ClientResponse invoke(ClientRequest request) throws RemarshalException
    {
        try
        {
            // RemarshalException passes to the caller; only ApplicationException becomes a
            // response.
            return new ClientResponse(remote()._invoke(request.getOutputStream()), null);
        }
        catch (ApplicationException e)
        {
            // With the exception set, the response's getInputStream gives the exception's stream,
            // from which the caller reads the user exception.
            return new ClientResponse(null, e);
        }
    }

    public org.omg.CORBA.Object duplicate(org.omg.CORBA.Object self)
    {
        // No reference counting: the same object serves as its own duplicate.
        return self;
    }

    public void release(org.omg.CORBA.Object self)
    {
        // References are released by the garbage collector.
    }

    public boolean is_equivalent(org.omg.CORBA.Object self, org.omg.CORBA.Object rhs)
    {
        if (self == rhs)
        {
            return true;
        }
        // Only references whose delegates hold IORs are compared; with a null IOR on either side
        // the result is false unless both are the same object.
        if (ior == null || !(rhs instanceof ObjectImpl)
            || !(((ObjectImpl) rhs)._get_delegate() instanceof ClientDelegate))
        {
            return false;
        }
        IOR other = ((ClientDelegate) ((ObjectImpl) rhs)._get_delegate()).marshal();
        // Equal string forms mean the same type id, host, port and key, since stringify writes
        // only these.
        return other != null && ior.stringify().equals(other.stringify());
    }

    public int hash(org.omg.CORBA.Object self, int maximum)
    {
        int h = ior == null ? 0 : ior.stringify().hashCode();
        // h is read as unsigned and taken modulo maximum + 1 in long, so a maximum of
        // Integer.MAX_VALUE cannot overflow: h = -1 with maximum 9 gives 4294967295 % 10 = 5,
        // which lies in 0..9.
        return (int) ((h & 0xFFFFFFFFL) % (maximum + 1L));
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                                NVList arguments, NamedValue result)
    {
        // DII requests are made on the transport reference, so they go out through that ORB.
        return remote()._create_request(ctx, operation, arguments, result);
    }

    public org.omg.CORBA.Request create_request(org.omg.CORBA.Object self, Context ctx, String operation,
                                                NVList arguments, NamedValue result, ExceptionList exceptions,
                                                ContextList contexts)
    {
        return remote()._create_request(ctx, operation, arguments, result, exceptions, contexts);
    }
}
