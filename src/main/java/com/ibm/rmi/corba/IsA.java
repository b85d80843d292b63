/*
 * Answers is_a on a local tie: a tie class with its own _is_a decides; otherwise the id must
 * appear among the tie's _ids.
 */
package com.ibm.rmi.corba;

import java.util.Arrays;

import org.omg.CORBA.portable.ObjectImpl;

public class IsA extends SpecialMethod
{
    public boolean execute(Object tie, String repositoryId)
    {
        if (overrides(tie, "_is_a", String.class))
        {
            return ((ObjectImpl) tie)._is_a(repositoryId);
        }
        return Arrays.asList(((ObjectImpl) tie)._ids()).contains(repositoryId);
    }
}
