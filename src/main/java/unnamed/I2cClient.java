/*
 * Queries a device's info block over I2C exchanges carried as hex text on a pair of byte streams.
 * setAddress sets the write address and derives the read address, and readInfo uses both. readInfo
 * sends a checksummed command byte, requests the reply from the read address and decodes it into
 * the four public info fields. Each exchange goes through transact, and checked exceptions leave
 * both methods unchecked through rethrow.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class I2cClient {
  public int protocolVersion = -1;
  public int productNumber = -1;
  public int productVersion = -1;
  public long upTime = -1L;
  private InputStream input = null;
  private OutputStream output = null;
  protected byte[] writeBuffer = new byte[100];
  private byte[] readBuffer = new byte[100];
  protected int address;
  protected int readAddress;

  public I2cClient( InputStream i, OutputStream o ) {
    this.input = i;
    this.output = o;
  }

  public final void readInfo() {
    try {
      byte[] buffer;
      Response response;
      Frame frame;
      ByteReader reader;
      int v;
      (buffer = this.writeBuffer)[0] = 0x03;
      // The checksum covers only buffer[0], the one-byte command, and is placed straight after it,
      // so two bytes are sent.
      buffer[1] = (byte) Checksum.compute( buffer, 0, 1 );
      response = this.transact( this.address, buffer, 0, 2 );
      (buffer = this.writeBuffer)[0] = 0x00;
      buffer[1] = 0x18;
      response = this.transact( this.readAddress, buffer, 0, 2 );
      frame = new Frame( response.data, 0, response.length );
      reader = new ByteReader( frame );
      // The first reply byte must be 0x83, or the whole reply is reported in hex; the remaining
      // fields are then read in this order from the same reader.
      if( ( v = reader.readByte() ) != 0x83 ) {
        throw new Exception( "Invalid response to CMD_INFO: "
            + HexFormat.toHex( response.data, 0, response.length ) );
      } else {
        this.protocolVersion = reader.readByte();
        this.productNumber = HexFormat.toSigned( reader.readUpper() );
        this.productVersion = HexFormat.toSigned( reader.readLower() );
        this.upTime = reader.readLong();
      }
    } catch( Throwable thrown ) {
      throw rethrow( thrown );
    }
  }

  protected final Response transact(
      int address,
      byte[] data,
      int offset,
      int length ) {
    try {
      String st;
      int position;
      int p;
      String u;
      Response result = new Response();
      try {
        st = "<a" + HexFormat.toHexByte( address )
            + HexFormat.toHexString( data, 0, length ) + ">";
        this.output.write( st.getBytes() );
        this.output.flush();
        position = 0;
        do {
          // Checked before each read, so a reply that fills all 100 bytes without ending in '}'
          // throws instead of looping on zero-length reads.
          if( position == this.readBuffer.length ) {
            throw new Exception( "I2C response too long: "
                + HexFormat.toHex( this.readBuffer, 0, position ) );
          }
          p = this.input.read(
              this.readBuffer,
              position,
              this.readBuffer.length - position );
          // End of stream before the closing '}' is an IO error like any other.
          if( p < 0 ) {
            throw new IOException( "I2C end of stream" );
          }
          position += p;
        } while( this.readBuffer[position - 1] != '}' );
        u = new String( this.readBuffer, 0, position );
        // A valid reply has '+' at index 2, and its payload runs from index 3 up to the closing
        // '}'; for example, the 8-character reply "ab+0183}" passes "0183" to fromHex.
        if( u.length() < 4 || u.charAt( 2 ) != '+' ) {
          throw new Exception( "Invalid response to I2C transact(): "
              + HexFormat.toHex( this.readBuffer, 0, position ) );
        } else {
          result.data = HexFormat.fromHex( u.substring( 3, position - 1 ) );
          result.length = result.data.length;
        }
      } catch( IOException exception ) {
        // IO failures are not thrown: the caller gets a one-byte response holding -1.
        exception.printStackTrace();
        result.data = new byte[1];
        result.data[0] = -1;
        result.length = 1;
      }
      return result;
    } catch( Throwable thrown ) {
      throw rethrow( thrown );
    }
  }

  protected final void setAddress( int address ) {
    this.address = address;
    // The read address is the write address with bit 0 set; for example, 0x20 gives 0x21.
    this.readAddress = address | 0x01;
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings( "unchecked" )
  private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
    throw (T) thrown;
  }
}
