/*
 * Declares pass, which returns a Note and reports back through a string holder.
 */
package example;

public interface NoteOperations
{
    Note pass(Note note, org.omg.CORBA.StringHolder seen) throws Note.Rejected;
}
