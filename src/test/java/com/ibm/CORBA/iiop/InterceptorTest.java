/*
 * Checks that registered interceptors wrap a colocated call on a HelloServant, comparing the point
 * names an example Recorder collects in recorder.points against the expected order. Each test gets
 * a fresh ORB and recorder from the instance fields and registers the recorder only where it
 * should start observing. The three cases cover a normal call, a call to a disconnected servant,
 * and a forward raised at send_request that sends the call to a separate Server.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import example.Hello;
import example.HelloOperations;
import example.HelloServant;
import example.HelloStub;
import example.Recorder;
import example.Server;

import java.util.Arrays;

import org.junit.Test;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.ObjectImpl;

public class InterceptorTest
{
    private final ORB orb = new ORB();

    private final Recorder recorder = new Recorder();

    /**
     * Stringifying and parsing the IOR yields a reference with its own client delegate, so calls
     * go through the delegate's local path.
     */
    private Hello connect(HelloServant servant)
    {
        orb.connect(servant);
        return HelloStub.narrow(orb.string_to_object(orb.object_to_string(servant)));
    }

    @Test
    public void interceptorsRunAroundALocalCall()
    {
        Hello plain = connect(new HelloServant());
        ServantObject so = (ServantObject) ((ObjectImpl) plain)._servant_preinvoke("greet", HelloOperations.class);
        ((ObjectImpl) plain)._servant_postinvoke(so);
        // With no interceptor registered, preinvoke creates no LocalRequest.
        assertNull(so.localRequest);

        // From here on the recorder sees each interception point of every call on this ORB.
        orb.getInterceptorManager().add(recorder);
        Hello hello = connect(new HelloServant()
        {
            public String greet(String name)
            {
                recorder.points.add("servant");
                return super.greet(name);
            }
        });
        assertEquals("Hello, Ann", hello.greet("Ann"));
        // Expected order: client send_request, both server receive points, the servant body,
        // server send_reply, then client receive_reply; status=0 is SUCCESSFUL.
        assertEquals(Arrays.asList("send_request greet", "receive_request_service_contexts greet",
                                   "receive_request greet", "servant", "send_reply greet status=0",
                                   "receive_reply greet status=0"),
                     recorder.points);
        // The client info's target is the very stub the test called through.
        assertSame(hello, recorder.client.target());
        assertTrue(recorder.client.response_expected());
    }

    @Test
    public void preinvokeFailureRunsTheExceptionPoints()
    {
        HelloServant servant = new HelloServant();
        Hello hello = connect(servant);
        // Disconnecting before the call makes it fail with OBJECT_NOT_EXIST after send_request;
        // the server receive points never run, but both ending points still do.
        orb.disconnect(servant);
        orb.getInterceptorManager().add(recorder);
        try
        {
            hello.greet("Ann");
            throw new AssertionError("OBJECT_NOT_EXIST expected");
        }
        catch (OBJECT_NOT_EXIST expected)
        {
        }
        // The client ending point reports the exception id derived from the exception's class
        // name.
        assertEquals(Arrays.asList("send_request greet", "send_exception greet",
                                   "receive_exception greet IDL:omg.org/CORBA/OBJECT_NOT_EXIST:1.0"),
                     recorder.points);
    }

    @Test
    public void forwardFromSendRequestSendsTheCallToTheForwardTarget()
    {
        Server server = new Server(new HelloServant());
        try
        {
            Hello hello = connect(new HelloServant()
            {
                public String greet(String name)
                {
                    return "local";
                }
            });
            ObjectImpl ref = (ObjectImpl) hello;
            // The local servant answers "local", so a greeting of "Hello, Ann" later shows the
            // call really went to the forward target.
            recorder.forward = server.orb.string_to_object(server.ior);
            orb.getInterceptorManager().add(recorder);

            // A forwarded preinvoke yields no local servant object, and receive_other has already
            // run with status 3 (LOCATION_FORWARD).
            assertNull(ref._servant_preinvoke("greet", HelloOperations.class));
            assertTrue(recorder.points.contains("receive_other greet status=3"));
            assertEquals("Hello, Ann", hello.greet("Ann"));
            // Special operations still work on the reference after the forward; get_interface_def
            // fails with the OMG vendor id ORed with minor 3.
            assertTrue(ref._is_a("IDL:example/Greeter:1.0"));
            assertFalse(ref._non_existent());
            try
            {
                ((ClientDelegate) ref._get_delegate()).get_interface_def(ref);
                throw new AssertionError("NO_IMPLEMENT expected");
            }
            catch (NO_IMPLEMENT e)
            {
                assertEquals(org.omg.CORBA.OMGVMCID.value | 3, e.minor);
            }
        }
        finally
        {
            // Runs even when an assertion fails, so the second ORB is always shut down.
            server.orb.shutdown(false);
        }
    }
}
