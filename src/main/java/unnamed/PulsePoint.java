/*
 * Holds configuration for a pulse output point: pulse length, index and value pairs for the low,
 * mid and high levels with separate low and high scales, a source key and state labels. toString
 * prints only part of these fields.
 */
package unnamed;

public final class PulsePoint extends Point
{
	/**
	 * Defaults to 40 until configuration sets it.
	 */
	public int															pulseLength				=	40;
	/**
	 * Index fields default to -1, while midIndex starts at 0.
	 */
	public int															lowIndex			= -1;
	public int															regTIndex			= -1;
	public int															offset				=	0;
	public double 													lowValue;
	public double 													highValue;
	public int															highIndex			= -1;
	public double 													midValue;
	public int															midIndex;
	/**
	 * Both scales default to 1.0, so values stay unchanged until configured.
	 */
	public double													scaleLow			=	1.0;
	public double													scaleHigh			=	1.0;

	public boolean 													enabled				= true;
	public CalibrationKey 									source 		= new CalibrationKey();
	public int															pulseMode			=	0;
	
	public int															stepIndex;
	public int															stepCount;
	public String 													stateL		= "";
	public String 													stateH		= "";
	public String 													pulse			= "";
	public String 													reset			= "";
	
	public int															timeout		= 0;

	
	public PulsePoint()
	{
		super();
	}
	
	
	
	//Point methods
	public final String
	toString()
	{
		return "point " + this.pointId
		+ ", flags=0x" + Integer.toHexString(this.flags)
                + ", pulseLen=" + this.pulseLength 
                + ", regTIndex=" + this.regTIndex 
                + ", sourcec={" + this.source.toString() +"}"
                + ", name=" + this.name
                + ", stateL=" + this.stateL
                + ", stateH=" + this.stateH
                + ", pulse=" + this.pulse
                + ", reset=" + this.reset
		;
	}



}
