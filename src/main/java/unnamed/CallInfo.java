package unnamed;

/**
 * The first call listed by AT+CLCC, as ModemController.readCallInfo reads it.
 */
final class CallInfo {
    /** +CLCC mode: 0 voice, 1 data; -1 when no call is listed. */
    int mode = -1;
    /** Number of the other side, "" when no call is listed. */
    String number = "";

    /**
     * The arguments are not used; the fields keep their no-call defaults until filled in.
     */
    CallInfo(ModemController owner, byte unused) {
    }
}
