/*
 * Holds the configuration of one analog point: three limits with hysteresis, transition times,
 * display settings, a source key and a curve of breakpoints. scaleValues converts these values in
 * place by dividing them by scale, and it also converts breakpoint times according to type.
 */
package unnamed;

import java.util.Vector;

public final class AnalogPoint extends Point
{

	public double						highHysteresis;
	public double						lowHysteresis;
	public double						offset						=	0;
	public double						lowLimit;
	public double						midLimit;
	public double						highLimit;
	public double						midHysteresis;


	
	public int							midTime;
	public int							midHighTime;
	public int							midLowTime;
	
							public int													sourceIndex				=	-1;

	public int							highMidTime;

	public int							lowTime;					// Time
	public int							lowMidTime;
	

	public int							digitsShift				=	0;				//Number of decimal places behind decimal point
	public int							show							=	0;							//Show which limit(s)

	
	/**
	 * Divisor that scaleValues applies in place to the limits, the hysteresis values, offset and
	 * every breakpoint value. The default 1.0 leaves them unchanged, and a 0 turns the double
	 * fields into infinities or NaN rather than throwing.
	 */
	public double 					scale	=	1.0;

	public CalibrationKey		source		=	new CalibrationKey();
	
	public String						labelLow					=	"";
	public String						labelMid					=	"";
	public String						labelHigh					=	"";
	public String 					unitsAfter				=	"";
	public int          		mode							=	0;
	public int          		extraFlags				=	0;
	/** Event enables per transition (1 = on), set by WellController; AnalogInput posts every transition. */
	public int							modeLow, modeMedium, modeHigh, modeBand, modeLowBand, modeAll;
	public long							lastTime;														//Time
	public long							firstTime;													//Time
	
	/**
	 * scaleValues casts every element to CurvePoint, so only CurvePoint objects may be stored
	 * here.
	 */
	public Vector						breakpoints= new Vector();
	/**
	 * In scaleValues this chooses how breakpoint times are divided: by 1000 for types 0, 30, 31
	 * and 32, and by 1000000 for types 10 and 20 and for type 255 on point 0. For every other type
	 * the times are left alone.
	 */
	public int							type;
	
	public AnalogPoint()
	{
		super();
	}
	
	
	
	//Point methods
	public final String 
	toString()
	{
		return "point " + this.pointId
		+ ", flags=0x" + Integer.toHexString(this.flags)
		+ ", limits:{BL=" + this.lowLimit
                    + ", LM=" + this.midLimit 
                    + ", MH=" + this.highLimit
		
                + "}, hyst:{BL=" + this.lowHysteresis
                		+ ", LM=" + this.midHysteresis 
                		+ ", MH=" + this.highHysteresis
		
		+ ", time:{BL=" + this.lowTime
        		+ ", LB=" + this.lowMidTime 
        		+ ", LM=" + this.midTime
        		+ ", ML=" + this.midLowTime 
                + ", MH=" + this.midHighTime 
                + ", HM=" + this.highMidTime
                	
                + ", offset=" + this.offset
                
                + ", sourcec:{" + this.source.toString() +"}"
                + ", name=" + this.name
                + ", unitsAfter=" + this.unitsAfter
                + ", digitsShift=" + this.digitsShift
                + ", type=" + this.type
                + ", show=" + this.show
		;
	}


	/**
	 * Works in place, so each call divides again; call it only once per loaded configuration.
	 * Example: with scale 10 and type 0, a lowLimit of 250 becomes 25, and a breakpoint at time
	 * 5000 with value 120 becomes time 5 with value 12.
	 */
	public final void 
	scaleValues()
	{
		//Limits and hyst
		this.lowLimit	/=	this.scale;
		this.midLimit	/=	this.scale;
		this.highLimit	/=	this.scale;
		this.lowHysteresis	/=	this.scale;
		this.midHysteresis	/=	this.scale;
		this.highHysteresis	/=	this.scale;

		//Offset
		this.offset	/=	this.scale;

		{
			//Scale values
			if(	(this.type  ==	0)
					|| (this.type  ==	32)
					|| (this.type  ==	30)
					|| (this.type  ==	31)
			)
			{
				//seconds
				for(int i	=	0;i < this.breakpoints.size();i++)
				{
					CurvePoint cPnt	=	(CurvePoint)this.breakpoints.elementAt(i);
					cPnt.time	/=	1000.0;
					cPnt.value	/=	this.scale;
				}
			}
			else if ((this.type  == 255) && (this.pointId == 0))
			{
				//microseconds
				this.type	= 256;
				// Point 0 with type 255 has already been rewritten to type 256 here, so a second
				// call falls into the last branch and leaves its times unchanged.
				for(int i	=	0;i < this.breakpoints.size();i++)
				{
					CurvePoint cPnt	=	(CurvePoint)this.breakpoints.elementAt(i);
					cPnt.time	/=	1000000.0;
					cPnt.value	/=	this.scale;
				}
			}
			else if (	(this.type  ==	10)
			)
			{
				//microseconds
				for(int i	=	0;i < this.breakpoints.size();i++)
				{
					CurvePoint cPnt	=	(CurvePoint)this.breakpoints.elementAt(i);
					cPnt.time	/=	1000000.0;
					cPnt.value	/=	this.scale;
				}
			}
			else if (	(this.type  ==	20)
			)
			{
				//microseconds
				for(int i	=	0;i < this.breakpoints.size();i++)
				{
					CurvePoint cPnt	=	(CurvePoint)this.breakpoints.elementAt(i);
					cPnt.time	/=	1000000.0;
					cPnt.value	/=	this.scale;
				}
			}
			else
			{
				// For any other type only the breakpoint values are scaled; the times stay as
				// stored.
				for(int i	=	0;i < this.breakpoints.size();i++)
				{
					CurvePoint cPnt	=	(CurvePoint)this.breakpoints.elementAt(i);
					cPnt.value	/=	this.scale;
				}
			}
		}
	}
	
}
