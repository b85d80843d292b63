/*
 * A serializable text value, plus the checked exception raised for rejected notes.
 */
package example;

public class Note implements java.io.Serializable
{
    public final String text;

    public Note(String text)
    {
        this.text = text;
    }

    public static class Rejected extends Exception
    {
        public Rejected(String reason)
        {
            super(reason);
        }
    }
}
