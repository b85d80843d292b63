/*
 * Lets an object key found in the registry lead back to its servant.
 */
package com.ibm.CORBA.iiop;

public interface ServerSubcontract
{
    Object getServant(ObjectKey key);
}
