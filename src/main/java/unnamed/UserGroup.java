package unnamed;

/**
 * A named group of users, an element of DeviceConfig.groups. Its members refer to users (or
 * groups) by index.
 */
public final class UserGroup {

	public String name = "";
	/** 0x1 disabled, 0x8 no group event on a call. */
	public int flags;
	/**
	 * Starts empty and is never null here. addMember replaces the array, so a reference held from
	 * before goes stale.
	 */
	public TaggedValue[] members = new TaggedValue[0];

	public boolean isEmpty() {
		return members.length == 0;
	}

	/**
	 * Only bit 0x1 is read here. Bit 0x8 is left to callers.
	 */
	public boolean isDisabled() {
		return (flags & 0x1) != 0;
	}

	/** Adds the member unless the group already holds it. */
	public void addMember(TaggedValue member) {
		for (int i = 0; i < members.length; i++) {
			// Uses TaggedValue.equals, so user 3 and group 3 are different members.
			if (members[i].equals(member)) {
				return;
			}
		}
		// Grows by exactly one per add: 3 members become an array of 4.
		TaggedValue[] grown = new TaggedValue[members.length + 1];
		System.arraycopy(members, 0, grown, 0, members.length);
		grown[members.length] = member;
		members = grown;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("'").append(name).append("' flags=0x").append(Integer.toHexString(flags)).append(" [");
		for (int i = 0; i < members.length; i++) {
			sb.append(i > 0 ? "," : "").append(members[i]);
		}
		return sb.append(']').toString();
	}
}
