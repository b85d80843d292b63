/*
 * Rejects a Note with empty text. Otherwise it appends the text and its defining loader's name to
 * the holder and returns the text with "!" added.
 */
package example;

import org.omg.CORBA.portable.ObjectImpl;

public class NoteServant extends ObjectImpl implements NoteOperations
{
    public String[] _ids()
    {
        return new String[] { "IDL:example/Note:1.0" };
    }

    public Note pass(Note note, org.omg.CORBA.StringHolder seen) throws Note.Rejected
    {
        if (note.text.isEmpty())
        {
            throw new Note.Rejected("empty");
        }
        seen.value = seen.value + " " + note.text + " in " + note.getClass().getClassLoader().getName();
        return new Note(note.text + "!");
    }
}
