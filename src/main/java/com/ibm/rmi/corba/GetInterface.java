package com.ibm.rmi.corba;

import org.omg.CORBA.portable.ObjectImpl;

public class GetInterface extends SpecialMethod
{
    /**
     * The tie's own answer; without one, NO_IMPLEMENT, as there is no interface repository.
     */
    public org.omg.CORBA.Object execute(Object tie)
    {
        if (overrides(tie, "_get_interface_def"))
        {
            return ((ObjectImpl) tie)._get_interface_def();
        }
        throw new org.omg.CORBA.NO_IMPLEMENT("No interface repository.", 0,
                                             org.omg.CORBA.CompletionStatus.COMPLETED_NO);
    }
}
