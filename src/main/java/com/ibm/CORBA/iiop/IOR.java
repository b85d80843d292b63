/*
 * Gives a reference's repository type id, its IIOP profile and its stringified form.
 */
package com.ibm.CORBA.iiop;

public interface IOR
{
    String getTypeId();

    com.ibm.rmi.Profile getProfile();

    String stringify();
}
