/*
 * Serves Hello over IIOP. _invoke reads the request's single string argument and calls greet or
 * refuse. It then writes either the result or the marshalled Refused exception into the reply.
 */
package example;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.ResponseHandler;

/**
 * The servant of Hello, with the skeleton that serves it over IIOP.
 */
public class HelloServant extends ObjectImpl implements Hello, org.omg.CORBA.portable.InvokeHandler
{
    public String[] _ids()
    {
        return new String[] { ID, "IDL:example/Greeter:1.0" };
    }

    public String greet(String name)
    {
        if (name.isEmpty())
        {
            // An empty name is reported as a CORBA system exception, not as the declared Refused.
            throw new org.omg.CORBA.BAD_PARAM("no name");
        }
        return "Hello, " + name;
    }

    public void refuse(String reason) throws Refused
    {
        throw new Refused(reason);
    }

    public OutputStream _invoke(String method, InputStream in, ResponseHandler handler)
    {
        // Both operations take exactly one string, so it is read before choosing which to call.
        String argument = in.read_string();
        if (method.equals("greet"))
        {
            OutputStream out = handler.createReply();
            out.write_string(greet(argument));
            return out;
        }
        // Any operation name other than greet ends up here and is handled as refuse.
        try
        {
            refuse(argument);
            return handler.createReply();
        }
        catch (Refused e)
        {
            OutputStream out = handler.createExceptionReply();
            // Writes the ID first; Refused.read on the stub side skips it again.
            Refused.write(out, e);
            return out;
        }
    }
}
