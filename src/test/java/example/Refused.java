/*
 * A CORBA user exception carrying a reason. It is marshalled as its repository ID followed by the
 * reason string.
 */
package example;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * The user exception of Hello.refuse, with what its IDL helper would hold.
 */
public class Refused extends org.omg.CORBA.UserException
{
    public static final String ID = "IDL:example/Refused:1.0";

    public final String reason;

    public Refused(String reason)
    {
        super(ID);
        this.reason = reason;
    }

    public static Refused read(InputStream in)
    {
        // Discards the leading ID that write puts first and the stub has already matched.
        in.read_string();
        return new Refused(in.read_string());
    }

    public static void write(OutputStream out, Refused e)
    {
        out.write_string(ID);
        out.write_string(e.reason);
    }
}
