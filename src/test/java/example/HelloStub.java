/*
 * Client proxy for Hello. Each operation first tries a colocated servant through
 * _servant_preinvoke. Otherwise it writes the string argument into a request, invokes it and reads
 * the reply. A RemarshalException restarts the whole call. narrow only copies the target's
 * delegate.
 */
package example;

import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;

/**
 * The stub of Hello, as an IDL compiler writes one.
 */
public class HelloStub extends ObjectImpl implements Hello
{
    public static Hello narrow(org.omg.CORBA.Object obj)
    {
        HelloStub stub = new HelloStub();
        // The new stub shares obj's delegate and so reaches the same object; obj must be an
        // ObjectImpl or the cast fails.
        stub._set_delegate(((ObjectImpl) obj)._get_delegate());
        return stub;
    }

    public String[] _ids()
    {
        return new String[] { ID };
    }

    public String greet(String name)
    {
        // Loops only so that a RemarshalException can restart the call; every other path returns
        // or throws.
        while (true)
        {
            if (_is_local())
            {
                ServantObject so = _servant_preinvoke("greet", HelloOperations.class);
                // A null ServantObject means no local call is possible, so control falls through
                // to the remote request.
                if (so != null)
                {
                    try
                    {
                        return ((HelloOperations) so.servant).greet(name);
                    }
                    finally
                    {
                        // Pairs with the preinvoke and runs even when the servant throws.
                        _servant_postinvoke(so);
                    }
                }
            }
            InputStream in = null;
            try
            {
                // true asks for a response, so _invoke waits for the reply.
                OutputStream out = _request("greet", true);
                out.write_string(name);
                in = _invoke(out);
                return in.read_string();
            }
            catch (ApplicationException e)
            {
                // greet declares no user exception, so any application exception becomes MARSHAL
                // carrying its repository ID.
                throw new org.omg.CORBA.MARSHAL(e.getId());
            }
            catch (RemarshalException e)
            {
                continue;
            }
            finally
            {
                // Runs on every exit; in is still null when no reply stream was obtained.
                _releaseReply(in);
            }
        }
    }

    public void refuse(String reason) throws Refused
    {
        while (true)
        {
            if (_is_local())
            {
                ServantObject so = _servant_preinvoke("refuse", HelloOperations.class);
                if (so != null)
                {
                    try
                    {
                        ((HelloOperations) so.servant).refuse(reason);
                        return;
                    }
                    finally
                    {
                        _servant_postinvoke(so);
                    }
                }
            }
            InputStream in = null;
            try
            {
                OutputStream out = _request("refuse", true);
                out.write_string(reason);
                in = _invoke(out);
                // refuse returns void, so the reply body is left unread.
                return;
            }
            catch (ApplicationException e)
            {
                // Only Refused maps back to a user exception. A reply written by HelloServant
                // holds ID and reason, and Refused.read turns it into Refused(reason).
                if (e.getId().equals(Refused.ID))
                {
                    throw Refused.read(e.getInputStream());
                }
                throw new org.omg.CORBA.MARSHAL(e.getId());
            }
            catch (RemarshalException e)
            {
                // Starts over from the top, including the check for a local servant.
                continue;
            }
            finally
            {
                _releaseReply(in);
            }
        }
    }
}
