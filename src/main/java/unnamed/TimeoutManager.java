/*
 * Keeps named timeout sections (timestamp, timeout, flags and numeric values) in one JSON object,
 * loaded from a file when the class is first used. Each changing setter calls save, which writes
 * the whole object at once. Between beginBatch and endBatch, save only marks the object dirty, and
 * endBatch writes it once. isOutsideWindow combines a section's stored period with an optional
 * daily time window.
 */
package unnamed;

import java.util.Date;
import java.util.Vector;

public final class TimeoutManager
{
	public static final long MSECS_PER_DAY	=	86400000L;
	public static final long MSECS_PER_MIN	=	60000L;

	public static TimeoutManager getInstance() { return instance; }
	
	
	
	/**
	 * Created eagerly, so the file is read when the class is initialised and every caller shares
	 * this one instance.
	 */
	private static TimeoutManager instance = new TimeoutManager();


	
	private JsonValue config;
	private boolean dirty			=	false;
	private boolean batchMode	=	false;




	private TimeoutManager()
	{
		// Load it from file
		load();
	}
	
	
	/**
	 * If reading fails or the file does not parse to a JSON object, config becomes an empty
	 * object, so config is never null afterwards.
	 */
	private final synchronized void load()
	{
		//parse config file
		JsonValue jsonParsed	=	null;
		try
		{
			Utils.log("@CfgTimeout","read");
			String src						=	FileUtils.readFile("file:///A:/cfg/timeout.ini");
			Utils.log("@CfgTimeout","read src" + src);
			jsonParsed						=	(new StringCursor(src)).readValue();
		}
		catch(Exception e)
		{
			Utils.log("@CfgTimeout"," [ EXCEPTION] " + e.getMessage());
			e.printStackTrace();
		}
		if ((null == jsonParsed) || (jsonParsed.type != JsonValue.TYPE_OBJECT))
		{
			config	=	JsonValue.createObject();
		}
		else
		{
			this.config	= jsonParsed;
		}

	}
	
	/**
	 * Not synchronized itself; every caller holds the instance lock.
	 */
	private final void save()
	{

		try
		{

			if(this.batchMode == false)
			{
				this.dirty = false;
				FileUtils.writeFile(	"file:///A:/cfg/timeout.ini", this.config.toString() );
			}
			else
				this.dirty = true;
		}
		catch (Exception e)
		{
			Utils.log("@CfgTimeout"," [ EXCEPTION] " + e.getMessage());
			e.printStackTrace();
		}
	}

	
	/**
	 * Batches do not nest: a single endBatch ends them, however many beginBatch calls came before.
	 */
	public final synchronized void beginBatch()
	{
		this.batchMode	=	true;
	}
	
	
	
	public final synchronized void endBatch()
	{
		if(this.batchMode)
		{
			this.batchMode	=	false;
			if(this.dirty)
				save();
		}
	}
	
	
	
	/**
	 * A missing section is created and inserted without saving, so it reaches the file only with
	 * the next save.
	 */
	private final JsonValue getSection(String secName)
	{
		JsonValue subObj	=	this.config.get(secName);
		if(null == subObj)
		{
			subObj	=	JsonValue.createObject();
			this.config.put(secName, subObj);
		}
		return subObj;
	}
	
	
	/**
	 * Looks at the members directly so that, unlike getSection, it never creates the section.
	 */
	public final synchronized boolean hasSection(String secName)
	{
			return ((  this.config.members).containsKey(secName));
	}
	
	
	
	/**
	 * With alignToDay the timestamp is floored to the start of the epoch day, for example
	 * 90,000,000 becomes 86,400,000. The timeout is also raised to at least one day, including a
	 * stored timeout when timeout is negative. A negative timeout otherwise keeps the stored
	 * timeout.
	 */
	public final synchronized void setTimeoutFor(String secName, long timeout, boolean alignToDay)
	{
		JsonValue vSec	=	getSection(secName);
		long ts			=	now();
		
		if(alignToDay)
		{
			ts			=	(ts / MSECS_PER_DAY) * MSECS_PER_DAY;
			if(timeout < 0)
			{
				if((long)vSec.getDouble("timeout", 0.0) < MSECS_PER_DAY)
					timeout 	= MSECS_PER_DAY;
			}
			else if(timeout < MSECS_PER_DAY)
				timeout 	= MSECS_PER_DAY;
		}
		
		vSec.putDouble("timestamp", ts);
		if(timeout >= 0)
			vSec.putDouble("timeout", timeout);

		save();
	}
	
	
	
	/**
	 * Restarts the section's period from the start of today, keeping the stored timeout unless it
	 * is shorter than one day.
	 */
	public final void refreshTimestamp(String name, boolean parallel)
	{
		setTimeoutFor(name, -1L, true);
	}
	
	
	
