package unnamed;

import com.cinterion.internal.ATCommandHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

// $ ve třídě AtCommand.java neměnit bez rozmyslu!!!
public final class AtCommand
{
	// No AT command is running.
	static final int S_DEAD				= 0;

	// ATCommand is currently running a command.
	static final int S_RUNNING			= 1;

	// The command has finished, no AT command is running.
	static final int S_FINISHED		= 2;
	// ATCommand is in the transparent data mode.
	static final int S_TDM_AT			= 3;
	// ATCommand is in the transparent data mode.
	static final int S_TDM_TD			= 4;
	// ATCommand instance has been released.
	static final int S_RELEASED		= 5;

	/**
	 * Commands longer than this many characters are rejected before anything is sent.
	 */
	private static final int MAX_COMMAND_LENGTH 	= 1024;

	// Unikátní handle přidělený AT interpretu.
	private int 	 						p_atHandle 	= -2;
	private String							p_response	=	null;
	private ATResult						p_payload		=	null;
	private int									p_myState		=	S_DEAD;
	private boolean							p_cancelling=	false;

	private int									p_lineStatus	=	0;

	/**
	 * The reader is started and waited on in the constructor, and joined in close.
	 */
	private final ReaderThread 				p_reader		=	new ReaderThread( this, (byte) 0 );
	private final ListenerRegistry		p_listeners	= new ListenerRegistry( this, (byte) 0 );
	private final ResponseReader			p_responseReader	= new ResponseReader( this, (byte) 0 );
	private int									p_requestCounter;
	private int									p_eventCounter;
	private final Object						p_lock;
	// -----------------------------------------------------------------------
	private final static byte[] ABORT_SEQ		=	{ '\r', '\r', 0x1B };

	// ----------------------------------------------------------------------
	private SyncMonitor				p_monitor;
	// Set when the response of the running command was too long
	private boolean						p_commandTooLong;
	/**
	 * Defaults to 61440 in the constructor; the helper threads read it through getResponseLimit.
	 */
	private long								p_responseLimit;

	/**
	 * Add a listener of the AT command responses.
	 */
	public final void addListener( final Logger listener )
	{
		p_listeners.add( listener );
	}


	/**
	  * Sends the command to the AT interpreter, split into
	  * \r terminated sub-commands.
	  *
	  * @param command the GSMT AT command
	  * @param pending the result payload
	  * @see ATResult
	  */
	private synchronized void writeCommand( String command, ATResult pending ) throws ATException
	{
		// Lock order is this instance first, then the monitor; execute and close take them in the
		// same order.
		synchronized( p_monitor )
		{
			// Check null commands
			if ( command == null )
				throw new IllegalArgumentException( "Null object passed" );

			// Check empty commands
			if ( command.length() == 0 )
				throw new IllegalArgumentException( "Empty command passed" );
		
			// Check command length
			if ( command.length() > MAX_COMMAND_LENGTH )
				throw new IllegalArgumentException( "AT command too long" );
		
			// Check there is any running command
			switch ( p_myState )
			{
				case S_RUNNING:
					throw new IllegalStateException(
						"There is already an AT command running"
					);
		
				case S_TDM_AT:
				case S_TDM_TD:
					throw new IllegalStateException(
						"ATCommand instance is in transparent data mode"
					);
		
				case S_RELEASED:
					throw new IllegalStateException(
						"ATCommand instance has been released"
					);
			}

			// Do a command
			while ( !command.equals( "" ) )
			{
				int l;
				String aCommand;

				// Test if there exists \r terminated sub-command
				if ( (l = command.indexOf( '\r' )) != -1 )
				{
					// Extract the command until \r (included)
					aCommand = command.substring( 0, l+1 );
		
					// Adjust the remaining part
					command = command.substring( l+1 );
				}
				else
				{
					// Command is a non-terminated one
					aCommand = command;
		
					// Next loop should stop
					command	= "";
				}
				
				// Call a command
				byte[] cmd;

				try
				{
					// The interpreter expects plain ASCII bytes. The platform default charset is
					// only the fallback when US-ASCII is unavailable.
					cmd = aCommand.getBytes( "US-ASCII" );
				}
				catch ( java.io.UnsupportedEncodingException e )
				{
					cmd = aCommand.getBytes();
				}
		
				try
				{
					// The state becomes running before the bytes go out, so a fast reply already
					// finds the command marked running.
					p_payload = null;
					// Update state
					p_myState = S_RUNNING;
					// Send substring
					ATCommandHelper.nativeSendBytes( p_atHandle, cmd, 0, cmd.length );
				}
				catch ( IOException ee )
				{
					// A failed send returns the instance to the dead state so that a later command
					// can still be written.
					p_payload = null;
					p_myState = S_DEAD;
					throw new ATException();
				}
			}
		}
	

	}

	/**
	 * Sends the abort sequence to the AT interpreter.
	 */
	private void sendAbort()
	{
		try
		{
			ATCommandHelper.nativeSendBytes(p_atHandle, ABORT_SEQ, 0, ABORT_SEQ.length);
		}
		catch ( IOException e )
		{
		}
	}

	

