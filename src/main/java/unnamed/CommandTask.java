/*
 * Task wrapper around an AtCommand, built either with a Logger target, mode, flag and message or
 * with an ATResult listener and message. execute writes the message to the target only when no
 * listener is set, the mode is 4 and the message is non-empty.
 */
package unnamed;

final class CommandTask extends ActionThread {

    private Logger target = null;
    private int mode;
    private boolean flag;
    private String message;
    private ATResult listener = null;


    public CommandTask(AtCommand command, Logger target, int mode, boolean flag, String message) {
        super(command);
        this.target = target;
        this.mode = mode;
        this.flag = flag;
        this.message = message;
    }

    /**
     * Target stays null here, so execute never writes for a task built this way.
     */
    public CommandTask(AtCommand command, ATResult listener, String message) {
        super(command);
        this.listener = listener;
        this.message = message;
    }

    public final void execute() {
        // Listener tasks and modes 0-3 have no action; only mode 4 forwards the message
        if (listener != null) {
            return;
        }
        if (target != null) {
            switch (mode) {
                case 4:
                    if (message != null && message.length() > 0) {
                        target.write(message);
                    }
                    break;
            }
        }
    }
}
