/*
 * A background thread that waits on the native COM handle of an AtCommand and turns each event
 * code into changes on that owner. Every event is handled under the owner's gate, so state, line
 * status, buffered response and gate signal change together. The gate is signalled when a
 * response, a data-mode break or a release arrives. V24 events rewrite the low byte of line status
 * and dispatch listener code 0, 1 or 2 when bit 0x80, 0x10 or 0x40 changes. updateState moves
 * completed text out and switches to data mode on CONNECT. The loop's only return is on event 4 in
 * state S_RELEASED.
 */
package unnamed;

import com.cinterion.internal.ATCommandHelper;

import java.io.IOException;

final class ReaderThread extends Thread {

    private final AtCommand owner;

    private ReaderThread(AtCommand cmd) {
        super();
        this.owner = cmd;
        return;
    }

    public final void run() {
        int eventType;

        // Runs at Thread.MAX_PRIORITY (10). notifyAll then wakes any thread waiting on this thread
        // object, which can use it to learn the reader is running.
        setPriority(10);
        synchronized (this) {
            notifyAll();
        }

        // An IOException from a native call is only printed, and the outer loop resumes waiting.
        while (true) {
            try {
                while (true) {
                    // Blocks in native code until the next event code; codes 1 to 10 are handled
                    // and any other is ignored.
                    eventType = ATCommandHelper.nativeWaitCom(AtCommand.getHandle(owner));

                    // Every event is handled under the owner's gate lock, so state, line status,
                    // response and signal change together.
                    synchronized (AtCommand.getGate(owner)) {
                        int mask;
                        switch (eventType) {

                            // Event 1 clears the previous response. In S_DEAD, S_RUNNING or
                            // S_TDM_TD it then collects buffered text through updateState.
                            case 1:
                                AtCommand.setResponse(owner, null);

                                switch (AtCommand.getState(this.owner)) {
                                    case AtCommand.S_DEAD:
                                    case AtCommand.S_RUNNING:
                                    case AtCommand.S_TDM_TD:
                                        break;
                                    // After a finished command, text now arriving is read as an
                                    // unsolicited result and passed to listeners as code 4. The
                                    // state then drops to S_DEAD before updateState runs.
                                    case AtCommand.S_FINISHED:
                                        AtCommand.getResponseReader(this.owner).readUrc();
                                        AtCommand.getListeners(this.owner).dispatch(4, false, AtCommand.getResponseReader(this.owner).getText());
                                        AtCommand.setState(this.owner, AtCommand.S_DEAD);
                                        break;
                                    // In S_TDM_AT only the gate is signalled; continue skips
                                    // updateState and goes back to waiting.
                                    case AtCommand.S_TDM_AT:
                                        AtCommand.getGate(this.owner).signal();
                                        continue;
                                    default:
                                        continue;
                                }
                                this.updateState();
                                break;

                            case 2: //V24 Pin status
                                // Event 2 rereads the V24 pins. Each watched bit that changed
                                // dispatches its own code with the new level; for example, bit
                                // 0x10 going high dispatches code 1 with true.
                                mask = ATCommandHelper.nativeReadV24(AtCommand.getHandle(owner));
                                int previous = AtCommand.getLineStatus(this.owner);
                                // The line status's low byte holds the V24 pin mask; its other bits
                                // are kept.
                                AtCommand.setLineStatus(this.owner, AtCommand.getLineStatus(this.owner) & -256 | mask & 255);
                                if ((previous & 16) != (mask & 16)) {
                                    AtCommand.getListeners(this.owner).dispatch(1, (mask & 16) != 0, null);
                                }
                                if ((previous & 64) != (mask & 64)) {
                                    AtCommand.getListeners(this.owner).dispatch(2, (mask & 64) != 0, null);
                                }
                                if ((previous & 128) != (mask & 128)) {
                                    AtCommand.getListeners(this.owner).dispatch(0, (mask & 128) != 0, null);
                                }
                                break;

                            case 3: //V24 Opt status
                                // Event 3 replaces bits 8 to 15 of line status with the option
                                // mask; -65281 keeps the low byte and the upper bits.
                                mask = ATCommandHelper.nativeReadOpt(AtCommand.getHandle(owner));
                                int prev = AtCommand.getLineStatus(this.owner);
                                AtCommand.setLineStatus(this.owner, AtCommand.getLineStatus(this.owner) & -65281 | mask & '\uff00');
                                // Bit 0x4000 is the data-mode flag that updateState sets on
                                // CONNECT. Only a change between the old status and the new mask
                                // acts here.
                                if ((prev & '䀀') != (mask & '䀀')) {
                                    // When the mask reports the bit set, the copy just taken from
                                    // the mask is cleared again in line status.
                                    if ((mask & '䀀') != 0) {
                                        AtCommand.setLineStatus(this.owner, AtCommand.getLineStatus(this.owner) & -16385);
                                    } else if (AtCommand.S_TDM_AT == AtCommand.getState(this.owner)) {
                                        AtCommand.getResponseReader(this.owner).getText();
                                        AtCommand.getGate(this.owner).signal();

                                        try {
                                            ATCommandHelper.nativeBreakData(AtCommand.getHandle(this.owner));
                                        } catch (IOException e) {
                                            // ignore
                                        }

                                        AtCommand.setState(this.owner, AtCommand.S_TDM_TD);
                                    }
                                }
                                break;

                            case 4:
                                switch (AtCommand.getState(this.owner)) {
                                    // Event 4 ends the thread only in S_RELEASED. The gate is
                                    // signalled first, so a thread waiting on it is woken before
                                    // this thread exits.
                                    case AtCommand.S_RELEASED:
                                        AtCommand.getGate(this.owner).signal();
                                        return;
                                }
                                break;

                            // Event 5 collects any response, then sets S_FINISHED whatever state
                            // updateState chose.
                            case 5:
                                this.updateState();
                                AtCommand.setState(this.owner, AtCommand.S_FINISHED);
                                break;

                            // Event 6 hands the buffered text to listeners as code 4 and marks the
                            // channel S_DEAD.
                            case 6:
                                AtCommand.getListeners(this.owner).dispatch(4, false, AtCommand.getResponseReader(this.owner).getText());
                                AtCommand.setState(this.owner, AtCommand.S_DEAD);
                                break;

                            // Event 7 marks the command finished and reads the following text as
                            // an unsolicited result.
                            case 7:
                                AtCommand.setState(this.owner, AtCommand.S_FINISHED);
                                AtCommand.getResponseReader(this.owner).readUrc();
                                break;

                            // Events 8 to 10 each check a single pin bit through handleLineSignal.
                            case 8:
                                this.handleLineSignal(8, ATCommandHelper.nativeReadV24(AtCommand.getHandle(this.owner)));
                                break;

                            case 9:
                                this.handleLineSignal(9, ATCommandHelper.nativeReadV24(AtCommand.getHandle(this.owner)));
                                break;

                            case 10:
                                this.handleLineSignal(10, ATCommandHelper.nativeReadV24(AtCommand.getHandle(this.owner)));
                                break;
                        }
                    }
                }
            } catch (IOException exc) {
                System.out.println(exc);
            }
        }
    }

