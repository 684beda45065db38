package unnamed;

/**
 * One action of an ActionList: its type (1 SMS with prefix and status, 2/3 plain SMS, 4 text to
 * the configurator, 7 urgent SMS, 12 MQTT event record), the users or groups it goes to and its
 * text.
 */
public final class ActionEntry {

	public int type;
	/** Flags sent with the MQTT event record. */
	public int flags;
	/**
	 * Starts as an empty array rather than null. toString lists the targets comma-separated.
	 */
	public TaggedValue[] targets = new TaggedValue[0];
	/** Message text; may hold placeholders that EventDispatcher expands. */
	public String text = "";

	/**
	 * Only the type is set. flags stays 0 and text stays empty until filled in.
	 */
	public ActionEntry(int type) {
		this.type = type;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("type=").append(type).append(" flags=").append(flags).append(" to=");
		for (int i = 0; i < targets.length; i++) {
			sb.append(i > 0 ? "," : "").append(targets[i]);
		}
		return sb.append(" '").append(text).append('\'').toString();
	}
}
