/*
 * Persists values as individual files in one directory, each file named by the key passed in and
 * holding a single Java-serialized value. Each write opens a fresh FileOutputStream, truncating
 * earlier content, and wraps it in an ObjectOutputStream; the matching read opens the same file
 * through an ObjectInputStream. All methods are synchronized on the store, so calls through one
 * instance run one at a time. No method throws: failures are printed, and reads fall back to
 * false, an empty string, 0, or an empty list or map. A file must be read with the reader matching
 * its writer, as numbers are stored as raw data and the rest as objects.
 */
package com.brabevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class ObjectFileStore.
 */
public class ObjectFileStore {

    /** The path. */
    private String directory;

    /**
     * Instantiates a new object file store.
     *
     * @param directory the root directory
     */
    ObjectFileStore(String directory) {
        // The directory is used as given and never created here; if it does not exist every write
        // fails with a printed IOException and every read returns its default.
        this.directory = directory;
    }

    /**
     * Write flag.
     *
     * @param filename the filename
     */
    public final synchronized void writeFlag(String filename) {
        // Always stores true; since readFlag gives false for a missing or unreadable file, a flag
        // is set by writing it and unset by its absence.
        File file = new File(directory, filename);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            // true is boxed to a Boolean and serialized as an object, which is the type readFlag
            // casts back to.
            outputStream.writeObject(true);
            // Closing the object stream flushes its buffered bytes to the file before
            // try-with-resources closes the file stream.
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read flag.
     *
     * @param filename the filename
     * @return true, if successful
     */
    public final synchronized boolean readFlag(String filename) {
        boolean result = false;
        File file = new File(directory, filename);
        ObjectInputStream objectInputStream;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            objectInputStream = new ObjectInputStream(fileInputStream);
            // A file holding anything but a Boolean, such as one written by writeString, throws
            // ClassCastException and leaves the result false.
            result = (boolean) objectInputStream.readObject();
            objectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Write string.
     *
     * @param filename
     *            the filename
     * @param string
     *            the string
     */
    public final synchronized void writeString(String filename, String string) {
        // The file name is resolved against directory, so a name containing a separator points
        // into a subfolder that must already exist.
        File file = new File(directory, filename);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            // A null string is written as a null reference, and readString then returns null
            // rather than its empty default.
            outputStream.writeObject(string);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read string.
     *
     * @param filename
     *            the filename
     * @return the string
     */
    public final synchronized String readString(String filename) {
        String result = "";
        File file = new File(directory, filename);
        ObjectInputStream objectInputStream;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            objectInputStream = new ObjectInputStream(fileInputStream);
            // Any failure, from a missing file to a non-String object, keeps the empty-string
            // default.
            result = (String) objectInputStream.readObject();
            objectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Write integer.
     *
     * @param filename
     *            the filename
     * @param integer
     *            the integer
     */
    final synchronized void writeInt(String filename, int integer) {
        File file = new File(directory, filename);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            // Stores the int as block data after the stream header, not as an Integer object,
            // which is why only readInt can recover it.
            outputStream.writeInt(integer);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read integer.
     *
     * @param filename
     *            the filename
     * @return the int
     */
    final synchronized int readInt(String filename) {
        // A failed read gives 0, which getPointrState in GeofenceStore turns into the first State
        // constant.
        int result = 0;
        File file = new File(directory, filename);
        ObjectInputStream objectInputStream;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            objectInputStream = new ObjectInputStream(fileInputStream);
            // The file must have been written by writeInt. A file written with writeObject fails
            // here and yields 0.
            result = objectInputStream.readInt();
            objectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Write double.
     *
     * @param filename
     *            the filename
     * @param doubleValue
     *            the double value
     */
    public final synchronized void writeDouble(String filename, double doubleValue) {
        File file = new File(directory, filename);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            // Like writeInt, stored as raw block data and readable only with readDouble.
            outputStream.writeDouble(doubleValue);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read double.
     *
     * @param filename
     *            the filename
     * @return the double
     */
    public final synchronized double readDouble(String filename) {
        double result = 0.0;
        File file = new File(directory, filename);
        ObjectInputStream objectInputStream;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            objectInputStream = new ObjectInputStream(fileInputStream);
            // Falls back to 0.0 on a missing file or a mismatched type.
            result = objectInputStream.readDouble();
            objectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Write long.
     *
     * @param filename
     *            the filename
     * @param longValue
     *            the long value
     */
    public final synchronized void writeLong(String filename, long longValue) {
        File file = new File(directory, filename);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            // Raw block data, readable only with readLong; a failed read gives 0.
            outputStream.writeLong(longValue);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read long.
     *
     * @param filename
     *            the filename
     * @return the long
     */
    public final synchronized long readLong(String filename) {
        long result = 0;
        File file = new File(directory, filename);
        ObjectInputStream objectInputStream;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            objectInputStream = new ObjectInputStream(fileInputStream);
            result = objectInputStream.readLong();
            objectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Write float.
     *
     * @param filename
     *            the filename
     * @param floatValue
     *            the float value
     */
    public final synchronized void writeFloat(String filename, float floatValue) {
        File file = new File(directory, filename);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            // Raw block data, readable only with readFloat; a failed read gives 0.
            outputStream.writeFloat(floatValue);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read float.
     *
     * @param filename
     *            the filename
     * @return the float
     */
    public final synchronized float readFloat(String filename) {
        float result = 0;
        File file = new File(directory, filename);
        ObjectInputStream objectInputStream;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            objectInputStream = new ObjectInputStream(fileInputStream);
            result = objectInputStream.readFloat();
            objectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Write list.
     *
     * @param filename
     *            the filename
     * @param list
     *            the list
     */
    public final synchronized void writeList(String filename, List<? extends Serializable> list) {
        File file = new File(directory, filename);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            // Serializes the whole list as one object; a non-Serializable element at runtime makes
            // writeObject throw, which is printed, and the file has already been truncated by
            // then.
            outputStream.writeObject(list);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read list.
     *
     * @param filename
     *            the filename
     * @return the list
     */
    final synchronized List<Serializable> readList(String filename) {
        // Starts empty, so callers such as getGeofences see no elements when the file is missing
        // or unreadable.
        List<Serializable> result = new ArrayList<Serializable>();
        File file = new File(directory, filename);
        ObjectInputStream objectInputStream;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            objectInputStream = new ObjectInputStream(fileInputStream);
            // Unchecked cast: a stored non-List throws ClassCastException and keeps the empty
            // default, but a list of the wrong element type passes and fails only where its
            // elements are cast, as in getGeofences.
            result = (List<Serializable>) objectInputStream.readObject();
            objectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Write map.
     *
     * @param filename
     *            the filename
     * @param map
     *            the map
     */
    final synchronized void writeMap(String filename, Map<Serializable, Serializable> map) {
        File file = new File(directory, filename);
        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            // The map is serialized whole; GeofenceStore copies its typed maps into a
            // HashMap<Serializable, Serializable> before calling this.
            outputStream.writeObject(map);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read map.
     *
     * @param filename
     *            the filename
     * @return the map
     */
    final synchronized Map<Serializable, Serializable> readMap(String filename) {
        // Empty by default, so getIgnoredEvents and getGeofenceRecords return empty maps when
        // nothing was stored.
        Map<Serializable, Serializable> result = new HashMap<Serializable, Serializable>();
        File file = new File(directory, filename);
        ObjectInputStream objectInputStream;
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            objectInputStream = new ObjectInputStream(fileInputStream);
            // Also unchecked: key and value types are checked only when callers cast each entry.
            result = (Map<Serializable, Serializable>) objectInputStream.readObject();
            objectInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
