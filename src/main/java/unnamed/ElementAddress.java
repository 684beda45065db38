/*
 * A mutable address of one data element, made of addr, kind and index and refilled in place by
 * set. equals compares addr, index and only the low seven bits of kind, so two kinds that differ
 * in bit 7 alone count as equal. getByteCount maps the masked kind to a byte width.
 */
package unnamed;

public final class ElementAddress {
	public int addr;
	public int kind;
	public int index;
	
	public final void set(int addr, int kind, int index) {
		this.addr = addr;
		this.kind = kind;
		this.index = index;
	}
	
	public final boolean equals(Object obj) {
		if (obj == null) return false;
		if (!(obj instanceof ElementAddress)) return false;
		ElementAddress other = (ElementAddress) obj;
		if (other.addr != this.addr || other.index != this.index || ((other.kind & 127) != (this.kind & 127))) return false;

		return true;
	}
	
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("addr=").append(addr);
		buf.append(" kind=").append(kind);
		buf.append(" index=0x").append(HexFormat.format(index, 4));
		return buf.toString();
	}
	
	public final int getByteCount() {
		// Masked kinds 0 to 3 give 1, kinds 4 and 5 give 2, kinds 8 and 9 give 3, and every other
		// kind gives 4; for example, kind 0x86 masks to 6 and returns 4.
		switch (kind & 0x7f) {
			case 0:
			case 1:
				return 1;
			
			case 2:
			case 3:
				return 1;

			case 4:
			case 5:
				return 2;
			
			case 8:
			case 9:
				return 3;
			 
			default:
				return 4;
		}
	}
}
