/*
 * Static helpers used by the canvas: console logging prefixed with free memory, a log overlay
 * drawn from a ring of lines, a shared random source, image loading with retries and a placeholder
 * fallback, and clipped drawing of one region of a larger image. The record store helpers keep a
 * single record per named store: a save deletes the store, recreates it and adds one record, and a
 * load reads the first record back as a stream. Int and short arrays are stored as an int count
 * followed by the values. Failures are logged and reported as false or null rather than thrown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Logging, image, random and record store helpers for GameCanvas.
 */
public class GameUtils {

    // main log
    public static int logLimit = 100;
    /**
     * Ring buffer of logLimit lines; logIndex marks where drawing starts.
     */
    public static String[] logLines = new String[logLimit];
    public static int logIndex = 0;

    private static Random random;
    private static Image dummyImage;

    public static void writeLog(String text) {
    }

    /**
     * Draws up to 100 non-null lines from the top, each shifted 15 pixels down from the last and
     * drawn in white over a black copy offset by one pixel.
     */
    public static void drawLogLines(Graphics buffer) {
        int logY = 0;
        // Starts at logIndex and wraps modulo logLimit. With logIndex 98 the order is 98, 99, 0,
        // 1, up to 97.
        int logStart = logIndex;
        buffer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        for (int i = 0; i < logLimit; i++) {
            if (logLines[logStart] != null) {
                buffer.setColor(0x000000);
                buffer.drawString(logLines[logStart], 1, logY + 1, Graphics.LEFT | Graphics.TOP);
                buffer.setColor(0xFFFFFF);
                buffer.drawString(logLines[logStart], 0, logY, Graphics.LEFT | Graphics.TOP);
                logY += 15;
            }
            logStart++;
            logStart %= logLimit;
        }
    }

    // ====================================================================
//  Randoms
    // ====================================================================
    static void seedRandom() {
        Date now = new Date();
        // Seeded from the current time, so each run gets a different sequence.
        random = new Random(now.getTime());
    }

    /**
     * Created once and shared. loadImage returns it when loading fails.
     */
    public static Image getDummyImage() {
        if (dummyImage == null) {
            logDetail("*** CREATING DUMMY IMAGE ****************");
            dummyImage = Image.createImage(2, 2);
        }
        return dummyImage;
    }

    // ====================================================================
//  Image loading
    // ====================================================================
    public static Image loadImage(String imageName) {

        Image image = null;
        boolean loaded = false;
        int tries = 0;
        // Up to 20 attempts with a 76 ms pause after each failure, so a missing image costs about
        // 1.5 seconds before the fallback.
        while (tries < 20) {
            try {
                image = Image.createImage(imageName);
                loaded = true;
                break;
            } catch (Exception oops) {
                image = null;
                logWarning("Problem loading " + imageName + " image. ****************");
                logWarning("Exception: " + oops);
                try {
                    Thread.sleep(76);
                } catch (InterruptedException shoot) {
                    // do nothing
                }
                tries++;
            }
        }
        // Callers never get null: a failed load returns the shared 2x2 placeholder.
        if (!loaded) {
            image = getDummyImage();
        }
        return image;
    }

    /**
     * The cast keeps only the low 32 bits, so the value wraps. Differences taken in int arithmetic
     * stay correct for spans under about 24 days.
     */
    public static int currentTimeMillis() {
        Date now = new Date();
        return (int) now.getTime();
    }

    /**
     * Draws the w by h region of img starting at (srcX, srcY) so that it lands at (x, y). The clip
     * is left set to that rectangle, so callers must reset it before drawing elsewhere.
     */
    public static void drawImageRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w, int h) {
        if (img == null) {
            return;
        }
        g.setClip(x, y, w, h);
        // The whole image is shifted so the source corner meets the destination. With x 10 and
        // srcX 53 it is drawn at x -43, and the clip hides the rest.
        g.drawImage(img, x - srcX, y - srcY, 0);
    }

    /**
     * Returns a value from 0 to |range| - 1, or 0 when range is 0. The generator is seeded on
     * first use if seedRandom has not run.
     */
    public static int randomInt(int range) {
        if (range == 0) return range;
        if (random == null) {
            seedRandom();
        }
        // The remainder takes the sign of nextInt, so it is made positive. Example: -7 % 5 = -2,
        // which returns 2.
        int result = random.nextInt() % range;
        if (result < 0) return -result;
        return result;
    }

    /**
     * Generic log info
     */
    static void logInfo(String text) {
        // The prefix is free memory in kilobytes.
        int memory = (int) Runtime.getRuntime().freeMemory() / 1024;
        System.out.println(memory + " " + text);
        writeLog(text);
    }

    /**
     * Output a warning message to the debug stream.
     */
    static void logWarning(String text) {
        System.out.println("**** WARNING **** " + text);
        writeLog("*W* " + text);
    }

    /**
     * Output an exception to the debug stream.
     */
    static void logException(Exception error) {
        System.out.println("**** EXCEPTION **** " + error);
        writeLog("*E* " + error);
    }

    static void logTrace(String text) {
        System.out.println(text);
        writeLog(text);
    }

    static void logDetail(String text) {
        writeLog(text);
    }

    // ====================================================================
