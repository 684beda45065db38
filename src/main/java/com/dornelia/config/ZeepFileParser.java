/*
 * Parses a ZEEP archive fed in chunks through writeBytes, keeping its place in a state machine.
 * State 0 reads an 8-byte header, 1 reads a record header or the closing "UFFF" footer, and 2
 * reads a file name. State 3 buffers file data in memory, 4 skips data, 5 means complete and 100
 * means failed. Each named file is written only when its last byte arrives. After a failure every
 * later call returns false until reset; a running checksum covers every byte passed in.
 */
package com.dornelia.config;

import java.io.UnsupportedEncodingException;

import unnamed.Checksum;
import unnamed.FileUtils;
import unnamed.HexFormat;
import unnamed.Utils;

public final class ZeepFileParser
{
    private static int logLevel = 4;

    private static void log(String message, int level)
    {
        if (logLevel >= level)
            Utils.log("@ZeepParser", message);
    }

    /**
     * Prefix added to every file name from the archive.
     */
    private String baseUrl = "file:///A:/";

    /**
     * 256 bytes hold the header, a record header or a name of up to 255 bytes together with its
     * length byte.
     */
    private byte[] buffer;
    /**
     * Bytes gathered for the current header or name; in states 3 and 4, the data bytes of the
     * current record consumed so far.
     */
    private int bufferPos;
    private int state;
    /**
     * Decremented at each record header; the footer is expected once it reaches 0.
     */
    private int filesLeft;
    /**
     * Set to size - 1 by the record header, then reduced by the name bytes to leave the data
     * length.
     */
    private int fileSize;

    private String currentFileName;
    private String jadFileName;
    private byte[] fileData;

    private int checksum;

    public ZeepFileParser()
    { reset(); }

    public final void reset()
    {
        buffer = null;
        bufferPos = 0;
        fileSize = 0;
        currentFileName = null;
        fileData = null;
        state = 0;
        checksum = 0xFF;
        jadFileName = null;
        fileData = null;
    }

    /**
     * The caller's index is ignored: count bytes are read starting at data[1], so data must hold
     * at least count + 1 bytes. The checksum is updated before parsing, even when the parser is
     * already failed.
     */
    public final boolean writeBytes(byte[] data, int index, int count)
        throws UnsupportedEncodingException
    {
        //Data is always read from offset 1
        index = 1;

        for (int i = 1, n = count; n > 0; n--, i++)
            checksum = Checksum.update(checksum, data[i]);

        boolean result = true;
        while (count > 0 && result) {

            log("writeBytes index=" + index
                + " count=" + count
                + " state=" + state
                + " dataLength=" + bufferPos
                + " fileLength=" + fileSize
                + " filesCount=" + filesLeft
                + " fileName=" + (currentFileName != null ? currentFileName : "null"), 5);

            //Create data buffer
            if (buffer == null) {
                buffer = new byte[256];
                bufferPos = 0;
            }

            switch (state) {
                case 0: //Init
                    //Read header
                    while (count > 0 && bufferPos < 8)
                    { buffer[bufferPos++] = data[index++]; count--; }

                    // The header can arrive across several calls; it is checked once all 8 bytes
                    // are buffered. Valid file counts run from 1 to 10000, and both checks are
                    // logged before failing.
                    if (bufferPos == 8) {
                        String header = new String(buffer, 0, 4, "US-ASCII");
                        if (!"ZEEP".equals(header)) {
                            log("Invalid file header " + header, 2);
                            result = false;
                        }
                        filesLeft = HexFormat.parseInt(buffer, 4);
                        if (filesLeft <= 0 || filesLeft > 0x2710) {
                            log("Invalid files count " + filesLeft, 2);
                            result = false;
                        }
                        if (result) {
                            //Go to next file
                            bufferPos = 0;
                            state = 1;
                        }
                    }
                    break;
                case 1: //Waiting for next file
                    //Check for zero file end mark
                    if (filesLeft == 0) {
                        while (count > 0 && bufferPos < 4)
                        { buffer[bufferPos++] = data[index++]; count--; }

                        if (bufferPos == 4) {
                            String footer = new String(buffer, 0, 4, "US-ASCII");
                            if (!"UFFF".equals(footer)) {
                                log("Invalid file footer " + footer, 2);
                                result = false;
                            } else {
                                state = 5; //Complete
                            }
                        }
                    } else {
                        //Read file size
                        while (count > 0 && bufferPos < 5)
                        { buffer[bufferPos++] = data[index++]; count--; }

                        if (bufferPos == 5) {
                            // The size is parsed from the start of the 5-byte record header, and
                            // the fifth byte selects the record type: 'F' has a name, anything
                            // else is skipped. For example, size 20 leaves fileSize 19.
                            long size = HexFormat.parseLong(buffer, 0);
                            if (size < 1 || size > 10000000L) {
                                log("Invalid file size " + size, 2);
                                result = false;
                            } else {
                                filesLeft--;
                                fileSize = (int) (size - 1);
                                bufferPos = 0;
                                if ('F' == (char) buffer[4]) //File descriptor
                                    state = 2;
                                else
                                    state = 4;
                            }
                        }
                    }
                    break;
                case 2: //File descriptor
                    //Read file name
                    while (count > 0 && bufferPos < 1 + HexFormat.toUnsigned(buffer[0]))
                    { buffer[bufferPos++] = data[index++]; count--; }

                    //Check file name
                    int size = 1 + HexFormat.toUnsigned(buffer[0]);
                    // At bufferPos 0 the bound is at least 1, so the length byte is always read
                    // first and then sets the bound. For example, a 5-character name makes size 6,
                    // and a fileSize of 19 leaves 13 data bytes. A name that is empty or larger
                    // than the record fails.
                    if (bufferPos > 0 && bufferPos == size) {
                        if (size < 2 || size > fileSize) {
                            log("Invalid file name size " + size, 2);
                            result = false;
                        } else if (!isRelativeName(
                            new String(buffer, 1, size - 1, "US-ASCII"))) {
                            log("Invalid file name '"
                                + new String(buffer, 1, size - 1, "US-ASCII") + "'", 2);
                            result = false;
                        } else {
                            currentFileName =
                                baseUrl + new String(buffer, 1, size - 1, "US-ASCII");
                            fileSize -= size;

                            log("file name '" + currentFileName + "'", 5);
                            // When several .jad names appear, the last one is kept.
                            if (currentFileName.endsWith(".jad"))
                                jadFileName = currentFileName;

                            result = openFile(currentFileName, fileSize);

                            //Switch to data state
                            if (result) {
                                // An empty file is finished at once (openFile deleted it), and
                                // state goes back to 1 for the next record.
                                if (fileSize == 0) {
                                    result = closeFile(currentFileName, fileSize);
                                    state = 1;
                                    bufferPos = 0;
                                } else {
                                    state = 3;
                                    bufferPos = 0;
                                }
                            }
                        }
                    }
                    break;
                case 3: //File data
                case 4: //Skipped data
                    // The batch stops at the end of the record, so bytes after it stay in count
                    // for the next state. In state 4 the same bytes are consumed without being
                    // stored.
                    int batch = Math.min(fileSize - bufferPos, count);
                    if (state == 3) {
                        result =
                            writeFile(currentFileName, fileSize, bufferPos,
                                data, index, batch);
                    } else
                        result = true;
                    if (result) {
                        count -= batch;
                        index += batch;
                        bufferPos += batch;
                        // Each record is written whole by closeFile when its last byte arrives; a
                        // skipped record just returns to state 1.
                        if (fileSize == bufferPos) {
                            if (state == 3)
                                result = closeFile(currentFileName, fileSize);
                            currentFileName = null;
                            fileData = null;
                            fileSize = 0;
                            bufferPos = 0;
                            if (result) {
                                state = 1; //Waiting for next file
                            }
                        }
                    }
                    break;
                case 5:
                    // Any byte after the footer fails the archive.
                    if (count > 0) {
                        log("Data after footer", 2);
                        result = false;
                        count = 0;
                    }
                    break;
                case 100:
                    log("Error state", 2);
                    result = false;
                    break;
                default:
                    throw new IllegalStateException();
            }
        }
        // Clears the per-file fields and locks into state 100; the checksum and the .jad name are
        // kept.
        if (!result) {
            currentFileName = null;
            fileData = null;
            fileSize = 0;
            bufferPos = 0;
            state = 100;
        }
        return result;
    }

