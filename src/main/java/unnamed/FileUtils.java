/*
 * Wraps the file connection API for reading and writing whole files as text, writing binary files,
 * reading a byte range, deleting files, creating directories and checking size or existence. Each
 * method opens its own connection from the given URL, does one job, and closes its stream and
 * connection in a finally block. The only shared state is the static log threshold. Failures are
 * not thrown to the caller: an IOException is logged through log and the method returns a fallback
 * such as an empty string, an empty array, zero or false.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Utility functions for reading, writing and deleting files.
 */
public final class FileUtils {

    /**
     * Threshold checked by log: a message passes only when its level is at most this value, so
     * with 5 the levels 1, 2 and 4 used here are all logged.
     */
    private static int logLevel = 5;

    /**
     * Reads and returns a string with the given file content.
     *
     * @param fileUrl Filesystem URL of the file to be read.
     * @return The file contents.
     */
    public static String readFile(String fileUrl) {
        FileConnection c = null;
        InputStream is = null;
        // Stays empty when the file is missing or reading fails, so a missing file and an empty
        // file give the same result.
        String result = "";
        try {
            c = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
            if (c.exists()) {
                // The whole file is read into one buffer sized from this int cast of the file
                // size.
                int length = (int) c.fileSize();
                is = c.openInputStream();
                byte[] content = new byte[length];
                // A single read call may return fewer bytes than requested, so this reads until
                // the buffer is full (a stream that ends early fails like any read error).
                new DataInputStream(is).readFully(content, 0, length);
                // Decodes with the platform default encoding, the same one writeFile uses through
                // getBytes.
                result = new String(content, 0, length);
            }

        } catch (IOException e) {
            log("[EXCEPTION] - " + e.getMessage(), 2);
        } finally {
            // Closing has its own try so that a failure to close cannot change the value already
            // computed; the stream is closed before its connection.
            try {
                if (null != is) {
                    is.close();
                }
                if (null != c) {
                    c.close();
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Writes given contents to the specified filesystem file.
     *
     * @param fileUrl Filesystem URL of the file.
     * @param what Contents of the file.
     * @return false when the file could not be written.
     */
    public static boolean writeFile(String fileUrl, String what) {
        OutputStream os = null;
        FileConnection c = null;
        boolean success = false;
        try {
            // Only the first 400 characters of the content are logged; a 1000-character string
            // logs characters 0 to 399.
            log("Writing file '" + fileUrl + "' with content '"
                    + ((400 < what.length()) ? what.substring(0, 400) : what) + "'.", 4);
            c = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
            // An existing file is cut to zero length first; otherwise shorter new content would
            // leave the old trailing bytes in place.
            if (!c.exists()) {
                c.create();
            } else {
                c.truncate(0);
            }
            os = c.openOutputStream();
            os.write(what.getBytes());
            c.setHidden(false);
            // Set only after the write and setHidden both succeed, so any IOException earlier
            // leaves the result false.
            success = true;
        } catch (IOException e) {
            log("[EXCEPTION] - " + e.getMessage(), 2);
        } finally {
            try {
                if (null != os) {
                    os.close();
                }
                if (null != c) {
                    c.close();
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        return success;
    }

    /**
     * Writes the first length bytes of data, starting at index 0, over the whole file, creating
     * the file when needed.
     */
    public static boolean writeBinaryFile(String fileURL, byte[] data, final int byteOffset, final int length, final boolean append) {
        FileConnection c = null;
        OutputStream os = null;
        boolean success = false;
        try {
            int mode;
            log("Writing binary file ='" + fileURL + "' byteOffset=" + 0 + "' length=" + length + "' append=" + false, 4);
            boolean isJar = false;
            // A name ending in .jar is opened write-only and setHidden is skipped for it; every
            // other file is opened read-write.
            if (fileURL.endsWith(".jar")) {
                mode = Connector.WRITE;
                isJar = true;
            } else {
                mode = Connector.READ_WRITE;
            }
            c = (FileConnection) Connector.open(fileURL, mode);
            // create throws when the file already exists; swallowing that lets new and existing
            // files both continue to the truncate.
            try {
                c.create();
            } catch (IOException e) {
                // file already exists
            }
            c.truncate(0);
            os = c.openOutputStream();
            // With a length of zero or less nothing is written, so the file is left empty after
            // the truncate.
            if (length > 0) {
                os.write(data, 0, length);
            }
            if (!isJar) {
                c.setHidden(false);
            }
            success = true;
        } catch (IOException e) {
            log("[EXCEPTION] - " + e.getMessage(), 1);
        } finally {
            try {
                if (null != os) {
                    os.close();
                }
                if (null != c) {
                    c.close();
                }
            } catch (IOException e) {
                log("CLOSE [EXCEPTION] - " + e.getMessage(), 1);
            }
        }
        return success;
    }

    /**
     * Returns true only when the file existed and delete returned normally; a missing file gives
     * false without logging.
     */
    public static boolean deleteFile(String fileUrl) {
        boolean _return = false;
        try {
            FileConnection c = (FileConnection) Connector.open(fileUrl);
            if (c.exists()) {
                c.delete();
                _return = true;
            }
            c.close();
        } catch (IOException e) {
            log("[EXCEPTION] - FileUtils.detele('" + fileUrl + "'): " + e.getMessage(), 2);
        }
        return _return;
    }

    public static void createDirectory(String directoryURL) {
        FileConnection c = null;
        // A trailing slash is dropped before opening, so "dir/" becomes "dir".
        if ('/' == directoryURL.charAt(directoryURL.length() - 1)) {
            directoryURL = directoryURL.substring(0, directoryURL.length() - 1);
        }
        try {
            c = (FileConnection) Connector.open(directoryURL, Connector.READ_WRITE);
            // mkdir is called only when the path is not already a directory.
            if (!c.isDirectory()) {
                log("Creating '" + directoryURL + "' because it did not exists.", 4);
                c.mkdir();
            }
        } catch (IOException e) {
            log("[EXCEPTION] - " + e.getMessage(), 2);
        } finally {
            try {
                if (null != c) {
                    c.close();
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Returns up to byteCount bytes from byteOffset on; the result is empty when the file is
     * missing, the offset is at or past the end, or any IOException occurs.
     */
    public static byte[] readBinaryRange(String uri, long byteOffset, int byteCount) {
        InputStream is = null;
        FileConnection fc = null;
        byte[] _return = new byte[]{};
        try {
            fc = (FileConnection) Connector.open(uri, Connector.READ_WRITE);
            // if file does not exist return an empty byte array
            if (!fc.exists()) {
                return _return;
            }
            int totalSize = (int) fc.fileSize();
            // if beyond file length
            if (byteOffset >= totalSize) {
                return new byte[]{};
            }
            // get stream
            is = fc.openInputStream();
            // skip and read may process fewer bytes than requested, so both go on until done.
            DataInputStream dis = new DataInputStream(is);
            // A short skip is turned into an IOException, which the catch logs before the empty
            // array is returned.
            if (dis.skipBytes((int) byteOffset) != byteOffset) {
                throw new IOException("cannot skip to " + byteOffset);
            }
            // init buffer
            long realByteCount = byteCount;
            // Clamps the count to the bytes left: a 100-byte file with offset 90 and count 50
            // yields 10 bytes.
            long remaining = totalSize - byteOffset;
            if (byteCount > remaining) {
                realByteCount = remaining;
            }
            byte[] buf = new byte[(int) realByteCount];
            dis.readFully(buf, 0, buf.length);
            _return = buf;
        } catch (IOException e) {
            log("[EXCEPTION] - " + e.getMessage(), 2);
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
                if (null != fc) {
                    fc.close();
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        return _return;
    }

    /**
     * Gives the size cast to int, or 0 when the file is missing or an error occurs, so a missing
     * file and an empty file both give 0.
     */
    public static int fileSize(String uri) {
        FileConnection fc = null;
        int _return = 0;
        try {
            fc = (FileConnection) Connector.open(uri, Connector.READ_WRITE);
            if (fc.exists()) {
                _return = (int) fc.fileSize();
            }
        } catch (IOException e) {
            log("[EXCEPTION] - " + e.getMessage(), 2);
        } finally {
            try {
                if (null != fc) {
                    fc.close();
                }
            } catch (IOException e) {
                System.out.println(e.getMessage());
            }
        }
        return _return;
    }

    public static boolean exists(String uri) {
        FileConnection fc = null;
        boolean _return = false;
        try {
            fc = (FileConnection) Connector.open(uri, Connector.READ_WRITE);
            // An IOException while opening is logged at level 4 and reported as false.
            _return = fc.exists();
        } catch (IOException e) {
            log("[ERROR] - Cannot access file '" + uri + "' ex=" + e.getMessage(), 4);
        } finally {
            try {
                if (null != fc) {
                    fc.close();
                }
            } catch (IOException e) {
                log(e.getMessage(), 4);
            }
        }
        return _return;
    }

    /**
     * Logs given message if the log level is at least the given number.
     *
     * @param line Message to be logged.
     * @param level Required log level.
     */
    private static void log(String line, int level) {
        // Higher levels are more detailed; a level 4 message appears only while logLevel is 4 or
        // more.
        if (logLevel >= level) {
            Utils.log("@File", line);
        }
    }
}
