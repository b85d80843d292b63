/*
 * Covers a colocated reference beyond plain calls: special operations answered on the servant,
 * what disconnect does to the servant and to other references, a servant that disconnects itself
 * during a call, and an RMI-IIOP Tie whose local calls reach its target. Each test uses the ORB
 * from the instance field, and reference() makes a separate reference with its own client delegate
 * through a stringified IOR.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import example.Hello;
import example.HelloServant;
import example.HelloStub;

import java.rmi.Remote;

import org.junit.Test;
import org.omg.CORBA.NO_IMPLEMENT;
import org.omg.CORBA.OBJECT_NOT_EXIST;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

public class LocalObjectTest
{
    private final ORB orb = new ORB();

    private ObjectImpl reference(org.omg.CORBA.Object servant)
    {
        return (ObjectImpl) orb.string_to_object(orb.object_to_string(servant));
    }

    /**
     * Passes only when the call throws OBJECT_NOT_EXIST; any other outcome fails the test.
     */
    private static void assertNotExist(Runnable call)
    {
        try
        {
            call.run();
            throw new AssertionError("OBJECT_NOT_EXIST expected");
        }
        catch (OBJECT_NOT_EXIST expected)
        {
        }
    }

    @Test
    public void specialOperationsAnswerOnTheServant()
    {
        HelloServant plain = new HelloServant();
        // The override returns the servant itself, so the test can see that _get_interface_def
        // reached this servant.
        HelloServant described = new HelloServant()
        {
            public org.omg.CORBA.Object _get_interface_def()
            {
                return this;
            }
        };
        orb.connect(plain);
        orb.connect(described);
        ObjectImpl ref = reference(plain);

        assertTrue(ref._is_a("IDL:example/Greeter:1.0"));
        assertFalse(ref._is_a("IDL:example/Other:1.0"));
        assertFalse(ref._non_existent());
        assertSame(described, reference(described)._get_interface_def());
        // Calling get_interface_def on the delegate directly, for a servant without the override,
        // gives NO_IMPLEMENT.
        try
        {
            ((ClientDelegate) ref._get_delegate()).get_interface_def(ref);
            throw new AssertionError("NO_IMPLEMENT expected");
        }
        catch (NO_IMPLEMENT expected)
        {
        }
        // None of the special operations leaves a counted request on the servant.
        assertEquals(0, ((ClientDelegate) ref._get_delegate()).getServant().requestCount());
    }

    @Test
    public void disconnectLeavesOtherReferencesWithoutTheObject()
    {
        HelloServant servant = new HelloServant();
        orb.connect(servant);
        ObjectImpl other = reference(servant);
        orb.disconnect(servant);

        // After disconnect the servant holds the ORB's shared disconnected delegate.
        assertSame(orb.getDisconnectedDelegate(), servant._get_delegate());
        // Both a stub narrowed from the servant itself and the reference made before disconnect
        // fail with OBJECT_NOT_EXIST, while _non_existent reports true instead of throwing.
        assertNotExist(() -> HelloStub.narrow(servant).greet("Ann"));
        assertNotExist(() -> HelloStub.narrow(other).greet("Ann"));
        assertTrue(other._non_existent());
        assertEquals(0, ((ClientDelegate) other._get_delegate()).getServant().requestCount());
    }

    @Test
    public void servantDisconnectedInACallKeepsItsDelegateUntilTheCallEndsAndReconnectsUnderItsKey()
    {
        // The one-element array lets the anonymous servant hand back the delegate it saw while its
        // call was running.
        org.omg.CORBA.portable.Delegate[] during = new org.omg.CORBA.portable.Delegate[1];
        HelloServant servant = new HelloServant()
        {
            public String greet(String name)
            {
                // Disconnects itself mid-call; the test expects the delegate to stay the connected
                // one until greet returns.
                orb.disconnect(this);
                during[0] = _get_delegate();
                return super.greet(name);
            }
        };
        orb.connect(servant);
        String ior = orb.object_to_string(servant);
        org.omg.CORBA.portable.Delegate connected = servant._get_delegate();
        // Narrowed from the servant itself, not from a parsed IOR.
        Hello shared = HelloStub.narrow(servant);

        assertEquals("Hello, Ann", shared.greet("Ann"));
        assertSame(connected, during[0]);
        // Once the call has ended the disconnected delegate is in place and the shared stub is no
        // longer local.
        assertSame(orb.getDisconnectedDelegate(), servant._get_delegate());
        assertFalse(((ObjectImpl) shared)._is_local());

        // Reconnecting gives the same IOR string as before, and the old stub becomes local and
        // callable again.
        orb.connect(servant);
        assertEquals(ior, orb.object_to_string(servant));
        assertTrue(((ObjectImpl) shared)._is_local());
        assertEquals("Hello, Bob", shared.greet("Bob"));
    }

    /**
     * Its greet declares no RemoteException; the Tie test uses it as the type handed to preinvoke.
     */
    public interface Greeter extends Remote
    {
        String greet(String name);
    }

    /**
     * An RMI-IIOP Tie for a Greeter target.
     */
    public static class GreeterTie extends ObjectImpl implements javax.rmi.CORBA.Tie
    {
        private Remote target;

        public String[] _ids()
        {
            // The single repository id this Tie advertises.
            return new String[] { "RMI:example.Greeter:0000000000000000" };
        }

        public org.omg.CORBA.Object thisObject()
        {
            return this;
        }

        public void deactivate()
        {
        }

        /**
         * The Tie keeps no ORB: this returns null and the setter below ignores its argument.
         */
        public org.omg.CORBA.ORB orb()
        {
            return null;
        }

        public void orb(org.omg.CORBA.ORB orb)
        {
        }

        public void setTarget(Remote target)
        {
            this.target = target;
        }

        public Remote getTarget()
        {
            return target;
        }

        /**
         * Any call through _invoke fails with BAD_OPERATION naming the method, so the passing Tie
         * test shows the local path reached the target without using _invoke.
         */
        public OutputStream _invoke(String method, InputStream in, ResponseHandler handler)
        {
            throw new org.omg.CORBA.BAD_OPERATION(method);
        }
    }

    @Test
    public void tieCallRunsOnItsTarget()
    {
        GreeterTie tie = new GreeterTie();
        Greeter target = name -> "Hi, " + name;
        tie.setTarget(target);
        orb.connect(tie);
        ObjectImpl ref = reference(tie);
        ClientDelegate delegate = (ClientDelegate) ref._get_delegate();

        // The delegate exposes the Tie as its CORBA servant and the Tie's target separately.
        assertSame(tie, delegate.getCorbaServant());
        assertSame(target, delegate.getTarget());
        // The ServantObject's servant is used as a Greeter; postinvoke in finally releases it even
        // if greet fails.
        org.omg.CORBA.portable.ServantObject so = ref._servant_preinvoke("greet", Greeter.class);
        try
        {
            assertEquals("Hi, Ann", ((Greeter) so.servant).greet("Ann"));
        }
        finally
        {
            ref._servant_postinvoke(so);
        }
    }
}
