/*
 * Undoes StuffingEncoder's byte stuffing one byte at a time, storing payload into a range the
 * caller sets and checking a trailing one-byte checksum. decodeByte runs a small state machine
 * kept in stage. It returns 0 when there is nothing to report, 1 for a frame start, 2 for a stored
 * byte, 3 for a stored byte that filled the range, and 4 for a complete frame whose checksum
 * matched. Each byte is held in window for one step, so the last byte before the end marker is
 * taken as the checksum and never stored.
 */
package unnamed;

/**
 * Decoder for byte-stuffed frames that end with a checksum.
 */
public final class StuffingDecoder {

	private CrcUpdater crcUpdater;

	private byte[] buffer = null;
	private int start;
	private int end;
	/**
	 * 0 means outside a frame; 0xfc to 0xff mean inside a frame, with bit 0 set while an escape is
	 * pending, and 0xfe once at least one byte is held in window.
	 */
	private int stage = 0;
	private int stageLimit;
	
	private int outPos = 0;
	
	private long state;
	private long lastValue;
	
	private long window;
	
	private boolean msbFirst;

	/**
	 * Stays 0, so window holds exactly one byte and the checksum is one byte wide.
	 */
	private int shiftBits; 

    public StuffingDecoder(CrcUpdater aCrcUpdater, long aInit) {
    	this(null, aCrcUpdater, aInit, false);
    }

    private StuffingDecoder(byte[] aBUFF, CrcUpdater aCrcUpdater, long aInit, boolean aMSB) {
        this.crcUpdater = aCrcUpdater;
        this.shiftBits = 0;
        
		this.stageLimit = 0xfc;
        this.state = aInit;
        this.msbFirst = aMSB;
    }
    
    public final void setInput(final byte[] aBUFF) {
    	this.setInputRange(aBUFF, 0, aBUFF.length);
    }

    public final void setInputRange(final byte[] aInBUFF, final int aStart, final int aEnd) {
    	this.buffer = aInBUFF;
    	// aEnd is a length, not an index: range (2, 5) in a 10-byte array gives start 2 and end 7,
    	// and end is clamped to the array length.
    	this.end = Math.min(aStart + aEnd, this.buffer.length);
    	this.start = Math.min(aStart, this.end);
    }
        
    public final void reset() {
    	this.stage = 0;
    }
    
    public final void mark() {
    	// Puts output at the start of a newly set range while keeping the frame's checksum state,
    	// so one frame can continue into another buffer.
    	this.outPos = this.start;
    }
        
    public final int available() {
    	return (this.outPos - this.start);
    }
    
    public final int decodeByte(byte aINT) {
        switch (aINT) {
	        case -92:	// frame start
	            this.stage = stageLimit;
	    		this.lastValue = this.state;
	    		this.outPos = this.start;
	    		return 1;
	        default:
	        	if (this.stage >= stageLimit) {
	            	if ((this.stage & 0x01) == 0) {
	            		if (aINT == -94) {	// escape prefix
	                    	++this.stage;
	                        break;
	                    }
	                } else {
                        // After an escape only 0 to 2 are valid, because -94 to -92 were offset by
                        // +94 when encoded. Any other byte, negative ones included, drops the frame.
                        if (aINT < 0 || aINT > 2) {
                        	this.stage = 0;
                        	break;
                        } else {
                        	aINT -= 94;
                        }
                    }
	            	final int bits = aINT & 0xff;
                    
	            	// The first byte only fills the checksum window
	            	if (this.stage < (0xfe)) {
	            		// 0xfc becomes 0xfe, and an escaped 0xfd also becomes 0xfe, because the &
	            		// clears bit 0.
	            		this.stage = (this.stage + 2) & 0xfe;
                        if (this.msbFirst) {
                            this.window = (this.window & ((1L << this.shiftBits) - 1)) << 8;
                            this.window = this.window | bits;
                        } else {
                            this.window = this.window >>> 8;
                            this.window = this.window | ((long) bits << this.shiftBits);
                        }
                        break;
                    }
	            	this.stage = 0xfe;
                        
	            	byte value;
	                if (this.msbFirst) {
	                    value = (byte)(this.window >>> this.shiftBits);
	                    this.window = (this.window & ((1L << this.shiftBits) - 1)) << 8;
	                    this.window = this.window | bits;
	                } else {
	                    // The byte received one step earlier is released as payload, and the new
	                    // byte takes its place.
	                    value = (byte)(this.window);
	                    this.window = this.window >>> 8;
	                    this.window = this.window | ((long) bits << this.shiftBits);
	                }
                        
	                this.lastValue = this.crcUpdater.update(this.lastValue, value);

	            	if (this.outPos < this.end) {
	                    this.buffer[this.outPos++] = value;
	                    return this.outPos < this.end ? 2 : 3;
	                } else {
	                    // On overflow, outPos is pushed past end so that the end marker below
	                    // rejects the frame.
	                    this.outPos = Integer.MAX_VALUE;
	                }
	            }
	            break;
	        case -93:	// frame end
	        	final int md = this.stage;
	            this.stage = 0;
	            if (md == 0xfe) {
	                // The held last byte must equal the checksum over all released bytes.
	                if (this.window == this.lastValue) {
	                    if (this.outPos <= this.end) {
	                        return 4;
	                    }
	                }
	            }
	        	break;
		}
	    
	    return 0;
    }
}
