package unnamed;

/**
 * One file of a directory listing. size and modified are left for the caller to set.
 */
public final class FileEntry {

    /** Size of the file in bytes. */
    public long size;

    /** Time of the last change, formatted. */
    public String modified;

    /** Name of the file. */
    public String name;

    /**
     * size stays 0 and modified stays null until the caller sets them.
     */
    public FileEntry(String name) {
        this.name = name;
    }
}
