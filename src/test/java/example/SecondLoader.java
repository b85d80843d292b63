/*
 * Defines, from the parent's class files, every class whose name starts with example.Note. Because
 * of that prefix, NoteOperations and NoteServant are included along with Note and Note.Rejected.
 * Every other name is delegated to the parent.
 */
package example;

import java.io.IOException;
import java.io.InputStream;

/**
 * Defines the classes of Note itself; everything else comes from its parent.
 */
public class SecondLoader extends ClassLoader
{
    public SecondLoader()
    {
        // The name "second" is what NoteServant reports as the loader's name.
        super("second", SecondLoader.class.getClassLoader());
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        if (!name.startsWith("example.Note"))
        {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name))
        {
            // Checked under the per-name lock so that each class is defined at most once by this
            // loader.
            Class<?> c = findLoadedClass(name);
            if (c == null)
            {
                // The same class file bytes are defined again here, giving Class objects distinct
                // from the parent's.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class"))
                {
                    byte[] bytes = in.readAllBytes();
                    c = defineClass(name, bytes, 0, bytes.length);
                }
                catch (IOException e)
                {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return c;
        }
    }
}
