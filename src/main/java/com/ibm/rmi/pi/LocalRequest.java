/*
 * Carries one in-process call through the portable interceptor points, serving as both the
 * ClientRequestInfo and the ServerRequestInfo handed to every registered interceptor. The caller
 * runs the send-request points on the client interceptors, then the receive-request points on the
 * server interceptors, records any failure or forward through setException, and finally runs the
 * response points. The exception field is the only mutable state these steps share: it decides
 * reply_status, forward_reference, the reported exception and which ending point each interceptor
 * receives. Accessors for arguments, slots, service contexts, policies, profiles and adapter
 * identity throw NO_RESOURCES.
 */
package com.ibm.rmi.pi;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.IOR;
import com.ibm.CORBA.iiop.ORB;
import com.sun.corba.ee.impl.misc.ORBUtility;

import java.util.concurrent.atomic.AtomicInteger;

import org.omg.CORBA.Any;
import org.omg.CORBA.LocalObject;
import org.omg.CORBA.NO_RESOURCES;
import org.omg.CORBA.Policy;
import org.omg.CORBA.SystemException;
import org.omg.CORBA.TypeCode;
import org.omg.Dynamic.Parameter;
import org.omg.IOP.ServiceContext;
import org.omg.IOP.TaggedComponent;
import org.omg.IOP.TaggedProfile;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.LOCATION_FORWARD;
import org.omg.PortableInterceptor.SUCCESSFUL;
import org.omg.PortableInterceptor.SYSTEM_EXCEPTION;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * One local call as its client and server request interceptors see it.
 */
public class LocalRequest extends LocalObject implements ClientRequestInfo, ServerRequestInfo
{
    /**
     * Shared by all instances; incrementAndGet gives each request a distinct id starting at 1,
     * even when requests are built on different threads, until the int range wraps.
     */
    private static final AtomicInteger lastRequestId = new AtomicInteger();

    private final ORB orb;

    private final String operation;

    private final ClientDelegate delegate;

    private final org.omg.CORBA.Object target;

    /**
     * Read from the ORB once at construction, so orb must not be null; the loops below walk its
     * client and server interceptor lists as they stand when each loop runs.
     */
    private final InterceptorManager interceptors;

    /**
     * The first LocalRequest created in the JVM gets 1 and the second gets 2, whatever ORB each
     * belongs to.
     */
    private final int requestId = lastRequestId.incrementAndGet();

    /** The call's failure, or the ForwardRequest that ended it; null while it succeeds. */
    private Throwable exception;

    public LocalRequest(ORB orb, IOR ior, String operation, ClientDelegate delegate, org.omg.CORBA.Object target)
    {
        this.orb = orb;
        this.operation = operation;
        this.delegate = delegate;
        this.target = target;
        this.interceptors = orb.getInterceptorManager();
    }

    /**
     * Walks the client interceptors in list order; a ForwardRequest from any of them propagates at
     * once, so later client interceptors are skipped.
     */
    public void runSendRequestInterceptors() throws ForwardRequest
    {
        for (ClientRequestInterceptor interceptor : interceptors.clientInterceptors)
        {
            interceptor.send_request(this);
        }
    }

    /**
     * Every receive_request_service_contexts point runs before any receive_request point. A
     * ForwardRequest from either loop stops the remaining interceptors and reaches the caller,
     * which can record it with setException before running the response points.
     */
    public void runReceiveRequestInterceptors() throws ForwardRequest
    {
        for (ServerRequestInterceptor interceptor : interceptors.serverInterceptors)
        {
            interceptor.receive_request_service_contexts(this);
        }
        for (ServerRequestInterceptor interceptor : interceptors.serverInterceptors)
        {
            interceptor.receive_request(this);
        }
    }

    /**
     * Must be called before runResponseInterceptors for a failed or forwarded call; passing null
     * marks the call as successful again.
     */
    public void setException(Throwable t)
    {
        exception = t;
    }

    /**
     * The server's then the client's ending points; a ForwardRequest is thrown after them.
     */
    public void runResponseInterceptors() throws ForwardRequest
    {
        // Each server interceptor gets the ending point that matches exception as it stands at
        // that moment. Example: two server interceptors and a successful call; the first throws
        // ForwardRequest from send_reply, so the second gets send_other and every client
        // interceptor later gets receive_other.
        for (ServerRequestInterceptor interceptor : interceptors.serverInterceptors)
        {
            try
            {
                if (exception == null)
                    interceptor.send_reply(this);
                else if (exception instanceof ForwardRequest)
                    interceptor.send_other(this);
                else
                    interceptor.send_exception(this);
            }
            catch (ForwardRequest e)
            {
                // Catching here lets every remaining interceptor still run its ending point, and
                // it replaces any earlier failure, so reply_status becomes LOCATION_FORWARD. Other
                // exceptions thrown by an interceptor are not caught here.
                exception = e;
            }
        }
        // Client ending points run only after all server ones, so they see whatever status the
        // server interceptors left behind.
        for (ClientRequestInterceptor interceptor : interceptors.clientInterceptors)
        {
            try
            {
                if (exception == null)
                    interceptor.receive_reply(this);
                else if (exception instanceof ForwardRequest)
                    interceptor.receive_other(this);
                else
                    interceptor.receive_exception(this);
            }
            catch (ForwardRequest e)
            {
                exception = e;
            }
        }
        // The forward reaches the caller only after every ending point on both sides has observed
        // it.
        if (exception instanceof ForwardRequest)
        {
            throw (ForwardRequest) exception;
        }
    }

