/*
 * Exercises local calls where the caller cannot simply be handed the servant: a servant class
 * loaded by another class loader, a running SecurityManager, and an expected type for which no
 * proxy can be made. Each successful preinvoke is paired with a postinvoke in a finally block. The
 * checks cover arguments, results, out holders and user exceptions crossing between loaders, a
 * guarded proxy's limits, and an early BAD_PARAM that leaves no request counted.
 */
package com.ibm.CORBA.iiop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import example.HelloOperations;
import example.HelloServant;
import example.Note;
import example.NoteOperations;
import example.SecondLoader;

import java.lang.reflect.Proxy;
import java.security.Permission;

import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.ObjectImpl;

public class ProxyServantTest
{
    private final ORB orb = new ORB();

    private ObjectImpl connect(ObjectImpl servant)
    {
        orb.connect(servant);
        return (ObjectImpl) orb.string_to_object(orb.object_to_string(servant));
    }

    @Test
    public void callToAServantOfAnotherLoaderCopiesBothWays() throws Exception
    {
        // The servant class comes from SecondLoader rather than the test's own loader.
        ObjectImpl ref = connect((ObjectImpl) new SecondLoader().loadClass("example.NoteServant")
                                                                 .getDeclaredConstructor().newInstance());
        StringHolder seen = new StringHolder("seen");
        ServantObject first = (ServantObject) ref._servant_preinvoke("pass", NoteOperations.class);
        try
        {
            // The Note result and the holder's new value arrive usable as the test's own classes.
            assertEquals("Ann!", ((NoteOperations) first.servant).pass(new Note("Ann"), seen).text);
            assertEquals("seen Ann in second", seen.value);
        }
        finally
        {
            ref._servant_postinvoke(first);
        }
        ServantObject second = (ServantObject) ref._servant_preinvoke("pass", NoteOperations.class);
        try
        {
            // A second preinvoke hands out the same servant object as the first.
            assertSame(first.servant, second.servant);
            ((NoteOperations) second.servant).pass(new Note(""), seen);
            throw new AssertionError("Note.Rejected expected");
        }
        catch (Note.Rejected e)
        {
            // An empty Note makes the servant throw Note.Rejected, which the caller catches as its
            // own Note.Rejected type with the message intact.
            assertEquals("empty", e.getMessage());
        }
        finally
        {
            ref._servant_postinvoke(second);
        }
    }

    @Test
    public void securityManagerPutsAGuardedProxyBeforeTheServant() throws Throwable
    {
        ObjectImpl ref = connect(new HelloServant());
        // A manager that allows every permission check is enough for preinvoke to put a proxy in
        // front of the servant.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission perm)
            {
            }
        });
        try
        {
            ServantObject so = (ServantObject) ref._servant_preinvoke("greet", HelloOperations.class);
            try
            {
                // byProxy marks a ServantObject whose servant is a java.lang.reflect.Proxy.
                assertTrue(so.byProxy && Proxy.isProxyClass(so.servant.getClass()));
                assertEquals("Hello, Ann", ((HelloOperations) so.servant).greet("Ann"));
                // The proxy passes greet through but answers hashCode with SecurityException.
                so.servant.hashCode();
                throw new AssertionError("SecurityException expected");
            }
            catch (SecurityException expected)
            {
            }
            finally
            {
                ref._servant_postinvoke(so);
            }
            ((ClientDelegate) ref._get_delegate()).invoke(so.servant, HelloOperations.class.getMethods()[0],
                                                          new Object[] { "Ann" });
            // Reaching here means the delegate's invoke, called with the proxy after postinvoke,
            // did not throw.
            throw new AssertionError("SecurityException expected");
        }
        catch (SecurityException expected)
        {
        }
        finally
        {
            // Cleared in finally so later tests run without a security manager.
            System.setSecurityManager(null);
        }
    }

    /**
     * A java.lang.reflect.Proxy cannot implement a sealed interface, so preinvoke cannot build a
     * proxy for this type.
     */
    sealed interface Closed permits Open
    {
    }

    static final class Open implements Closed
    {
    }

    @Test
    public void typeWithoutAProxyFailsAtOnce()
    {
        ObjectImpl ref = connect(new HelloServant());
        try
        {
            ref._servant_preinvoke("greet", Closed.class);
            throw new AssertionError("BAD_PARAM expected");
        }
        catch (BAD_PARAM e)
        {
            assertEquals(1229124126, e.minor);
        }
        // The failure comes before any request is counted on the servant.
        assertEquals(0, ((ClientDelegate) ref._get_delegate()).getServant().requestCount());
    }
}