    /**
     * True only after the footer has been read.
     */
    public final boolean isComplete()
    {
        return state == 5;
    }

    //Checks that a file name has no parent folder segments
    private static boolean isRelativeName(String name)
    {
        int start = 0;
        int len = name.length();
        for (int i = 0; i <= len; i++) {
            if (i == len || name.charAt(i) == '/' || name.charAt(i) == '\\') {
                String segment = name.substring(start, i).toLowerCase();
                if (segment.equals("..") || segment.equals("%2e%2e")
                    || segment.equals(".%2e") || segment.equals("%2e."))
                    return false;
                start = i + 1;
            }
        }
        return true;
    }

    public final int getChecksum()
    { return checksum; }

    public final String getJadName()
    { return jadFileName; }

    private boolean writeFile(String fileName,
        int fileSize, int dataOffset, byte[] data, int index, int len)
    {
        log("FileData '" + fileName
            + "' file size=" + fileSize
            + " offset=" + index
            + " count=" + len, 5);
        // Copies into the whole-file buffer at the offset already consumed; the file is only
        // written out in closeFile.
        System.arraycopy(data, index, fileData, dataOffset, len);
        return true;
    }

    private boolean openFile(String fileName, int fileSize)
    {
        boolean result = false;
        try {
            log("FileName '" + fileName + "'"
                + " file size=" + fileSize, 5);
            // A zero-length record deletes any existing file instead of allocating. The method
            // returns false only when an exception is caught.
            if (fileSize != 0) fileData = new byte[fileSize];
            else FileUtils.deleteFile(fileName);
            result = true;
        } catch (Exception ex) {
            log("[EXCEPTION] -" + ex.toString(), 1);
            ex.printStackTrace();
        }
        return result;
    }

    private boolean closeFile(String fileName, int fileSize)
    {
        boolean result = false;
        try {
            // A zero size returns true without writing, matching openFile's delete; otherwise the
            // whole buffer goes to FileUtils.writeBinaryFile.
            if (fileSize > 0) {
                log("FileEnd '" + fileName + "'"
                    + " file size=" + fileSize, 5);
                result =
                    FileUtils.writeBinaryFile(fileName,
                        fileData, 0, fileData.length, false);
                log("FileEnd '" + fileName + "'"
                    + " file size=" + fileSize
                    + " result=" + result, 5);
            } else
                result = true;
        } catch (Exception ex) {
            log("[EXCEPTION] -" + ex.toString(), 1);
            ex.printStackTrace();
        }
        return result;
    }
}
