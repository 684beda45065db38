package unnamed;

import java.io.IOException;

/**
 * A thread that polls elements; the loop in run should stop once p_running is false.
 */
public abstract class Poller extends Thread
{
	protected boolean p_running = false;
	

	
	public abstract void sendCommand( ElementAddress addr, ElementPacket pkt )
		throws IOException, InterruptedException, TimeoutException, WrongResponseException2;

	/**
	 * Send packet and wait for a first response...
	 * @param pkt					<i>(in)</i> The packet format object.<br> 
	 */ 
	public abstract void sendCommandFlagged( ElementAddress addr, boolean flag, ElementPacket pkt )
		throws IOException, InterruptedException, TimeoutException, WrongResponseException2;
	


	/**
	 * Wait for a response (no packet send)
	 * @param pkt	<i>(in)</i> Filtering condition
	 */
	public abstract void receiveResponse(  ElementAddress addr, ElementPacket pkt )
		throws IOException, InterruptedException, TimeoutException, WrongResponseException2;
	
										

	public abstract void sendWithTimeout(  ElementAddress addr, long timeResponse, ElementPacket pkt )
		throws IOException, InterruptedException, TimeoutException, WrongResponseException2;
	
	
	/**
	 * For each poller, set new polling value
	 */
	public abstract void setPeriod(int inMinutes);
	

	/**
	 * Thread.start is called here, so polling can be started only once per instance; a second
	 * start throws.
	 */
	public final void startPolling()	
	{
		p_running = true;
		start();
	}
	
	
	public final void stopPolling()
	{
		p_running = false;
		// The interrupt wakes a poller blocked in a sleep or wait so that it sees p_running is
		// false.
		interrupt();
	}




	/**
	 * The timeout is given in seconds, while setPeriod takes minutes.
	 */
	public abstract void setTimeout( int inSeconds );
}
