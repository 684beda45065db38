/*
 * Holds configuration for a mode point: source key, value conversion factor, labels, units and a
 * min/max range. hasFlag tests bits of the inherited flags field.
 */
package unnamed;

public final class ModePoint extends Point
{
	public CalibrationKey 							source 						= new CalibrationKey();
	
	public double 													valueConvert			= 1.0;

	public int															modeFlags					=	0;
	public int															mode					=	0;
	public String 													label					=	"";
	public String 													unitsAfter		=	"";
	public int          										extra					=	0;

	public LabelSet 												labels				= new LabelSet();

	public int          										sourcePointId			=	0;
	public double 													minValue = 0;
	public double 													maxValue = 0;

	public ModePoint()
	{
		super();
	}

	
	
	
	//Point methods
	public final String 
	toString()
	{
		return "mode = " + String.valueOf(this.mode)
                + " sourcect={" + this.source.toString() +"}"
                + ", valueConvert=" + String.valueOf(this.valueConvert)
                + ", name=" + this.name
                + ", unitsAfter=" + this.unitsAfter
		;
	}



	/**
	 * Checks the inherited flags field, not modeFlags, and returns true when any bit of the mask
	 * is set. For example, flags 0x5 with mask 0x4 gives true, while a mask of 0 always gives
	 * false.
	 */
	public final boolean 
	hasFlag(int flags_)
	{                    
		if((this.flags & flags_) != 0)
			return true;
		return false;
	}

	
	
	
}
