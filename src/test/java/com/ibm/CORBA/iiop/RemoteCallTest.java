/*
 * Runs calls against a HelloServant in a separate Server, started once for the class, through
 * references parsed from its IOR string, so none of them is local. It covers plain stub calls, a
 * user exception through both the stub and the raw ClientRequest and ClientResponse path, DII
 * requests, special operations, and callback IORs built from an IOR with an empty host and port 0.
 * Both ORBs are static, and the server's is shut down after all tests.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import example.Hello;
import example.HelloServant;
import example.HelloStub;
import example.Refused;
import example.Server;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.portable.ObjectImpl;

public class RemoteCallTest
{
    private static Server server;

    private static ORB orb = new ORB();

    @BeforeClass
    public static void startServer()
    {
        server = new Server(new HelloServant());
    }

    @AfterClass
    public static void stopServer()
    {
        server.orb.shutdown(false);
    }

    /**
     * Parses the IOR again on each call, giving a fresh reference and delegate.
     */
    private static ObjectImpl remote()
    {
        return (ObjectImpl) orb.string_to_object(server.ior);
    }

    @Test
    public void stubCallRunsOnTheRemoteServant()
    {
        Hello hello = HelloStub.narrow(remote());
        // Not local because the servant is connected to the Server's ORB, not this one.
        assertFalse(((ObjectImpl) hello)._is_local());
        assertEquals("Hello, Ann", hello.greet("Ann"));
        assertEquals("Hello, Bob", hello.greet("Bob"));
    }

    @Test
    public void userExceptionReachesTheStubAndTheClientResponse() throws Exception
    {
        try
        {
            HelloStub.narrow(remote()).refuse("busy");
            throw new AssertionError("Refused expected");
        }
        catch (Refused e)
        {
            assertEquals("busy", e.reason);
        }
        ObjectImpl ref = remote();
        ClientDelegate delegate = (ClientDelegate) ref._get_delegate();
        // The hand-built request carries the single string argument; invoke returns a
        // ClientResponse instead of throwing the user exception.
        ClientRequest request = delegate.createRequest(ref, "refuse", true);
        request.getOutputStream().write_string("full");
        ClientResponse response = delegate.invoke(request);
        // The exception's id and body stay on the response, and Refused.read decodes the reason
        // from its input stream.
        assertEquals(Refused.ID, response.getException().getId());
        assertEquals("full", Refused.read(response.getInputStream()).reason);
    }

    @Test
    public void createRequestAndDiiReachTheServer() throws Exception
    {
        ObjectImpl ref = remote();
        ClientDelegate delegate = (ClientDelegate) ref._get_delegate();
        ClientRequest request = delegate.createRequest(ref, "greet", true);
        request.getOutputStream().write_string("Cy");
        assertEquals("Hello, Cy", delegate.invoke(request).getInputStream().read_string());

        // DII path: the string in-argument and a tk_string return TypeCode from the transport make
        // the request self-describing.
        org.omg.CORBA.Request dii = ref._request("greet");
        dii.add_in_arg().insert_string("Di");
        dii.set_return_type(orb.getTransport().get_primitive_tc(TCKind.tk_string));
        dii.invoke();
        assertEquals("Hello, Di", dii.return_value().extract_string());
    }

    @Test
    public void specialOperationsAskTheServerUnlessTheIorAnswers()
    {
        ObjectImpl ref = remote();
        assertTrue(ref._is_a("IDL:example/Greeter:1.0"));
        assertFalse(ref._is_a("IDL:example/Other:1.0"));
        assertFalse(ref._non_existent());
        try
        {
            ((ClientDelegate) ref._get_delegate()).get_interface_def(ref);
            throw new AssertionError("NO_IMPLEMENT expected");
        }
        catch (NO_IMPLEMENT e)
        {
            assertEquals(OMGVMCID.value | 3, e.minor);
        }

        // The copied IOR keeps the live key and host but names port 1; _is_a still answers true
        // for Hello.ID, matching the test name's claim that the IOR's own type id answers it.
        com.ibm.rmi.IOR live = com.ibm.rmi.IOR.parse(orb, server.ior);
        com.ibm.rmi.IOR nowhere = new com.ibm.rmi.IOR(orb, Hello.ID, live.getProfile().getHost(), 1,
                                                      live.getProfile().getObjectKeyObject());
        assertTrue(orb.string_to_object(nowhere.stringify())._is_a(Hello.ID));
    }

    @Test
    public void callbackIorNamesTheGivenAddressAndReachesTheServant()
    {
        com.ibm.rmi.IOR live = com.ibm.rmi.IOR.parse(orb, server.ior);
        ObjectKey key = live.getProfile().getObjectKeyObject();
        // An empty host and port 0 make a client-callback reference, for which marshal() returns
        // null.
        String headless = new com.ibm.rmi.IOR(orb, Hello.ID, "", 0, key).stringify();
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) orb.string_to_object(headless))._get_delegate();
        assertTrue(delegate.isClientCallback());
        assertNull(delegate.marshal());

        // getCallbackIOR fills in the given host and port while keeping the type id and object
        // key, and the resulting reference reaches the server's servant.
        IOR callback = delegate.getCallbackIOR(live.getProfile().getHost(), live.getProfile().getPort());
        assertEquals(Hello.ID, callback.getTypeId());
        assertEquals(key, callback.getProfile().getObjectKeyObject());
        assertEquals(live.getProfile().getPort(), callback.getProfile().getPort());
        assertEquals("Hello, Eve", HelloStub.narrow(orb.string_to_object(callback.stringify())).greet("Eve"));

        // A reference that already has an address is not a callback one, and getCallbackIOR
        // returns null for it.
        ClientDelegate full = (ClientDelegate) remote()._get_delegate();
        assertFalse(full.isClientCallback());
        assertNull(full.getCallbackIOR("localhost", 1));
    }
}
