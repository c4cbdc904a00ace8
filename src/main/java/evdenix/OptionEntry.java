package evdenix;

/**
 * A feed found on a page: its title and address.
 */
public final class OptionEntry {
    public String title;
    public String url;

    /**
     * Both stored as given, with no copy or null check.
     */
    public OptionEntry(String title, String url) {
        this.title = title;
        this.url = url;
    }
}
