package common;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Loads resources either from standalone .res files or from .pak archives,
 * which are read entirely into memory.
 */
public final class Resources {
    /** Stream of the last opened .pak resource file. */
    private static DataInputStream stream;

    /** First header value of each entry in the loaded .pak. */
    private static int[]   offsets;

    /** Raw data of each entry in the loaded .pak. */

    private static byte[][] entries;

    /** Id of the currently loaded .pak (-1 = none). */
    private static int     loadedId      = -1;

    /**
     * Returns resource data: the low 16 bits select the entry, the high 16 bits
     * the .pak (0 = standalone .res file).
     */
    public static byte[] getResource(int resourceId) {
        if (resourceId == -1) {
            return null;
        }
        // Example: 0x10015 reads entry 21 of /1.pak, and 0x00007 reads the file 7.res.
        int entryId = resourceId & 0xFFFF;
        int packId  = (resourceId >> 16) & 0xFFFF;
        byte[] data = null;
        try {
            if (packId == 0) {
                // Pack 0 = standalone resource file: <entryId>.res
                data = readResource(entryId + ".res", true);
            } else {
                // Only one pack is held in memory. Switching packs reloads every entry.
                if (loadedId != packId) {
                    loadPak(packId);
                }
                // An entry id out of range throws, and the catch makes the method return null.
                data = entries[entryId];
            }
        } catch (Exception ex) {
        }
        return data;
    }

    /** Reads a resource file, skipping its 4-byte header. */
    private static byte[] readResource(String resourceName, boolean fullThirds) {
        byte[] data = null;
        try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    InputStream is = Text.midlet
                .getClass().getResourceAsStream(resourceName);
            // The first 4 bytes are dropped and the rest is copied byte by byte.
            is.skip(4);
            int b;
            while ((b = is.read()) != -1) {
                    baos.write(b);
                    }
            is.close();
            data = baos.toByteArray();
        } catch (Exception ex) {
        }
        return data;
    }

    /**
     * Closes any previously loaded .pak and reads all entries of the given one.
     */
    private static void loadPak(int packId) {
        // Previous pack data is released before the new pack is read.
        if (loadedId != -1) {
            loadedId = -1;
            offsets  = null;
            entries  = null;
                    try {
                        if (stream != null) {
                            stream.close();
                            stream = null;
                        }
                    } catch (Exception ex) {
                    }
                }
        // Set before reading, so a pack that fails to load still counts as loaded and is not
        // retried.
        loadedId = packId;

        stream = new DataInputStream(Text.midlet
            .getClass().getResourceAsStream("/" + packId + ".pak"));
        try {
            // Layout: a short entry count, three ints per entry, then all entry data in entry
            // order.
            int entryCount = stream.readShort();
            int[] sizes = new int[entryCount];
            offsets = new int[entryCount];

            // Each header entry holds three ints; the third is the data size.
            for (int i = 0; i < entryCount; i++) {
                offsets[i]  = stream.readInt();
                stream.readInt();
                sizes[i] = stream.readInt();
            }

            entries = new byte[entryCount][];
                    for (int i = 0; i < entryCount; i++) {
                entries[i] = new byte[sizes[i]];
                stream.readFully(entries[i]);
                    }
                stream.close();
        } catch (Exception ex) {
                }
            }
}