//  Memory manager
    // ====================================================================
    static int usedMemory() {
        // All memory figures are in kilobytes, rounded down.
        return totalMemory() - freeMemory();
    }

    static int totalMemory() {
        return ((int) Runtime.getRuntime().totalMemory()) / 1024;
    }

    static int freeMemory() {
        return ((int) Runtime.getRuntime().freeMemory()) / 1024;
    }

    static void drawMemoryInfo(Graphics buffer) {
        final int xPad = 15;
        buffer.setColor(0xFFFFFF);
        buffer.drawString("Mem: " + usedMemory() + " + " + freeMemory() + " = " + totalMemory(),
                1, GameCanvas.screenHeight - xPad, Graphics.LEFT | Graphics.TOP);
    }

    // ====================================================================
//    Record Store utilities.
    // ====================================================================

    /**
     * Save the passed ByteArrayOutputStream to record store.
     */
    public static boolean saveRecord(String recordName, ByteArrayOutputStream baos) {
        // Replaces the store's contents with exactly one record holding the stream's bytes. It
        // returns false if the stream is null, the store cannot be opened, or the write fails.
        logTrace("SAVE ------------");

        if (baos == null) {
            logInfo("Save: BAOS is null.");
            return false;
        }
        RecordStore rs = null;
        boolean result = false;
        // Delete any existing records
        deleteRecord(recordName);
        // Write to the RecordStore
        rs = openStore(recordName, true);
        // The old store has already been deleted at this point, so a failed open leaves no saved
        // data.
        if (rs == null) return result;
        result = writeRecord(rs, baos);
        // The store is closed on both the failure and the success path; the result of the close
        // does not change the return value.
        if (!result) {
            closeStore(rs);
            return result;
        }
        // Clean up and reset
        closeStore(rs);

        logTrace("~SAVE ------------");
        return result;
    }

    /**
     * Load the ByteArrayInputStream from the first record in the store.
     */
    public static ByteArrayInputStream loadRecord(String recordName) {
        // Opens without creating, so a store that does not exist gives null instead of an empty
        // store.
        logTrace("LOAD ------------");
        ByteArrayInputStream bais = null;
        RecordStore rs = null;
        // Open the store for reading
        rs = openStore(recordName, false);
        // readFirstRecord may also return null, and the store is closed either way.
        if (rs == null) return null;
        // Read from the RecordStore
        bais = readFirstRecord(rs);
        // Close the store
        closeStore(rs);

        logTrace("~LOAD ------------");
        return bais;
    }

    /**
     * Deletes the whole named store.
     */
    public static boolean deleteRecord(String recordName) {

        logTrace("DELETE ------------");
        boolean result = false;
        try {
            RecordStore.deleteRecordStore(recordName);
            logTrace("delete - Deleted record.");
            result = true;
        } catch (RecordStoreNotFoundException rsnfe) {
            // A store that does not exist counts as deleted and returns true, so a first save goes
            // ahead.
            logTrace("delete - Record Store Not Found Exception (this may be fine)");
            logException(rsnfe);
            result = true;
        } catch (RecordStoreException rse) {
            logTrace("delete - Record Store Exception (this may be fine)");
            logException(rse);
            result = false;
        }

        logTrace("~DELETE ------------");
        return result;
    }

    // Utilities for the data streams.

    static void writeIntArray(DataOutputStream dos, int[] data) {
        // Writes an int count, then each value. A null array or write error is logged and leaves
        // the stream partly written.
        try {
            dos.writeInt(data.length);
            for (int i = 0; i < data.length; i++) {
                dos.writeInt(data[i]);
            }
        } catch (Exception oops) {
            logInfo("ERROR writing int array.");
        }
    }

    /**
     * Mirror of writeIntArray: reads a count, then that many ints. Any error, including a negative
     * count, returns null.
     */
    static int[] readIntArray(DataInputStream dis) {
        int[] result = null;
        try {
            int size = dis.readInt();
            result = new int[size];
            for (int i = 0; i < size; i++) {
                result[i] = dis.readInt();
            }
        } catch (Exception oops) {
            logInfo("ERROR reading int array.");
            result = null;
        }
        return result;
    }

    /**
     * Reads an int count followed by that many shorts; any error returns null.
     */
    static short[] readShortArray(DataInputStream dis) {
        short[] result = null;
        try {
            int size = dis.readInt();
            result = new short[size];
            for (int i = 0; i < size; i++) {
                result[i] = dis.readShort();
            }
        } catch (Exception oops) {
            logInfo("ERROR reading int array.");
            result = null;
        }
        return result;
    }

    /**
     * Reads an int count of arrays, then for each its own int length and shorts. Any error
     * discards everything read so far and returns null.
     */
    static short[][] readShortArrays(DataInputStream dis) {
        short[][] result = null;
        try {
            int size = dis.readInt();
            result = new short[size][];
            for (int i = 0; i < size; i++) {
                int len = dis.readInt();
                result[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    result[i][j] = dis.readShort();
                }
            }
        } catch (Exception oops) {
            logInfo("ERROR reading int array.");
            result = null;
        }
        return result;
    }

    /**
     * Reads the first record of the store into a ByteArrayInputStream.
     */
    private static ByteArrayInputStream readFirstRecord(RecordStore rs) {
        // Reads the record that the enumeration returns first. Because saveRecord keeps a single
        // record, that is the saved one.
        logDetail("getFirstRecord()");
        ByteArrayInputStream bais = null;
        RecordEnumeration enumeration = null;
        int recID;
        // Get enumeration of records
        try {
            // No filter or comparator is given, so every record is included in the store's own
            // order.
            enumeration = rs.enumerateRecords(null, null, false);
            logDetail("getFirstRecord(): records enumerated.");
        } catch (RecordStoreException rse) {
            logTrace("getFirstRecord(): COULD NOT ENUMERATE RECORDS.");
            logException(rse);
            return null;
        }

        // Get first record ID.
        try {
            // An empty store throws here; the enumeration is released before null is returned.
            recID = enumeration.nextRecordId();
            logDetail("Reading record ID: " + recID);
        } catch (RecordStoreException rse) {
            logTrace("getFirstRecord(): NO FIRST RECORD ID.");
            logException(rse);
            enumeration.destroy();
            return null;
        }
        // The enumeration is needed only for the id, so it is released before the record is read.
        enumeration.destroy();

        // Open a stream for the record data
        try {
            // getRecord returns null for a record with no data, and the stream constructor then
            // throws the NullPointerException caught below.
            bais = new ByteArrayInputStream(rs.getRecord(recID));
            logTrace("got bais.");
        } catch (RecordStoreException rse) {
            logTrace("getFirstRecord(): RECORD STORE EXCEPTION.");
            logException(rse);
            return null;
        } catch (NullPointerException npe) {
            logTrace("getFirstRecord(): NULL POINTER EXCEPTION.");
            logException(npe);
            return null;
        }
        return bais;
    }

    /**
     * Returns null when the store cannot be opened or created; the error is only logged.
     */
    private static RecordStore openStore(String recName, boolean create) {
        logTrace("openRecordStore");
        RecordStore result = null;
        try {
            result = RecordStore.openRecordStore(recName, create);
            logDetail("Record store opened and / or created.");
        } catch (RecordStoreException rse) {
            logTrace("FAILED TO OPEN / CREATE RECORD STORE!");
            logException(rse);
        }
        return result;
    }

    /**
     * Returns true only when a non-null store was closed without error.
     */
    private static boolean closeStore(RecordStore rs) {
        boolean result = false;
        logTrace("closeRecordStore");
        if (rs == null) {
            logDetail("closeRecordStore: Record store NULL.");
            result = false;
        } else {
            try {
                rs.closeRecordStore();
                logDetail("closeRecordStore: Record store closed.");
                result = true;
            } catch (RecordStoreException rse) {
                logTrace("closeRecordStore: FAILED TO CLOSE RECORD STORE!");
                logException(rse);
            }
        }
        return result;
    }

    /**
     * Appends the bytes as a new record and returns whether the add succeeded.
     */
    private static boolean writeRecord(RecordStore rs, ByteArrayOutputStream baos) {
        logTrace("addRecord");
        boolean result = false;
        if (baos != null) {
            byte[] b = baos.toByteArray();
            try {
                rs.addRecord(b, 0, b.length);
                logDetail("Record added.");
                result = true;
            } catch (RecordStoreException rse) {
                logTrace("addRecord(): COULD NOT WRITE DATA TO RECORD STORE.");
                logException(rse);
                result = false;
            }
        } else {
            logInfo("addRecord - BAOS was NULL.");
            result = false;
        }
        return result;
    }

    /**
     * Reads the resource into a byte array.
     */
    static byte[] readResource(String path, Object parent) {
        byte[] buffer = null;
        try {
            // The resource is looked up relative to the parent object's class. A missing resource
            // gives a null stream, which fails on read and returns null.
            InputStream stream = parent.getClass().getResourceAsStream(path);
            byte[] temp = new byte[1];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Copies one byte per read until end of stream.
            while (stream.read(temp) != -1) {
                output.write(temp[0]);
            }
            stream.close();

            buffer = output.toByteArray();
        } catch (Exception oops) {
            buffer = null;
        }
        return buffer;

    }

}
