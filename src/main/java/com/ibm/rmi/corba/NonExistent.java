package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ObjectImpl;

public class NonExistent extends SpecialMethod
{
    /**
     * A tie at hand exists, unless its class says otherwise.
     */
    public boolean execute(Object tie)
    {
        return overrides(tie, "_non_existent") && ((ObjectImpl) tie)._non_existent();
    }
}
