/*
 * Holds configuration for a filtered point: the filterLH and filterHL settings, a source key and
 * labels for the low and high states, added to the base Point fields. toString renders them on one
 * line.
 */
package unnamed;

public final class FilterPoint extends Point
{
	/**
	 * Edge settings that are only stored here and printed by toString.
	 */
	public int															filterLH;
	public int															filterHL;
	public CalibrationKey 									source 		= new CalibrationKey();
	
	public int															stateIndex			=	0;
	public String 													stateL		= "";
	public String 													stateH		= "";
	public int															extra			=	0;
	
	public FilterPoint()
	{
		super();
	}
	

	//Point methods
	public final String 
	toString()
	{
		return "point " + this.pointId
		+ ", flags=0x" + Integer.toHexString(this.flags)
                + ", filterLH=" + this.filterLH 
                + ", filterHL=" + this.filterHL 
                + ", sourcec={" + this.source.toString() +"}"
                + ", name=" + this.name
                + ", stateL=" + this.stateL
                + ", stateH=" + this.stateH
		;
	}

	
	
}
