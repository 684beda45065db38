/*
 * A ByteArrayOutputStream that exposes its backing array and fill count directly, and prints the
 * filled bytes through HexFormat.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ByteWriter extends ByteArrayOutputStream {
    public ByteWriter(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        return buf;
    }

    public final int getCount() {
        return count;
    }

    public final String toString() {
        return HexFormat.format(buf, 0, count);
    }
}
