/*
 * Acts as both a client and a server interceptor. It logs each point it is called at as a line
 * with the point, the operation and an optional detail. send_request also keeps the latest client
 * request info. When forward is set, it redirects the call by throwing ForwardRequest.
 */
package example;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.omg.CORBA.LocalObject;
import org.omg.PortableInterceptor.ClientRequestInfo;
import org.omg.PortableInterceptor.ClientRequestInterceptor;
import org.omg.PortableInterceptor.ForwardRequest;
import org.omg.PortableInterceptor.RequestInfo;
import org.omg.PortableInterceptor.ServerRequestInfo;
import org.omg.PortableInterceptor.ServerRequestInterceptor;

/**
 * A client and server request interceptor that records the points it is called at. With forward
 * set, send_request forwards the call there.
 */
public class Recorder extends LocalObject implements ClientRequestInterceptor, ServerRequestInterceptor
{
    /**
     * Copy-on-write, so readers can iterate while ORB threads append concurrently.
     */
    public final List<String> points = new CopyOnWriteArrayList<>();

    /**
     * Volatile so that a target set from another thread is seen by the thread running
     * send_request.
     */
    public volatile org.omg.CORBA.Object forward;

    /**
     * Overwritten by each send_request, so it holds only the most recent client request info.
     */
    public volatile ClientRequestInfo client;

    private void record(String point, RequestInfo info, String detail)
    {
        // A successful greet reply, for example, yields "receive_reply greet status=0".
        points.add(point + " " + info.operation() + (detail == null ? "" : " " + detail));
    }

    public String name()
    {
        return "recorder";
    }

    public void destroy()
    {
    }

    public void send_request(ClientRequestInfo info) throws ForwardRequest
    {
        client = info;
        record("send_request", info, null);
        if (forward != null)
        {
            // Ends this attempt, and the ORB reissues the request to the forward target.
            throw new ForwardRequest(forward);
        }
    }

    public void send_poll(ClientRequestInfo info)
    {
        record("send_poll", info, null);
    }

    public void receive_reply(ClientRequestInfo info)
    {
        record("receive_reply", info, "status=" + info.reply_status());
    }

    public void receive_exception(ClientRequestInfo info)
    {
        // Records the exception's repository ID, such as Refused.ID for a refused call.
        record("receive_exception", info, info.received_exception_id());
    }

    public void receive_other(ClientRequestInfo info)
    {
        record("receive_other", info, "status=" + info.reply_status());
    }

    public void receive_request_service_contexts(ServerRequestInfo info)
    {
        record("receive_request_service_contexts", info, null);
    }

    public void receive_request(ServerRequestInfo info)
    {
        record("receive_request", info, null);
    }

    public void send_reply(ServerRequestInfo info)
    {
        record("send_reply", info, "status=" + info.reply_status());
    }

    public void send_exception(ServerRequestInfo info)
    {
        record("send_exception", info, null);
    }

    public void send_other(ServerRequestInfo info)
    {
        record("send_other", info, null);
    }
}
