package org.microemu.cldc.file;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

/*
 * Stand-in for MicroEmulator's file: connection handler (microemu-jsr-75 2.0.4, same name, which it
 * shadows). It opens the same FileSystemFileConnection, with JSR-75's truncate: data from the offset
 * to the end is cut, and an offset at or past the end changes nothing. MicroEmulator's truncate
 * extends the file to the offset instead, and its openOutputStream(offset) truncates to the offset
 * before appending, so the module's append idiom openOutputStream(Long.MAX_VALUE) failed with
 * "File too large"; now an offset past the end appends.
 */
public class Connection implements ConnectionImplementation {

    public static final String PROTOCOL = "file://";

    public static final int CONNECTIONTYPE_SYSTEM_FS = 0;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith(PROTOCOL)) {
            throw new IOException("Invalid Protocol " + name);
        }
        return new FileSystemFileConnection(null, name.substring(PROTOCOL.length()), null) {
            public void truncate(long byteOffset) throws IOException {
                if (byteOffset < fileSize()) {
                    super.truncate(byteOffset);
                }
            }
        };
    }

    /** Asked by MicroEmulator's FileSystemRegistryImpl: always the system file system here. */
    static int getConnectionType() {
        return CONNECTIONTYPE_SYSTEM_FS;
    }
}
