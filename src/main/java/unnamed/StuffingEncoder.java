/*
 * Builds a frame in a caller-supplied array. startFrame writes the start marker and resets the
 * checksum; write copies payload with the control values escaped and folds each stored byte into
 * the checksum; finish appends the checksum and the end marker. setOutput must be called before
 * startFrame, and write and finish only append at the current position.
 */
package unnamed;

/**
 * Encoder for byte-stuffed frames that end with a checksum.
 */
public final class StuffingEncoder {

	private CrcUpdater crcUpdater;

	private byte[] output = null;
	private int position;
	
	private long crc;
	private long initialCrc;
	
	/**
	 * Always 1, so finish writes only the low byte of the checksum.
	 */
	private int width;
	
	private boolean msbFirst;		// Most significant bit first

    public StuffingEncoder(CrcUpdater aCrcUpdater, long aInit) {
    	this(null, aCrcUpdater, aInit, false);
    }

    private StuffingEncoder(byte[] aBUFF, CrcUpdater aCrcUpdater, long aInit, boolean aMSB) {
    	this.crcUpdater = aCrcUpdater;
    	this.width = 1;
    	this.initialCrc = aInit;
    	this.msbFirst = aMSB;
    }
   
    public final void setOutput(byte[] aBUFF) {
    	this.output = aBUFF;
    }
    
    public final byte[] getOutput() {
    	return this.output;
    }
    
    public final void reset() {
    	this.position = 0;
    }
    
    public final int getPosition() {
    	return this.position;
    }
    
    public final int getRemaining() {
    	return (this.output.length - this.position);
    }
    
    public final boolean startFrame() {
    	// An empty array cannot hold even the start marker, so the frame fails at once.
    	if (this.output.length <= 0) {
    		this.position = Integer.MAX_VALUE;
    		return false;
    	} else {
    		this.output[0] = -92;
    		this.position = 1;
    	}

    	this.crc = this.initialCrc;
    	
    	return true;
    }

    public final int write(byte[] aBUFF, int aPos, int aLen) {
    	final int last = aPos + aLen;
    	final int start = aPos;

		while (aPos < last) {
			int aINT = aBUFF[aPos];	
    		boolean tmp;
    		
    		tmp = writeByte((byte) aINT);
    		
    		if (!tmp) {
    			break;
    		} else {
    			// Only bytes that fit are folded into the checksum, which keeps it in step with
    			// what the output holds.
    			this.crc = this.crcUpdater.update(this.crc, (byte) aINT);
    		}
    		
    		aPos++;
		}
    	
    	// Returns the number of input bytes consumed, fewer than aLen once the output is full.
    	// Example: after startFrame on a 4-byte array, writing {0x10, -92} stores 0x10, then -94
    	// and 2, and returns 2.
    	return (aPos - start);
    }
        
    public final boolean finish() {    	
    	final int savedPosition = this.position;
    	final long savedCrc = this.crc;
    	boolean ok = false;
    	
        if (this.msbFirst) {
        	final long crc = this.crc;
        	int shift = (this.width - 1) << 3;
            if (writeByte((byte) (crc >>> shift))) {
            	ok = true;
            	for (int i = 1; i < this.width; i++) {
            		shift -= 8;
                    if (!writeByte((byte) (crc >>> shift))) {
                    	ok = false;
                    	break;
                    }
                }
            }
        } else {
        	long crc = this.crc;
            if (writeByte((byte) crc)) {
            	ok = true;
            	int i = 1;
            	while (i < this.width) {
                	crc = crc >>> 8;
                    if (!writeByte((byte) crc)) {
                    	ok = false;
                    	break;
                    }
                    i++;
                }
            }
        }
    	
    	if (ok && this.position < this.output.length) {
    		this.output[this.position++] = -93;
    		return true;
    	}

    	// If the checksum or the end marker does not fit, position and checksum return to their
    	// values before the call, leaving the frame as write left it.
    	this.position = savedPosition;
    	this.crc = savedCrc;
    	
    	return false;
    }
    
    // Escapes the frame control bytes
    private boolean writeByte(byte aINT) {
        switch (aINT) {
	    case -94:
	    case -93:
	    case -92:
	        // Both bytes of an escape must fit, so an escape is never split.
	        if (this.position + 2 > this.output.length) {
	            return false;
	        }

	        this.output[this.position++] = -94;
	        // The three control values become -94 followed by 0, 1 or 2, the only range the
	        // decoder accepts after an escape; for example -93 becomes -94, 1.
	        this.output[this.position++] = (byte) (aINT + 94);

	        break;
	    default:
	        if (this.position >= this.output.length) {
	            return false;
	        }

	        this.output[this.position++] = aINT;

	        break;
	    }
        
    	return true;
    }

}
