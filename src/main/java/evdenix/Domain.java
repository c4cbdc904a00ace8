package evdenix;

/**
 * A visited host of the URL completion list. A leading "www." is kept as flags 1.
 */
public final class Domain {
    public String host;
    public byte flags;
    public short priority;
    public long timestamp;

    /**
     * Leaves host null and the numbers zero.
     */
    public Domain(Owner owner) {
    }

    public Domain(Owner owner, String host) {
        // A new host starts at priority 1, stamped with the current time.
        this(owner, host, 1, System.currentTimeMillis());
    }

    public Domain(Owner owner, String host, int priority, long time) {
        if (host.startsWith("www.")) {
            host = host.substring(4);
            flags = 1;
        }
        this.host = host;
        this.priority = (short) priority;
        this.timestamp = time;
    }

    /**
     * 0 when this host starts with the other's, so a typed prefix matches; else the string order.
     */
    public final int compareTo(Domain other) {
        // Not symmetric: example.com against exam gives 0, exam against example.com gives below 0.
        if (host.startsWith(other.host)) {
            return 0;
        }
        return host.compareTo(other.host);
    }

    public final String getDisplayHost() {
        return flags == 1 ? "www." + host : host;
    }
}
