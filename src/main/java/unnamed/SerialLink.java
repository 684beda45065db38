/*
 * Talks to a device over a pair of byte streams, with a background thread that reassembles replies
 * and command methods that wait for them. run scans input for packets that start with 164 and end
 * with 163, decodes the hex text between them, checks the checksum and wakes a waiting sendFrame.
 * Each command locks writeBuffer, builds a frame with FrameWriter and calls sendFrame, which
 * writes the frame and waits up to timeoutMs. It then parses readFrame through frameReader into
 * public fields. startListening must run before any command, or every reply times out.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class SerialLink extends Thread {
    public int responseCount;
    public int counterA;
    public int counterB;
    public int counterC;
    public long timestamp;
    public int deviceType;
    public int firmwareVersion;
    public int serialNumber;
    private volatile boolean listening;
    /**
     * Used as the log threshold: with the value 5, messages at level 5 or lower are printed.
     */
    private int retryCount;
    private InputStream inputStream;
    private OutputStream outputStream;
    private int timeoutMs;
    private byte[] responseBuffer;
    private int responseLength;
    private boolean responseReady;
    private ByteWriter writeBuffer;
    private FrameWriter frameWriter;
    private byte[] readBuffer;
    private Frame readFrame;
    private ByteReader frameReader;


    public SerialLink(InputStream inputStream, OutputStream outputStream) {
        responseCount = 0;
        counterA = Integer.MIN_VALUE;
        counterB = Integer.MIN_VALUE;
        counterC = Integer.MIN_VALUE;
        timestamp = -1L;
        deviceType = -1;
        firmwareVersion = -1;
        serialNumber = -1;
        // These buffers hold 260 bytes each; run's own packet buffers hold 256.
        responseBuffer = new byte[260];
        writeBuffer = new ByteWriter(260);
        frameWriter = new FrameWriter(writeBuffer);
        readBuffer = new byte[260];
        readFrame = new Frame(readBuffer);
        frameReader = new ByteReader(readFrame);
        listening = false;
        retryCount = 5;
        this.inputStream = null;
        this.outputStream = null;
        this.inputStream = inputStream;
        this.outputStream = outputStream;
        timeoutMs = 1000;
    }

    public final void startListening() {
        listening = true;
        start();
    }

    public final void stopListening() {
        // The loop only checks the flag between reads, so a blocked read keeps the thread alive
        // until data or end of stream arrives.
        listening = false;
    }

    private void log(String str, int level) {
        if (retryCount >= level) {
            Utils.log("@A4", str);
        }
    }

    public final void run() {
        byte byteBuffer[] = new byte[256];
        byte packetBuffer[] = new byte[256];
        int packetLength = 0;
        boolean readingPacket = false;
        while (listening) {
            try {
                int readCount = inputStream.read(byteBuffer, 0, byteBuffer.length);
                // -1 means end of stream and ends the thread even while listening is still true.
                if (readCount != -1) {
                    for (int i = 0; i < readCount; i++) {
                        int value = byteBuffer[i];
                        if (value < 0) {
                            // Java bytes are signed, so 0xA4 arrives as -92 and is shifted to 164
                            // here.
                            value += 256;
                        }
                        if (value == 164) {
                            packetLength = 0;
                            readingPacket = true;
                        } else if (readingPacket && value == 163) {
                            // Decode the hex-encoded packet body
                            int index = 0;
                            responseLength = 0;
                            // Two hex characters make one byte; an odd trailing character is
                            // dropped, so 5 characters yield 2 bytes.
                            for (int j = 0; j < packetLength / 2; j++) {
                                int high = packetBuffer[index++];
                                // Digits map via minus 48 and uppercase letters via minus 55: '3'
                                // then 'F' give 3 and 15, the byte 0x3F.
                                high -= high <= 57 ? 48 : 55;
                                int low = packetBuffer[index++];
                                low -= low <= 57 ? 48 : 55;
                                responseBuffer[j] = (byte) ((high << 4) | low);
                                responseLength++;
                            }
                            // A checksum of 0 over all decoded bytes accepts the packet. Otherwise
                            // the raw and decoded forms are both logged at level 2 and no waiter
                            // is woken.
                            if (Checksum.compute(responseBuffer, 0, responseLength) == 0) {
                                synchronized (responseBuffer) {
                                    responseReady = true;
                                    responseBuffer.notify();
                                }
                                continue;
                            }
                            log("[ERROR] - Received packet with invalid CRC - raw: " + HexFormat.format(packetBuffer, 0, packetLength), 2);
                            log("[ERROR] - Received packet with invalid CRC - decoded: " + HexFormat.format(responseBuffer, 0, responseLength), 2);
                        } else if (readingPacket) {
                            packetBuffer[packetLength++] = (byte) value;
                            // A body that fills 256 characters stops collection until the next
                            // 164.
                            if (packetLength >= packetBuffer.length) {
                                readingPacket = false;
                            }
                        }
                    }
                } else {
                    break;
                }
            } catch (Exception exception) {
                // Read errors are printed, and reading is retried after 100 ms while listening
                // stays true.
                exception.printStackTrace();
                try {
                    sleep(100L);
                } catch (InterruptedException interruptedException) {}
            }
        }
        log("Thread finished.", 4);
    }

    private synchronized void sendFrame(ByteWriter byteWriter) throws IOException, InterruptedException {
        // Cleared before the write so that a reply from an earlier packet cannot satisfy this one.
        responseReady = false;
        outputStream.write(byteWriter.getBuffer(), 0, byteWriter.size());
        synchronized (responseBuffer) {
            // A reply that came before the wait is taken without waiting.
            if (!responseReady) responseBuffer.wait(timeoutMs);
            if (!responseReady) {
                // No accepted packet within timeoutMs, 1000 by default, throws
                // ReplyTimeoutException.
                throw new ReplyTimeoutException("Timeout");
            }
            readFrame.load(responseBuffer, 0, responseLength);
        }
    }

    public final void readStatus() throws IOException, InterruptedException {
        synchronized (writeBuffer) {
            writeBuffer.reset();
            frameWriter.begin(3);
            frameWriter.end();
            sendFrame(writeBuffer);
            int result = frameReader.readByte();
            // A reply code other than 0x83 leaves every field unchanged without error.
            if (result == 0x83) {
                deviceType = frameReader.readByte();
                firmwareVersion = frameReader.readByte();
                // Three bytes are packed big-endian: 1, 2, 3 give 0x010203, that is 66051.
                firmwareVersion = (firmwareVersion << 8) | frameReader.readByte();
                firmwareVersion = (firmwareVersion << 8) | frameReader.readByte();
                serialNumber = frameReader.readWord();
                frameReader.readLong();
            }
        }
    }

    public final void setOutputs(int arg1, int arg2, int arg3, int arg4, int arg5) throws IOException, InterruptedException {
        synchronized (writeBuffer) {
            writeBuffer.reset();
            frameWriter.begin(16);
            frameWriter.writeByte(arg1);
            frameWriter.writeByte(arg2);
            frameWriter.writeByte(arg3);
            frameWriter.writeByte(10);
            frameWriter.writeByte(0);
            frameWriter.end();
            sendFrame(writeBuffer);
            int result = frameReader.readByte();
            if (result == 0x90) {
                frameReader.readByte();
                frameReader.readByte();
                // The first two bytes after the code are skipped; responseCount is the third.
                responseCount = frameReader.readByte();
                counterA = frameReader.readWord();
                counterB = frameReader.readWord();
                counterC = frameReader.readWord();
                frameReader.readByte();
                timestamp = frameReader.readLong();
            }
        }
    }

    public final void shutdown() throws IOException, InterruptedException {
        synchronized (writeBuffer) {
            writeBuffer.reset();
            frameWriter.begin(49);
            frameWriter.writeByte(1);
            frameWriter.end();
            sendFrame(writeBuffer);
            // Any reply within the timeout is accepted; its first byte is read and not checked.
            frameReader.readByte();
        }
    }

}