	/**
	* Default constructor.
	* @exception ATException
	* @see ATException
	*/
	public AtCommand( boolean csdSupport ) throws ATException
	{
		// These helpers are constructed only for their side effects; no reference to them is kept.
		new AtEventHandler( this, (byte) 0 );
		new AtWatchdog( this, (byte) 0 );
		p_requestCounter	= 0;
		this.p_eventCounter	= 0;
		p_lock				= new Object();
		p_monitor			= new SyncMonitor( this, (byte) 0 );
		p_commandTooLong	= false;
		p_responseLimit		= 61440L;

		// Open the AT command interpreter and get the handler
		p_atHandle = ATCommandHelper.nativeOpenATCommand( csdSupport );
		// A handle of -5 means no free interpreter instance; any other negative handle is reported
		// as an ATException.
		if ( p_atHandle == -5 )
			throw new IllegalStateException( "No free AT interpreter instance" );
		if ( p_atHandle < 0 )
			throw new ATException();

		// Start the read thread
		synchronized ( p_reader )
		{
			p_reader.start();

			// Pockat nez se rozbehne reader
			try
			{
				// Blocks until the reader thread notifies on itself after starting, so no reply
				// can arrive before the reader is listening.
				p_reader.wait();
			}
			catch ( InterruptedException e )
			{
			}
		}

	}


	/**
	 * Close the AT command instance.<br>
	 * A running command is cancelled first.
	 */
	public final synchronized void close()
	{
		synchronized ( p_monitor )
		{

			// Remove all listeners
			p_listeners.removeAll();

			// Check whether it needs to close
			if ( p_atHandle >= 0 )
			{
				// Cancel the running command
				try
				{
					// Only a running command is aborted. The other states throw, and the empty
					// catch below swallows that, so release still goes ahead.
					switch ( p_myState )
					{
						case S_DEAD:
						case S_FINISHED:
							throw new IllegalStateException( "There is currently no AT command running" );

						case S_TDM_AT:
						case S_TDM_TD:
							throw new IllegalStateException( "ATCommand instance is in transparent data mode" );

						case S_RELEASED:
							throw new IllegalStateException( "ATCommand instance has been released" );

						default:
							if ( p_cancelling )
								throw new IllegalStateException( "AT command is currently canceling" );
							p_cancelling = true;
							try
							{
								// Repeat the abort sequence until the command ends
								while ( p_myState != S_DEAD )
								{
									sendAbort();
									p_monitor.await( 150L );
								}
							}
							catch ( Exception e )
							{
								p_myState = S_DEAD;
								p_cancelling = false;
								p_monitor.signal();
								throw new ATException();
							}
							p_cancelling = false;
							break;
					}
				}
				catch ( Exception e )
				{
				}


				// Release the AT command
				p_myState = S_RELEASED;
				// The reader is woken and the native side notified, then close waits for the
				// monitor and joins the reader before the native handle is closed.
				p_monitor.signal();
				ATCommandHelper.nativeNotifyCom(p_atHandle);
				try
				{
					p_monitor.await();
					p_reader.join();
				}
				catch ( InterruptedException ie )
				{
				}

				// Close the AT command
				ATCommandHelper.nativeCloseATCommand( p_atHandle );
			}

			// A handle of -2 marks the instance as closed, and close can be called again safely
			// after this.
			p_atHandle = -2;
		}
	}


	/**
	  * Run a simple AT command
	  *
	  * @param command the GSMT AT command
	  * @return the response
	  */
	public final synchronized String execute( String command ) throws ATException
	{
		String response;
		synchronized ( p_monitor )
		{
			writeCommand( command, null );

			// Wait for a command to finish
			try
			{
				// Blocks until the reader signals completion. An interrupt fails the command, as
				// p_response would still hold the previous reply.
				p_monitor.await();

				if ( p_commandTooLong )
				{
					p_commandTooLong	= false;
					throw new ATException( "AT command too long" );
				}
			}
			catch ( InterruptedException e )
			{
				throw new ATException( "AT command interrupted" );
			}
			response	= p_response;
		}
		return response;
	}


	// Accessors used by the helper threads

	static Object getLock( AtCommand cmd ) { return cmd.p_lock; }

	/**
	 * Post-increment, so the first id handed out is 0.
	 */
	static int nextRequestId( AtCommand cmd ) { return cmd.p_requestCounter++; }

	static int getEventCounter( AtCommand cmd ) { return cmd.p_eventCounter; }

	static int nextEventCounter( AtCommand cmd ) { return cmd.p_eventCounter++; }

	static int getHandle( AtCommand cmd ) { return cmd.p_atHandle; }

	static SyncMonitor getGate( AtCommand cmd ) { return cmd.p_monitor; }

	static int getState( AtCommand cmd ) { return cmd.p_myState; }

	static int setState( AtCommand cmd, int state )
	{
		cmd.p_myState = state;
		return state;
	}

	static ResponseReader getResponseReader( AtCommand cmd ) { return cmd.p_responseReader; }

	static ListenerRegistry getListeners( AtCommand cmd ) { return cmd.p_listeners; }

	static String setResponse( AtCommand cmd, String response )
	{
		cmd.p_response = response;
		return response;
	}

	static String getResponse( AtCommand cmd ) { return cmd.p_response; }

	static ATResult getPendingResult( AtCommand cmd ) { return cmd.p_payload; }

	static ATResult clearPendingResult( AtCommand cmd, ATResult payload )
	{
		cmd.p_payload = null;
		return null;
	}

	static int setLineStatus( AtCommand cmd, int lineStatus )
	{
		cmd.p_lineStatus = lineStatus;
		return lineStatus;
	}

	static int getLineStatus( AtCommand cmd ) { return cmd.p_lineStatus; }

	static long getResponseLimit( AtCommand cmd ) { return cmd.p_responseLimit; }

	static void abort( AtCommand cmd ) { cmd.sendAbort(); }

	/**
	 * Always sets the flag to true; the value argument is ignored.
	 */
	static boolean markCommandTooLong( AtCommand cmd, boolean value )
	{
		cmd.p_commandTooLong = true;
		return true;
	}

}
