/*
 * Verifies that a colocated stub call runs on the servant and releases its per-call bookkeeping,
 * whether greet returns or the servant throws. After each call the servant's request count, and
 * finally the server delegate's active-call count for the object key, must be back to zero.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.Hello;
import example.HelloServant;
import example.HelloStub;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.portable.ObjectImpl;

public class LocalCallTest
{
    @Test
    public void callRunsOnTheServantAndReleasesTheRequestCount()
    {
        ORB orb = new ORB();
        HelloServant servant = new HelloServant();
        orb.connect(servant);
        Hello hello = HelloStub.narrow(orb.string_to_object(orb.object_to_string(servant)));
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) hello)._get_delegate();

        // Local because the servant is connected to this same ORB.
        assertTrue(((ObjectImpl) hello)._is_local());
        assertEquals("Hello, Ann", hello.greet("Ann"));
        assertEquals(0, delegate.getServant().requestCount());
        assertEquals("Hello, Bob", hello.greet("Bob"));
        assertEquals(0, delegate.getServant().requestCount());
        try
        {
            // An empty name makes the servant throw BAD_PARAM; the count must still drop back to
            // zero afterwards.
            hello.greet("");
            throw new AssertionError("BAD_PARAM expected");
        }
        catch (BAD_PARAM e)
        {
            assertEquals("no name", e.getMessage());
        }
        assertEquals(0, delegate.getServant().requestCount());
        // The object key from the reference's profile is what the server subcontract registry is
        // looked up by.
        ObjectKey key = delegate.marshal().getProfile().getObjectKeyObject();
        assertEquals(0, ((ServerDelegate) orb.getSubcontractRegistry().getServerSubcontract(key)).activeCalls(key));
    }
}
