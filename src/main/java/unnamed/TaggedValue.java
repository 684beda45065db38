package unnamed;

/**
 * A reference to a user or, when isGroup is set, to a group, by its index in the configuration.
 */
public final class TaggedValue {

	/** Index in DeviceConfig.users, or in DeviceConfig.groups when isGroup is set. */
	public int index;
	/** True for a group reference (0xFE prefix in the configuration). */
	public boolean isGroup;

	/**
	 * Refers to user 0 until index or isGroup is set.
	 */
	public TaggedValue() {
	}

	/** A reference to the user with the given index. */
	public TaggedValue(int index) {
		this.index = index;
	}

	public boolean isUser() {
		return !isGroup;
	}

	/** Equal when both refer to the same user or the same group. */
	public boolean equals(Object o) {
		// instanceof also rejects null.
		if (!(o instanceof TaggedValue)) {
			return false;
		}
		TaggedValue other = (TaggedValue) o;
		return other.index == index && other.isGroup == isGroup;
	}

	public int hashCode() {
		// The bitwise not keeps a user and a group with the same index apart: U3 hashes to 3, G3
		// to -4.
		return isGroup ? ~index : index;
	}

	public String toString() {
		return (isGroup ? "G" : "U") + index;
	}
}
