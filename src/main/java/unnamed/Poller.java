package unnamed;

import java.io.IOException;

/**
 * A thread that polls elements; the loop in run should stop once p_running is false.
 */
public abstract class Poller extends Thread
{
	protected boolean p_running = false;
	
	/** Bytes received by run() and not yet taken by the exchange in progress. */
	private final byte[] rxBuffer = new byte[512];
	private int rxHead;
	private int rxCount;

	/**
	 * The receiver each protocol's run() calls: it queues the bytes of input until the poller
	 * stops or the port closes.
	 */
	protected final void receive(java.io.InputStream input)
	{
		while (p_running)
		{
			int b;
			try
			{
				b = input.read();
			}
			catch (IOException ex)
			{
				return;
			}
			if (b < 0) return;
			synchronized (rxBuffer)
			{
				if (rxCount < rxBuffer.length)
				{
					rxBuffer[(rxHead + rxCount++) % rxBuffer.length] = (byte) b;
				}
				rxBuffer.notifyAll();
			}
		}
	}

	/** Drops what was received before a request, e.g. a late reply to an earlier one. */
	protected final void clearInput()
	{
		synchronized (rxBuffer)
		{
			rxCount = 0;
		}
	}

	/** The next received byte, or -1 when none came before the deadline (a Clock.now() time). */
	protected final int nextByte(long deadline) throws InterruptedException
	{
		synchronized (rxBuffer)
		{
			while (rxCount == 0)
			{
				long left = deadline - Clock.now();
				if (left <= 0) return -1;
				rxBuffer.wait(left);
			}
			int b = rxBuffer[rxHead] & 0xFF;
			rxHead = (rxHead + 1) % rxBuffer.length;
			rxCount--;
			return b;
		}
	}

	
	public abstract void readBit( ElementAddress addr, ElementPacket pkt )
		throws IOException, InterruptedException, TimeoutException, WrongPollResponseException;

	/**
	 * Sets or resets one bit element.
	 * @param pkt					<i>(in)</i> The packet format object.<br> 
	 */ 
	public abstract void writeBit( ElementAddress addr, boolean flag, ElementPacket pkt )
		throws IOException, InterruptedException, TimeoutException, WrongPollResponseException;
	


	/**
	 * Reads the element's value into pkt.data.
	 * @param pkt	<i>(in)</i> Filtering condition
	 */
	public abstract void readValue(  ElementAddress addr, ElementPacket pkt )
		throws IOException, InterruptedException, TimeoutException, WrongPollResponseException;
	
										

	public abstract void writeValue(  ElementAddress addr, long value, ElementPacket pkt )
		throws IOException, InterruptedException, TimeoutException, WrongPollResponseException;
	
	
	/**
	 * Sets how long a reply is waited for, in ms.
	 */
	public abstract void setResponseTimeout(int ms);
	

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
	 * Sets the log level of the poller's messages.
	 */
	public abstract void setLogLevel( int level );
}
