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
	  * @param listener Listener that wants responses from gsmt.
	  */
	public synchronized void add( final Logger listener )
	{
		// add it on the list of listeners
		p_listeners.put( listener, listener );
	}
	
	/** Remove all listeners from the table.
	  */
	public synchronized void removeAll()
	{
		p_listeners.clear();
	}

	// Starts a task for each listener with the given params
	public synchronized void dispatch( final int status, final boolean lineState, final String message ) 
	{
		for (Enumeration e = p_listeners.elements() ; e.hasMoreElements() ;) 
		{
			new CommandTask( owner, (Logger)e.nextElement(), status, lineState, message ).start();
		}
	}
}
