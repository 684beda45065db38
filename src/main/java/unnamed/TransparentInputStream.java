package unnamed;

import com.cinterion.internal.ATCommandHelper;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream, ktory slúži na čítanie dát poslaných do ATCommand.
 */
final class TransparentInputStream
	extends InputStream
{

	/**
	 * Cita dáta z prijímacieho buffera.
	 * @return if enough data has been read, returns the next byte,
	 *   otherwise returns -1 (EOF)
	 * @throws IOException
	 */
	public final int read() throws IOException
	{
		int r;
		r = read( b, 0, 1 );
		if ( r < 0 ) return r;
		// Gives 0..255 for any byte, as an unsigned conversion would.
		return b[0] >= 0 ? b[0] & 0x7F : (b[0] & 0x7F) + 0x80;
	}

	public final int read( byte[] buf ) throws IOException
	{
		return read( buf, 0, buf.length );
	}

	public final int read( byte[] buf, int offset, int len ) throws IOException
	{
		// All reads hold the command's gate so state and native reads are seen consistently.
		synchronized ( AtCommand.getGate( command ) ) {
			/* Check transparent mode (state 3) */
			int state = AtCommand.getState( command );
			if ( (state != 3) ) {
				throw new IOException( "ATCommand class instance is not in transparent data mode" );
			}

			int n;

			// Blocks until data arrives; an interrupt is swallowed and the loop just waits again.
			do {
				n = ATCommandHelper.nativeReadBytes( AtCommand.getHandle( command ), buf, offset, len );
				if ( n <= 0 ) {
					try {
						AtCommand.getGate( command ).await();
					} catch ( InterruptedException ex ) {
					}
				}

				state = AtCommand.getState( command );
				if ( n <= 0 ) {
					// Leaving mode 3 while no data is pending ends the stream with -1 (EOF).
					if ( state != 3 ) {
						return -1;
					}
				}
			} while ( n <= 0 );

			return n;
		}
	}

	/**
	 * Preskočí dáta z prijímacieho buffera.
	 * @param cnt number of bytes to skip
	 * @return the number of bytes actually skipped (the method must block until
	 *   the data is available).
	 * @throws IOException
	 */
	public final long skip( long cnt ) throws IOException
	{
		long cnt2;
		synchronized ( AtCommand.getGate( command ) ) {
			cnt2 = cnt;

			// Skips one byte at a time through read(), so it blocks like read and stops early at
			// EOF.
			while ( cnt2 > 0 ) {
				if ( read() >= 0 ) {
					cnt2--;
				} else {
					break;
				}
			}
		}
		return cnt - cnt2;
	}

	public final int available() throws IOException
	{
		synchronized ( AtCommand.getGate( command ) ) {
			/* Check transparent mode (state 3) */
			int state = AtCommand.getState( command );
			if ( (state != 3) ) {
				throw new IOException( "ATCommand class instance is not in transparent data mode" );
			}

			return ATCommandHelper.nativeAvailableBytes( AtCommand.getHandle( command ) );
		}
	}

	/** konštruktor */
	private TransparentInputStream( AtCommand outer )
	{
		command = outer;
	}

	/**
	 * The marker argument is accepted but not stored.
	 */
	TransparentInputStream( AtCommand outer, byte marker )
	{
		this( outer );
	}

	private final AtCommand command;

	private byte[] b = new byte[1];

}
