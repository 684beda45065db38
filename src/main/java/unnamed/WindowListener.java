/*
 * Callback from WindowController.send, called when an endpoint is queued while the controller had
 * nothing else to send.
 */
package unnamed;

public interface WindowListener {

  void onDrained();

}
