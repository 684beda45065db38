package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

class ListenerRegistry
{
	/* Table of active listeners. */
	private Hashtable										p_listeners;
	private final AtCommand 							owner;

	/** Constructor */
	private ListenerRegistry(final AtCommand own)
	{ 
		this.owner	=	own;
		p_listeners = new Hashtable(10);
	}

	ListenerRegistry(final AtCommand own, byte unused)
	{
		this(own);
	}
	
	/** Add a listener to the table.
	  * @param gather Listener that wants responses from gsmt.
	  */
	public synchronized void add( final Logger gather )
	{
		// add it on the list of listeners
		p_listeners.put( gather, gather );
	}
	
	/** Remove all listeners from the table.
	  */
	public synchronized void removeAll()
	{
		p_listeners.clear();
	}

	// Starts a task for each listener with the given params
	public synchronized void dispatch( final int status, final boolean sendItOut, final String message ) 
	{
		CommandTask temp;
		for (Enumeration e = p_listeners.elements() ; e.hasMoreElements() ;) 
		{
			temp = new CommandTask( owner, (Logger)e.nextElement(), status, sendItOut, message );
			temp.start();
		}
	}
}
