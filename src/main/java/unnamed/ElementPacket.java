/*
 * A plain holder for one element result: a validity flag, an index, the element's address and four
 * data words. toString shows only the address. dataHex prints the data from the last word to the
 * first, each formatted to width 4.
 */
package unnamed;

public final class ElementPacket {
	public boolean valid;
	public int index;
	public ElementAddress element = new ElementAddress();
	public int[] data = new int[4];
	
	public final String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("element=(").append(element).append(") ");
		return buf.toString();
	}
	
	public final String dataHex() {
		StringBuffer buf = new StringBuffer(128);
		// Counts down from data.length - 1, so data[3] is printed first and data[0] last.
		for (int i = (this.data.length - 1); i >= 0; i--) {
			buf.append("0x").append(HexFormat.format(this.data[i], 4)).append(' ');
		}
		return buf.toString();
	}
	
}
