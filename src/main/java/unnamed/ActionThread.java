package unnamed;

/**
 * Runs actions in the order the threads were built, using a ticket taken under the command's lock.
 */
abstract class ActionThread extends Thread {
  private final AtCommand command;
  private int ticket;

  public ActionThread(AtCommand command) {
    this.command = command;
    synchronized (AtCommand.getLock(command)) {
      this.ticket = AtCommand.nextRequestId(command);
    }
  }

  public abstract void execute();

  // Waits until it is this thread's turn, runs the action, then hands over to the next one.
  public void run() {
    synchronized (AtCommand.getLock(this.command)) {
      try {
        // If interrupted, the wait ends and the action runs out of turn.
        while (AtCommand.getEventCounter(this.command) != this.ticket)
          AtCommand.getLock(this.command).wait();
      }
      catch (InterruptedException e) {
      }
    }
    try {
      execute();
    }
    finally {
      synchronized (AtCommand.getLock(this.command)) {
        // The counter is advanced even when execute throws, so later tickets are not blocked.
        AtCommand.nextEventCounter(this.command);
        AtCommand.getLock(this.command).notifyAll();
      }
    }
  }
}