	/**
	 * Returns the previous timeout, truncated to long, or -1 when none was stored. It writes only
	 * when the value changes.
	 */
	public final synchronized long swapTimeout(String name, long newVal)
	{
		JsonValue section			=	getSection(name);
		long oldVal				=	(long)section.getDouble("timeout", -1.0);
		if(oldVal != newVal)
		{
			section.putDouble("timeout", newVal);
			save();
		}
		return oldVal;
	}
	
	
	public final synchronized boolean setFlag(String name, String flagName, boolean value)
	{
		JsonValue vSec	=	getSection(name);
		boolean oldVal	=	vSec.getBoolean(flagName, false);
		if(oldVal != value)
		{
			vSec.put(flagName, new JsonValue(value));
			save();
		}
		
		return oldVal;
	}
	
	
	public final synchronized boolean getFlag(String name, String flagName, boolean defVal)
	{
		JsonValue vSec	=	getSection(name);
		return vSec.getBoolean(flagName, defVal);
	}
	
	public final synchronized double setValue(String name, String sKey, double value)
	{
		JsonValue vSec	=	getSection(name);
		double oldVal	=	vSec.getDouble(sKey, -1.0);
		
		// Because the missing-key default is -1.0, setting -1.0 on an absent key counts as
		// unchanged and is not stored.
		if(oldVal != value)
		{
			vSec.putDouble(sKey, value);
			save();
		}
		
		return oldVal;
	}
	
	public final synchronized double getValue(String name, String sKey, double defValue)
	{
		JsonValue vSec	=	getSection(name);
		return vSec.getDouble(sKey, defValue);
	}
	
	
	/**
	 * Returns true when the section or its fields are missing or negative, or when now lies
	 * outside [timestamp, timestamp + timeout]. After that, if both day bounds are set and the
	 * time of day is outside them, the result becomes false. For example, with a window from 8:00
	 * to 20:00 (28,800,000 to 72,000,000), at 21:00 the time of day is 75,600,000 and the result
	 * is false.
	 */
	public final synchronized boolean isOutsideWindow(String name, long dayFrom, long dayTill)
	{
		boolean result	=	false;

		long now			=	now();
		
		if(hasSection(name))
		{
			JsonValue vSec	=	getSection(name);

			double timeOut	=	vSec.getDouble("timeout", -1);
			double ts				=	vSec.getDouble("timestamp", -1);
			if (timeOut < 0 || ts < 0)
			{
				result	=	true;
			}
			else
			{
				if ((now < ts) || (now > ts + timeOut ))
				{
					result	=	true;
				}
			}
		}
		else
			result	=	true;
	
		//Check any day time is defined; outside of it the result is cleared
		if(result == true)
		{
			if((dayFrom >= 0) && (dayTill >= 0))
			{
				// Time of day in milliseconds since the epoch day boundary, which is UTC.
				long todayTime		=	now % MSECS_PER_DAY;
				if ((todayTime < dayFrom) || (todayTime > dayTill ))
				{
					result	=	false;
				}
			}
		}
		
		return result;
	}
	
	
	
	/**
	 * For example, 8 hours and 30 minutes gives (8*60+30)*60000 = 30,600,000.
	 */
	public final static long dayTimeToMillis(int hrs, int mins)
	{
		return (hrs * 60 + mins) * MSECS_PER_MIN;
	}

	
	
	/**
	 * Parses "HH:MM", so "07:45" gives 27,900,000. Text that does not split into two parts gives
	 * 0. If the minutes fail to parse, the hours already read are kept, so "7:x" gives 25,200,000.
	 */
	public final static  long parseDayTime(String str)
	{
		int hrs	=	0;
		int mins=	0;
		try
		{
			Vector parts	=	HexFormat.split(str, ':');
	
			if(parts.size() == 2)
			{
		    hrs				=	Integer.parseInt(((String)(parts.elementAt(0))).trim());
		    mins			=	Integer.parseInt(((String)(parts.elementAt(1))).trim());
			}
		}
		catch(Exception e)
		{
			Utils.log("@CfgTimeout"," [ EXCEPTION ] getDayTime - " + e.getMessage());
		}
		
		return dayTimeToMillis(hrs, mins);
	}
	
	
	public final static long now()	
	{
		return (new Date()).getTime();
	}

	
	
	/**
	 * The range is half-open: start counts as inside, start + length as outside.
	 */
	public final static boolean isOutOfRange(long value, long start, long length)
	{
		boolean result	=	false;
		if(value < start)
			result	=	true;
		else if (value >= start + length)
			result	=	true;

		return result;
	}
	
	
	
	public final String toString()
	{
		return this.config.toString();
	}
	
}
