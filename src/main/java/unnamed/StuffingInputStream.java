/*
 * Reads checksummed, byte-stuffed frames from an underlying stream and decodes them with a
 * StuffingDecoder into either a byte range or a row of packets. Raw bytes arrive in 64-byte chunks
 * held in buffer between calls, so bytes that follow one frame are used by the next read. A frame
 * that fails its checksum or overflows its target is dropped, and reading goes on to the next
 * frame.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class StuffingInputStream extends PacketInput {

	private StuffingDecoder decoder;
	private int maxLength;
			
	private InputStream stream;
	
	private byte[] buffer = new byte[64];
	private int bufferPos = 0;
	private int bufferLen = 0;

    public StuffingInputStream(InputStream aInput, CrcUpdater aCrcUpdater, long aInit) {
    	// The checksum starts at aInit. The length cap is fixed at 258 bytes.
    	this(aInput, new StuffingDecoder(aCrcUpdater, aInit), 258);
    }    

    private StuffingInputStream(InputStream aInput, StuffingDecoder aDec, int aMaxLength) {
        this.decoder = aDec;
        this.maxLength = 0x0102;
        this.stream = aInput;
    }

	@Override
	public final int read(final byte[] aBUFF, final int aOFFSET, final int aLENGTH) throws IOException {
        // A length outside 1 to 258 is refused before any input is read.
        if (aLENGTH <= 0 || aLENGTH > this.maxLength) {
            throw new IndexOutOfBoundsException();
        }

        this.decoder.reset();
        this.decoder.setInputRange(aBUFF, aOFFSET, aLENGTH);

    	int com;
        int n;

        while (true) {
        	if (this.bufferPos < this.bufferLen) {
        		com = this.decoder.decodeByte(this.buffer[this.bufferPos++]);
                if (com == 4) {
                    // Returns the count of payload bytes decoded; each frame start resets the
                    // count, so only the frame that completes is counted.
                    return this.decoder.available();
                }
            } else {
            	n = this.stream.read(this.buffer);

				if (n <= 0) {
					// End of stream returns -1 and a zero-byte read returns 0, in both cases with
					// no frame.
					return n;
				}

				this.bufferLen = n;
                this.bufferPos = 0;
            }
        }
	}

	@Override
	public final boolean read(Packet[] aPacketArray) throws IOException {
		int total = 0;
		
		for (int i = 0, k = aPacketArray.length; i < k; i++) {
			final Packet entry = aPacketArray[i];
			
			if (entry != null) {
				final int ln = entry.getCapacity();
				
				total += ln;
				
				// Each capacity and the running total must stay within 258; for example,
				// capacities 200 and 100 sum to 300 and are refused.
				if (ln < 0 || ln > this.maxLength || total < 0 || total > this.maxLength) {
					throw new IndexOutOfBoundsException();
				}
			}
		}

		// A positive total means at least one packet is non-null, so the search below always finds
		// a first packet.
		if (total <= 0) {
            throw new IndexOutOfBoundsException();
        }

		int para = 0;
        int halp = aPacketArray.length;
        
        for (int i = 0; i < aPacketArray.length; ++i) {
            if (aPacketArray[i] != null) {
                para = i;
                break;
            }
        }
   
        int iOrig = para;
		Packet packet = aPacketArray[iOrig];
		
		this.decoder.setInput(packet.getData());
        this.decoder.reset();
        
    	int com;

    	while (true) {
    		if (this.bufferPos < this.bufferLen) {
    			com = this.decoder.decodeByte(this.buffer[this.bufferPos++]);

    			switch (com) {
    			case 0:
    			case 2:
    				continue;
    			case 1:
    				// A frame start while still in the first packet needs nothing more, because
    				// the decoder has already moved its output back to that packet's start.
    				if (para == iOrig) {
    					continue;
    				}
    				break;
    			case 3:
    				// Continue decoding into the next packet
    				while (++para < halp) {
    					if (aPacketArray[para] != null) {
    						// The full packet keeps its length, and decoding moves to the next
    						// non-null packet; mark puts output at that packet's start while the
    						// checksum runs on across packets.
    						packet.setLength(this.decoder.available());
    						packet = aPacketArray[para];

    						this.decoder.setInput(packet.getData());
    						this.decoder.mark();
    						break;
    					}
    				}
    				// If no packet is left, the next byte overflows and the frame is dropped at
    				// its end.
    				continue;
    			case 4:
    				packet.setLength(this.decoder.available());

    				while (++para < halp) {
    					if (aPacketArray[para] != null) {
    						// Packets after the one that holds the frame end are set to length 0.
    						aPacketArray[para].setLength(0);
    					}
    				}
    				return true;
    			default:
    				break;
    			}

    			// Restart with the first packet
    			para = iOrig;
    			// A frame start after decoding has moved past the first packet lands here and
    			// begins again in the first packet.
    			packet = aPacketArray[para];

    			this.decoder.setInput(packet.getData());
    			continue;
    		}

    		final int n = this.stream.read(this.buffer);

    		if (n <= 0) {
    			// Only -1 counts as end of stream; 0 or any other negative result raises an
    			// IOException.
    			if (n == -1) {
    				return false;
    			} else {
    				throw new IOException(new StringBuffer().append("InputStream read result: ").append(n).toString());
    			}
    		}

    		this.bufferLen = n;
    		this.bufferPos = 0;
    	}

	}

	@Override
	public final void close() throws IOException {
		
		this.stream.close();
		// Raw bytes still buffered are discarded along with the stream.
		this.bufferPos = 0;
        this.bufferLen = 0;
	}

}
