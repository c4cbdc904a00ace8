/*
 * Chunked type with no data, fields or methods of its own.
 */
package unnamed;

public final class EmptyData implements Chunked {
}
