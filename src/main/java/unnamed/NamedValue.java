package unnamed;

/**
 * A name and its text value, e.g. one column of a log record.
 */
public final class NamedValue {

	public String name;
	public String value;

	public NamedValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String toString() {
		// A null name or value appears as "null".
		return name + "=" + value;
	}
}
