package example;

import com.ibm.CORBA.iiop.ORB;

import org.omg.CORBA.portable.ObjectImpl;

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
        server.orb.shutdown(false);
        System.exit(0);
    }
}
