package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ObjectImpl;

/**
 * An operation of org.omg.CORBA.Object answered on a local tie without going to IIOP.
 */
public abstract class SpecialMethod
{
    public static final SpecialMethod GETINTERFACE = new GetInterface();

    public static final SpecialMethod ISA = new IsA();

    public static final SpecialMethod NONEXISTENT = new NonExistent();

    /**
     * Whether the tie's class has its own version of the operation. ObjectImpl's would come back to
     * the delegate.
     */
    protected static boolean overrides(Object tie, String name, Class... parameterTypes)
    {
        try
        {
            return tie.getClass().getMethod(name, parameterTypes).getDeclaringClass() != ObjectImpl.class;
        }
        catch (NoSuchMethodException e)
        {
            return false;
        }
    }
}
