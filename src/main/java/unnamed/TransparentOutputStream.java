package unnamed;

import com.cinterion.internal.ATCommandHelper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream for sending binary data in transparent data mode.
 */
final class TransparentOutputStream extends OutputStream {

    /**
     * The one-byte array is reused by write(int), so concurrent single-byte writes on one stream
     * share it.
     */
    private byte[] singleByte = new byte[1];
    private final AtCommand atCommand;

    /**
     * Creates a stream bound to the given command instance.
     *
     * @param atCommand Parent ATCommand.
     */
    private TransparentOutputStream(AtCommand atCommand) {
        super();
        this.atCommand = atCommand;
    }

    /**
     * Package-level entry point used by the owning command class.
     *
     * @param atCommand Parent ATCommand.
     * @param marker Not used.
     */
    TransparentOutputStream(AtCommand atCommand, byte marker) {
        this(atCommand);
    }

    /**
     * Write single byte.
     *
     * @param b data byte to send
     * @throws IOException
     */
    public final void write(int b) throws IOException {
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    /**
     * Write given data.
     *
     * @param data data to send
     * @throws IOException
     */
    public final void write(byte[] data) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        }

        write(data, 0, data.length);
    }

    /**
     * Write given data.
     *
     * @param data data
     * @param offset starting position
     * @param length length
     * @throws IOException
     */
    public final void write(byte[] data, int offset, int length) throws IOException {
        if (data == null) {
            throw new NullPointerException();
        } else if (offset < 0 || offset > data.length || length < 0
                || (offset + length) > data.length || (offset + length) < 0) {
            throw new IndexOutOfBoundsException();
        }

        // State 3 is the required mode. Bounds are checked before the state, so bad arguments
        // throw even outside that mode.
        if (AtCommand.getState(atCommand) != 3) {
            throw new IOException("ATCommand class instance is not in transparent data mode");
        } else if (length > 0) {
            ATCommandHelper.nativeSendBytes(AtCommand.getHandle(atCommand), data, offset, length);
        }
    }

    /**
     * Data is handed to nativeSendBytes on each write, so there is nothing buffered to flush.
     */
    public final void flush() {
        // Empty implementation.
    }
}
