/*
 * Checked base type for protocol errors such as WrongResponseException.
 */
package unnamed;

public class ProtocolException extends Exception {
}