    /**
     * Gives interceptors a SystemException in every case: a user or runtime exception, a
     * ForwardRequest, or even a null field becomes UNKNOWN whose message is the value's toString,
     * which is "null" in the last case.
     */
    private SystemException systemException()
    {
        return exception instanceof SystemException ? (SystemException) exception
                                                    : new org.omg.CORBA.UNKNOWN(String.valueOf(exception));
    }

    public int request_id()
    {
        return requestId;
    }

    public String operation()
    {
        return operation;
    }

    public boolean response_expected()
    {
        return true;
    }

    /**
     * Null maps to SUCCESSFUL (0), a ForwardRequest to LOCATION_FORWARD (3), and any other
     * throwable, including user and runtime exceptions, to SYSTEM_EXCEPTION; the tests record
     * these values as "status=0" and "status=3".
     */
    public short reply_status()
    {
        return exception == null ? SUCCESSFUL.value
                                 : exception instanceof ForwardRequest ? LOCATION_FORWARD.value : SYSTEM_EXCEPTION.value;
    }

    public org.omg.CORBA.Object forward_reference()
    {
        // Null unless the call ended in a ForwardRequest.
        return exception instanceof ForwardRequest ? ((ForwardRequest) exception).forward : null;
    }

    public org.omg.CORBA.Object target()
    {
        return target;
    }

    /**
     * Returns the constructor's target even after a ForwardRequest has been recorded.
     */
    public org.omg.CORBA.Object effective_target()
    {
        return target;
    }

    public boolean target_is_a(String id)
    {
        // Asks the client delegate, by repository id, whether target supports id.
        return delegate.is_a_byRepid(target, id);
    }


    /**
     * Builds a new Any through the ORB's transport on each call and inserts systemException(), so
     * a non-system failure appears as UNKNOWN.
     */
    public Any received_exception()
    {
        Any any = orb.getTransport().create_any();
        ORBUtility.insertSystemException(systemException(), any);
        return any;
    }

    public String received_exception_id()
    {
        // Built from the simple class name: OBJECT_NOT_EXIST gives
        // "IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0", the id InterceptorTest expects at
        // receive_exception.
        return "IDL:omg.org/CORBA/" + systemException().getClass().getSimpleName() + ":1.0";
    }

    public Any sending_exception()
    {
        // Both sides share one exception field, so the server's sending exception has the same
        // content the client receives, though each call builds a fresh Any.
        return received_exception();
    }

    public Parameter[] arguments()
    {
        // This and every accessor below throw NO_RESOURCES, so an interceptor that asks for
        // arguments, slots, contexts, profiles, policies or adapter details gets that exception.
        throw new NO_RESOURCES();
    }

    public TypeCode[] exceptions()
    {
        throw new NO_RESOURCES();
    }

    public String[] contexts()
    {
        throw new NO_RESOURCES();
    }

    public String[] operation_context()
    {
        throw new NO_RESOURCES();
    }

    public Any result()
    {
        throw new NO_RESOURCES();
    }

    public short sync_scope()
    {
        throw new NO_RESOURCES();
    }

    public Any get_slot(int id)
    {
        throw new NO_RESOURCES();
    }

    public void set_slot(int id, Any data)
    {
        throw new NO_RESOURCES();
    }

    public ServiceContext get_request_service_context(int id)
    {
        throw new NO_RESOURCES();
    }

    public ServiceContext get_reply_service_context(int id)
    {
        throw new NO_RESOURCES();
    }

    public TaggedProfile effective_profile()
    {
        throw new NO_RESOURCES();
    }

    public TaggedComponent get_effective_component(int id)
    {
        throw new NO_RESOURCES();
    }

    public TaggedComponent[] get_effective_components(int id)
    {
        throw new NO_RESOURCES();
    }

    public Policy get_request_policy(int type)
    {
        throw new NO_RESOURCES();
    }

    public void add_request_service_context(ServiceContext context, boolean replace)
    {
        throw new NO_RESOURCES();
    }

    public String target_most_derived_interface()
    {
        throw new NO_RESOURCES();
    }

    public byte[] object_id()
    {
        throw new NO_RESOURCES();
    }

    public byte[] adapter_id()
    {
        throw new NO_RESOURCES();
    }

    public String server_id()
    {
        throw new NO_RESOURCES();
    }

    public String orb_id()
    {
        throw new NO_RESOURCES();
    }

    public String[] adapter_name()
    {
        throw new NO_RESOURCES();
    }

    public Policy get_server_policy(int type)
    {
        throw new NO_RESOURCES();
    }

    public void add_reply_service_context(ServiceContext context, boolean replace)
    {
        throw new NO_RESOURCES();
    }
}
