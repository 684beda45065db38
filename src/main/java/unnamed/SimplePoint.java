/*
 * Holds configuration for a plain point: display digits, which value to show, scale, units, mode
 * and type, plus a source key.
 */
package unnamed;

public final class SimplePoint extends Point
{
	public int															digitsShift		=	0;				//Number of decimal places behind decimal point
	public int															show					=	0;							//Show which limit(s)

	/**
	 * Only stored here; no method of this class divides by it, unlike AnalogPoint.scaleValues.
	 */
	public double 													scale = 1.0;

	public CalibrationKey										source				=	new CalibrationKey();
	public String 													unitsAfter		=	"";
	public int															mode;
	public int															type;

	
	public SimplePoint()
	{
		super();
	}
	
	
	
	//Point methods
	public final String
	toString()
	{
		return "point " + this.pointId
		+ ", flags=0x" + Integer.toHexString(this.flags)
                + ", sourcec:{" + this.source.toString() +"}"
                + ", name=" + this.name
                + ", unitsAfter=" + this.unitsAfter
                + ", digitsShift=" + this.digitsShift
                + ", type=" + this.type
                + ", show=" + this.show
		;
	}



}
