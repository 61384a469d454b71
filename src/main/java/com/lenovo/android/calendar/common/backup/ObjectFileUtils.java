/*
 * Saves one object to a file with Java serialization and reads it back, so a file written by
 * writeObjectToFile is meant to be read by readObjectFromFile.
 */
package com.lenovo.android.calendar.common.backup;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class ObjectFileUtils {
    public static void writeObjectToFile(Object obj, String filepath)
            throws FileNotFoundException, IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                filepath));
        // Writes the whole object graph reachable from obj, which must be Serializable, into a
        // file that is created or overwritten.
        out.writeObject(obj);
        out.close();
    }
    
    public static Object readObjectFromFile(String filepath)
            throws StreamCorruptedException, FileNotFoundException, IOException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                filepath));
        Object obj = null;
        try {
            obj = in.readObject();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            in.close();
        }
        return obj;
    }
}
