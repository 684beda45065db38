package unnamed;

import java.util.Vector;

/**
 * Keeps ten limit values with defaults and a dirty flag. save writes them as keys vip0 to vip9 of
 * the "general" section, and load overrides each key found in that section and clears dirty.
 */
public final class VipTimeouts
{
	private long[]					limits	=	{30, 60, 120, 999999, 999999, 999999, 999999, 999999, 999999, 999999};
	private boolean dirty;					//Limits need to be saved to file

	public VipTimeouts()
	{
		super();
		// resetDefaults marks the object dirty, so the first save writes even if nothing was
		// loaded.
		resetDefaults();
	}
	
	
	public final void resetDefaults()
	{
		limits[0]	=	30;
		limits[1]	=	60;
		limits[2]	=	120;
		limits[3]	=	999999;
		limits[4]	=	999999;
		limits[5]	=	999999;
		limits[6]	=	999999;
		limits[7]	=	999999;
		limits[8]	=	999999;
		limits[9]	=	999999;
		this.dirty	=	true;
	}
	
	
	
	public final void save()
	{
		//No change, no save
		if(!this.dirty)
			return;

		Vector secs = new Vector();
		ConfigSection cs = new ConfigSection("general");
		for (int i = 0; i < limits.length; i++)
		{
			cs.entries.put("vip" + i, Long.toString(limits[i]));
		}
		secs.addElement(cs);

		Utils.writeSections("file:///A:/cfg/v19017.ini", secs);
	}

	
	
	public final void load()
	{
		Vector secs = Utils.readSections("file:///A:/cfg/v19017.ini");
		if (secs != null)
		{
			for (int i = 0; i < secs.size(); i++)
			{
				ConfigSection cs = (ConfigSection) secs.elementAt(i);
				if (cs.name.equals("general"))
				{
					for (int j = 0; j < limits.length; j++)
					{
						// A key missing from the file keeps the value currently held.
						limits[j] = cs.getLong("vip" + j, limits[j]);
					}
				}
			}
		}
		this.dirty	=	false;
	}


	
	/**
	 * An index outside 0 to 9 is ignored. Setting an equal value leaves dirty as it is.
	 */
	public final void setLimit(int vip, long intv)
	{
		if ((vip >= 0) && (vip < limits.length))
		{
			if(intv != limits[vip])
			{
				limits[vip]												= intv;
				this.dirty	=	true;
			}
		}
	}
	
	
	/**
	 * Returns 0 for any index outside 0 to 9.
	 */
	public final long getLimit(int vip)
	{
		if ((vip >= 0) && (vip < limits.length))
		{
			return limits[vip];
		}
		else
			return 0;
	}	

}
