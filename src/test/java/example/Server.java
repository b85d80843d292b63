package example;

import java.net.InetAddress;
import java.util.Properties;

/**
 * The remote side: an ORB of the transport's package, listening on loopback, with a servant.
 */
public class Server
{
    public final org.omg.CORBA.ORB orb;

    public final String ior;

    public Server(org.omg.CORBA.Object servant)
    {
        System.setProperty("org.glassfish.gmbal.no.multipleUpperBoundsException", "true");
        Properties properties = new Properties();
        properties.setProperty("com.sun.corba.ee.ORBServerHost", InetAddress.getLoopbackAddress().getHostAddress());
        orb = org.omg.CORBA.ORB.init(new String[0], properties);
        orb.connect(servant);
        ior = orb.object_to_string(servant);
    }
}