    /**
     * Takes any buffered response. If there is one, it signals the gate and hands a pending result
     * to one new CommandTask, then clears it. If it also ended in CONNECT, it enters state 3,
     * sets flag 0x4000 and dispatches code 3.
     */
    private void updateState() {
        // A null from takeText means no completed response, which leads to the size checks below.
        AtCommand.setResponse(this.owner, AtCommand.getResponseReader(this.owner).takeText());
        if (AtCommand.getResponse(this.owner) != null) {
            AtCommand.getGate(this.owner).signal();

            if (AtCommand.getPendingResult(this.owner) != null) {
                (new CommandTask(this.owner, AtCommand.getPendingResult(this.owner), AtCommand.getResponse(this.owner))).start();
                // Clearing the pending result gives it only one CommandTask for a completed
                // response.
                AtCommand.clearPendingResult(this.owner, null);
            }

            if (AtCommand.getResponseReader(this.owner).endedInConnect()) {
                AtCommand.setState(this.owner, AtCommand.S_TDM_AT);
                AtCommand.setLineStatus(this.owner, AtCommand.getLineStatus(this.owner) | '䀀');
                AtCommand.getListeners(this.owner).dispatch(3, true, null);
                return;
            }
        } else if (AtCommand.getResponseReader(this.owner).length() > AtCommand.getResponseLimit(this.owner)) {
            if (AtCommand.getPendingResult(this.owner) == null) {
                try {
                    AtCommand.abort(this.owner);
                    AtCommand.markCommandTooLong(this.owner, true);
                } catch (Exception exc) {
                    AtCommand.getGate(this.owner).signal();
                }

                AtCommand.getResponseReader(this.owner).getText();
                return;
            }
        } else if (AtCommand.getResponseReader(this.owner).length() > 1024 && AtCommand.getPendingResult(this.owner) != null) {
            (new CommandTask(this.owner, AtCommand.getPendingResult(this.owner), AtCommand.getResponseReader(this.owner).getText())).start();
        }

    }

    /**
     * Stores the V24 mask in the low byte of line status, then checks only the bit tied to the
     * event. Event 8 checks 0x10 (code 1), 9 checks 0x40 (code 2) and 10 checks 0x80 (code 0).
     */
    private void handleLineSignal(int eventType, int mask) {
        int previous = AtCommand.getLineStatus(this.owner);
        AtCommand.setLineStatus(this.owner, AtCommand.getLineStatus(this.owner) & -256 | mask & 255);
        switch (eventType) {
            case 8:
                if ((previous & 16) != (mask & 16)) {
                    AtCommand.getListeners(this.owner).dispatch(1, (mask & 16) != 0, null);
                }
                break;
            case 9:
                if ((previous & 64) != (mask & 64)) {
                    AtCommand.getListeners(this.owner).dispatch(2, (mask & 64) != 0, null);
                }
                break;
            case 10:
                if ((previous & 128) != (mask & 128)) {
                    AtCommand.getListeners(this.owner).dispatch(0, (mask & 128) != 0, null);
                }
        }

    }

    /**
     * A package-visible constructor; the marker byte is not read.
     */
    ReaderThread(AtCommand owner, byte marker) {
        this(owner);
    }
}
