/*
 * Combines the Hello operations with the CORBA object type and its repository ID.
 */
package example;

public interface Hello extends HelloOperations, org.omg.CORBA.Object, org.omg.CORBA.portable.IDLEntity
{
    String ID = "IDL:example/Hello:1.0";
}
