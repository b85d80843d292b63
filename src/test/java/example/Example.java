/*
 * Walks through the same features as the tests in one program and prints each outcome: a local and
 * a remote greeting with their _is_local flags, a callback IOR completed with the server's
 * address, disconnecting and reconnecting a servant behind one stub, the points a Recorder logs
 * for one intercepted call, and a Note passed to a servant loaded by another class loader. The
 * server ORB is shut down at the end before System.exit.
 */
package example;

import com.ibm.CORBA.iiop.ClientDelegate;
import com.ibm.CORBA.iiop.ORB;

import org.omg.CORBA.StringHolder;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.ServantObject;

public class Example
{
    public static void main(String[] args) throws Exception
    {
        ORB orb = new ORB();
        HelloServant servant = new HelloServant();
        orb.connect(servant);
        Hello hello = HelloStub.narrow(orb.string_to_object(orb.object_to_string(servant)));
        System.out.println("local: " + hello.greet("local") + ", is_local=" + ((ObjectImpl) hello)._is_local());

        Server server = new Server(new HelloServant());
        Hello remote = HelloStub.narrow(orb.string_to_object(server.ior));
        System.out.println("remote: " + remote.greet("remote") + ", is_local=" + ((ObjectImpl) remote)._is_local());

        com.ibm.rmi.IOR live = com.ibm.rmi.IOR.parse(orb, server.ior);
        // An empty host and port 0 give a reference with no address of its own.
        String headless = new com.ibm.rmi.IOR(orb, Hello.ID, "", 0, live.getProfile().getObjectKeyObject())
                                                                                                .stringify();
        ClientDelegate delegate = (ClientDelegate) ((ObjectImpl) orb.string_to_object(headless))._get_delegate();
        // The callback IOR takes the live server's host and port, so its greeting comes from that
        // server.
        String callback = delegate.getCallbackIOR(live.getProfile().getHost(), live.getProfile().getPort())
                                  .stringify();
        System.out.println("callback: " + HelloStub.narrow(orb.string_to_object(callback)).greet("callback"));

        Hello shared = HelloStub.narrow(servant);
        orb.disconnect(servant);
        // While disconnected, outcome prints the exception's simple name instead of a greeting.
        System.out.println("disconnected: is_local=" + ((ObjectImpl) shared)._is_local() + ", " + outcome(shared));
        orb.connect(servant);
        System.out.println("reconnected: is_local=" + ((ObjectImpl) shared)._is_local() + ", " + outcome(shared));

        Recorder recorder = new Recorder();
        // Registered only now, so the recorder logs just the one intercepted call below.
        orb.getInterceptorManager().add(recorder);
        hello.greet("intercepted");
        System.out.println("interceptor points: " + recorder.points);

        // The servant class comes from SecondLoader, so its Note class differs from the caller's.
        ObjectImpl noteServant = (ObjectImpl) new SecondLoader().loadClass("example.NoteServant")
                                                                .getDeclaredConstructor().newInstance();
        orb.connect(noteServant);
        ObjectImpl notes = (ObjectImpl) orb.string_to_object(orb.object_to_string(noteServant));
        ServantObject so = notes._servant_preinvoke("pass", NoteOperations.class);
        try
        {
            StringHolder seen = new StringHolder("servant got");
            Note reply = ((NoteOperations) so.servant).pass(new Note("a note"), seen);
            // reply.getClass() == Note.class shows whether the result arrived in the caller's own
            // loader.
            System.out.println("class loaders: " + seen.value + "; caller got \"" + reply.text + "\", in its own loader: "
                               + (reply.getClass() == Note.class));
        }
        finally
        {
            notes._servant_postinvoke(so);
        }
        server.orb.shutdown(false);
        System.exit(0);
    }

    /**
     * Returns the greeting, or for a CORBA system exception its simple class name, so the demo
     * keeps going after a failed call.
     */
    private static String outcome(Hello hello)
    {
        try
        {
            return hello.greet("again");
        }
        catch (org.omg.CORBA.SystemException e)
        {
            return e.getClass().getSimpleName();
        }
    }
}
