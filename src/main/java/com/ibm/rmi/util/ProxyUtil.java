package com.ibm.rmi.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * Copies the arguments, results and exceptions of a local call between class loaders.
 */
public final class ProxyUtil
{
    private ProxyUtil()
    {
    }

    /**
     * Copies each element into loader, in place, and returns objs. Where targets[i] is a holder, the
     * copy is read into it and it stands in objs[i].
     */
    public static Object[] copyObjects(Object[] objs, com.ibm.rmi.corba.ORB orb, ClassLoader loader, Class[] types,
                                       Object[] targets)
    {
        if (objs == null)
        {
            return null;
        }
        for (int i = 0; i < objs.length; i++)
        {
            Object target = targets != null && i < targets.length ? targets[i] : null;
            if (objs[i] instanceof Streamable && target instanceof Streamable)
            {
                read((Streamable) objs[i], (Streamable) target, orb);
                objs[i] = target;
            }
            else
            {
                objs[i] = copyObject(objs[i], orb, loader, types != null && i < types.length ? types[i] : null);
            }
        }
        return objs;
    }

    /**
     * Null and CORBA references pass as they are, and so does an object whose class loader resolves
     * to that same class (String, the primitives' wrappers); a holder goes through the transport's
     * CDR stream into a new one of the loader's class, anything Serializable through Java
     * serialization.
     */
    public static Object copyObject(Object obj, com.ibm.rmi.corba.ORB orb, ClassLoader loader, Class type)
    {
        if (obj == null || obj instanceof org.omg.CORBA.Object)
        {
            return obj;
        }
        try
        {
            if (obj instanceof Streamable)
            {
                Streamable copy = (Streamable) loader.loadClass(obj.getClass().getName())
                                                     .getDeclaredConstructor().newInstance();
                read((Streamable) obj, copy, orb);
                return copy;
            }
            if (sameClassIn(obj.getClass(), loader))
            {
                return obj;
            }
            if (obj instanceof Serializable)
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ObjectOutputStream out = new ObjectOutputStream(bytes))
                {
                    out.writeObject(obj);
                }
                try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
                {
                    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                    {
                        return Class.forName(desc.getName(), false, loader);
                    }
                })
                {
                    return in.readObject();
                }
            }
        }
        catch (Exception e)
        {
            throw new org.omg.CORBA.MARSHAL("Cannot copy " + obj.getClass().getName() + ": " + e, 0,
                                            org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
        }
        throw new org.omg.CORBA.MARSHAL("Cannot copy " + obj.getClass().getName(), 0,
                                        org.omg.CORBA.CompletionStatus.COMPLETED_MAYBE);
    }

    private static boolean sameClassIn(Class cls, ClassLoader loader)
    {
        try
        {
            return Class.forName(cls.getName(), false, loader) == cls;
        }
        catch (ClassNotFoundException e)
        {
            return false;
        }
    }

    /** Reads the contents of from into to through the transport's CDR stream. */
    private static void read(Streamable from, Streamable to, com.ibm.rmi.corba.ORB orb)
    {
        OutputStream out = orb.getTransport().create_output_stream();
        from._write(out);
        to._read(out.create_input_stream());
    }
}
