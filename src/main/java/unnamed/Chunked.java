package unnamed;

/**
 * Marker for cipher parameters.
 */
public interface Chunked {
}
