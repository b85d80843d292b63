package com.ibm.rmi.corba;

/**
 * A stub that copies arguments and results by itself, so local calls on it need no proxy servant.
 */
public interface ProxyStub
{
}
